package com.esri.wms.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The default transport and parser of a <code>ServerConnection</code>: it
 * builds the requests, fetches the capabilities by HTTP GET and reads them into
 * the connection. A subclass may be handed to the connection in its place.
 */
public class RequestHandler implements Serializable {

	private static final long serialVersionUID = 1L;
	ServerConnection server = null;
	/**
	 * The name of the spatial reference parameter: CRS after a WMS 1.3.0
	 * document, SRS otherwise.
	 */
	String srsParameter = "SRS";

	public static RequestHandler getDefaultInstance() {
		return new RequestHandler();
	}

	public void setServer(ServerConnection server) {
		this.server = server;
	}

	public Request createGetCapsRequest() {
		Request request = request("GetCapabilities");
		// without a version the server answers with its own
		if (this.server.getVersion() != null && !this.server.getVersion().isEmpty()) {
			request.add("VERSION", this.server.getVersion());
		}
		return request;
	}

	public InputStream getCapabilities(String request) throws IOException {
		URLConnection connection = new URL(this.server.buildUrl(this.server.getCapabilitiesServiceURL(), request))
				.openConnection();
		if (this.server.getHttpReferrer() != null) {
			connection.setRequestProperty("Referer", this.server.getHttpReferrer());
		}
		return connection.getInputStream();
	}

	/**
	 * Reads a capabilities document into the connection and returns the map of
	 * its named layers.
	 */
	public Map parseCapabilitiesResponse(InputStream capabilities) throws IOException {
		Element root;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// load no external DTD
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			root = builder.parse(capabilities).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new ServiceException(ex.toString());
		}
		if (root.getTagName().equals("ServiceExceptionReport")) {
			throw new ServiceException(root.getTextContent().trim());
		}
		this.server.setServerVersion(root.getAttribute("version"));
		this.srsParameter = root.getTagName().equals("WMS_Capabilities") ? "CRS" : "SRS";
		this.server.serverName = text(child(root, "Service", "Name"));
		this.server.serverTitle = text(child(root, "Service", "Title"));
		this.server.serverAbstract = text(child(root, "Service", "Abstract"));
		Element requests = child(root, "Capability", "Request");
		formats(child(requests, "GetCapabilities"), this.server.capabilitiesFormats);
		formats(child(requests, "GetMap"), this.server.mapFormats);
		formats(child(requests, "GetFeatureInfo"), this.server.featureInfoFormats);
		formats(child(root, "Capability", "Exception"), this.server.exceptionFormats);
		this.server.capabilitiesServiceUrl = url(requests, "GetCapabilities", this.server.capabilitiesServiceUrl);
		this.server.mapServiceUrl = url(requests, "GetMap", this.server.mapServiceUrl);
		this.server.featureInfoServiceUrl = url(requests, "GetFeatureInfo", this.server.featureInfoServiceUrl);
		Map map = new Map();
		map.spatialReference = this.server.defaultMapRef;
		NodeList layers = root.getElementsByTagName("Layer");
		for (int i = 0; i < layers.getLength(); i++) {
			String name = text(child((Element) layers.item(i), "Name"));
			if (name != null) {
				map.layers.add(name);
			}
		}
		return map;
	}

	public Request createGetMapRequest(Map params, String format) {
		Request request = request("GetMap");
		request.add("VERSION", this.server.getVersion());
		request.add("LAYERS", String.join(",", params.layers));
		// empty: the default styles
		request.add("STYLES", "");
		request.add(this.srsParameter, params.spatialReference.getName());
		request.add("BBOX", params.spatialReference.swapAxis(this.srsParameter)
				? params.minY + "," + params.minX + "," + params.maxY + "," + params.maxX
				: params.minX + "," + params.minY + "," + params.maxX + "," + params.maxY);
		request.add("WIDTH", String.valueOf(params.width));
		request.add("HEIGHT", String.valueOf(params.height));
		request.add("FORMAT", format);
		if (this.server.getExceptionFormat() != null) {
			request.add("EXCEPTIONS", this.server.getExceptionFormat());
		}
		return request;
	}

	private static Request request(String name) {
		Request request = new Request();
		request.add("SERVICE", "WMS");
		request.add("REQUEST", name);
		return request;
	}

	/**
	 * The element at the end of the path of child element names, or null.
	 */
	private static Element child(Element element, String... path) {
		for (String name : path) {
			List<Element> children = children(element, name);
			element = children.isEmpty() ? null : children.get(0);
		}
		return element;
	}

	/**
	 * The child elements of the given name, in document order.
	 */
	private static List<Element> children(Element element, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String text(Element element) {
		return element == null ? null : element.getTextContent().trim();
	}

	/**
	 * Replaces the formats with the Format children of the element.
	 */
	private static void formats(Element element, List<String> formats) {
		formats.clear();
		for (Element format : children(element, "Format")) {
			formats.add(text(format));
		}
	}

	/**
	 * The GET URL that the named request gives, or the given URL where it gives
	 * none.
	 */
	private static String url(Element requests, String name, String url) {
		Element resource = child(requests, name, "DCPType", "HTTP", "Get", "OnlineResource");
		return resource == null || resource.getAttribute("xlink:href").isEmpty() ? url
				: resource.getAttribute("xlink:href");
	}
}
