package com.seltario.enterprise.license;

import com.seltario.enterprise.license.core.LicenseEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Entry point for loading a license and querying licensing status.
 */
public final class LicenseManager {

	private LicenseManager() {
		// not instantiable
	}

	/**
	 * Loads a license from a stream. The stream is read fully but not closed.
	 *
	 * @param is the stream containing the license file; the caller is responsible
	 *           for closing it.
	 * @throws IOException if the stream cannot be read.
	 */
	public static void setLicense(InputStream is) throws IOException {
		LicenseEngine.loadLicense(is.readAllBytes());
	}

	public static void setLicense(Path path) throws IOException {
		LicenseEngine.loadLicense(Files.readAllBytes(path));
	}

	/**
	 * Sets the enforcement mode.
	 *
	 * @param mode the enforcement mode to use.
	 */
	public static void setEnforcementMode(EnforcementMode mode) {
		LicenseEngine.setEnforcementMode(mode);
	}

	/**
	 * Returns the licensing verdict for the given product.
	 *
	 * @param product the product whose verdict is requested.
	 * @return the verdict.
	 */
	public static LicenseVerdict getVerdict(Product product) {
		return LicenseEngine.getVerdict(product);
	}
}
