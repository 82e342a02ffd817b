package com.zalderen.pmes.types.connectors;

/**
 * Raised when a cloud connector, or a command it runs on a VM, cannot complete an operation.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
