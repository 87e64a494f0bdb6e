/*
 * Holds only two static package-visible fields, dcName and GetDVSReqSent, and no methods.
 */
package com.melsatra.infrastructure.vcenter;

public class VIMgrTestClient {
  static String dcName[];
  static boolean GetDVSReqSent = false;
	
}
