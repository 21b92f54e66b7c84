/*
 * Each test drives ServerConnection through the server started once for the class. The handler
 * stores the query and Referer of the latest request in static fields for the first test to check.
 * The tests also check the parsed capabilities, the GetMap URLs built from the parsed map, and how
 * connect fails.
 */
package com.esri.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Connects to a loopback HTTP server that serves the documents of
 * src/test/resources by their path.
 */
public class ServerConnectionTest {

	private static HttpServer server;
	private static String url;
	private static String query;
	private static String referer;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back after start to form the
		// base URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Overwritten by every request, so a test must read them right after the call it
			// checks.
			query = exchange.getRequestURI().getQuery();
			referer = exchange.getRequestHeaders().getFirst("Referer");
			// The path alone picks the document; the query is not used for that.
			byte[] body = ServerConnectionTest.class.getResourceAsStream(exchange.getRequestURI().getPath())
					.readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void connectReadsTheCapabilities() throws IOException {
		ServerConnection connection = new ServerConnection();
		connection.setHttpReferrer("http://localhost/app");
		// A null version puts no VERSION in the query, as the next assertion shows.
		connection.connect(url + "caps130.xml?", null);
		assertEquals("SERVICE=WMS&REQUEST=GetCapabilities", query);
		assertEquals("http://localhost/app", referer);
		assertEquals("WMS", connection.getServerName());
		assertEquals("Test map", connection.getServerTitle());
		assertEquals("Roads and cities", connection.getServerAbstract());
		assertEquals("1.3.0", connection.getServerVersion());
		assertEquals(Arrays.asList("text/xml"), connection.getCapabilitiesFormats());
		assertEquals(Arrays.asList("image/png", "image/jpeg"), connection.getMapFormats());
		assertEquals(Arrays.asList("text/plain"), connection.getFeatureInfoFormats());
		assertEquals(Arrays.asList("XML", "BLANK"), connection.getExceptionFormats());
		// The service URLs come from the document's links, not from the URL passed to connect.
		assertEquals("http://localhost/caps?", connection.getCapabilitiesServiceURL());
		assertEquals("http://localhost/map?", connection.getMapServiceURL());
		assertEquals("http://localhost/info?", connection.getFeatureInfoServiceURL());
		// Only Layer elements that have a Name appear, in document order.
		assertEquals(Arrays.asList("roads", "rivers", "cities"), connection.getCapabilities().getLayers());
	}

	@Test
	public void buildMapUrlNamesTheSpatialReferenceByVersion() throws IOException {
		ServerConnection connection = new ServerConnection(url + "caps130.xml?");
		connection.setExceptionFormat("XML");
		Map map = connection.getCapabilities();
		// Removing from the map's own list drops rivers from LAYERS below.
		map.getLayers().remove("rivers");
		map.setSpatialReference(new SpatialReference("EPSG:4326"));
		map.setExtent(-10, 40, 10, 60);
		map.setSize(400, 200);
		// A 1.3.0 document names the parameter CRS, and BBOX keeps x before y here. Values are
		// URL-encoded, so ',' ':' '/' become %2C %3A %2F.
		assertEquals("http://localhost/map?SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&LAYERS=roads%2Ccities&STYLES="
				+ "&CRS=EPSG%3A4326&BBOX=-10.0%2C40.0%2C10.0%2C60.0&WIDTH=400&HEIGHT=200&FORMAT=image%2Fpng"
				+ "&EXCEPTIONS=XML", connection.buildMapUrl(map, "image/png"));

		// the 1.1.1 document names a DTD on the web, which must not be loaded
		connection = new ServerConnection(url + "caps111.xml?");
		// This document is not 1.3.0, so the parameter is SRS, and the expected URL keeps the
		// connect URL.
		map = connection.getCapabilities();
		map.setSpatialReference(new SpatialReference("EPSG:4326"));
		// Only the prefix is compared because the extent and size are left unset.
		assertTrue(connection.buildMapUrl(map, "image/png")
				.startsWith(url + "caps111.xml?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&STYLES=&SRS=EPSG%3A4326&"));
	}

	@Test
	public void connectFailures() throws IOException {
		ServerConnection connection = new ServerConnection();
		// For the same exception document, a null version expects UnsupportedOperationException
		// and an empty one a ServiceException with the report's text.
		assertThrows(UnsupportedOperationException.class, () -> connection.connect(url + "exception.xml?", null));
		assertEquals("Unknown map",
				assertThrows(ServiceException.class, () -> connection.connect(url + "exception.xml?", "")).getMessage());
		assertThrows(UnsupportedOperationException.class, () -> connection.connect(url + "caps130.xml?", "1.1.1"));

		// Closing a socket bound to port 0 leaves a port that is most likely unused, so the
		// connection fails with IOException.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertThrows(IOException.class, () -> connection.connect("http://localhost:" + port + "/?", null));
	}
}
