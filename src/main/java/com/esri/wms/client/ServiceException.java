/*
 * Unchecked exception carrying only a message, thrown when the default request handler cannot be
 * set up.
 */
package com.esri.wms.client;

import java.io.Serializable;

public class ServiceException extends RuntimeException implements Serializable {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
