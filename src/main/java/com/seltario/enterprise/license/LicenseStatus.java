package com.seltario.enterprise.license;

/**
 * What the loaded licence amounts to.
 */
public enum LicenseStatus {

	/** no licence is loaded */
	UNLICENSED(true, false),

	/** a licence is loaded and does not verify */
	INVALID(true, false);

	private final boolean nag;
	private final boolean trial;

	LicenseStatus(boolean nag, boolean trial) {
		this.nag = nag;
		this.trial = trial;
	}

	/**
	 * @return whether the user is to be told that the library runs without a valid licence.
	 */
	public boolean requiresNag() {
		return nag;
	}

	public boolean isTrial() {
		return trial;
	}
}
