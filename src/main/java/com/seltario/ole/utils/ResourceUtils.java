package com.seltario.ole.utils;

/**
 * Loads templates and icons from the classpath: getResource(String) is docx4j's.
 */
public class ResourceUtils extends org.docx4j.utils.ResourceUtils {

}
