/*
 * Logs in to a vCenter endpoint through the vim25 ServiceInstance API, records the server's API
 * version and full product name, then tries to collect the network adapters of the virtual machine
 * named by controller_vm_mor before logging out. ValidateVcenterConnection drives the flow and
 * opens the session held in si, which retrieveControllervNics reuses, so NIC collection only works
 * between login and logout. Collection makes two property-collector passes: one reads the VM name
 * and guest-reported NICs, the other walks the hardware devices. Matched adapters, with port group
 * and guest IPs, land in ctlr_vNics.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VCMgrValidateVcenter extends vCenterObj {
	private ServiceInstance si;
	static Logger logger = Logger.getLogger(VCMgrValidateVcenter.class.getName());
	/**
	 * Managed object id value of the VM whose NICs are read; nothing in this class assigns it, and
	 * retrieveControllervNics uses it as the VirtualMachine reference value.
	 */
	String controller_vm_mor;
	String name;
	String apiVer;
	String fullName;
	/**
	 * Replaced only when retrieveControllervNics reaches its end; a null VM lookup or an exception
	 * leaves the previous value in place.
	 */
	NicInfo[] ctlr_vNics;
	
	@Override
	public boolean InitializeVCenterConnection(final String urlStr, final String Name, final String Password){
		// Returns true without connecting; the session is opened in ValidateVcenterConnection
		// instead.
		return true;
	}
	
	@Override
	public String ValidateVcenterConnection(final String urlStr, final String Name, final String Password)throws Exception {
		try {
			si = new ServiceInstance(new URL(urlStr), Name, Password, false);
			VC_Mgr.vCenterSetSiTimeout(si);
		} catch(Exception e) {
			logger.info("ServiceInstance() Error..." + e.toString());
			// A login failure is reported as a message rather than thrown, with the password
			// masked, so callers tell success only by the exact string "SUCCESS".
			return "Login Error : vCenter : " + urlStr + " User : " + Name + 
				" Password : ****"; 
		}

		final AboutInfo about = si.getAboutInfo();
		this.apiVer     = about.getApiVersion();
		this.fullName   = about.getFullName();
		String mgmt_nw  = null;

		// NIC lookup failures are logged and swallowed, so validation still reports success when
		// the controller VM cannot be read.
		try {
			retrieveControllervNics();
		} catch(Exception e) {
			logger.info("Could not retrieve Management Network.. Ignoring. Cause : " + e.toString());
		}

		// After this logout si refers to an ended session, so retrieveControllervNics cannot run
		// again without a new login.
		si.getServerConnection().logout();

		return "SUCCESS";
	}

	/**
	 * Fills ctlr_vNics with one NicInfo per adapter backed by a distributed port or a standard
	 * network, attaching each guest-reported IP whose NIC MAC matches.
	 */
	private void retrieveControllervNics() throws Exception {
		try {
			GuestNicInfo[] gNic = null;
			final ManagedObjectReference vm_mor = new ManagedObjectReference();
			vm_mor.setType("VirtualMachine");
			vm_mor.setVal(controller_vm_mor);
			final ServerConnection sc = si.getServerConnection();
			final VirtualMachine vm = (VirtualMachine) MorUtil.createExactManagedEntity(sc, vm_mor);

			if(vm == null) {
				logger.info("Could not retrieve VirtualMachine object for VM : " + controller_vm_mor);
				return;
			}

			ManagedObject[] objs = new ManagedObject[1];
			objs[0] = vm;
			String attrs[] = new String[2];
			attrs[0] = "config.name";
			attrs[1] = "guest.net";
			// Returns one Hashtable per object passed; with a single VM there is at most one table
			// to walk.
			Hashtable[] pc_ret = PropertyCollectorUtil.retrieveProperties(objs, "VirtualMachine", attrs);
			for(int i=0;i<pc_ret.length;i++) {
				final Hashtable pc = pc_ret[i];
				final Enumeration<String> names = pc.keys();
				while(names.hasMoreElements()) {
					final String key = names.nextElement();
					logger.info("----------------------------------");
					logger.info(key.toString());
					logger.info("----------------------------------");
					final Object value = pc.get(key);
					// Skip NULL values
					if(value == null) {
						continue;
					}
					if(key.equalsIgnoreCase("config.name")){
						logger.info("Name : " + value);
						this.name = (String)value;
					}
					if(key.equalsIgnoreCase("guest.net")){
						if(value.getClass().isArray()){
							final int length = Array.getLength(value);
							// gNic stays null when guest.net is absent, which later skips IP
							// matching entirely.
							gNic = (GuestNicInfo[])value;
						}
					}
				}
			}

			pc_ret = null;
			String device_attrs[] = new String[1];
			device_attrs[0] = "config.hardware.device";
			pc_ret = PropertyCollectorUtil.retrieveProperties(objs,
				"VirtualMachine", device_attrs);

			final Vector<NicInfo> vNicVector = new Vector<NicInfo>();
			for(int i=0;i<pc_ret.length;i++) {
				final Hashtable pc = pc_ret[i];
				final Enumeration<String> names = pc.keys();
				while(names.hasMoreElements()) {
					final String key = names.nextElement();
					logger.info("----------------------------------");
					logger.info(key.toString());
					logger.info("----------------------------------");
					final Object value = pc.get(key);
					// Skip NULL values
					if(value == null) {
						continue;
					}

					if(key.equalsIgnoreCase("config.hardware.device")) {
						if(value.getClass().isArray()) {
							final int length = Array.getLength(value);
							final VirtualDevice[] vdevices = (VirtualDevice[])value;
							for(int dev=0;dev<length;dev++) {
								final VirtualDevice vdevice = vdevices[dev];
								// Devices with any other backing, including non-network devices,
								// produce no NicInfo.
								if((vdevice.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) ||
									(vdevice.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
									final NicInfo vNic_info = new NicInfo();
									if(vdevice.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
	
										DistributedVirtualPortgroup port_group = null;
										final VirtualEthernetCard virt_ether_card = (VirtualEthernetCard)vdevice;
										vNic_info.setvNicMac(virt_ether_card.getMacAddress());
										logger.info("vNic mac_addr  ->" + virt_ether_card.getMacAddress());
	
										final VirtualEthernetCardDistributedVirtualPortBackingInfo ethernetbackinginfo =
											(VirtualEthernetCardDistributedVirtualPortBackingInfo) vdevice.getBacking();
	
										final String portgroupkey =
											ethernetbackinginfo.getPort().getPortgroupKey();
	
										final String switchuuid =
											ethernetbackinginfo.getPort().getSwitchUuid();
	
										// The switch UUID plus port group key identify the
										// distributed port group, whose name and MOR value are
										// stored on the NIC.
										port_group = si.
											getDistributedVirtualSwitchManager().dVSManagerLookupDvPortGroup(switchuuid, portgroupkey);
										vNic_info.setvNicPortgroup(port_group.getName());
										vNic_info.setvNicPgMor(port_group.getMOR().getVal());
										logger.info("vNic portgroup ->" + port_group.getName());
										logger.info("vNic pg mor ->" + port_group.getMOR().getVal());
										vNicVector.add(vNic_info);
									} else if(vdevice.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
										final VirtualEthernetCard virt_ether_card = (VirtualEthernetCard)vdevice;
										vNic_info.setvNicMac(virt_ether_card.getMacAddress());
										logger.info("vNic mac_addr  ->" + virt_ether_card.getMacAddress());
										final VirtualEthernetCardNetworkBackingInfo ethernetbackinginfo =
											(VirtualEthernetCardNetworkBackingInfo) vdevice.getBacking();
										// With no network reference the NIC is still added,
										// carrying only its MAC and no port group.
										if(ethernetbackinginfo.getNetwork() != null) {
											final ManagedObjectReference nw_mor = ethernetbackinginfo.getNetwork();
											// Now construct network object
											final Network nw = (Network)MorUtil.
												createExactManagedObject(si.getServerConnection(), nw_mor);
											vNic_info.setvNicPortgroup(nw.getName());
											vNic_info.setvNicPgMor(nw.getMOR().getVal());
											logger.info("vNic portgroup ->" + nw.getName());
											logger.info("vNic pg mor ->" + nw.getMOR().getVal());
										}
										vNicVector.add(vNic_info);
									}

									// Now retrieve the IP address
									if(gNic != null){
										for(int j=0;j<gNic.length;j++) {
											// Case-insensitive, so a device MAC of
											// 00:50:56:AA:BB:CC matches a guest entry of
											// 00:50:56:aa:bb:cc.
											if(vNic_info.getvNicMac().equalsIgnoreCase(gNic[j].getMacAddress())) {
												final NetIpConfigInfo net_ip_config = gNic[j].getIpConfig();
												if(net_ip_config == null)
													continue;
												final NetIpConfigInfoIpAddress[] ip_addrs =
													net_ip_config.getIpAddress();
												if(ip_addrs != null) {
													// If several guest entries share the MAC, each later
													// match replaces the array built by an earlier one.
													vNic_info.ip_address = new VCenterIPAddr[ip_addrs.length];
													for(int k=0;k<ip_addrs.length;k++) {
														logger.info("vNic.ip_addr  =" + ip_addrs[k].getIpAddress());
														logger.info("vNic.prefix   =" + ip_addrs[k].getPrefixLength());
														final VCenterIPAddr nic_ip = new VCenterIPAddr();
														nic_ip.setIpAddr(ip_addrs[k].getIpAddress());
														// The prefix length is passed as is, for example 24
														// for a /24 address.
														nic_ip.setIpNetmask(ip_addrs[k].getPrefixLength());
														vNic_info.ip_address[k] = nic_ip;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Copies the vector into an array, keeping the order in which adapters appear in the
			// device list.
			ctlr_vNics = new NicInfo[vNicVector.size()];
			for(int i=0;i<vNicVector.size();i++) {
				ctlr_vNics[i] = vNicVector.get(i);
			}
		} catch(Exception e1) {
			throw e1;
		}
	}

}
