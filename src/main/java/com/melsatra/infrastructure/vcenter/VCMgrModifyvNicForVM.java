/*
 * Rebinds a VM's existing virtual NICs, picked by MAC address, to vCenter portgroups and applies
 * every change in one reconfigure task. A caller first runs InitializeVCenterConnection, which
 * fills the shared session, and sets vmMOR and vNicInfo. vmWareModifyvNic then resolves the VM,
 * asks getNICDeviceConfigSpec for one edit spec per entry, and submits them together. A portgroup
 * of AVI_DUMMY_NW routes the card to a host-local "Avi Internal" portgroup instead, which
 * retrieveAviInternalNetwork creates on vSwitch0 when missing, and leaves the card disconnected.
 * Each exit of vmWareModifyvNic goes through returnStatus, which records the message, may refine a
 * failure code and logs out.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon.FAULT_API_TYPE;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIVmVnicInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupConfig;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchConfig;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class VCMgrModifyvNicForVM extends vCenterObj {

    /**
     * Session opened by InitializeVCenterConnection and used by vmWareModifyvNic and returnStatus,
     * so that method must succeed first. returnStatus logs this session out on every exit, so
     * another run needs a fresh connection.
     */
    private ServiceInstance si;
    private Folder           rootFolder;
    static Logger logger = Logger.getLogger(VCMgrCreateVMFromOVAParams.class.getName());

    /**
     * Value part of the VM's managed object reference; vmWareModifyvNic pairs it with the type
     * VirtualMachine to look the VM up.
     */
    public String  vmMOR;
    /**
     * One entry per card to change: its MAC picks the card and its vcenter portgroup picks the new
     * network. An empty array still submits a reconfigure, with an empty device change list.
     */
    public VIVmVnicInfo[] vNicInfo;

    /**
     * Text of the latest outcome; returnStatus overwrites it on every exit, so after a run it
     * holds the final message for the caller.
     */
    public String status_string = "SUCCESS";

    @Override
    public boolean
    InitializeVCenterConnection (String urlStr, String Name, String Password) {
        // Any failure here, from URL parsing through login and the timeout setup, is only logged
        // and reported as false, and rootFolder is then not assigned.
        try {
            si = new ServiceInstance(new URL(urlStr), Name, Password, false);
            VC_Mgr.vCenterSetSiTimeout(si);
        }
        catch (Exception e) {
            logger.info("ServiceInstance() Error..." + e.toString());
            return false;
        }
        rootFolder = si.getRootFolder();
        return true;
    }

    /**
     * Every exit of vmWareModifyvNic passes through here: the message is logged and stored, then
     * the session is logged out on each path. Only for SEVM_VNIC_FAILURE with a non-null VM does
     * it read the VM's runtime, and a pending question on the VM turns the code into
     * SEVM_VNIC_FAILURE_QUESTION.
     */
    public VCENTER_MGR_STATUS 
    returnStatus (String status_str, VCENTER_MGR_STATUS status, VirtualMachine vm) {
        logger.info(status_str);
        status_string = status_str;
        if (status == VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE) {
            if (vm != null) {
                VirtualMachineRuntimeInfo vm_runtime = null;
                VirtualMachineQuestionInfo vm_question = null;
                try {
                    vm_runtime = vm.getRuntime();
                    vm_question = vm_runtime.getQuestion();
                }
                catch (Exception e) {
                    // If the runtime cannot be read, the exception is recorded and the plain
                    // failure code is kept; logout is repeated here because this path returns
                    // early.
                    VC_Mgr.storeException(status_string, e);
                    si.getServerConnection().logout();
                    return status;
                }

                if (vm_question != null) {
                    status = VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE_QUESTION;
                }
            }
        }
        
        si.getServerConnection().logout();
        return status;
    }

    /**
     * Resolves the VM from vmMOR, builds every card's edit spec, then submits them in one
     * reconfigure task with retries on remote errors. Lookup failure gives SEVM_VNIC_NO_VM, a spec
     * failure SEVM_VNIC_MAC_ADDR_ERROR, a full-port portgroup SEVM_VNIC_NO_PG_PORTS, and other
     * task failures SEVM_VNIC_FAILURE.
     */
    @Override
    public VCENTER_MGR_STATUS vmWareModifyvNic() throws Exception {
        String result             = null;
        VirtualMachine vm         = null;

        // The outer loop body runs only once: every path ends in a return or in the break reached
        // after the task succeeds.
        while (true) {
            try {
                VC_Mgr.induceRandomException(FAULT_API_TYPE.MODIFY_VNIC,
                                             VCENTER_MGR_STATUS.SEVM_VNIC_NO_VM);

                ManagedObjectReference vm_mor = new ManagedObjectReference();
                vm_mor.setType("VirtualMachine");
                vm_mor.setVal(vmMOR);
                ServerConnection sc = si.getServerConnection();
                // The typed VirtualMachine is built from the reference; a thrown lookup error and
                // a null result both map to SEVM_VNIC_NO_VM.
                vm = (VirtualMachine) MorUtil.createExactManagedEntity(sc, vm_mor);
            }
            catch (Exception e) {
                return returnStatus("No VM " + vmMOR + " found", VCENTER_MGR_STATUS.SEVM_VNIC_NO_VM, null);
            }

            if (vm == null) {
                return returnStatus("No VM " + vmMOR + " found", VCENTER_MGR_STATUS.SEVM_VNIC_NO_VM, null);
            }

            VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
            VirtualDeviceConfigSpec nicSpec       = null;
            VirtualDeviceConfigSpec [] vNicConfigSpec = null;

            // handle multiple vnics, if present
            vNicConfigSpec = new VirtualDeviceConfigSpec[vNicInfo.length];
            // All specs are built before anything is submitted, so a single entry whose MAC is on
            // no card, or whose portgroup is absent from the VM's host, stops the run before any
            // reconfigure is sent.
            for (int i = 0; i < vNicInfo.length; i++) {
                try {
                    VC_Mgr.induceRandomException(FAULT_API_TYPE.MODIFY_VNIC,
                                                 VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR);
                    nicSpec          = getNICDeviceConfigSpec(vm, vNicInfo[i]);
                } catch (Exception e) {
                    return returnStatus("Error : Creating nicSpec for Mac-addr : " + vNicInfo[i].getMacAddr(), VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR, null);
                }
                if (nicSpec == null) {
                    return returnStatus("Error : Creating nicSpec for Mac-addr : " + vNicInfo[i].getMacAddr(), VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR, null);
                }
                vNicConfigSpec[i] = nicSpec;
            }

            // Only RemoteException is retried: retry_count counts failures, so failures 1 and 2
            // each wait 5 s and resubmit, and failure 3 gives up, for at most three submitted
            // tasks. Any other exception fails at once.
            int retry_count = 0;
            while (true) {
                try
                {
                    VC_Mgr.induceRandomException(FAULT_API_TYPE.MODIFY_VNIC,
                                                 VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
                    // These checks let a configured fault return its status without submitting the
                    // task; null is passed, so returnStatus never consults the VM for them.
                    if (VC_Mgr.checkForFaultInject(FAULT_API_TYPE.MODIFY_VNIC,
                                                   VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE_QUESTION)) {
                        logger.info("Fault Injection for SEVM_VNIC_FAILURE_QUESTION");
                        status_string = "Error Changing vNic for VM : "+ vm.getName();
                        return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE_QUESTION, null);
                    }

                    if (VC_Mgr.checkForFaultInject(FAULT_API_TYPE.MODIFY_VNIC,
                                                   VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR)) {
                        logger.info("Fault Injection for SEVM_VNIC_MAC_ADDR_ERROR");
                        status_string = "Error Changing vNic for VM : "+ vm.getName();
                        return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_MAC_ADDR_ERROR, null);
                    }


                    // Every card edit travels in this one spec, so all of them go to vCenter as
                    // one task; waitForTask blocks until that task ends.
                    vmConfigSpec.setDeviceChange(vNicConfigSpec);
                    Task reconfig_task = vm.reconfigVM_Task(vmConfigSpec);
                    result = reconfig_task.waitForTask();
                    logger.info ("reconfig_task.waitForTask returns -> " + result);
                    if (result == Task.SUCCESS) {
                        break;
                    } else {
                        try {
                            // On task failure the first fault message key is compared with the
                            // no-free-ports label so the caller gets SEVM_VNIC_NO_PG_PORTS with
                            // vCenter's own text. If the error, its fault or its message array is
                            // absent, the exception lands in the catch below and the generic
                            // failure is reported.
                            TaskInfo taskinfo = reconfig_task.getTaskInfo();
                                    
                            // no free ports left on the portgroup
                            if((taskinfo.getError().getFault().getFaultMessage()[0].getKey()).equalsIgnoreCase("com.vmware.vim.vpxd.dvs.noFreePgPort.label")) {
                                status_string = taskinfo.getError().getFault().getFaultMessage()[0].getMessage();
                                return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_NO_PG_PORTS, null);
                            }
                            status_string = "Error Changing vNic for VM : "+ vm.getName();
                            // vm is passed here so returnStatus can report a pending VM question
                            // instead of the plain failure.
                            return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, vm);
                        } catch (Exception e) {
                            status_string = "Error Changing vNic for VM : "+ vm.getName();
                            VC_Mgr.storeException(status_string, e);
                            return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, vm);
                        }
                    }
                }
                catch (RemoteException e) {
                    VC_Mgr.storeException(status_string, e);
                    retry_count++;
                    if (retry_count < 3) {
                        Thread.sleep(5000);
                        logger.info("vm.reconfigVM_Task() Error. Retrying : " + retry_count);
                        continue;
                    }
                    else {
                        logger.info("vm.reconfigVM_Task() Error. Retry Exhausted");
                        status_string = "Error Changing vNic for VM : "+ vm.getName();
                        return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, vm);
                    }
                }
                catch (Exception e) {
                    status_string = "Error Changing vNic for VM : "+ vm.getName();
                    return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE, vm);
                }
            }
            // Reached only after the task succeeded, ending the outer loop.
            break;
        }
        logger.info ("Done with NIC for VM:" + vm.getName());
        status_string = "SUCCESS";
        return returnStatus(status_string, VCENTER_MGR_STATUS.SEVM_SUCCESS, null);
    }

    /**
     * Builds an edit spec for the single card whose MAC matches the entry's MAC, ignoring case.
     * The host is the one the VM currently runs on, so the portgroup must be one of that host's
     * networks. Returns null when the portgroup is not found there or no ethernet card has the
     * MAC; the caller reports both as SEVM_VNIC_MAC_ADDR_ERROR.
     */
    VirtualDeviceConfigSpec getNICDeviceConfigSpec(VirtualMachine vm, VIVmVnicInfo vNicInfo) 
    throws Exception  {
        VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
        VirtualDeviceBackingInfo new_backing;
        VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();

        VirtualMachineRuntimeInfo vmRuntimeInfo = vm.getRuntime();
        ManagedObjectReference hmor = vmRuntimeInfo.getHost();
        ManagedObjectReference nmor = null;
        HostSystem host = new HostSystem(vm.getServerConnection(), hmor);
        Network[] nws = host.getNetworks();
        Network vnic_network = null;

        // a -> vcenter-portgroup 
        String portgroup = vNicInfo.getVcenterPortgroup(); 

        // b -> Network whose MOR matches <portgroup>   if portgroup != AVI_DUMMY_NW
        if ( !(portgroup.equalsIgnoreCase("AVI_DUMMY_NW"))) {
            // The portgroup string is resolved through VC_Mgr.retrieveMOR and compared with each
            // host network's MOR value; the first equal value wins, and its network object decides
            // the backing type below.
            for (int i = 0; i < nws.length; i++) {
                String pg_mor = VC_Mgr.retrieveMOR(portgroup); 
                if (nws[i].getMOR().getVal().equals(pg_mor)) {
                    logger.info("Network Name :" + nws[i].getName());
                    nmor = nws[i].getMOR();
                    vnic_network = nws[i];
                    break;
                }
            }
        }

        // c -> Error (Exit) if portgroup not found on host.
        if ((nmor == null) && !(portgroup.equalsIgnoreCase("AVI_DUMMY_NW"))) {
            logger.info("Could not retrieve Network in Host : " + host.getName());
            return null;
        }

        // d -> if portgroup == AVI_DUMMY_NW
        //      Retrieve (Create if not) Avi Internal (Network)
        //           Add vSwitch0 if not
        //           Add portgroup "Avi Internal"
        if ((nmor == null) && (portgroup.equalsIgnoreCase("AVI_DUMMY_NW"))){
            // If Avi Internal cannot be obtained, new_backing stays null. The card keeps its old backing but
            // is still set to disconnected below.
            vnic_network = retrieveAviInternalNetwork(host);
            if (vnic_network != null) {
                nmor = vnic_network.getMOR();
            }
        }

        // Update the vNicConfigSpec 
        //   * configure either DV or simple-vSwitch backing (based on network)
        //   * Update to connect / dis-connect based on if portgroup == AVI_DUMMY_NW or not.
        new_backing = null;
        // A distributed portgroup needs a port connection naming the switch UUID and portgroup
        // key, both read from the portgroup's config; any other network gets a plain network
        // backing with its name and MOR. With no network found, new_backing stays null.
        if (vnic_network != null) {
            if (vnic_network instanceof DistributedVirtualPortgroup) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo dvs_nicBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                DistributedVirtualPortgroup dvPG = (DistributedVirtualPortgroup) MorUtil.createExactManagedObject(vm.getServerConnection(), nmor);
                DistributedVirtualSwitch dVSInfo = (DistributedVirtualSwitch) MorUtil.createExactManagedObject(vm.getServerConnection(), dvPG.getConfig().getDistributedVirtualSwitch());
                DistributedVirtualSwitchPortConnection  dvPGconn = new DistributedVirtualSwitchPortConnection ();
                dvPGconn.setSwitchUuid(dVSInfo.getUuid());
                dvPGconn.setPortgroupKey(dvPG.getKey());
                dvs_nicBacking.setPort(dvPGconn);
                new_backing = dvs_nicBacking;
            }
            else {
                VirtualEthernetCardNetworkBackingInfo vSwitch_nicBacking = new VirtualEthernetCardNetworkBackingInfo();
                if (portgroup.equalsIgnoreCase("AVI_DUMMY_NW")) {
                    vSwitch_nicBacking.setDeviceName("Avi Internal");
                    logger.info("Changing to vSwitch Network Avi Internal");
                } else {
                    // The device name comes from the host's network object, not the caller's
                    // string; portgroup is overwritten so the log and the connect test below use
                    // that name.
                    portgroup = vnic_network.getName();
                    vSwitch_nicBacking.setDeviceName(portgroup);
                    logger.info("Changing to vSwitch Network " + portgroup);
                }
                vSwitch_nicBacking.setNetwork(nmor);
                vSwitch_nicBacking.setInPassthroughMode(false);
                new_backing = vSwitch_nicBacking;
            }
        }

        // Only devices backed by a DV port or a network are treated as cards; the first one whose
        // MAC matches is edited in place and returned as the device of this edit spec.
        VirtualDevice[] vds=vmConfigInfo.getHardware().getDevice();
        nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
        for (int i = 0; i < vds.length; i++) {
            VirtualDeviceBackingInfo device_backing = vds[i].getBacking();
            if(device_backing != null) {
                if ((device_backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) || 
                    (device_backing instanceof VirtualEthernetCardNetworkBackingInfo)){
                    VirtualEthernetCard virtualethernetcard = (VirtualEthernetCard)vds[i];
                    if (virtualethernetcard.macAddress.equalsIgnoreCase(vNicInfo.getMacAddr())) {
                        if (new_backing != null) {
                            virtualethernetcard.setBacking(new_backing);
                        }
                        // A card without connectable info only gets the new backing; its
                        // connection state is left as it is.
                        if (virtualethernetcard.getConnectable() != null)  {
                            VirtualDeviceConnectInfo device_connect_info = virtualethernetcard.getConnectable();

                            // For AVI_DUMMY_NW - keep nic dis-connected (start and current connected)
                            if (portgroup.equalsIgnoreCase("AVI_DUMMY_NW")) {
                                logger.info("Setting vNic to dis-connected state");
                                device_connect_info.setConnected(false);
                                device_connect_info.setStartConnected(false);
                            } else {
                                logger.info("Setting vNic to connected state");
                                device_connect_info.setConnected(true);
                                device_connect_info.setStartConnected(true);
                            }
                        }
                        nicSpec.setDevice(virtualethernetcard);
                        return nicSpec;
                    }
                }
            }
        }
        // No card on the VM carries the requested MAC.
        return null;
    }

    /**
     * Reports whether a distributed portgroup visible from the VM's environment browser has the
     * given name, ignoring case. Only distributed portgroups are listed in this config target, so
     * standard vSwitch portgroups never match, and a null list gives false.
     */
    static boolean 
    doesNetworkNameExist (VirtualMachine vm, String netName) 
    throws Exception {
        EnvironmentBrowser envBrowser = vm.getEnvironmentBrowser();
        ConfigTarget cfg = envBrowser.queryConfigTarget(null);
        DistributedVirtualPortgroupInfo[] dvPGs = cfg.getDistributedVirtualPortgroup();
        for (int i = 0; dvPGs != null && i < dvPGs.length; i++) {      
            DistributedVirtualPortgroupInfo  dvPGInfo = dvPGs[i]; 
            logger.info("Port Group Name :" + dvPGInfo.getPortgroupName());
            if (dvPGInfo.getPortgroupName().equalsIgnoreCase(netName)) {     
               return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first host network named "Avi Internal", ignoring case. If listing the host's
     * networks fails, the error is printed and null comes back, the same as when no network has
     * that name.
     */
    public Network 
    checkForAviInternalNetwork (HostSystem host) {
        Network [] host_networks = null;
        Network nw;
        try {
            
            host_networks = host.getNetworks();
        } catch (InvalidProperty e1) {
            e1.printStackTrace();
        } catch (RuntimeFault e1) {
            e1.printStackTrace();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        for (int i = 0; host_networks != null && i < host_networks.length; i++) {
            nw = host_networks[i];
            if(nw.getName().equalsIgnoreCase("Avi Internal")) {
                return nw;
            }
        }
        return null;    
    }

    /**
     * Makes sure vSwitch0 exists and carries an "Avi Internal" portgroup, creating them if needed.
     * Creation failures are only recorded. The result depends on the polling loop at the end,
     * which returns null after 5 misses, about 25 s; null also when the host's network system
     * cannot be read.
     */
    public Network 
    retrieveAviInternalNetwork (HostSystem host) {
        HostNetworkSystem hns = null;
        try {
            hns = host.getHostNetworkSystem();
        } catch (InvalidProperty e1) {
            e1.printStackTrace();
            return null;
        } catch (RuntimeFault e1) {
            e1.printStackTrace();
            return null;
        } catch (RemoteException e1) {
            e1.printStackTrace();
            return null;
        }

        // vswitch_found is set for a switch named vSwitch0; vmnetwork_found only when a portgroup
        // spec ties the name "Avi Internal" to vSwitch0, so a portgroup of that name on another
        // switch does not count here. With no network config both stay false and both creations
        // below are attempted.
        boolean vswitch_found = false;
        boolean vmnetwork_found = false;
        HostNetworkConfig hnc;
        if (hns.getNetworkConfig() != null) {
            hnc = hns.getNetworkConfig();
            if (hnc.getVswitch() != null) {
                HostVirtualSwitchConfig[] hvscs =  hnc.getVswitch();
                HostVirtualSwitchConfig hvsc;
                for (int vsc_idx = 0; vsc_idx < hvscs.length; vsc_idx++) {
                    hvsc = hvscs[vsc_idx];
                    if (hvsc.getName().equalsIgnoreCase("vSwitch0")) {
                        vswitch_found = true;
                        if (hnc.getPortgroup() != null) {
                            HostPortGroupConfig[] hpgcs = hnc.getPortgroup();
                            HostPortGroupConfig hpgc;
                            for (int hpg_idx = 0; hpg_idx < hpgcs.length; hpg_idx++) {
                                hpgc = hpgcs[hpg_idx];
                                if (hpgc.getSpec() != null) {
                                    HostPortGroupSpec hpgs = hpgc.getSpec();
                                    if (hpgs.getVswitchName().equalsIgnoreCase("vSwitch0")) {
                                        if (hpgs.getName().equalsIgnoreCase("Avi Internal")) {
                                            vmnetwork_found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (vmnetwork_found) {
                            break;
                        }
                    }
                }
                logger.info(" ");
            }
        }

        // vSwitch0 is requested with 127 ports. vswitch_found is forced true even when the request
        // fails, for example with AlreadyExists, so the portgroup step below always runs after
        // this one.
        if (!vswitch_found) {
            logger.info("Creating vSwitch0");
            HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
            spec.setNumPorts(127);
            try {
                hns.addVirtualSwitch("vSwitch0", spec);
            } catch (HostConfigFault e) {
                VC_Mgr.storeException("HostConfigFault for creating vSwitch0", e);
            } catch (ResourceInUse e) {
                VC_Mgr.storeException("ResourceInUse for creating vSwitch0", e);
            } catch (AlreadyExists e) {
                VC_Mgr.storeException("AlreadyExits for creating vSwitch0", e);
            } catch (RuntimeFault e) {
                VC_Mgr.storeException("RuntimeFault for creating vSwitch0", e);
            } catch (RemoteException e) {
                VC_Mgr.storeException("RemoteException for creating vSwitch0", e);
            }
            vswitch_found = true;
        }

        // The portgroup is requested on vSwitch0 with VLAN 0 and an empty policy, then the code
        // waits 4 s before the first lookup.
        if ((vswitch_found) && !(vmnetwork_found)) { 
            logger.info("Creating Avi Internal");
            HostPortGroupSpec hpgs = new HostPortGroupSpec();
            hpgs.setName("Avi Internal");
            hpgs.setVlanId(0);
            hpgs.setVswitchName("vSwitch0");
            hpgs.setPolicy(new HostNetworkPolicy());
            try {
                hns.addPortGroup(hpgs);
            } catch (HostConfigFault e) {
                VC_Mgr.storeException("HostConfigFault for creating vSwitch0", e);
            } catch (AlreadyExists e) {
                VC_Mgr.storeException("AlreadyExits for creating vSwitch0", e);
            } catch (NotFound e) {
                VC_Mgr.storeException("NotFound for creating vSwitch0", e);
            } catch (RuntimeFault e) {
                VC_Mgr.storeException("RuntimeFault for creating vSwitch0", e);
            } catch (RemoteException e) {
                VC_Mgr.storeException("RemoteException for creating vSwitch0", e);
            }
            try {
                Thread.sleep(4000);
            } catch (Exception e) {
                VC_Mgr.storeException("", e);
            }
        }
        // Polls checkForAviInternalNetwork up to 5 times, sleeping 5 s after each miss; an
        // interrupted sleep is only recorded and polling goes on. The lookup matches by name
        // alone, so any host network named "Avi Internal" is returned, whichever switch carries
        // it.
        Network avi_int_nw = null;
        for (int checkForAviInternalCount = 0; checkForAviInternalCount < 5; checkForAviInternalCount++) {
            avi_int_nw = checkForAviInternalNetwork(host);
            if (avi_int_nw != null) {
                return avi_int_nw; 
            } 
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                VC_Mgr.storeException("InterruptedException", e);
            }
        }
        
        logger.info("Could not retrieve Network object for Avi Internal Network");
        return null;
    }
}
