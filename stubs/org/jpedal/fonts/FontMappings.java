/*
 * Stand-in for JPedal's FontMappings (not served by a registry): PDFBox finds its fonts itself,
 * so there is nothing to set up.
 */
package org.jpedal.fonts;

public class FontMappings {

	public static void setFontReplacements() {
	}
}
