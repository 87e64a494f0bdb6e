/*
 * Exercises static VC_Mgr, FindV4IpAddressTypeUtil and vCenterCloud code directly, with no service
 * running. It checks that the uuid form built from a MOR and a cloud id maps back to the MOR,
 * which strings count as IPv4 addresses, and how CreateVMRuntime turns a hand-built VMInfo with
 * three cards into a runtime message.
 */
package com.melsatra.infrastructure.vcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.protobuf.ViMgrRuntime.VIMgrGuestNicRuntime;
import com.melsatra.protobuf.ViMgrRuntime.VIMgrVMRuntime;

import org.junit.Test;

/** The rules the inventory jobs rest on, in-JVM: uuid forms, IPv4 test, a VM's reported runtime. */
public class VcenterRulesTest {

	@Test
	public void uuidFormsRoundTrip() {
		// The uuid form is the MOR, a dash, then the cloud id; retrieveMOR gives the MOR back.
		assertEquals("datacenter-2-c1", VC_Mgr.RetrieveUUID("c1", "datacenter-2"));
		assertEquals("datacenter-2", VC_Mgr.retrieveMOR("datacenter-2-c1"));
		// a cloud uuid with dashes of its own
		String uuid = VC_Mgr.RetrieveUUID("cloud-7f3a-11e9", "dvportgroup-13");
		// "dvportgroup-13" and "cloud-7f3a-11e9" join to "dvportgroup-13-cloud-7f3a-11e9", and
		// retrieveMOR must still return "dvportgroup-13" despite the dashes inside the cloud id.
		assertEquals("dvportgroup-13-cloud-7f3a-11e9", uuid);
		assertEquals("dvportgroup-13", VC_Mgr.retrieveMOR(uuid));
	}

	@Test
	public void onlyDottedQuadsAreV4Addresses() {
		for (String ip : new String[] {"127.1.0.4", "0.0.0.0", "255.255.255.255", "10.199.9.1"}) {
			assertTrue(ip, FindV4IpAddressTypeUtil.isV4IpAddress(ip));
		}
		// Rejected inputs include null, the empty string, an octet above 255, three or five parts,
		// a leading zero, a prefix suffix, IPv6 and IPv4-mapped IPv6.
		for (String ip : new String[] {null, "", "256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "1.2.3.4/24",
				"fe80::250:56ff:fe8c:1", "::ffff:10.0.0.1", "a.b.c.d"}) {
			assertFalse(ip, FindV4IpAddressTypeUtil.isV4IpAddress(ip));
		}
	}

	/**
	 * Every card gets the port group MOR network-7, the label "Network adapter 1" and a /24
	 * netmask on each address, so only the MAC, network name, connection state and addresses vary
	 * between cards.
	 */
	static NicInfo nic(String mac, String network, boolean connected, String... ips) {
		NicInfo nic = new NicInfo();
		nic.setvNicMac(mac);
		nic.setvNicPortgroup(network);
		nic.setvNicPgMor("network-7");
		nic.setConnected(connected);
		nic.setLabel("Network adapter 1");
		nic.ip_address = new VCenterIPAddr[ips.length];
		for (int i = 0; i < ips.length; i++) {
			nic.ip_address[i] = new VCenterIPAddr();
			nic.ip_address[i].setIpAddr(ips[i]);
			nic.ip_address[i].setIpNetmask(24);
		}
		return nic;
	}

	@Test
	public void vmRuntimeKeepsV4GuestAddressesAndVersionOne() {
		VMInfo vm = new VMInfo();
		vm.setvmName("rules-vm");
		vm.setvmUUID("vm-1");
		vm.setvmManagedObjectId("vm-77");
		vm.setvmPowerState("poweredOn");
		vm.setConnectionState("connected");
		vm.setvmDcUuid("datacenter-2-c9");
		vm.setHost("host-21");
		vm.setvmvAppName("Not Applicable");
		vm.setvmvAppVendor("Not Applicable");
		vm.setControllerIPAddr("Not Applicable");
		vm.setControllerClusterUuid("Not Applicable");
		vm.setSeType("Not Applicable");
		vm.vm_nic = new NicInfo[] {nic("00:50:56:AA:00:01", "VM Network", true, "fe80::1", "10.1.1.5"),
				nic("00:50:56:aa:00:02", "VM Network", false), nic("00:50:56:aa:00:03", "Avi Internal", true)};
		VIMgrVMRuntime.Builder rt = VIMgrVMRuntime.newBuilder();
		vCenterCloud cloud = new vCenterCloud("https://127.0.0.1/sdk", "u", "p", "datacenter-2", "c9");
		cloud.CreateVMRuntime("127.0.0.1", rt, vm);

		// The expected SE version is 1 for a VM whose vApp fields are all "Not Applicable".
		assertEquals(1, rt.getSeVer());
		// The host and network ids come back in uuid form with the cloud id: host-21 becomes
		// host-21-c9, and network-7 becomes network-7-c9.
		assertEquals("host-21-c9", rt.getHost());
		VIMgrGuestNicRuntime first = rt.getGuestNic(0);
		assertEquals("00:50:56:aa:00:01", first.getMacAddr());
		assertEquals("network-7-c9", first.getNetworkUuid());
		assertEquals(1, first.getGuestIpCount());
		assertEquals("10.1.1.5", first.getGuestIp(0).getPrefix().getIpAddr().getAddr());
		assertEquals(24, first.getGuestIp(0).getPrefix().getMask());
		// a disconnected card and a card on "Avi Internal" count as internal
		assertFalse(first.getAviInternalNetwork());
		assertTrue(rt.getGuestNic(1).getAviInternalNetwork());
		assertTrue(rt.getGuestNic(2).getAviInternalNetwork());

		// an SE whose type field carries its RM cookie and further fields, its create still outstanding
		VCMgrCreateVMFromOVAParams op = new VCMgrCreateVMFromOVAParams();
		op.rm_cookie = "ck-1";
		cloud.vCenterSEVMOutstandingCreateList.add(op);
		vm.setSeType("UNIFIED ADMIN:ck-1,sg-1");
		// A new builder keeps fields from the first conversion out of this one.
		rt = VIMgrVMRuntime.newBuilder();
		cloud.CreateVMRuntime("127.0.0.1", rt, vm);
		// The cookie expected is the text between ":" and "," in the type string; because an
		// outstanding create carries the same cookie, the VM must be reported as still being
		// created.
		assertEquals("ck-1", rt.getVcenterRmCookie());
		assertTrue(rt.getCreationInProgress());
	}
}
