/*
 * Holds only a package-visible constant naming a preferences file.
 */
package com.fenvavel.utils;

public class LicenseUtils {

	static final String PREF_FILE = "license";

}
