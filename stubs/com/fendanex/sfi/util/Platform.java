/*
 * Stand-in for the statistics program's com.fendanex.sfi.util.Platform (the host's Java API, not
 * shipped with the plug-ins): which operating system the plug-ins run on, from os.name and
 * os.version.
 */
package com.fendanex.sfi.util;

public final class Platform {
	private Platform() {}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	/** Windows of at least the given version (6 is Vista and later). */
	public static boolean isWindows(double version) {
		return isWindows() && compare(System.getProperty("os.version", ""), String.valueOf(version)) >= 0;
	}

	/** macOS of at least the given version, e.g. "10.12". */
	public static boolean isMac(String version) {
		return isMac() && compare(System.getProperty("os.version", ""), version) >= 0;
	}

	/** Compares dotted versions part by part, numerically. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
