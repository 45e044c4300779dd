/*
 * Parses, compares and canonicalizes IPv4 and IPv6 address text, and finds this host's traffic
 * interface address. Every check goes through parseIpV4 and parseIpV6, which turn a literal into 4
 * octets or 8 groups and give null for anything else. makeCanonicalAddress prints the parsed form
 * back, with formatIpV6 choosing which zero run to compress. Surrounding brackets are stripped
 * before parsing, so [::1] is accepted.
 */
package com.f5.rest.common;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * IP address helpers. Addresses are parsed as literals only: no name is ever resolved.
 */
public class IpHelper {

    public static boolean checkIsIpAddress(String address) {
        return parseIpV4(stripBrackets(address)) != null || parseIpV6(stripBrackets(address)) != null;
    }

    public static boolean checkIsIpV6Address(String address) {
        return parseIpV6(stripBrackets(address)) != null;
    }

    /**
     * True when both are the same address once made canonical; false if either is null.
     */
    public static boolean checkIsSameAddress(String address1, String address2) {
        if (address1 == null || address2 == null) {
            return false;
        }
        // Text that is not a literal is compared as given, ignoring case. For example, ::0:1 and
        // [::1] both become ::1 and match.
        return makeCanonicalAddress(address1).equalsIgnoreCase(makeCanonicalAddress(address2));
    }

    /**
     * Canonical text of an IP literal: IPv4 in plain dotted decimal, IPv6 without brackets in the
     * RFC 5952 form (lower case, no leading zeros, the longest run of zero groups as "::"). Host
     * names, "localhost" among them, are returned as they are.
     */
    public static String makeCanonicalAddress(String address) {
        if (address == null) {
            return null;
        }
        // Whitespace is trimmed before parsing, but a non-literal is returned untrimmed and keeps
        // any brackets.
        String bare = stripBrackets(address.trim());
        int[] v4 = parseIpV4(bare);
        if (v4 != null) {
            return v4[0] + "." + v4[1] + "." + v4[2] + "." + v4[3];
        }
        int[] v6 = parseIpV6(bare);
        if (v6 != null) {
            return formatIpV6(v6);
        }
        return address;
    }

    /**
     * Drops a "/prefix" suffix: "10.1.1.1/24" gives "10.1.1.1".
     */
    public static String trimCIDR(String address) {
        if (address == null) {
            return null;
        }
        int slash = address.indexOf('/');
        // Everything from the first slash on is dropped; text without a slash comes back
        // unchanged.
        return slash < 0 ? address : address.substring(0, slash);
    }

