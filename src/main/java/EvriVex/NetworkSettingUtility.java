package EvriVex;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks the text of network settings; nothing here looks a name up.
 */
public class NetworkSettingUtility {

    private static final String IPV4_OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    // Labels of letters, digits and inner hyphens, at most 63 long, 253 in all; the last label
    // starts with a letter, so a bad IPv4 address is no domain name either.
    private static final String DOMAIN_NAME =
            "(?=.{1,253}$)([A-Za-z\\d]([A-Za-z\\d-]{0,61}[A-Za-z\\d])?\\.)*[A-Za-z]([A-Za-z\\d-]{0,61}[A-Za-z\\d])?";

    public static boolean isValidIPv4(String address) {
        return address != null && address.matches(IPV4_OCTET + "(\\." + IPV4_OCTET + "){3}");
    }

    /**
     * With withPrefixLength an address may end in "/0" to "/128".
     */
    public static boolean isValidIPv6(String address, boolean withPrefixLength) {
        if (address == null) {
            return false;
        }
        if (withPrefixLength && address.matches(".*/(12[0-8]|1[01]\\d|[1-9]?\\d)")) {
            address = address.substring(0, address.lastIndexOf('/'));
        }
        // Only a literal reaches InetAddress, which then parses it without any lookup.
        if (!address.contains(":") || !address.matches("[\\da-fA-F:][\\da-fA-F:.]*")) {
            return false;
        }
        try {
            InetAddress.getByName(address);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isValidDomainName(String name) {
        return name != null && name.matches(DOMAIN_NAME);
    }
}
