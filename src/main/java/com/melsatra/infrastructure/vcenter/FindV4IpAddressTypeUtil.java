/*
 * Tells whether a non-null string is a dotted IPv4 address of four decimal octets from 0 to 255.
 */
package com.melsatra.infrastructure.vcenter;

public class FindV4IpAddressTypeUtil {

	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	public static boolean isV4IpAddress(String ip_addr) {
		return ip_addr != null && ip_addr.matches(OCTET + "(\\." + OCTET + "){3}");
	}
}