    /**
     * Finds the address of this host's first up, non-loopback interface, preferring IPv4, unless
     * the system property restjavad.trafficInterfaceAddress names it.
     *
     * @throws SocketException if the interfaces cannot be listed
     * @throws IllegalStateException if there is no such address
     */
    public static String discoverTrafficInterfaceAddress() throws SocketException {
        String configured = System.getProperty("restjavad.trafficInterfaceAddress");
        // A configured value is returned as given, neither checked nor canonicalized.
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        String v6Address = null;
        // Interfaces are walked in the order the platform lists them. The first IPv4 address found
        // is returned at once, while the first IPv6 address is only kept as a fallback.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Loopback and link-local addresses are skipped on every interface.
                if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                    continue;
                }
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
                if (v6Address == null && address instanceof Inet6Address) {
                    // The zone suffix, such as %eth0, is cut off first because parseIpV6 rejects a
                    // zone and the address would then be returned without canonicalization.
                    v6Address = makeCanonicalAddress(trimZone(address.getHostAddress()));
                }
            }
        }
        if (v6Address == null) {
            throw new IllegalStateException("No traffic interface address found");
        }
        return v6Address;
    }

    private static String stripBrackets(String address) {
        // Brackets are removed only as a matching pair around the whole text; a lone bracket is
        // kept and makes parsing fail.
        if (address != null && address.length() > 1 && address.startsWith("[") && address.endsWith("]")) {
            return address.substring(1, address.length() - 1);
        }
        return address;
    }

    private static String trimZone(String address) {
        int percent = address.indexOf('%');
        return percent < 0 ? address : address.substring(0, percent);
    }

    /**
     * The four octets of a dotted-decimal IPv4 literal, or null if it is not one.
     */
    private static int[] parseIpV4(String address) {
        if (address == null) {
            return null;
        }
        // The -1 limit keeps empty trailing parts, so 1.2.3. gives four parts, one of them empty,
        // and is rejected.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            // Each octet must be 1 to 3 ASCII digits, so signs, spaces and hex letters are refused
            // before parseInt sees them.
            if (part.isEmpty() || part.length() > 3) {
                return null;
            }
            for (int c = 0; c < part.length(); c++) {
                if (part.charAt(c) < '0' || part.charAt(c) > '9') {
                    return null;
                }
            }
            octets[i] = Integer.parseInt(part);
            if (octets[i] > 255) {
                return null;
            }
        }
        return octets;
    }

    /**
     * The eight 16-bit groups of an IPv6 literal (a trailing dotted IPv4 part allowed), or null if
     * it is not one. A literal with a "%zone" suffix is not taken.
     */
    private static int[] parseIpV6(String address) {
        // Text without a colon is never IPv6, which also keeps plain IPv4 text out.
        if (address == null || address.indexOf(':') < 0) {
            return null;
        }
        int doubleColon = address.indexOf("::");
        // At most one :: is allowed; ::: is refused because a second match starts one character
        // later.
        if (doubleColon >= 0 && address.indexOf("::", doubleColon + 1) >= 0) {
            return null;
        }
        String head = doubleColon < 0 ? address : address.substring(0, doubleColon);
        String tail = doubleColon < 0 ? "" : address.substring(doubleColon + 2);
        // The head may end in a dotted IPv4 part only when there is no ::, because only then is it
        // the end of the address.
        int[] headGroups = parseGroups(head, doubleColon < 0);
        int[] tailGroups = parseGroups(tail, true);
        if (headGroups == null || tailGroups == null) {
            return null;
        }
        int total = headGroups.length + tailGroups.length;
        // Without :: exactly eight groups are needed; with it at most seven, because :: stands for
        // at least one zero group. For example, 1:2::7:8 gives head [1,2] and tail [7,8].
        if ((doubleColon < 0 && total != 8) || (doubleColon >= 0 && total > 7)) {
            return null;
        }
        int[] groups = new int[8];
        System.arraycopy(headGroups, 0, groups, 0, headGroups.length);
        // Tail groups are aligned to the right end, so the gap between head and tail stays zero;
        // for 1:2::7:8 that is groups 2 to 5.
        System.arraycopy(tailGroups, 0, groups, 8 - tailGroups.length, tailGroups.length);
        return groups;
    }

    /**
     * Parses colon-separated hex groups; the last one may be a dotted IPv4 address when
     * {@code isLast}. An empty string gives no groups.
     */
    private static int[] parseGroups(String text, boolean isLast) {
        if (text.isEmpty()) {
            return new int[0];
        }
        // Empty parts from a stray leading, trailing or doubled colon are kept here and then
        // refused as empty groups.
        String[] parts = text.split(":", -1);
        // A dotted IPv4 last part fills two groups, so count is one more than the number of parts.
        int[] v4 = isLast ? parseIpV4(parts[parts.length - 1]) : null;
        int count = v4 == null ? parts.length : parts.length + 1;
        int[] groups = new int[count];
        int hexParts = v4 == null ? parts.length : parts.length - 1;
        for (int i = 0; i < hexParts; i++) {
            String part = parts[i];
            // Each group is 1 to 4 hex digits, so every value lies within 0 to 0xFFFF.
            if (part.isEmpty() || part.length() > 4) {
                return null;
            }
            for (int c = 0; c < part.length(); c++) {
                if (Character.digit(part.charAt(c), 16) < 0) {
                    return null;
                }
            }
            groups[i] = Integer.parseInt(part, 16);
        }
        if (v4 != null) {
            groups[count - 2] = (v4[0] << 8) | v4[1];
            groups[count - 1] = (v4[2] << 8) | v4[3];
        }
        return groups;
    }

    private static String formatIpV6(int[] groups) {
        // find the longest run of at least two zero groups; the first one wins a tie
        int bestStart = -1;
        // Starting bestLength at 1 means a single zero group is never compressed; the strict
        // comparison keeps the first of two equal runs.
        int bestLength = 1;
        for (int i = 0; i < 8; i++) {
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            if (j - i > bestLength) {
                bestStart = i;
                bestLength = j - i;
            }
            if (j > i) {
                // Jumps to the end of the zero run just measured so its inner positions are not
                // measured again.
                i = j - 1;
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // The run is written as :: and skipped. For example, groups 2001, db8, 0, 0, 0, 0, 0,
            // 1 give bestStart 2, bestLength 5 and the text 2001:db8::1, while all zeros give ::.
            if (i == bestStart) {
                text.append("::");
                i += bestLength - 1;
                continue;
            }
            // A separator is added only between two groups, never right after ::.
            if (text.length() > 0 && text.charAt(text.length() - 1) != ':') {
                text.append(':');
            }
            text.append(Integer.toHexString(groups[i]).toLowerCase(Locale.ROOT));
        }
        return text.toString();
    }
}
