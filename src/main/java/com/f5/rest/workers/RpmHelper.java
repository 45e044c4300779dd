package com.f5.rest.workers;

public class RpmHelper {

    /**
     * Get the package name from the rpmFileName
     *
     * @param rpmFileName string for query
     * @return string presentation of package name
     *
     */
    public static String getRpmPackageName(String rpmFileName) {
        // Name ends at the first hyphen followed by a digit: foo-bar-1.2-3.noarch.rpm gives
        // foo-bar.
        String tokens[] = rpmFileName.split("-[0-9]");
        String rpmPackageName = null;
        // With no such hyphen the split leaves the whole string, so the result is null.
        if ((tokens[0] != null) && (!tokens[0].equals(rpmFileName))) {
            rpmPackageName = tokens[0];
        }
        return rpmPackageName;
    }

    /**
     * Get the version from the rpmFileName
     *
     * @param rpmFileName string for query
     * @return string presentation of version string
     *
     */
    public static String getRpmVersionString(String rpmFileName) {
        String rpmPackageName = getRpmPackageName(rpmFileName);
        // A null package name throws here; the rest, 1.2-3.noarch.rpm, holds version then release,
        // giving 1.2.
        String rpmVersionReleaseSubstring = rpmFileName.substring(rpmPackageName.length() + 1);
        String rpmVersion = rpmVersionReleaseSubstring.substring(0, rpmVersionReleaseSubstring.indexOf('-'));
        return rpmVersion;
    }

    /**
     * Get the release from the rpmFileName
     *
     * @param rpmFileName string for query
     * @return string presentation of release string
     *
     */
    public static String getRpmReleaseString(String rpmFileName) {
        String rpmPackageName = RpmHelper.getRpmPackageName(rpmFileName);
        String rpmVersionReleaseSubstring = rpmFileName.substring(rpmPackageName.length() + 1);
        // Release is everything after the next hyphen, 3.noarch.rpm, trimmed below to 3.
        String rpmRelease = rpmVersionReleaseSubstring.substring(rpmVersionReleaseSubstring.indexOf('-') + 1);

        // Strip the architecture and .rpm suffix
        rpmRelease = rpmRelease.replaceFirst("(\\.(i686|x86_64|noarch)\\.rpm)$", "");

        return rpmRelease;
    }
}
