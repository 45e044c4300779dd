/*
 * Checks IpHelper's address handling: canonical forms, comparing addresses, telling IPv4 and IPv6
 * apart, and dropping a CIDR suffix.
 */
package com.f5.rest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpHelperTest {

    @Test
    public void canonicalAddressesCompare() {
        // Host names pass through as they are.
        assertEquals("localhost", IpHelper.makeCanonicalAddress("localhost"));
        assertEquals("10.1.2.3", IpHelper.makeCanonicalAddress("10.1.2.3"));
        // Brackets are stripped, leading zeros dropped, hex lowercased and the zero run
        // compressed.
        assertEquals("2001:db8::1", IpHelper.makeCanonicalAddress("[2001:0DB8:0:0:0:0:0:0001]"));
        assertEquals("::1", IpHelper.makeCanonicalAddress("0:0:0:0:0:0:0:1"));
        // The trailing run of four zeros is compressed, not the earlier run of two.
        assertEquals("1:0:0:2::", IpHelper.makeCanonicalAddress("1:0:0:2:0:0:0:0"));
        assertEquals("some.host", IpHelper.makeCanonicalAddress("some.host"));

        assertTrue(IpHelper.checkIsSameAddress("2001:db8::1", "2001:DB8:0::0:1"));
        assertTrue(IpHelper.checkIsSameAddress("localhost", "localhost"));
        assertFalse(IpHelper.checkIsSameAddress("localhost", "127.0.0.1"));
        assertFalse(IpHelper.checkIsSameAddress("10.1.2.3", "10.1.2.4"));
        // A null address gives false rather than throwing.
        assertFalse(IpHelper.checkIsSameAddress("10.1.2.3", null));

        // The IPv4-mapped form counts as IPv6.
        assertTrue(IpHelper.checkIsIpV6Address("::ffff:10.1.2.3"));
        // An octet above 255 is rejected.
        assertFalse(IpHelper.checkIsIpAddress("1.2.3.256"));
        // A second :: makes the address ambiguous, so it is rejected.
        assertFalse(IpHelper.checkIsIpAddress("1::2::3"));
        assertEquals("10.1.2.3", IpHelper.trimCIDR("10.1.2.3/24"));
    }
}
