/*
 * Builds the version line shown to the user: getVersion() returns "Version 1.0.0".
 */
package com.valtavo.circle;

/**
 * Version line shown on the main and About screens; matches versionName in the manifest.
 */
public class VersionInfo {
    public static final String VERSION_NAME = "1.0.0";

    public static String getVersion() {
        return "Version " + VERSION_NAME;
    }
}
