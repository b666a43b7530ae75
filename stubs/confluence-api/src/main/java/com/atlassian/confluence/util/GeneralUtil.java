// Stand-in for the host's GeneralUtil: build and version number (system property confluence.buildNumber overrides the build).
package com.atlassian.confluence.util;

public class GeneralUtil {
    public static String getBuildNumber() {
        return System.getProperty("confluence.buildNumber", "8703");
    }

    public static String getVersionNumber() {
        return "8.5.4";
    }
}
