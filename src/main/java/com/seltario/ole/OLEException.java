package com.seltario.ole;

/**
 * Checked exception that the OLE helpers wrap lower-level failures in.
 */
public class OLEException extends Exception {

	public OLEException(Exception e) {
		super(e);
	}

	public OLEException(String message) {
		super(message);
	}

	public OLEException(String message, Exception e) {
		super(message, e);
	}

	public OLEException(String message, Throwable cause) {
		super(message, cause);

	}

}
