/*
 * Normalizes host strings: IPv6 literals are canonicalized or have their brackets removed, and
 * host names are resolved to an address text. Every public method returns its input unchanged when
 * it cannot convert it, so callers always get a usable string.
 */
package com.vmware.hms.config.helper;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Utility methods dealing with IP address manipulations.
 */
public class InetUtil {

    /**
     * getByName parses a literal without a lookup but resolves a host name, so a name returns its
     * first address; e.g. "2001:0db8:0:0:0:0:0:1" gives "2001:db8::1".
     */
    public static String canonicalizeIpv6Address(String addr) {
        try {
            InetAddress inetAddr = InetAddress.getByName(addr);
            return InetAddresses.toAddrString(inetAddr);
        } catch (UnknownHostException e) {
            return addr;
        }
    }

    public static boolean isIPv6LiteralAddress(String addr) {
        if (addr == null) {
            return false;
        }
        
        // Brackets are removed first, so both "::1" and "[::1]" count as IPv6 literals.
        return InetAddressValidator.getInstance().isValidInet6Address(killBrackets(addr));
    }

    public static String stripBrackets(String addr) {
        return (isIPv6LiteralAddress(addr)) ? killBrackets(addr) : addr;
    }

    /**
     * Trims only a bracketed value; an unbracketed one comes back with its original whitespace.
     */
    private static String killBrackets(String addr) {
        if (addr == null) {
            return addr;
        }
        String trimmedAddr = addr.trim();
        if (trimmedAddr.startsWith("[") && trimmedAddr.endsWith("]")) {
            return trimmedAddr.substring(1, trimmedAddr.length() - 1);
        } else {
            return addr;
        }
    }

    public static String resolveAddress(String address) {
        try {
            // The port is needed only to build the socket address; the constructor attempts name
            // resolution, and a null address throws and falls through to the catch.
            InetSocketAddress addr = new InetSocketAddress(address, 80);
            if (addr.isUnresolved()) {
                return address;
            }
            return addr.getAddress().getHostAddress();
        } catch (Exception e) {
            return address;
        }
    }
}
