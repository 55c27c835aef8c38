/*
 * Checks NetworkSettingUtility's IPv4, IPv6 and domain-name validators against samples it must
 * accept or reject; each failing assertion carries the sample as its message, so the report names
 * the culprit.
 */
package EvriVex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkSettingUtilityTest {

    @Test
    public void ipv4() {
        assertTrue(NetworkSettingUtility.isValidIPv4("192.0.2.255"));
        assertTrue(NetworkSettingUtility.isValidIPv4("0.0.0.0"));
        // Rejected: an octet above 255, too few or too many octets, a leading zero, empty and
        // null.
        for (String address : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "", null}) {
            assertFalse(address, NetworkSettingUtility.isValidIPv4(address));
        }
    }

    @Test
    public void ipv6() {
        for (String address : new String[] {"2001:db8::1", "fe80::1", "::", "::ffff:192.0.2.1"}) {
            assertTrue(address, NetworkSettingUtility.isValidIPv6(address, false));
        }
        // Rejected: a run of three colons, a group over four hex digits, a zone suffix, a prefix
        // length while prefixes are off, a non-hex digit, and text without a colon.
        for (String address : new String[] {"2001:::1", "12345::1", "fe80::1%eth0", "2001:db8::/32", "g::1", "abc"}) {
            assertFalse(address, NetworkSettingUtility.isValidIPv6(address, false));
        }
        // The second argument allows a "/prefix"; 129 is past IPv6's 128 bits.
        assertTrue(NetworkSettingUtility.isValidIPv6("2001:db8::/32", true));
        assertFalse(NetworkSettingUtility.isValidIPv6("2001:db8::/129", true));
    }

    @Test
    public void domainName() {
        for (String name : new String[] {"pool.ntp.org", "time-a.example", "localhost", "ntp1.example.org"}) {
            assertTrue(name, NetworkSettingUtility.isValidDomainName(name));
        }
        // Rejected: an empty label, a label starting or ending with a hyphen, an underscore, a
        // dotted all-digit name, a leading or trailing dot, a 64-character label (DNS allows 63),
        // empty and null.
        for (String name : new String[] {"bad..name", "-a.org", "a-.org", "a_b.org", "1.2.3.999", ".org", "a.org.",
                "a".repeat(64) + ".org", "", null}) {
            assertFalse(name, NetworkSettingUtility.isValidDomainName(name));
        }
    }
}
