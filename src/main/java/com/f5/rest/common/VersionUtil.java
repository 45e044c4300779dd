package com.f5.rest.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility for handling versions.
 *
 */
public final class VersionUtil {
    /**
     * <p>
     * Compares 2 versions of the form <code>x.x.x.x...</code> where each 'x' is a integer value.
     * </p>
     *
     * <p>
     * Returns a negative integer, zero, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     * </p>
     *
     * <p>
     * This method allows us to treat version strings like "1.3.2rc1" that
     * naturally includes non-integer values as an error instead of doing
     * through lexicographical comparison.
     * </p>
     *
     * @param versionA
     *
     * @param versionB
     *
     * @return negative, zero or positive number based on the comparison
     */
    public static int compareVersion(String versionA, String versionB) {
        return compareGenericVersions(versionA, versionB);
    }

    /**
     * <p>
     * Compares 2 version of the form <code>x.x.x.x...</code> where each 'x' is a integer value.
     * </p>
     *
     * <p>
     * Although this uses the same logic as {@link #compareVersion(String, String)}, VersionUtil contains a separate
     * method is that allows us to make changes to the different comparison methods independently.
     * </p>
     *
     * <p>
     * Build values that include non-integer values are treated as an error instead of doing
     * lexicographical comparison.
     * </p>
     *
     * @see #compareVersion(String, String)
     *
     * @param buildA
     *
     * @param buildB
     *
     * @return negative, zero or positive number based on the comparison
     */
    public static int compareBuild(String buildA, String buildB) {
        return compareGenericVersions(buildA, buildB);
    }

    private static int compareGenericVersions(String versionA, String versionB) {
        // Both inputs are checked before anything else, so null, empty or non-numeric forms such
        // as "1.3.2rc1", "1..2" or "-1" throw IllegalArgumentException even when the two strings
        // are equal.
        verifyVersion(versionA);
        verifyVersion(versionB);
        // This is a fast path for identical text only. "2.1" and "2.1.0" also compare equal, but
        // through the piecewise path.
        if (versionA.equals(versionB)) {
            return 0;
        }

        List<Integer> partsA = splitVersionComponents(versionA);
        List<Integer> partsB = splitVersionComponents(versionB);

        return comparePiecewise(partsA, partsB);
    }

    private static List<Integer> splitVersionComponents(String version) {
        String[] pieces = version.split("\\.");

        List<Integer> ret = new ArrayList<Integer>(pieces.length);
        for (String s : pieces) {
            // The pattern admits any digit run, so a component above Integer.MAX_VALUE such as
            // "2147483648" still throws NumberFormatException here. Leading zeros are dropped, so
            // "1.01" equals "1.1".
            ret.add(Integer.valueOf(s));
        }
        return ret;
    }

    private static int comparePiecewise(List<Integer> partsA, List<Integer> partsB) {
        // Initially the comparison tries to compare from the top level
        // ie. 2.1.1.1 v 2.1 will compare 2 with 2 and 1 with 1

        int minIndex = Math.min(partsA.size(), partsB.size());
        for (int i = 0; i < minIndex; i++) {
            // Components compare numerically, not as text, so "2.10" is later than "2.9".
            int cmp = partsA.get(i).compareTo(partsB.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }

        // At this point, both have the same prefix. This is the case of
        // 2.1.0 vs 2.1.0.1 v 2.1.0.2 and so on
        // or 2.1.0 vs 2.1 or 2.1 vs 2.1.0 and so on

        if (partsA.size() < partsB.size()) {
            // if versionB contains nonzero numbers, versionA is earlier
            for (int i = partsA.size(); i < partsB.size(); i++) {
                if (partsB.get(i) > 0) {
                    return -1;
                }
            }
        } else if (partsA.size() > partsB.size()) {
            // if versionA contains nonzero numbers, versionA is later
            for (int i = partsB.size(); i < partsA.size(); i++) {
                if (partsA.get(i) > 0) {
                    return 1;
                }
            }
        }

        // At this point, they have the same prefix AND exactly the same elements OR there are only 0's after
        // the shortest version

        return 0;
    }

    /**
     * Accepts one or more digit groups joined by single dots, with no sign, spaces or leading or
     * trailing dot.
     */
    private static final Pattern versionVerifyPattern = Pattern.compile("\\d+(\\.\\d+)*");

    private static void verifyVersion(String version) {
        if (null == version || version.isEmpty()) {
            throw new IllegalArgumentException("Null or empty version: " + version);
        }

        if (!versionVerifyPattern.matcher(version).matches()) {
            throw new IllegalArgumentException("Bad version string: " + version);
        }
    }

}
