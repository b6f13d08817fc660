/*
 * Names two ways to treat a theme: IGNORE and RESPECT.
 */
package com.seltario.merge.pptx;

public enum ThemeTreatment {
	
	IGNORE, RESPECT
	
}
