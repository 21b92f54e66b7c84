/*
 * Holds one connection to a WMS server. connect stores the server URL as the map, capabilities and
 * feature-info URL. It then has its RequestHandler build, send and parse a GetCapabilities
 * request, either for the one version asked for or for each supportedVersion entry in turn until a
 * parse returns non-null. The handler is linked back to this object through setServer, so it must
 * exist before connect runs. GetMap URLs are built by buildMapUrl from handler-made query strings
 * through buildUrl. Static fields such as stopEarly, DEFAULT_REF and the package logger level are
 * shared by every connection.
 */
package com.esri.wms.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main class to communicate with a WMS Server.It provides
 * information about the server capabilities and provides a
 * <code>RequestHandler</code> for accessing and working with these
 * capabilities.It also encapsulates information about the server and returns
 * the server version.
 */
public class ServerConnection implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ServerConnection.class.getName());
	/**
	 * Constant for supported WMS specification version 1.0.0
	 */
	public static final String SPEC_VER_1_0_0 = "";
	/**
	 * Constant for supported WMS specification version 1.1.0
	 */
	public static final String SPEC_VER_1_1_0 = "";
	/**
	 * Constant for supported WMS specification version 1.1.1
	 */
	public static final String SPEC_VER_1_1_1 = "";
	/**
	 * Constant for supported WMS specification version 1.3.0
	 */
	public static final String SPEC_VER_1_3_0 = "";
	/**
	 * Tried in this order when connect gets a null version, and a version passed to connect must
	 * equal one of these entries exactly.
	 */
	public static String[] supportedVersion = { "", "", "", "" };
	public static String ENCODER_CHAR;
	public static SpatialReference DEFAULT_REF;

	static {
		char[] chars = "".toCharArray();
		// the stored value is XOR-scrambled with a repeating five-key sequence
		for (int i = 0; i < chars.length; i++) {
			// The key is picked by position modulo 5, so index 7 gives 7 % 5 = 2 and uses 102.
			switch (i % 5) {
			case 0:
				chars[i] ^= 32;
				break;
			case 1:
				chars[i] ^= 29;
				break;
			case 2:
				chars[i] ^= 102;
				break;
			case 3:
				chars[i] ^= 110;
				break;
			default:
				chars[i] ^= 19;
				break;
			}
		}
		ENCODER_CHAR = new String(chars).intern();
		// Read by each new instance's defaultMapRef initializer, so every connection starts from
		// the same shared reference object.
		DEFAULT_REF = SpatialReference.EPSG4326;
	}

	/**
	 * Default display spatial reference.
	 */
	protected SpatialReference defaultMapRef = DEFAULT_REF;
	/**
	 * Null until initRequestHandler or setRequestHandler runs, and getRequestHandler creates the
	 * default on demand.
	 */
	private RequestHandler requestHandler = null;
	private String serverUrl = null;
	private String exceptionFormat = null;
	private String version = null;
	private String httpReferrer = null;
	/**
	 * Package-private so other classes in the package can fill them, and the getters below return
	 * these live lists rather than copies.
	 */
	ArrayList<String> featureInfoFormats = new ArrayList<String>();
	ArrayList<String> mapFormats = new ArrayList<String>();
	ArrayList<String> capabilitiesFormats = new ArrayList<String>();
	ArrayList<String> exceptionFormats = new ArrayList<String>();
	/**
	 * connect sets all three service URLs to the same server URL.
	 */
	String mapServiceUrl = null;
	String featureInfoServiceUrl = null;
	String capabilitiesServiceUrl = null;
	String serverName = null;
	String serverTitle = null;
	String serverAbstract = null;
	/**
	 * Holds the last non-null parse result, and connect throws when it is still null after its
	 * search.
	 */
	Map capabilities = null;
	/**
	 * Shared by all instances; when true, each version loop in connect ends after its first pass
	 * instead of after the first success.
	 */
	public static boolean stopEarly;

	/**
	 * Only prepares the default handler, so getCapabilities stays null until connect is called.
	 */
	public ServerConnection() {
		/** try default protocol */
		initRequestHandler();
	}

	public ServerConnection(String serverUrl) throws ServiceException, IOException {
		// A null version makes connect try every supported version.
		this(serverUrl, null);
	}

	public ServerConnection(String serverUrl, String version) throws ServiceException, IOException {
		/** try default protocol */
		initRequestHandler();
		connect(serverUrl, version);
	}

	public ServerConnection(String serverUrl, String version, RequestHandler requestHandler)
			throws ServiceException, IOException {
		// Must come before connect because fetchCapabilities calls the handler, and a null handler
		// fails here with a NullPointerException from setServer.
		this.setRequestHandler(requestHandler);
		connect(serverUrl, version);
	}

	public void connect(String serverUrl, String version) throws IOException {
		this.serverUrl = serverUrl;
		mapServiceUrl = this.serverUrl;
		capabilitiesServiceUrl = this.serverUrl;
		featureInfoServiceUrl = this.serverUrl;
		// With an explicit version, only an exact, case-sensitive match is fetched, and its
		// exceptions are not caught here, so they reach the caller.
		if (version != null) {

		for (String v : supportedVersion) {
			if (version.equals(v)) {
				this.setServerVersion(v);
				capabilities = fetchCapabilities();
				if (!stopEarly)
					break;
			}
			if (stopEarly)
				break;
		}
		// Also reached when the version matched no entry, so nothing was fetched.
		if (capabilities == null) {
			throw new UnsupportedOperationException(version);
		}
		return;
		}

		// Without a version, any RuntimeException (ServiceException included) is logged and the
		// next version is tried, but an IOException is not caught and ends the search.
		for (String v : supportedVersion) {
			try {
				this.setServerVersion(v);
				capabilities = fetchCapabilities();
				// A null parse result counts as failure and moves on to the next version.
				if (capabilities != null && !stopEarly)
					break;
			} catch (RuntimeException ex) {
				LOGGER.config(ex.toString());
				/**
				 * catch exception and try next version
				 */
			}
			if (stopEarly)
				break;
		}
		// Here getVersion still reports the last version tried.
		if (capabilities == null) {
			throw new UnsupportedOperationException(serverUrl);
		}

	}

	private Map fetchCapabilities() throws ServiceException, IOException {
		// The request string, the stream and the parse run in this order, and a null parse result
		// marks the version as unusable for connect.
		String caps = this.requestHandler.createGetCapsRequest().toRequestString();
		InputStream capsStream = this.requestHandler.getCapabilities(caps);
		return this.requestHandler.parseCapabilitiesResponse(capsStream);

	}

	public Map getCapabilities() {
		return this.capabilities;
	}

	public String getServerURL() {
		return serverUrl;
	}

	public String getVersion() {
		return version;
	}

	public RequestHandler getRequestHandler() {
		if (requestHandler == null) {
			initRequestHandler();
		}
		return requestHandler;
	}

	/**
	 * Any failure is rethrown as the unchecked ServiceException, which is what the constructors
	 * then raise.
	 */
	private void initRequestHandler() {
		try {
			requestHandler = RequestHandler.getDefaultInstance();
			requestHandler.setServer(this);
		} catch (Exception ex) {
			throw new ServiceException(ex.toString());
		}
	}

	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
		// Gives the handler a back-reference to this connection.
		this.requestHandler.setServer(this);
	}

	public List<String> getCapabilitiesFormats() {
		return this.capabilitiesFormats;
	}

	public List<String> getFeatureInfoFormats() {
		return this.featureInfoFormats;
	}

	public List<String> getMapFormats() {
		return this.mapFormats;
	}

	public String getServerAbstract() {
		return this.serverAbstract;
	}

	public String getServerName() {
		return this.serverName;
	}

	public String getServerTitle() {
		return this.serverTitle;
	}

	public String getServerVersion() {
		return this.version;
	}

	public String getExceptionFormat() {
		return exceptionFormat;
	}

	public void setExceptionFormat(String exceptionFormat) {
		this.exceptionFormat = exceptionFormat;
	}

	public List<String> getExceptionFormats() {
		return exceptionFormats;
	}

	public String getFeatureInfoServiceURL() {
		return this.featureInfoServiceUrl;
	}

	public String getMapServiceURL() {
		return this.mapServiceUrl;
	}

	public String getCapabilitiesServiceURL() {
		return this.capabilitiesServiceUrl;
	}

	protected void setServerVersion(String serverVersion) {
		// Every version tried during connect is logged at INFO.
		LOGGER.info(serverVersion);
		this.version = serverVersion;
	}

	public void setHttpReferrer(String httpReferrer) {
		this.httpReferrer = httpReferrer;
	}

	public String getHttpReferrer() {
		return httpReferrer;
	}

	/**
	 * Builds a request URL for the server from the given service URL (or the
	 * server URL when none is given) and the request arguments.
	 */
	String buildUrl(String serverUrl, String args) {
		// Falls back to the server URL when no service URL is given, and both branches add a
		// separator chosen by whether the URL already holds a marker.
		String url = serverUrl;
		if (url == null) {
			url = getServerURL() + (getServerURL().indexOf("") > -1 ? "" : "");
			if (stopEarly)
				url += (url.indexOf("") > -1 ? "" : "");
		} else {
			url += (url.indexOf("") > -1 ? "" : "");
		}
		// Counts the characters after the first marker; when there are some and the URL lacks the
		// trailing joiner, the joiner and args are appended and the URL returned.
		int queryLength = url.substring(url.indexOf("") + 1).length();
		if (queryLength > 0 && !url.endsWith("")) {
			url += "" + args;
			if (!stopEarly) {
				LOGGER.info(url);
				return url;
			}
		}
		// Otherwise args are appended directly.
		url += args;
		LOGGER.info(url);
		return url;
	}

	public String buildMapUrl(Map params, String format) {
		// getRequestHandler makes sure a handler exists before the GetMap query is built and
		// joined onto the map service URL.
		String request = getRequestHandler().createGetMapRequest(params, format).toRequestString();
		return buildUrl(this.getMapServiceURL(), request);
	}

	/**
	 * Retrieves the <code>Level</code> of the WMS Client.
	 */
	public static Level getLoggerLevel() {
		// Uses the package logger, the parent of this class's logger, so its level reaches every
		// logger under the package that has no level of its own; getLevel returns null while none
		// was set.
		return Logger.getLogger(ServerConnection.class.getPackage().getName()).getLevel();
	}

	public static void setLoggerLevel(Level newLevel) {
		Logger.getLogger(ServerConnection.class.getPackage().getName()).setLevel(newLevel);
	}

}
