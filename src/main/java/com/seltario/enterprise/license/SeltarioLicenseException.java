/*
 * An unchecked exception that carries the LicenseStatus behind it along with its message.
 */
package com.seltario.enterprise.license;

public class SeltarioLicenseException extends RuntimeException {

	private final LicenseStatus status;

	public SeltarioLicenseException(LicenseStatus status, String message) {
		super(message);
		this.status = status;
	}

	public LicenseStatus getStatus() {
		return status;
	}
}
