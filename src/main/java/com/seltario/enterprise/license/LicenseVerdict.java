package com.seltario.enterprise.license;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;

/**
 * Licensing status, suitable for diagnostic display. It provides accessor methods on the following fields:
 *
 * <ul>
 *   <li>{@link #getStatus()} the license status</li>
 *   <li>{@link #getExpiryDate()} when the license expires</li>
 *   <li>{@link #getVersionsBefore()} upgrade cutoff date</li>
 *   <li>{@link #getMessage()} an additional message</li>
 *   <li>{@link #getLicensee()} the licensee, for display.</li>
 * </ul>
 */
public final class LicenseVerdict {

	private static final String[] STRINGS = decodeStrings();

	private final LicenseStatus status;
	private final LocalDate expiryDate;
	private final LocalDate versionsBefore;
	private final String licensee;
	private final String message;

	public LicenseVerdict(LicenseStatus status, LocalDate expiryDate, String licensee, String message) {
		this(status, expiryDate, null, licensee, message);
	}

	public LicenseVerdict(LicenseStatus status, LocalDate expiryDate, LocalDate versionsBefore, String licensee, String message) {
		this.status = status;
		this.expiryDate = expiryDate;
		this.versionsBefore = versionsBefore;
		this.licensee = licensee;
		this.message = message;
	}

	public LicenseStatus getStatus() {
		return status;
	}

	public Optional<LocalDate> getExpiryDate() {
		return Optional.ofNullable(expiryDate);
	}

	public Optional<LocalDate> getVersionsBefore() {
		return Optional.ofNullable(versionsBefore);
	}

	public Optional<String> getLicensee() {
		return Optional.ofNullable(licensee);
	}

	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	public boolean requiresNag() {
		return status.requiresNag();
	}

	public boolean isTrial() {
		return status.isTrial();
	}

	@Override
	public String toString() {
		return STRINGS[2] + status
				+ (expiryDate == null ? "" : STRINGS[3] + expiryDate)
				+ (versionsBefore == null ? "" : STRINGS[0] + versionsBefore)
				+ (licensee == null ? "" : STRINGS[1] + licensee)
				+ "";
	}

	/**
	 * Decodes the length-prefixed, XOR-encoded text chunks used by toString.
	 */
	private static String[] decodeStrings() {
		String[] out = new String[4];
		Arrays.fill(out, "");
		int n = 0;
		String[] sources = { "", "" };
		int[] firstLengths = { 17, 15 };
		for (int k = 0; k < sources.length; k++) {
			String src = sources[k];
			if (src.isEmpty()) {
				continue; // the table is blank: its strings stand empty
			}
			int pos = 0;
			int len = firstLengths[k];
			while (true) {
				out[n++] = decode(src.substring(pos, pos + len));
				pos += len;
				if (pos >= src.length()) {
					break;
				}
				len = src.charAt(pos);
				pos++;
			}
		}
		return out;
	}

	private static String decode(String chunk) {
		int[] key = { 105, 125, 17, 30, 106, 12, 42 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 7]);
		}
		return new String(chars).intern();
	}
}
