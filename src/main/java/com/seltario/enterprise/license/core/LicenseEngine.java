package com.seltario.enterprise.license.core;

import com.seltario.enterprise.license.EnforcementMode;
import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.LicenseVerdict;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.SeltarioLicenseException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the loaded licence and gives the verdict on it.
 * <p>
 * A licence verifies only against the vendor's public key, and that key is not part of this source:
 * no licence loaded here verifies. Without a licence the verdict is {@link LicenseStatus#UNLICENSED},
 * with one it is {@link LicenseStatus#INVALID}; both nag.
 */
public final class LicenseEngine {

	private static final Logger log = LoggerFactory.getLogger(LicenseEngine.class);

	private static volatile boolean loaded;

	private static volatile EnforcementMode mode = EnforcementMode.NAG;

	private LicenseEngine() {
		// not instantiable
	}

	public static void loadLicense(byte[] licence) {
		Objects.requireNonNull(licence);
		loaded = true;
	}

	public static void setEnforcementMode(EnforcementMode enforcementMode) {
		mode = Objects.requireNonNull(enforcementMode);
	}

	/**
	 * @throws SeltarioLicenseException when the verdict requires a nag and the mode is {@link EnforcementMode#STRICT}.
	 */
	public static LicenseVerdict getVerdict(Product product) {
		final LicenseVerdict verdict = loaded
				? new LicenseVerdict(LicenseStatus.INVALID, null, null, "The licence loaded does not verify: " + product + " runs unlicensed")
				: new LicenseVerdict(LicenseStatus.UNLICENSED, null, null, "No licence is loaded: " + product + " runs unlicensed");
		if (verdict.requiresNag()) {
			if (mode == EnforcementMode.STRICT) {
				throw new SeltarioLicenseException(verdict.getStatus(), verdict.getMessage().get());
			}
			log.warn(verdict.getMessage().get());
		}
		return verdict;
	}
}
