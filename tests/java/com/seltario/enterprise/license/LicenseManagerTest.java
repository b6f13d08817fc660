package com.seltario.enterprise.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void verdictIsUnlicensedThenInvalidAndStrictModeThrows() throws Exception {
		LicenseVerdict verdict = LicenseManager.getVerdict(Product.MERGE_DOCX);
		assertEquals(LicenseStatus.UNLICENSED, verdict.getStatus());
		assertTrue(verdict.requiresNag());

		final Path madeUp = folder.newFile("made-up.lic").toPath();
		Files.write(madeUp, "licensee=Anyone\nexpiry=2999-12-31\nproduct=MERGE_DOCX\nsignature=AAAA\n".getBytes(StandardCharsets.US_ASCII));
		LicenseManager.setLicense(madeUp);
		verdict = LicenseManager.getVerdict(Product.MERGE_DOCX);
		assertEquals(LicenseStatus.INVALID, verdict.getStatus());
		assertTrue(verdict.requiresNag());
		assertFalse(verdict.isTrial());
		assertFalse(verdict.getLicensee().isPresent());
		assertFalse(verdict.getExpiryDate().isPresent());

		LicenseManager.setEnforcementMode(EnforcementMode.STRICT);
		try {
			LicenseManager.getVerdict(Product.MERGE_DOCX);
			fail("the strict mode let an invalid licence pass");
		} catch (SeltarioLicenseException expected) {
			assertEquals(LicenseStatus.INVALID, expected.getStatus());
		} finally {
			LicenseManager.setEnforcementMode(EnforcementMode.NAG);
		}
	}
}
