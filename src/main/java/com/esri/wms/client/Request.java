package com.esri.wms.client;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The parameters of a request to a WMS server, in the order they were added.
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;
	private final ArrayList<String[]> parameters = new ArrayList<String[]>();

	void add(String name, String value) {
		this.parameters.add(new String[] { name, value });
	}

	/**
	 * Writes the parameters as <code>NAME=value&amp;NAME=value</code>, each
	 * value URL-encoded as UTF-8.
	 */
	public String toRequestString() {
		StringBuilder request = new StringBuilder();
		for (String[] parameter : this.parameters) {
			if (request.length() > 0) {
				request.append('&');
			}
			request.append(parameter[0]).append('=').append(URLEncoder.encode(parameter[1], StandardCharsets.UTF_8));
		}
		return request.toString();
	}
}
