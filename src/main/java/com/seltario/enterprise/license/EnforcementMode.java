package com.seltario.enterprise.license;

/**
 * What {@link LicenseManager#getVerdict(Product)} does when the verdict requires a nag.
 */
public enum EnforcementMode {

	/** log a warning and return the verdict (the default) */
	NAG,

	/** throw {@link SeltarioLicenseException} */
	STRICT
}
