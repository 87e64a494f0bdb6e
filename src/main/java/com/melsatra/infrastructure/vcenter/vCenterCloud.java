/*
 * Discovers one vCenter datacenter through the vim25 managed-object API and turns its hosts,
 * clusters, port groups, networks, datacenter, VMs, folders and datastores into info records and
 * protobuf runtime messages. The inventory queries each open their own session with
 * connectVcenter, search a folder of the datacenter named by discDcMor, build records through the
 * retrieve*Properties helpers and log out on success or failure. Incremental UpdateSets go through
 * parseUpdateSet into the same record types, which makeVIMgrResourceNotification packs into one
 * message. The object also starts and stops the VM, resource and performance monitors and holds
 * the lock-guarded state they can reach.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.Options;
import com.melsatra.protobuf.VIMgr;
import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrRuntime;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LinkLayerDiscoveryProtocolInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.NumericRange;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PhysicalNicCdpInfo;
import com.vmware.vim25.PhysicalNicHintInfo;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VMwareDVSPortSetting;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmwareDistributedVirtualSwitchPvlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchTrunkVlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanIdSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanSpec;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Keeps the connection settings of one vCenter and the id of one discovered datacenter. No session
 * is held between calls: each inventory query logs in with the settings current at that moment, so
 * a change made through updateVcenterCloud or setDiscDatacenter is seen by the next query. Monitor
 * objects created by the start* methods receive this instance as a back reference and can reach
 * its public locks, lists and version counters.
 */
@SuppressWarnings ("ALL")
public class vCenterCloud {
    private Logger           logger           =  Logger.getLogger(vCenterCloud.class.getName());
    private Logger           exceptLogger     =  Logger.getLogger("exceptions");

    // Fair read/write lock guarding discDcMor for setDiscDatacenter, getDiscDatacenter and
    // isDiscDatacenter, so monitor threads can test the datacenter concurrently while a writer
    // swaps it exclusively.
    public ReentrantReadWriteLock  disc_datacenter_lock;

    // Running performance monitor, or null when none; startPerfMonitor creates it only while this
    // is null, and stopPerfMonitor cancels its timer and resets it to null.
    public vCenterPerfMonitor    PerfMonitor            = null;
    // Version of the monitored list, raised by one on each incrementPerfMonitorVersion that
    // completes; perfMonitorTs holds the time stamp of the latest attempt, which is written even
    // when the increment is then skipped by an exception.
    public long                  perfMonitorListVer     = 0;
    public String                perfMonitorTs          = "";
    
    // Running VM monitor with its own thread, or null; set by startVMMonitor, cleared by
    // stopVMMonitor, and handed the performance monitor by startPerfMonitor when both exist at
    // that moment.
    public vCenterGlobalVMMonitor GlobalVMMonitor       = null;
    // Counterparts of perfMonitorListVer and perfMonitorTs for the VM monitor, updated together by
    // incrementVMMonitorVersion.
    public long                  globalVMMonitorListVer = 0;
    public String                vmMonitorTs            = "";

    // Running resource monitor, or null; with no initializer it starts null like any object field,
    // so the first startResourceMonitor creates it.
    public vCenterGlobalResourceMonitor  GlobalResourceMonitor;
    // Version and time stamp pair for the resource monitor, updated together by
    // incrementResourceMonitorVersion.
    public long                  globalResourceMonitorListVer = 0;
    public String                resourceMonitorTs      = "";
    
    // Outstanding SE VM creation requests, each carrying an rm_cookie. It is a plain ArrayList, so
    // readers such as checkForOngoingSevmCreation take the read side of create_vm_list_lock while
    // iterating over it.
    public List<VCMgrCreateVMFromOVAParams>     vCenterSEVMOutstandingCreateList;
    // Fair read/write lock for the outstanding creation list: several readers may scan at once,
    // while a writer holding the write lock changes the list alone.
    public  ReentrantReadWriteLock              create_vm_list_lock;
    
    //
    // ArrayList for storing VM and Host MORs for performance collection
    //
    public volatile List<InterestedEntity> perf_mon_vm_list;
    // Hosts whose performance should be collected; like perf_mon_vm_list it is a
    // CopyOnWriteArrayList held in a volatile field, and startPerfMonitor replays both lists into
    // a newly created monitor.
    public volatile List<InterestedEntity> perf_mon_host_list;        
    // Held by startPerfMonitor across the replay of both interest lists and the hand-off to the VM
    // monitor, so code that takes the same lock before adding an entity cannot slip in between the
    // replay and the new monitor becoming visible.
    public  ReentrantLock              perf_mon_list_lock;
    
    private String       vcenterUrl;
    // Full service URL given to the ServiceInstance constructor in connectVcenter and to each
    // monitor's constructor.
    private String       urlStr;
    private String       username;
    private String       password;
    // Value part of the Datacenter managed object reference being discovered; the inventory
    // queries build a Datacenter reference from it, and isDiscDatacenter compares against it under
    // disc_datacenter_lock.
    private String       discDcMor; 
    // Cloud key passed together with each managed object id to VC_Mgr.RetrieveUUID, so every UUID
    // sent out for an entity is derived from this key and the entity's id.
    public  String       cloudUuid;
    // Set from AboutInfo on each successful connectVcenter; null until the first login succeeds,
    // and left at the last successful values when a later login fails.
    public  String       apiVer;
    public  String       fullName;

    // Stores the settings and creates the locks and lists without contacting vCenter; monitors are
    // started later through the start* methods.
    public vCenterCloud(String urlStr, String user, String password, String datacenter, String cloud_uuid) {
        this.urlStr = urlStr;
        // Needs at least three '/'-separated parts, otherwise split("/")[2] throws
        // ArrayIndexOutOfBoundsException and no object is built; a null urlStr throws
        // NullPointerException here.
        this.vcenterUrl = this.urlStr.split("/")[2];
        this.username = user;
        this.password = password;
        this.discDcMor = datacenter;
        this.cloudUuid = cloud_uuid;

        logger.info("urlStr : " +urlStr + " datacenter : " +datacenter);
        // true makes the lock fair, so waiting threads acquire it roughly in arrival order and a
        // writer in setDiscDatacenter is not starved by frequent isDiscDatacenter readers.
        this.disc_datacenter_lock = new ReentrantReadWriteLock(true);           
        this.vCenterSEVMOutstandingCreateList = new ArrayList<VCMgrCreateVMFromOVAParams>();
        this.create_vm_list_lock = new ReentrantReadWriteLock(true);
        // Copy-on-write lists: each add copies the backing array, and the for-each loops in
        // startPerfMonitor iterate over a snapshot, so an entity added during the replay never
        // raises ConcurrentModificationException, though that iteration does not see it.
        this.perf_mon_vm_list = new CopyOnWriteArrayList<InterestedEntity>();
        this.perf_mon_host_list = new CopyOnWriteArrayList<InterestedEntity>();
        this.perf_mon_list_lock = new ReentrantLock();
    }
    
    //
    // Re-initializes the vCenterCloud object when its URL or credentials
    // change at runtime
    //
    public void updateVcenterCloud(String newUrlStr, String user, String password, String datacenter) {
        // A null or too short new URL keeps the current host part: a null newUrlStr gives an empty
        // array, and fewer than three parts fall back to splitting the old urlStr, so vcenterUrl
        // only changes when the new URL has a host element.
        String[] newUrlParts = (newUrlStr != null) ? newUrlStr.split("/") : new String[0];
        String newVcenterUrl = (newUrlParts.length > 2) ? newUrlParts[2] : this.urlStr.split("/")[2];

        // Monitors are stopped only when the URL differs ignoring case; a null newUrlStr also
        // counts as different because equalsIgnoreCase(null) is false. Each stop has its own try
        // so that a failure in one still lets the other two stop. Nothing restarts them here.
        if (!this.urlStr.equalsIgnoreCase(newUrlStr)) {

            logger.info("vCenter URL change. Old : " + vcenterUrl + " New : " + newVcenterUrl);
            try {
                this.stopVMMonitor();
            } catch (Exception e) {
                VC_Mgr.storeException("Exception in stopping vm_monitor_thread", e);                
            }
            
            try {
                this.stopResourceMonitor();
            } catch (Exception e) {
                VC_Mgr.storeException("Exception in stopping resource monitor thread", e);                
            }
            
            try {
                this.stopPerfMonitor();
            } catch (Exception e) {
                VC_Mgr.storeException("Exception in stopping perf monitor", e);                
            }
         
        }
        // All settings are replaced even when the URL is unchanged, so new credentials or a new
        // datacenter apply from the next connectVcenter or the next start of a monitor.
        this.vcenterUrl = newVcenterUrl;
        this.urlStr = newUrlStr;
        this.username = user;
        this.password = password;
        this.discDcMor = datacenter;
    }
    
    // True only when both the cloud UUID and the datacenter id match ignoring case; a null
    // argument yields false because equalsIgnoreCase(null) returns false.
    public boolean checkForMatchingCloud(String cloudUuid, String dc_mor) {        
        if (this.cloudUuid.equalsIgnoreCase(cloudUuid)
             && this.discDcMor.equalsIgnoreCase(dc_mor)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    // Returns null when no performance monitor is running.
    public vCenterPerfMonitor retrievePerfMonitor() {
        return this.PerfMonitor;
    }
    // Writes the new time stamp, then calls VC_Mgr.induceRandomException with the PERF_MONITOR
    // fault type; if that call throws, the exception propagates after the time stamp update but
    // before the version increment, so the two fields can disagree.
    public void incrementPerfMonitorVersion() throws Exception {

        this.perfMonitorTs = VC_Mgr.getCurrentTimeStamp();
        VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.PERF_MONITOR, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
        this.perfMonitorListVer++;
    }
    // Same sequence as incrementPerfMonitorVersion for the VM monitor: time stamp,
    // induceRandomException with the VM_MONITOR type, then the increment, which is skipped when
    // the middle call throws.
    public void incrementVMMonitorVersion() throws Exception {

        this.vmMonitorTs = VC_Mgr.getCurrentTimeStamp();
        VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.VM_MONITOR, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
        this.globalVMMonitorListVer++;
    }
    
    // Same sequence for the resource monitor, using the RESOURCE_MONITOR type; the increment
    // happens only after the injected call returns normally.
    public void incrementResourceMonitorVersion() throws Exception {

        this.resourceMonitorTs = VC_Mgr.getCurrentTimeStamp();
        VC_Mgr.induceRandomException(ViMgrCommon.FAULT_API_TYPE.RESOURCE_MONITOR, ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS);
        this.globalResourceMonitorListVer++;
    }
    
    // Fills hostInfo with the host's parent name and id, one peer switch record per physical NIC
    // from LLDP or CDP hints, and the "vm-"-prefixed config UUIDs of the host's VMs. Exceptions
    // inside are caught and recorded with VC_Mgr.storeException, so hostInfo can be left partly
    // filled, for example with pnics set but vm_mors empty.
    public void RetrieveHostInfoDetails(HostSystem host, HostInfo hostInfo) throws Exception {
        //
        // Populate  data for Connected Switch
        //
        try {
            ManagedEntity parent = host.getParent();
            // The parent's name and id are stored as cluster name and cluster id whatever the
            // parent type is, because this type test has an empty body;
            // makeVIMgrResourceNotification later turns the id into a UUID.
            if (parent.getMOR().getType().equalsIgnoreCase("ClusterComputeResource")) {
                ;
            }
            hostInfo.setclusterName(parent.getName());
            hostInfo.setClusterUuid(parent.getMOR().getVal());

            // Network hints are queried only when the host has a network system and its runtime
            // connection state reads "connected" ignoring case; otherwise pnics is not assigned by
            // this method.
            if ((host.getHostNetworkSystem()) != null ) {
                HostNetworkSystem hns = host.getHostNetworkSystem();
                if ((host.getRuntime() != null) && (host.getRuntime().getConnectionState().name().equalsIgnoreCase("connected"))) {
                    // The number of hints sets the size of pnics, and each hint fills the slot
                    // with the same index, so NIC order follows vCenter's order.
                    PhysicalNicHintInfo[] pnh_info = hns.queryNetworkHint(null);
                    logger.info("pnh_len = " + pnh_info.length);

                    hostInfo.pnics = new PeerSwitchInfo[pnh_info.length];
                    for (int k = 0; k < pnh_info.length; ++k) {

                        PeerSwitchInfo pnic = new PeerSwitchInfo();

                        pnic.setDevice(pnh_info[k].getDevice());
                        LinkLayerDiscoveryProtocolInfo lldp_info = pnh_info[k].getLldpInfo();
                        PhysicalNicCdpInfo cdp_info = pnh_info[k].getConnectedSwitchPort();
                        // LLDP data is preferred over CDP when both are present; with neither, the
                        // NIC is still listed with every text field set to "Not Applicable".
                        if (lldp_info != null) {

                            logger.info("Device : " + pnh_info[k].getDevice() + " Chassis Id : " + lldp_info.getChassisId() + " Port : " + lldp_info.getPortId());

                            pnic.setCdp(PeerSwitchInfo.DiscType.LLDP);
                            
                            pnic.setChassis(lldp_info.getChassisId());
                            pnic.setPort(lldp_info.getPortId());
                            // Defaults are written first so that they remain when the LLDP
                            // parameter list lacks the keys matched below.
                            pnic.setMgmtAddr("Not Applicable");
                            pnic.setSystemName("Not Applicable");
                            
                            if (lldp_info.getParameter() != null ) {
                                KeyAnyValue[] keyvalue = lldp_info.getParameter();
                                // Scans the LLDP key/value parameters for "Management Address" and
                                // "System Name" ignoring case; if a key repeats, the last
                                // occurrence wins.
                                for (int kv_idx = 0; kv_idx < keyvalue.length; kv_idx++) {

                                    KeyAnyValue  kv = keyvalue[kv_idx];
                                    if (kv.key.equalsIgnoreCase("Management Address")) {
                                        // The value is converted with toString, so whatever object
                                        // type vCenter returns is reported in its string form.
                                        pnic.setMgmtAddr(kv.getValue().toString());                                
                                    }
                                    
                                    if (kv.key.equalsIgnoreCase("System Name")){
                                        pnic.setSystemName(kv.getValue().toString());                                        
                                    }
                                }
                            }
                            
                        }
                        else if (cdp_info != null) {
                            logger.info("Device : " + pnh_info[k].getDevice() + " Chassis Id : " + cdp_info.getDevId() + " Port : " + cdp_info.getPortId());

                            pnic.setCdp(PeerSwitchInfo.DiscType.CDP);
                            pnic.setChassis(cdp_info.getDevId());
                            pnic.setPort(cdp_info.getPortId());
                            // Null CDP fields are replaced by "Not Applicable" so the later
                            // protobuf setters, which reject null strings, always receive text.
                            if (cdp_info.getMgmtAddr() != null) {
                                pnic.setMgmtAddr(cdp_info.getMgmtAddr());
                            }
                            else {
                                pnic.setMgmtAddr("Not Applicable");
                            }
                            
                            if (cdp_info.getSystemName() != null) {
                                pnic.setSystemName(cdp_info.getSystemName());
                            }
                            else {
                                pnic.setSystemName("Not Applicable");
                            }
                        }
                        else {
                            // Without LLDP or CDP data the type is UNKNOWN, which
                            // makeVIMgrResourceNotification maps to NOT_APPLICABLE.
                            pnic.setCdp(PeerSwitchInfo.DiscType.UNKNOWN);
                            pnic.setChassis("Not Applicable");
                            pnic.setPort("Not Applicable");
                            pnic.setMgmtAddr("Not Applicable");
                            pnic.setSystemName("Not Applicable");
                        }
                        hostInfo.pnics[k] = pnic;
                    }
                }
            }
            
            //
            // Populated VM Data
            //
            VirtualMachine vms[] = host.getVms();
            
            // One slot per VM on the host. Slots are written in the order the property results are
            // scanned and the index only advances on a write, so results lacking config.uuid leave
            // unfilled null slots at the end, which makeVIMgrResourceNotification skips.
            hostInfo.vm_mors = new String[vms.length];
            
            int  vm = 0;

            // Fetches config.uuid for all the host's VMs in one property-collector round trip
            // instead of one request per VM.
            Hashtable [] pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                    new String[] {
                    "config.uuid",
            });
            for (int i = 0; i < pc_ret.length; i++) {
                Hashtable pc = pc_ret[i];

                // A null table means no data came back for that VM; it is skipped and writes no
                // slot.
                if (pc != null) {

                    Enumeration names = pc.keys();
                    while (names.hasMoreElements()) {
                        String key = (String) names.nextElement();
                        Object value = pc.get(key);
                        if (key.equalsIgnoreCase("config.uuid")) {
                            // A VM whose config UUID is null gets an empty string in its slot
                            // rather than being skipped.
                            if (value == null) {
                                hostInfo.vm_mors[vm++] = "";
                                continue;
                            }

                            // Example: config UUID "abc" is stored as "vm-abc", the same form
                            // retrieveVMProperties gives VMInfo and the portgroup paths give
                            // pgInfo.vms.
                            String vm_uuid = "vm-" + (String)value;
                            hostInfo.vm_mors[vm++] = vm_uuid;                            
                        }

                    }
                }
            }            
                    
        }
        catch (Exception e) {
            // Failures in the switch or VM sections are recorded under the host's name; whatever
            // was already written to hostInfo stays in place.
            VC_Mgr.storeException("Error retrieving HostInfo details for Host " + hostInfo.gethostName(), e);
        }
    }

    // Reads VLAN settings from the portgroup's default port config: a single VLAN id or a private
    // VLAN id goes to pgVlan, a trunk's ranges go to vlan_id_range. Any failure, including a
    // default config that is not a VMwareDVSPortSetting, sets pgVlan to 0 and is stored rather
    // than thrown.
    public void RetrievePGInfoDetails(DistributedVirtualPortgroup dvpg, PGInfo pgInfo) throws Exception {

        DVPortgroupConfigInfo pg_cfg_info = null;

        try {
            int    vlan_id;

            // The cast throws ClassCastException for a port setting of another class, which lands
            // in the catch below and yields VLAN 0.
            VMwareDVSPortSetting portSetting = (VMwareDVSPortSetting) dvpg.getConfig().getDefaultPortConfig();
            VmwareDistributedVirtualSwitchVlanSpec vlan = portSetting.getVlan();

            // The three instanceof tests are independent, but the id, trunk and private VLAN specs
            // are separate subclasses of the VLAN spec, so at most one branch runs for a given
            // spec.
            if (vlan instanceof VmwareDistributedVirtualSwitchVlanIdSpec) {
                vlan_id = ((VmwareDistributedVirtualSwitchVlanIdSpec) vlan).getVlanId();
                pgInfo.setpgVlan(vlan_id);
            }
            if (vlan instanceof VmwareDistributedVirtualSwitchTrunkVlanSpec) {

                NumericRange[] vlan_range = ((VmwareDistributedVirtualSwitchTrunkVlanSpec) vlan).getVlanId();  
                // Ranges are copied into new NumericRange objects. Example: trunk ranges [0,10]
                // and [100,200] give two entries with those bounds, and pgVlan keeps whatever
                // value the caller set before.
                pgInfo.vlan_id_range = new NumericRange[vlan_range.length];
                for (int range = 0; range < vlan_range.length; range++) {
                    
                    logger.info( "[" + vlan_range[range].start + "," + vlan_range[range].end + "] ");
                    NumericRange vlan_info = new NumericRange();
                    vlan_info.start = vlan_range[range].start;
                    vlan_info.end = vlan_range[range].end;
                    pgInfo.vlan_id_range[range] = vlan_info;                                                            
                }                
            }
            // A private VLAN reports its pvlan id through the same pgVlan field as a plain VLAN
            // id, so the two cannot be told apart from that field alone.
            if (vlan instanceof VmwareDistributedVirtualSwitchPvlanSpec) {
                vlan_id = ((VmwareDistributedVirtualSwitchPvlanSpec) vlan).getPvlanId();
                logger.info(" VLAN: " + vlan_id);
                pgInfo.setpgVlan(vlan_id);                
            }
        }
        catch (Exception e) {
            //
            // Supress Exception for VLAN Errors
            //
            pgInfo.setpgVlan(0);
            // The portgroup is still processed after this: pgVlan is 0 and callers continue,
            // because the exception is stored instead of rethrown.
            VC_Mgr.storeException("DVPG :" + dvpg.getName() + ". Could not retrieve VLAN", e);            
        }
    }

    // Reads the file line by line and joins the lines without separators, so line breaks are
    // dropped; lines "<a>" and "</a>" give "<a></a>". Bytes are decoded with the platform default
    // charset, and the reader is closed in finally even when reading fails.
    public String readOvfContent(String ovfFilePath) throws IOException {
        StringBuffer strContent = new StringBuffer();
        String lineStr;

        // The stream is opened before the try, so a missing file throws FileNotFoundException
        // before there is any reader to close.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(ovfFilePath)));
        try {
            while ((lineStr = in.readLine()) != null) {
                strContent.append(lineStr);
            }
        } finally {
            in.close();
        }

        return strContent.toString();
    }      

    // The write lock makes the swap exclusive, so a reader under the read lock sees either the old
    // or the new datacenter, never a partial state.
    public void setDiscDatacenter(String dc_mor) {
        this.disc_datacenter_lock.writeLock().lock();
        try {
            this.discDcMor = dc_mor;
        } finally {
            this.disc_datacenter_lock.writeLock().unlock();
        }
    }

    // Reads under the read lock so the value returned is the one stored by the last completed
    // setDiscDatacenter.
    public String getDiscDatacenter() {
        String dc = null;

        this.disc_datacenter_lock.readLock().lock();
        try {
            dc = this.discDcMor;
        } finally {
            this.disc_datacenter_lock.readLock().unlock();
        }
        return dc;
    }    

    // Case-insensitive comparison with the current datacenter under the read lock; the network,
    // cluster and update-set paths use it to drop entities that belong to other datacenters.
    public boolean isDiscDatacenter(String dc_name) {
        boolean is_dc = false;

        this.disc_datacenter_lock.readLock().lock();
        try {
            is_dc = this.discDcMor.equalsIgnoreCase(dc_name);
        } finally {
            this.disc_datacenter_lock.readLock().unlock();
        }
        return is_dc;
    }        
    // For ver 2 the result is the MAC of the adapter labelled "Network Adapter 1", lowercased with
    // colons removed, e.g. "AA:BB:CC:00:11:22" becomes "aabbcc001122". For any other ver it is the
    // VM's config UUID. Returns "" when hardware, devices or config are missing, no such adapter
    // exists, or reading the adapter fails.
    public String retrieveVmUuid(int ver, VirtualMachine vm) {
        // Version 2 matches the value retrieveVMProperties stores through setVer when the vApp
        // property "AVIOVFVERSION" has default value 2.
        if (ver == 2) {
            VirtualHardware  vmHw = vm.getConfig().getHardware();

            if (vmHw != null) {
                VirtualDevice [] v_device = vmHw.getDevice();

                // A hardware block without a device array yields "" after logging it.
                if (v_device == null) {
                    logger.info("v_device == null");
                    return "";

                }
                else {
                    //
                    // Get MAC Address for ETH0 Interface
                    // only needed for OVF version 2
                    //
                    for (int i = 0; i < v_device.length; i++) {

                        VirtualDevice virt_dev = v_device[i];

                        // Only devices whose backing is a distributed virtual port or a standard
                        // network are examined; any other device is passed over.
                        if ((virt_dev != null) && (virt_dev.getBacking() != null)) {
                            try {
                                if ((virt_dev.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) ||
                                    (virt_dev.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
                                    // The backing test is taken to mean an ethernet card; the cast
                                    // sits inside the try, so a device of another class ends the
                                    // search with "" through the catch.
                                    VirtualEthernetCard virt_ether_card = (VirtualEthernetCard) virt_dev;

                                    if (virt_ether_card.getDeviceInfo() == null) {
                                        continue;
                                    }
                                    String Label = virt_ether_card.getDeviceInfo().getLabel();
                                    // Only the first adapter is wanted; its label must equal
                                    // "Network Adapter 1" ignoring case, the same test
                                    // retrieveVMProperties uses to mark the management vNIC.
                                    if (!Label.equalsIgnoreCase("Network Adapter 1")) {
                                        continue;
                                    }

                                    String mac_addr = virt_ether_card.getMacAddress().toLowerCase();
                                    mac_addr = mac_addr.replace(":", "");
                                    return mac_addr;
                                } 
                            } catch(Exception e) {
                                VC_Mgr.storeException("Exception in retrieving vNic properties for VM : " + vm.getName(), e);
                                return "";
                            }
                        }
                    }
                }
            }
            else {
                return "";
            }
        }
        else {
            // For other versions the config UUID is returned as is, without the "vm-" prefix that
            // retrieveVMProperties adds.
            if (vm.getConfig() == null) {
                return "";
            }
            else {
                return vm.getConfig().getUuid();
            }
        }
        // Reached when the device loop found no matching adapter, so a VM without that label gets
        // "".
        return "";
    }
    // Builds one VMInfo per input entity, in the same order, from a single batched property fetch,
    // then fills vNIC and guest IP data for each. Relies on pc_ret[i] describing vms[i] and on
    // every entity being a VirtualMachine. Returns null only when the batch fetch throws;
    // otherwise entries with a null property table stay null.
    public VMInfo[] retrieveVMProperties(ServiceInstance si, ManagedEntity vms[], String dc_uuid) {

        // One slot per input entity; slots whose property table is null stay null, so callers must
        // expect null entries.
        VMInfo vm_list[] = new VMInfo[vms.length];
        Hashtable [] pc_ret;
        int i;
        try {
            // Both config.hardware.device and config.hardware are requested; device and guest.net
            // may be missing from the batch, in which case they are fetched again for that VM
            // after the key loop.
            pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                    new String[] {
                    "name",
                    "config.vAppConfig",
                    "config.uuid",
                    "config.template",
                    "config.cpuAllocation",
                    "config.memoryAllocation",
                    "runtime.powerState",
                    "runtime.connectionState",
                    "runtime.host",
                    "guest.net",
                    "config.hardware.device",
                    "config.hardware",
            });
            i = 0; 
        } catch (Exception e)  {
            VC_Mgr.storeException("Exception in PropertyCollectorUtil.retrieveProperties(vms)", e);
            // Returning null rather than an empty array lets the caller tell a failed fetch apart
            // from a datacenter with no VMs.
            return null;
        }
        for (; i < pc_ret.length; i++) {
            Hashtable pc = pc_ret[i];

            if (pc != null) {
                // The same index picks the entity and its property table, which is what ties each
                // VMInfo to the right managed object id.
                VirtualMachine dc_vm = (VirtualMachine) vms[i];
                VMInfo vm_info = new VMInfo();

                // Every field gets a default first, so a property missing from the table still
                // leaves a defined value in the runtime message built later.
                vm_info.setvmName("");                
                vm_info.setvmManagedObjectId(dc_vm.getMOR().getVal());
                vm_info.setvmvAppName("Not Applicable");
                vm_info.setvmvAppVendor("Not Applicable");
                vm_info.setControllerIPAddr("Not Applicable");
                vm_info.setsevm(false);
                vm_info.setSeType("Not Applicable");
                vm_info.setvmUUID("Not Applicable");
                vm_info.setvmPowerState("Not Applicable");
                vm_info.settemplate(false);
                vm_info.setcpureservation(0);
                vm_info.setmemreservation(0);
                vm_info.setHost("");
                vm_info.setvmName("");
                vm_info.setnumcpu(0);
                vm_info.setmem(0);                
                vm_info.setControllerClusterUuid("Not Applicable");

                GuestNicInfo[] g_nic = null;
                int g_nic_len = 0;
                VirtualDevice[] v_device = null;
                int v_device_len = 0;
                
                // Keys come from a Hashtable, so their order is unspecified; each key is handled
                // on its own and no branch depends on another having run.
                Enumeration names = pc.keys();
                while (names.hasMoreElements()) {
                    String key = (String)names.nextElement();
                    Object value = pc.get(key);
                    if (key.equalsIgnoreCase("name")) {
                        if (value == null) {
                            vm_info.setvmName("");
                        }
                        else {
                            vm_info.setvmName((String)value); 
                        }
                    }
                    // Example: config UUID "abc" is stored as "vm-abc"; a null UUID keeps "Not
                    // Applicable".
                    if (key.equalsIgnoreCase("config.uuid")) {
                        if (value == null) {
                            vm_info.setvmUUID("Not Applicable");
                        }
                        else {
                            String vm_uuid = "vm-" + (String)value;
                            vm_info.setvmUUID(vm_uuid);
                        }
                    }
                    // CPU count and memory come straight from VirtualHardware; numCPU 4 and
                    // memoryMB 8192 give numcpu 4 and mem 8192, with no unit conversion.
                    if (key.equalsIgnoreCase("config.hardware")) {
                        if (value == null) {
                            vm_info.setnumcpu(0);
                            vm_info.setmem(0);
                        }
                        else {
                            VirtualHardware v_hw = (VirtualHardware) value;
                            vm_info.setnumcpu(v_hw.getNumCPU());
                            vm_info.setmem((long)v_hw.getMemoryMB());                            
                        }
                    }
                    if (key.equalsIgnoreCase("config.vAppConfig")) {
                        //
                        // Retrieve VAPP NAME FROM VM
                        //
                        if (value != null) {
                            
                            // A vApp can list several products; each non-empty name or vendor
                            // overwrites the previous one, so the last non-empty value is kept.
                            VmConfigInfo vapp_config = (VmConfigInfo) value;
                            if (vapp_config.product != null) {
                                for (int j = 0; j < vapp_config.product.length; j++) {
                                    if (!vapp_config.product[j].name.isEmpty()) {
                                        vm_info.setvmvAppName(vapp_config.product[j].name);
                                    }
                                    if (!vapp_config.product[j].vendor.isEmpty()) {
                                        vm_info.setvmvAppVendor(vapp_config.product[j].vendor);
                                    }
                                }
                            }
                            if (vapp_config.property != null) {
                                // Properties in category "Application" are matched by id ignoring
                                // case: "AVICNTRL" sets the controller address and marks sevm
                                // true, "AVICNTRL_CLUSTERUUID" sets the controller cluster,
                                // "AVISETYPE" sets the SE type string, and "AVIOVFVERSION" may set
                                // the version.
                                for (int j = 0; j < vapp_config.property.length; j++) {
                                    //
                                    // Retrieve CONTROLLER IP ADDRESS FROM VAPP.Properties in VM
                                    //
                                    if (vapp_config.property[j].category.equalsIgnoreCase("Application") &&
                                        vapp_config.property[j].id.equalsIgnoreCase("AVICNTRL")) {
                                        vm_info.setControllerIPAddr(vapp_config.property[j].value);
                                        vm_info.setsevm(true);
                                    }
                                    if (vapp_config.property[j].category.equalsIgnoreCase("Application") &&
                                            vapp_config.property[j].id.equalsIgnoreCase("AVICNTRL_CLUSTERUUID")) {
                                            vm_info.setControllerClusterUuid(vapp_config.property[j].value);
                                    }                                    
                                    if (vapp_config.property[j].category.equalsIgnoreCase("Application") &&
                                        vapp_config.property[j].id.equalsIgnoreCase("AVISETYPE")) {
                                        vm_info.setSeType(vapp_config.property[j].value);
                                    }
                                    if (vapp_config.property[j].category.equalsIgnoreCase("Application") &&
                                        vapp_config.property[j].id.equalsIgnoreCase("AVIOVFVERSION")) {

                                        // The version is recorded only when defaultValue parses to
                                        // 2; any other number leaves VMInfo's initial value, and a
                                        // non-numeric value throws NumberFormatException, which is
                                        // not caught in this method and reaches the caller.
                                        if (Integer.parseInt(vapp_config.property[j].defaultValue) == 2) {
                                            vm_info.setVer(Integer.parseInt(vapp_config.property[j].defaultValue));
                                        }
                                    }                                    
                                    // A VM is flagged as controller only when category, classId,
                                    // id and instanceId all match, ignoring case.
                                    if (vapp_config.property[j].category.equalsIgnoreCase("Application") &&
                                        vapp_config.property[j].classId.equalsIgnoreCase("avi") &&
                                        vapp_config.property[j].id.equalsIgnoreCase("default-gw") &&
                                        vapp_config.property[j].instanceId.equalsIgnoreCase("CONTROLLER")) {
                                        vm_info.setcontroller(true);
                                    }
                                }
                            }
                        }
                    }
                    // A null template flag counts as not a template.
                    if (key.equalsIgnoreCase("config.template")) {
                        if (value == null) {
                            vm_info.settemplate(false);
                        }
                        else {
                            vm_info.settemplate((Boolean)value);
                        }
                    }
                    // The cast is guarded so an unexpected value type stores an empty power state
                    // and processing of this VM goes on.
                    if (key.equalsIgnoreCase("runtime.powerState")) {
                        if (value == null) {
                            vm_info.setvmPowerState("");
                        }
                        else {
                            try {
                            VirtualMachinePowerState power_state = (VirtualMachinePowerState) value;
                            vm_info.setvmPowerState(power_state.toString());
                            }
                            catch(Exception e) {
                                VC_Mgr.storeException("Could not retrieve PowerState ", e);
                                vm_info.setvmPowerState("");
                            }
                        }
                    }
                    // Connection state gets the same guarded handling; when the key is absent from
                    // the table, VMInfo keeps its own initial value since the defaults above do
                    // not set it.
                    if (key.equalsIgnoreCase("runtime.connectionState")) {
                        if (value == null) {
                            vm_info.setConnectionState("");
                        }
                        else {
                            try {
                                VirtualMachineConnectionState connection_state = (VirtualMachineConnectionState) value;
                                vm_info.setConnectionState(connection_state.toString());
                            }
                            catch(Exception e) {
                                VC_Mgr.storeException("Could not retrieve connectionState ", e);
                                vm_info.setConnectionState("");
                            }
                        }
                    }                    
                    // Reservation and share count come from the same ResourceAllocationInfo; if
                    // reading the shares fails after the reservation was set, the catch resets the
                    // reservation to 0.
                    if (key.equalsIgnoreCase("config.cpuAllocation")) {
                        if (value == null) {
                            vm_info.setcpureservation(0);
                            vm_info.setcpushares(0);                            
                        }
                        else {
                            try {
                                ResourceAllocationInfo cpu_reserv = (ResourceAllocationInfo) value;
                                vm_info.setcpureservation(cpu_reserv.getReservation());
                                vm_info.setcpushares(cpu_reserv.getShares().getShares());
                            }
                            catch(Exception e) {
                                VC_Mgr.storeException("Could not retrieve Cpu Reservation ", e);
                                vm_info.setcpureservation(0);
                            }
                        }
                    }
                    // Memory reservation and shares follow the same pattern as CPU, with a failure
                    // resetting the reservation to 0.
                    if (key.equalsIgnoreCase("config.memoryAllocation")) {
                        if (value == null) {
                            vm_info.setmemreservation(0);
                            vm_info.setmemshares(0);
                        }
                        else {
                            try {
                                ResourceAllocationInfo mem_reserv = (ResourceAllocationInfo) value;
                                vm_info.setmemreservation(mem_reserv.getReservation());
                                vm_info.setmemshares(mem_reserv.getShares().getShares());
                            }
                            catch(Exception e) {
                                VC_Mgr.storeException("Could not retrieve Mem Reservation ", e);
                                vm_info.setmemreservation(0);
                            }
                        }
                    }
                    
                    if (key.equalsIgnoreCase("runtime.host")) {
                        if (value == null) {
                            vm_info.setHost("");
                        }
                        else {
                            // Only the value part of the host reference is kept; CreateVMRuntime
                            // later turns it into a UUID with the cloud key.
                            ManagedObjectReference host_mor = (ManagedObjectReference) value;
                            vm_info.setHost(host_mor.getVal());
                        }
                    }
                    // guest.net and config.hardware.device are captured only when they arrive as
                    // arrays; their lengths are kept separately because the arrays may instead
                    // come from the direct fetch below.
                    if (key.equalsIgnoreCase("guest.net") && (value != null) && value.getClass().isArray()) {
                        g_nic_len = Array.getLength(value);
                        g_nic = (GuestNicInfo[]) value;
                    }
                    if (key.equalsIgnoreCase("config.hardware.device") && (value != null) && value.getClass().isArray()) {
                        v_device_len = Array.getLength(value);
                        v_device = (VirtualDevice[]) value;
                    }                    
                }
                // When either array is missing from the batch, the VM is looked up directly and
                // only the missing one is read. If that fails, the VMInfo is still stored with its
                // datacenter UUID but without running the vNIC loop, so vm_nic is not assigned for
                // it.
                if ((v_device == null) || (g_nic == null)) {
                    try {
                        // A new VirtualMachine object is built from the reference on this
                        // connection; getPropertyByPath and getGuest each read from vCenter
                        // separately.
                        VirtualMachine vm = (VirtualMachine) MorUtil.createExactManagedObject(si.getServerConnection(), dc_vm.getMOR());
                        if (v_device == null) {
                            logger.info("Virtual Device  == null");
                            v_device = (VirtualDevice[]) vm.getPropertyByPath("config.hardware.device");
                            if (v_device != null) 
                                v_device_len = v_device.length;                            
                        }
                        if (g_nic == null) {
                            logger.info("Guest Nic == null");
                            GuestInfo dc_vm_ginfo = vm.getGuest();
                            if (dc_vm_ginfo != null) {
                                g_nic  = dc_vm_ginfo.getNet();

                                if (g_nic != null)
                                    g_nic_len = g_nic.length;
                            }
                        }
                    }
                    catch(Exception e) {
                        //
                        // Catch the exception and let the code continue
                        //
                        VC_Mgr.storeException("Could not retrieve v_device/g_nic for VM : " + dc_vm.getMOR(), e);
                        vm_info.setvmDcUuid(dc_uuid);
                        vm_list[i] = vm_info;
                        continue;
                    }
                }
                //
                // For each VirtualDevice array obtained for the VM, loop through and check
                // if it's a VirtualEthernetCard. Then populate the NicInfo for each vNic
                //
                Vector<NicInfo> vNicVector = new Vector<NicInfo>();
                int vnic_counter = 0;
                // Walks every device; only ethernet cards with device info and backing become
                // NicInfo entries. Each entry is added to vNicVector before its connection, label
                // and IP details are filled, so an exception after that point leaves a partly
                // filled entry in the list.
                for (int j = 0; j < v_device_len; j++) {

                    VirtualDevice virt_dev = v_device[j];

                    // Devices without device info or backing are skipped before any cast is tried.
                    if (( virt_dev != null) && (virt_dev.getDeviceInfo() != null) && (virt_dev.getBacking() != null)) {
                        try {
                            if ((virt_dev.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) ||
                                (virt_dev.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
                                NicInfo vNic_info = new NicInfo();

                                if (virt_dev.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {                        
                                    DistributedVirtualPortgroup port_group = null;
                                    VirtualEthernetCard virt_ether_card = (VirtualEthernetCard) virt_dev;              

                                    vNic_info.setvNicMac(virt_ether_card.getMacAddress());

                                    VirtualEthernetCardDistributedVirtualPortBackingInfo ethernetbackinginfo = (VirtualEthernetCardDistributedVirtualPortBackingInfo) virt_dev.getBacking();
                                    String portgroupkey = ethernetbackinginfo.getPort().getPortgroupKey();
                                    String switchuuid = ethernetbackinginfo.getPort().getSwitchUuid();
                                    // The distributed port's switch UUID and portgroup key
                                    // identify the portgroup through the DVS manager; its name and
                                    // id become the vNIC's network name and id. A failed lookup
                                    // throws before the entry is added, so that vNIC is not
                                    // listed.
                                    port_group = si.getDistributedVirtualSwitchManager().dVSManagerLookupDvPortGroup(switchuuid, portgroupkey);

                                    vNic_info.setvNicPortgroup(port_group.getName());
                                    vNic_info.setvNicPgMor(port_group.getMOR().getVal());

                                    vNicVector.add(vNic_info);                        
                                }
                                else if (virt_dev.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                                    VirtualEthernetCard virt_ether_card = (VirtualEthernetCard) virt_dev;              

                                    vNic_info.setvNicMac(virt_ether_card.getMacAddress());
                                    VirtualEthernetCardNetworkBackingInfo ethernetbackinginfo = (VirtualEthernetCardNetworkBackingInfo) virt_dev.getBacking();
                                    if (ethernetbackinginfo.getNetwork() != null) {
                                        ManagedObjectReference nw_mor = ethernetbackinginfo.getNetwork();                       
                                        // A standard network is resolved from its reference; with
                                        // a null network the port group fields stay unset but the
                                        // NIC is still listed.
                                        Network nw = (Network) MorUtil.createExactManagedObject(si.getServerConnection(),nw_mor);
                                        vNic_info.setvNicPortgroup(nw.getName());
                                        vNic_info.setvNicPgMor(nw.getMOR().getVal());
                                    }
                                    vNicVector.add(vNic_info);                                                    
                                }

                                // Connected is set only when the device has connect info;
                                // otherwise NicInfo keeps its initial value.
                                VirtualDeviceConnectInfo vNicConnect = virt_dev.getConnectable();

                                if (vNicConnect != null) {
                                    if (vNicConnect.connected == true) {
                                        vNic_info.setConnected(true);
                                    }
                                    else {
                                        vNic_info.setConnected(false);
                                    }
                                }

                                // The label is stored as given; "Network Adapter 1", ignoring
                                // case, marks the management vNIC, the same adapter retrieveVmUuid
                                // reads its MAC from.
                                Description vNicDescription = virt_dev.getDeviceInfo();
                                if (vNicDescription != null) {
                                    String label = vNicDescription.getLabel();

                                    vNic_info.setLabel(label);
                                    if (label.equalsIgnoreCase("Network Adapter 1")) {
                                        vNic_info.setvNicMgmt(true);
                                    }
                                    else {
                                        vNic_info.setvNicMgmt(false);                               
                                    }
                                }
                                //
                                // Populate the IPAddress details for the vNic from the GuestNicInfo retrieved
                                //
                                for (int k =0; k < g_nic_len; k++) {
                                    // Guest NICs are matched to this vNIC by MAC ignoring case; a
                                    // guest NIC reporting the same MAC as the vNIC supplies its IP
                                    // addresses.
                                    if (vNic_info.getvNicMac().equalsIgnoreCase(g_nic[k].getMacAddress())) {
                                        NetIpConfigInfo net_ip_config = g_nic[k].getIpConfig();

                                        if (net_ip_config != null) {
                                            NetIpConfigInfoIpAddress[] ip_addrs = net_ip_config.getIpAddress(); 
                                            if (ip_addrs != null) {
                                                // Each match replaces ip_address, so if two guest
                                                // NICs report the same MAC only the last one's
                                                // addresses are kept.
                                                vNic_info.ip_address = new VCenterIPAddr[ip_addrs.length];
                                                for (int l = 0; l < ip_addrs.length; l++) {
                                                    VCenterIPAddr nic_ip = new VCenterIPAddr();

                                                    nic_ip.setIpAddr(ip_addrs[l].getIpAddress());
                                                    // The prefix length is stored as the netmask, so an
                                                    // address with prefix /24 stores 24 rather than a
                                                    // dotted mask.
                                                    nic_ip.setIpNetmask(ip_addrs[l].getPrefixLength());

                                                    vNic_info.ip_address[l] = nic_ip;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //
                            // Handling the RDM Mapping Exception
                            //
                            VC_Mgr.storeException("Exception in retrieving vNic properties for VM : " + vm_info.getvmName(), e); 
                        }
                        vnic_counter++;
                    }
                }
                //
                // Populate Vm_Info.vnic[] from vNicVector
                //
                vm_info.vm_nic = new NicInfo[vNicVector.size()];
                for (int j = 0; j < vNicVector.size(); j++){
                    vm_info.vm_nic[j] = vNicVector.get(j);
                }
                // The datacenter UUID is attached here and on the fetch-failure path, so every
                // VMInfo placed in the result carries it.
                vm_info.setvmDcUuid(dc_uuid);                
                vm_list[i] = vm_info;
            }
        }
        return vm_list;
    }
    
    // Builds a PGInfo for one DistributedVirtualPortgroup or Network reference; any other type
    // yields null. A "leave" notification returns a "DELETE" placeholder without contacting
    // vCenter. Returns null for objects outside the discovered datacenter or when the datacenter,
    // VLAN or switch step fails; host and VM list failures only set those lists to null.
    public PGInfo retrieveNetworkPropertiesSingle(ServerConnection sc, String vCenterUrl, ManagedObjectReference nw_mor,
            String notification_type, String dc_uuid) {

        PGInfo pgInfo = null;
        
        // The type string of the reference selects the branch; any type other than these two falls
        // through with pgInfo still null.
        if (nw_mor.getType().equalsIgnoreCase("DistributedVirtualPortgroup")) {
            pgInfo = new PGInfo();
            pgInfo.setpgManagedObjectId(nw_mor.getVal()); 
            pgInfo.setNotification(notification_type);
            // Placeholder values: a "leave" record carries only the id and notification, with
            // "DELETE" and zeros in the rest.
            pgInfo.setpgName("DELETE");
            pgInfo.setdcName("DELETE");
            pgInfo.setpgVlan(0);
            pgInfo.setSwitchName("DELETE");
            pgInfo.setDvs(false);                                
            pgInfo.setNumPorts(0);
            pgInfo.setAutoExpand(false);
            pgInfo.setdcUuid("DELETE");

            // For "leave" the object may no longer exist in vCenter, so no lookup is tried.
            if (notification_type.equals("leave")) {
                return pgInfo;
            }
            
            DistributedVirtualPortgroup dvpg = (DistributedVirtualPortgroup) MorUtil.createExactManagedEntity(sc, nw_mor);
            Datacenter pg_dc=null;
                                
            try {
                // VC_Mgr.getDC supplies the datacenter of the portgroup; its id becomes dcName,
                // while dcUuid is the value the caller passed.
                pg_dc = VC_Mgr.getDC(dvpg);
                String dc_mor = pg_dc.getMOR().getVal();

                pgInfo.setdcName(dc_mor);
                pgInfo.setdcUuid(dc_uuid);
                pgInfo.setpgName(dvpg.getName());
                // Names are already set when the check runs, but the whole record is dropped for a
                // portgroup outside the discovered datacenter.
                if (!isDiscDatacenter(dc_mor))
                      return null;
            }
            catch (Exception e) {
                VC_Mgr.storeException("Could not retrieve Datacenter Information for PG : " + nw_mor.getVal(), e);
                return null;
            }

            //
            // Retrieve Vlan Info
            //
            try {
               // RetrievePGInfoDetails stores its own errors, so this catch only runs for
               // exceptions that escape it, such as one from storing the error.
               RetrievePGInfoDetails(dvpg, pgInfo);
            }
            catch(Exception e) {
                VC_Mgr.storeException("Error in retrieving PGInfo Details for PG :" + nw_mor.getVal(), e);
                return null;
            }           

            //
            // Retrieve Host info related to the DVPortgroup
            //

            try {
                // Host ids are converted to UUIDs with the cloud key; on failure hosts becomes
                // null, which makeVIMgrResourceNotification treats as no hosts.
                HostSystem hosts[] = dvpg.getHosts();
                pgInfo.hosts = new String[hosts.length];
                for (int index = 0; index < hosts.length; index++) {
                    String host_mor = hosts[index].getMOR().getVal();
                    pgInfo.hosts[index] = VC_Mgr.RetrieveUUID(cloudUuid, host_mor);
                }
            }
            catch(Exception e) {
                VC_Mgr.storeException("Error in retrieving PG Hosts for PG :" + nw_mor.getVal(), e);
                pgInfo.hosts = null;
            }
           
            //
            // Retrieve the VM information for every PG
            //
            try {
                // VM ids are built as in RetrieveHostInfoDetails: "vm-" plus config UUID, "" for a
                // null UUID, and null slots at the end for results without the key.
                VirtualMachine vms[] = dvpg.getVms();     
                pgInfo.vms = new String[vms.length];

                int  vm = 0;

                Hashtable [] pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                        new String[] {
                        "config.uuid",
                });
                for (int k = 0; k < pc_ret.length; k++) {
                    Hashtable pc = pc_ret[k];

                    if (pc != null) {

                        Enumeration names = pc.keys();
                        while (names.hasMoreElements()) {
                            String key = (String) names.nextElement();
                            Object value = pc.get(key);
                            if (key.equalsIgnoreCase("config.uuid")) {
                                if (value == null) {
                                    pgInfo.vms[vm++] = "";
                                    continue;
                                }

                                String vm_uuid = "vm-" + (String)value;
                                pgInfo.vms[vm++] = vm_uuid;                            
                            }

                        }
                    }
                }            

            }
            catch(Exception e) {
                VC_Mgr.storeException("Error in retrieving VMs for PG :" + nw_mor.getVal(), e);
                pgInfo.vms = null;
            }

            //
            // Retrieving the Port Group Configuration
            //
            try {

                //
                // Retrieve Portgroup Configurations
                //
                DVPortgroupConfigInfo dvpg_config = dvpg.getConfig();

                // Switch name, port count and auto-expand come from the portgroup config;
                // setDvs(true) happens only here, and a failure in this step returns null, so a
                // portgroup record is never returned with its switch data missing.
                int num_ports = dvpg_config.getNumPorts();
                ManagedObjectReference dvs_mor = dvpg_config.getDistributedVirtualSwitch();

                VmwareDistributedVirtualSwitch dvs = (VmwareDistributedVirtualSwitch) MorUtil.createExactManagedEntity(sc, dvs_mor);
                pgInfo.setSwitchName(dvs.getName());
                pgInfo.setDvs(true);                                
                pgInfo.setNumPorts(num_ports);
                pgInfo.setAutoExpand(dvpg_config.getAutoExpand());                
            }
            catch(Exception e) {
                VC_Mgr.storeException("Error in retrieving DVS Info for PG :" + nw_mor.getVal(), e);
                return null;
            }
        }
        else if (nw_mor.getType().equalsIgnoreCase("Network")) {
            
            // Standard networks start from the same placeholder and go through the same leave,
            // datacenter, host and VM steps as portgroups, but have no VLAN or switch step.
            pgInfo = new PGInfo();
            pgInfo.setpgManagedObjectId(nw_mor.getVal()); 
            pgInfo.setNotification(notification_type);
            pgInfo.setpgName("DELETE");
            pgInfo.setdcName("DELETE");
            pgInfo.setpgVlan(0);
            pgInfo.setSwitchName("DELETE");
            pgInfo.setDvs(false);                                
            pgInfo.setNumPorts(0);
            pgInfo.setAutoExpand(false);
            pgInfo.setdcUuid("DELETE");

            if (notification_type.equals("leave")) {
                return pgInfo;
            }
            
            Network nw=(Network) MorUtil.createExactManagedEntity(sc, nw_mor);
            Datacenter nw_dc=null;
            
            try {
                nw_dc = VC_Mgr.getDC(nw);
                String dc_mor = nw_dc.getMOR().getVal();

                pgInfo.setdcName(dc_mor);
                pgInfo.setdcUuid(dc_uuid);
                pgInfo.setpgName(nw.getName());

                // Networks outside the discovered datacenter are dropped like portgroups.
                if (!isDiscDatacenter(dc_mor))
                    return null;
 
            }
            catch (Exception e) {
                VC_Mgr.storeException("Could not retrieve Datacenter Information for Network" + nw_mor.getVal(), e);
                return null;
            }

            //
            // Retrieve Host info related to the Network
            //
            try {
                HostSystem hosts[] = nw.getHosts();

                pgInfo.hosts = new String[hosts.length];
                for (int index = 0; index < hosts.length; index++) {
                    String host_mor = hosts[index].getMOR().getVal();
                    pgInfo.hosts[index] = VC_Mgr.RetrieveUUID(cloudUuid, host_mor);
                }
            }
            catch(Exception e) {
                VC_Mgr.storeException("Could not retrieve Host Information for Network" + nw_mor.getVal(), e);
                pgInfo.hosts = null;
            } 
            
            //
            // Retrieve the VM information for every PG
            //
            try {
                VirtualMachine vms[] = nw.getVms();     
                pgInfo.vms = new String[vms.length];

                int  vm = 0;

                Hashtable [] pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                        new String[] {
                        "config.uuid",
                });
                for (int k = 0; k < pc_ret.length; k++) {
                    Hashtable pc = pc_ret[k];

                    if (pc != null) {

                        Enumeration names = pc.keys();
                        while (names.hasMoreElements()) {
                            String key = (String) names.nextElement();
                            Object value = pc.get(key);
                            if (key.equalsIgnoreCase("config.uuid")) {
                                if (value == null) {
                                    pgInfo.vms[vm++] = "";
                                    continue;
                                }

                                String vm_uuid = "vm-" + (String)value;
                                pgInfo.vms[vm++] = vm_uuid;                            
                            }

                        }
                    }
                }            

            }
            catch(Exception e) {
                VC_Mgr.storeException("Error in retrieving PG VMs for PG :" + nw_mor.getVal(), e);
                pgInfo.vms = null;
            }            
            //
            // Setting the PGInfo value for a regular port group
            //
            pgInfo.setpgVlan(0);
            pgInfo.setDvs(false);                                
            pgInfo.setSwitchName("");
            pgInfo.setNumPorts(0);
            pgInfo.setAutoExpand(true);                
        }
        // null here means an unsupported type, a datacenter mismatch, or a failure in a step that
        // drops the record.
        return pgInfo;
    }
    // Runs retrieveNetworkPropertiesSingle as an "enter" notification for each entity and keeps
    // only non-null results, so networks outside the datacenter and failed lookups are dropped;
    // the returned Object[] holds PGInfo objects.
    public  Object[] retrieveNetworkProperties(ServiceInstance si, String vCenterUrl, ManagedEntity networks[], String dc_uuid) {

        Vector<PGInfo> pgVector = new Vector<PGInfo>();

        for (int i = 0; i < networks.length; i++) {
 
            PGInfo pgInfo = retrieveNetworkPropertiesSingle(si.getServerConnection(),
                            vCenterUrl, networks[i].getMOR(),
                            "enter", dc_uuid);
            if (pgInfo != null) {
                pgVector.add(pgInfo);
            }
        }
        return pgVector.toArray();
    }

    // Builds a HostInfo for one host reference from a single-host property fetch plus
    // RetrieveHostInfoDetails. A "leave" notification returns the "DELETE" placeholder at once; a
    // lookup, datacenter or fetch failure returns null. No isDiscDatacenter check is made on this
    // path, so hosts in other datacenters are returned too.
    public HostInfo retrieveHostPropertiesSingle(ServerConnection sc, String vCenterUrl, ManagedObjectReference host_mor,
                                                                   String notification_type, String dc_uuid) {
        HostInfo host_info=new HostInfo();
        Hashtable [] pc_ret=null;
        String dc_mor;
        int    host_idx;
        int            h_network_len = 0;
        ManagedObjectReference  h_networks[] = null;

        // Placeholder fields make a "leave" record complete without any vCenter call; for other
        // kinds they are overwritten as properties arrive.
        host_info.setManagedObjectId(host_mor.getVal());
        host_info.setNotification(notification_type);
        host_info.sethostName("DELETE");
        host_info.setdcName("DELETE");
        host_info.setCpuCores(0);
        host_info.setCpuHz(0);
        host_info.setCpuPackages(0);
        host_info.setCpuThreads(0);
        host_info.setMem(0);                            
        host_info.setclusterName("DELETE");
        host_info.setClusterUuid("DELETE");
        host_info.setPowerState("DELETE");


        if (notification_type.equals("leave")) {
            return host_info;
        }
        HostSystem host = null;
        try {
            host = (HostSystem) MorUtil.createExactManagedObject(sc, host_mor);
        }
        catch(Exception e) {
            VC_Mgr.storeException("Could not find Host : " + host_mor.getVal(), e);
            return null;
        }

        try {
            // The datacenter id is recorded as dcName; a host whose datacenter cannot be found
            // returns null.
            Datacenter host_dc = VC_Mgr.getDC(host);
            dc_mor = host_dc.getMOR().getVal();
            host_info.setdcName(dc_mor);
        } catch (Exception e) {
            VC_Mgr.storeException("Could not retrive Datacenter for Host : " + host_mor.getVal(), e);
            return null;
        }
            
        //
        // Get Host Networks from ManagedObjectReference[] obtained
        // in this call
        //
        ManagedEntity[] hosts = new ManagedEntity[1];
        hosts[0] = host;
        
        try {
            // Seven host properties come back in one round trip: name, network references, CPU
            // info, memory size, maintenance flag, connection state and power state.
            pc_ret = PropertyCollectorUtil.retrieveProperties(hosts, "HostSystem",
                    new String[] {
                      "name" ,
                    "network",
                    "hardware.cpuInfo",
                    "hardware.memorySize",
                    "runtime.inMaintenanceMode",
                    "runtime.connectionState",
                    "runtime.powerState"
            });
            host_idx = 0;
        } catch(Exception e) {
            VC_Mgr.storeException("RetrieveProperties Exception for Host : " + host_mor.getVal(), e);
            return null;
        }
	
        // Same key-by-key parsing as the host branch of parseUpdateSet, in Hashtable order.
        for (; host_idx < pc_ret.length; host_idx++) {
            Hashtable pc = pc_ret[host_idx];
            if (pc != null) {
                Enumeration names = pc.keys();
                while (names.hasMoreElements()) {
                    String key = (String) names.nextElement();
                    Object value = pc.get(key);
                    if (key.equalsIgnoreCase("name")) {
                        if (value == null) {
                            host_info.sethostName("");
                        }
                        else {
                            host_info.sethostName((String)value);
                        }
                    }                            
                    if (key.equalsIgnoreCase("network") && (value != null) && value.getClass().isArray()) {
                        h_network_len = Array.getLength(value);                                
                        h_networks = (ManagedObjectReference[]) value;
                    }
                    // CPU counts and clock rate are copied from HostCpuInfo; a null value or any
                    // failure zeroes all four together, so the record never holds a mix of real
                    // and default figures.
                    if (key.equalsIgnoreCase("hardware.cpuInfo")) {
                        if (value == null) {
                            host_info.setCpuCores(0);
                            host_info.setCpuPackages(0);
                            host_info.setCpuThreads(0);
                            host_info.setCpuHz(0);                                    
                        }
                        else {
                            try {
                                HostCpuInfo cpuInfo = (HostCpuInfo) value;
                                host_info.setCpuCores(cpuInfo.numCpuCores);
                                host_info.setCpuPackages(cpuInfo.numCpuPackages);
                                host_info.setCpuThreads(cpuInfo.numCpuThreads);
                                host_info.setCpuHz(cpuInfo.hz);
                            }
                            catch(Exception e) {
                                VC_Mgr.storeException("Could not retrieve Host CPU Information", e);
                                host_info.setCpuCores(0);
                                host_info.setCpuPackages(0);
                                host_info.setCpuThreads(0);
                                host_info.setCpuHz(0);                                    
                            }
                        }
                    }
                    if (key.equalsIgnoreCase("hardware.memorySize")) {
                        if (value == null) {
                            host_info.setMem(0);
                        }
                        else {
                            // The boxed number is converted through its string form and stored as
                            // reported, without unit conversion.
                            String value_str = value.toString();
                            long mem_value = Long.valueOf(value_str);                                
                            host_info.setMem(mem_value);
                        }
                    }
                    // Power and connection states are sent as the enum's string form; a null value
                    // becomes "", replacing the "DELETE" placeholder.
                    if (key.equalsIgnoreCase("runtime.powerState")) {
                        if (value == null) {
                            host_info.setPowerState("");
                        }
                        else {
                            host_info.setPowerState(value.toString());
                        }
                    }
                    if (key.equalsIgnoreCase("runtime.connectionState")) {
                        if (value == null) {
                            host_info.setConnectionState("");
                        }
                        else {
                            host_info.setConnectionState(value.toString());
                        }
                    }                            
                    // A null maintenance flag counts as not in maintenance.
                    if (key.equalsIgnoreCase("runtime.inMaintenanceMode")) {
                        if (value == null) {
                            host_info.setMaintenanceMode(false);
                        }
                        else {
                            host_info.setMaintenanceMode((Boolean)value);
                        }
                    }
                }
                // Each network reference on the host becomes a UUID in portGroups, in vCenter's
                // order; if the network property was absent, portGroups is not assigned.
                if (h_networks != null) { 
                    host_info.portGroups = new String[h_network_len];
                    for (int nw_idx = 0; nw_idx < h_network_len; nw_idx++) {
                        
                        String nw_uuid = VC_Mgr.RetrieveUUID(cloudUuid, h_networks[nw_idx].getVal());
                        host_info.portGroups[nw_idx] = nw_uuid;
                    }
                }
                        
                // The id is set again from the host object before details are added;
                // RetrieveHostInfoDetails records its own failures, and anything else it throws is
                // ignored so the host record is still returned.
                host_info.setManagedObjectId(host.getMOR().getVal());
                try {
                    RetrieveHostInfoDetails(host,host_info); 
                } catch(Exception e) {

                } 
            }
        }
        return host_info;
    }    
    // Runs retrieveHostPropertiesSingle as an "enter" notification for each entity and keeps only
    // non-null results; the returned Object[] holds HostInfo objects.
    public Object[] retrieveHostProperties(ServiceInstance si, String vCenterUrl, ManagedEntity Hosts[], String dc_uuid) {

        Vector<HostInfo> hostVector = new Vector<HostInfo>();
        
        for (int i = 0; i < Hosts.length; i++) {
            HostInfo host_info = retrieveHostPropertiesSingle(si.getServerConnection(),
                                       vCenterUrl, Hosts[i].getMOR(), "enter",
                                       dc_uuid);
            if (host_info != null) {
                hostVector.add(host_info);
            }
            
        }
        return hostVector.toArray();
    }
    
    // Builds a ClusterInfo with datacenter id, the supplied dc_uuid, name and member host ids.
    // "leave" returns the "DELETE" placeholder; a cluster in another datacenter gives null. If the
    // datacenter lookup throws, dcName and clusterName become "NONE" and the record is still
    // returned with its hosts.
    public ClusterInfo retrieveClusterPropertiesSingle(ServerConnection sc, String vCenterUrl, ManagedObjectReference cluster_mor,
                                    String notification_type, String dc_uuid) {

        ClusterInfo clusterinfo=new ClusterInfo();

        clusterinfo.setclusterManagedObjectId(cluster_mor.getVal());
        clusterinfo.setNotification(notification_type);
        clusterinfo.setclusterName("DELETE");
        clusterinfo.setdcName("DELETE");
	clusterinfo.setdcUuid("DELETE");

        if (notification_type.equals("leave")) {
            return clusterinfo;
        }
        
        // The cluster entity built here is used for the name, datacenter and host lookups below.
        ClusterComputeResource ccr = (ClusterComputeResource) MorUtil.createExactManagedEntity(sc, cluster_mor);
        Datacenter ccr_dc=null;
            
        try {                              
            ccr_dc = VC_Mgr.getDC(ccr);
            clusterinfo.setdcName(ccr_dc.getMOR().getVal());
	    clusterinfo.setdcUuid(dc_uuid);
            clusterinfo.setclusterName(ccr.getName());
            
            // Clusters from other datacenters return null and are dropped by
            // retrieveClusterProperties.
            if (!isDiscDatacenter(ccr_dc.getMOR().getVal()))
                return null;
                
        }
        catch (Exception e) {
            VC_Mgr.storeException("Could not Retrieve Datacenter for Cluster" + cluster_mor.getVal(), e);
            // On a datacenter failure the record is still returned with "NONE" names, whereas the
            // host and portgroup paths return null in that case.
            clusterinfo.setdcName("NONE");
            clusterinfo.setclusterName("NONE");
        }
	HostSystem[] hosts = ccr.getHosts();
	clusterinfo.host_uuids = new String[hosts.length];
	for (int k = 0; k < hosts.length; k++) {
 
	    // Raw host ids are stored here; makeVIMgrResourceNotification converts them to UUIDs,
	    // whereas PGInfo.hosts already holds UUIDs.
	    clusterinfo.host_uuids[k] = hosts[k].getMOR().getVal();
	}
        return clusterinfo;
    }
    // Runs retrieveClusterPropertiesSingle as an "enter" notification for each cluster and keeps
    // only non-null results; the returned Object[] holds ClusterInfo objects.
    public Object[] retrieveClusterProperties(ServiceInstance si, String vCenterUrl, ManagedEntity[] Clusters, String dc_uuid) {

        Vector<ClusterInfo> clusterVector = new Vector<ClusterInfo>();

        for (int i = 0; i < Clusters.length; i++) {
            ClusterInfo cluster_info = retrieveClusterPropertiesSingle(si.getServerConnection(),
                                                                           vCenterUrl, Clusters[i].getMOR(), "enter",dc_uuid);
            if (cluster_info != null) {
                clusterVector.add(cluster_info);
            }            
        }

        return clusterVector.toArray();
    }        

    
    // Example: a 4-vCPU VM weighs 4; CreateVMRuntime calls this only when numcpu is above 0 and
    // otherwise keeps the weight 1 it sets first.
    public int RetrieveVMLoadBalancingWeight(VMInfo vm_info) {
        //
        // For now the weight is the number of cpus of the VM
        //
        return  vm_info.getnumcpu();
    }

    // Copies a VMInfo into the runtime builder: identity and state fields, SE type and RM cookie,
    // VM type, CPU and memory figures, template flag, and one guest NIC entry per vNIC with its
    // IPv4 addresses. Host and network ids become UUIDs with the cloud key. Numeric fields are set
    // only when positive.
    public void CreateVMRuntime(String vCenterIp, ViMgrRuntime.VIMgrVMRuntime.Builder vminfo_bldr, VMInfo vm_info) {

        logger.info("VM Name : " + vm_info.getvmName());

        vminfo_bldr.setType(Common.CloudType.CLOUD_VCENTER);
        vminfo_bldr.setName(vm_info.getvmName());
        vminfo_bldr.setManagedObjectId(vm_info.getvmManagedObjectId());
        vminfo_bldr.setUuid(vm_info.getvmUUID());
        // The host id stored in VMInfo becomes a UUID with the same cloud key used for host
        // records, so VM and host messages name the same host UUID.
        vminfo_bldr.setHost(VC_Mgr.RetrieveUUID(cloudUuid, vm_info.getHost()));
        vminfo_bldr.setPowerstate(vm_info.getvmPowerState());
        vminfo_bldr.setConnectionState(vm_info.getConnectionState());
        vminfo_bldr.setVcenterDatacenterUuid(vm_info.getvmDcUuid());
        vminfo_bldr.setVcenterVAppName(vm_info.getvmvAppName());
        vminfo_bldr.setVcenterVAppVendor(vm_info.getvmvAppVendor());
        vminfo_bldr.setControllerIpAddr(vm_info.getControllerIPAddr());
        vminfo_bldr.setControllerClusterUuid(vm_info.getControllerClusterUuid());

        // The version is 2 only when the vApp property said so; otherwise VMInfo's initial value
        // is sent.
        vminfo_bldr.setSeVer(vm_info.getVer());
        vminfo_bldr.setControllerVm(false);
        // The weight defaults to 1 and is replaced with the CPU count below when that count is
        // known.
        vminfo_bldr.setVmLbWeight(1);
        // The SE type stays "Not Applicable" unless the vApp property "AVISETYPE" was found; only
        // then are the SE type, creation flag, cookie and raw field set.
        if (!vm_info.getSeType().equalsIgnoreCase("Not Applicable")) {

            //
            // Set the SE type
            //
            if (vm_info.getSeType().equalsIgnoreCase("NETWORK ADMIN")) {
                vminfo_bldr.setVcenterSeType(ViMgrCommon.VIMGR_SE_TYPE.VIMGR_SE_NETWORK_ADMIN);
            }
            else {
                vminfo_bldr.setVcenterSeType(ViMgrCommon.VIMGR_SE_TYPE.VIMGR_SE_UNIFIED_ADMIN);
                //
                // While parsing check and set the Create in progress flag for an SEVM
                //
                if (checkForOngoingSevmCreation(vm_info.getSeType())) {
                    vminfo_bldr.setCreationInProgress(true);
                }
                else {
                    vminfo_bldr.setCreationInProgress(false);
                }

                //
                // Parse Out RM Cookie if present
                //
                String rm_cookie_list[] = vm_info.getSeType().split(",");
                if (rm_cookie_list.length > 0) {
                    String se_type_field[] = rm_cookie_list[0].split(":");
                    if (se_type_field.length == 2) {
                        vminfo_bldr.setVcenterRmCookie(se_type_field[1]);
                        logger.info("Setting RM Cookie -> " + se_type_field[1]);
                    }
                }
            }

            //
            // The raw aviSEType field is passed on as well; it may be a plain
            // SE type string or carry the RM cookie.
            //
            vminfo_bldr.setOvfAvisetypeField(vm_info.getSeType());
        }
        // The controller flag replaces the false set above only for VMs that matched the four-part
        // vApp property test.
        if (vm_info.getcontroller()) {
            vminfo_bldr.setControllerVm(true);
        }
        // sevm is set only by the "AVICNTRL" vApp property; every other VM is reported as a pool
        // server.
        if (vm_info.getsevm()) {
            vminfo_bldr.setVcenterVmType(ViMgrCommon.VM_Type.VMTYPE_SE_VM);
        }
        else {
            vminfo_bldr.setVcenterVmType(ViMgrCommon.VM_Type.VMTYPE_POOL_SRVR);
        }
        // Zero values are left unset in the builder, so receivers see the field as absent rather
        // than 0; the weight is replaced only together with the CPU count.
        if (vm_info.getnumcpu() > 0) {
            vminfo_bldr.setNumCpu(vm_info.getnumcpu());
            vminfo_bldr.setVmLbWeight(RetrieveVMLoadBalancingWeight(vm_info));                
        }
        if (vm_info.getcpushares() > 0) {
            vminfo_bldr.setCpuShares(vm_info.getcpushares());
        }
        if (vm_info.getcpureservation() > 0) {
            vminfo_bldr.setCpuReservation(vm_info.getcpureservation());
        }
        if (vm_info.getmem() > 0){
            vminfo_bldr.setMemory(vm_info.getmem());
        }
        if (vm_info.getmemshares() > 0){
            vminfo_bldr.setMemShares(vm_info.getmemshares());
        }
        if (vm_info.getmemreservation() > 0){
            vminfo_bldr.setMemoryReservation(vm_info.getmemreservation());
        }
        // The template flag is sent in every case, false when retrieveVMProperties found no flag.
        vminfo_bldr.setVcenterTemplateVm(vm_info.gettemplate());
        // Discovered becomes true whenever vm_nic is non-null, even when it has no entries.
        vminfo_bldr.setVcenterVnicDiscovered(false);
        //
        // Populate VM Guest Nic Data
        //
        if (vm_info.vm_nic != null) {  
            vminfo_bldr.setVcenterVnicDiscovered(true);
            for (int j =0; j < vm_info.vm_nic.length; j++) {
                // Null entries are skipped so each guest NIC message has a source record.
                if (vm_info.vm_nic[j] != null) {

                    NicInfo nic_info = vm_info.vm_nic[j];                        
                    ViMgrRuntime.VIMgrGuestNicRuntime.Builder vNic_info = ViMgrRuntime.VIMgrGuestNicRuntime.newBuilder();
                    //
                    // Populate the vNic information
                    //                                                        
                    vNic_info.setType(Common.CloudType.CLOUD_VCENTER);
                    // The MAC is sent in lowercase whatever case vCenter reported.
                    vNic_info.setMacAddr(nic_info.getvNicMac().toLowerCase());
                    vNic_info.setNetworkName(nic_info.getvNicPortgroup());
                    // The network UUID is derived from the portgroup id with the cloud key, the
                    // same derivation portgroup records use, which links the vNIC to its network.
                    vNic_info.setNetworkUuid(VC_Mgr.RetrieveUUID(cloudUuid, nic_info.getvNicPgMor()));
                    vNic_info.setConnected(nic_info.getConnected());
                    vNic_info.setLabel(nic_info.getLabel());
                    vNic_info.setMgmtVnic(nic_info.getvNicMgmt());
                    //
                    // A vNic on "Avi Internal" or a disconnected vNic counts as internal
                    //
                    if ((!vNic_info.getNetworkName().equalsIgnoreCase("Avi Internal")) &&
                         vNic_info.getConnected()) {
                        vNic_info.setAviInternalNetwork(false);
                    }
                    else {
                        vNic_info.setAviInternalNetwork(true);
                    }
                    VCenterIPAddr[] ip_addrs = nic_info.ip_address;
                    if (ip_addrs != null) {
                        for (int k = 0; k < nic_info.ip_address.length; k++) {
                            // Only addresses FindV4IpAddressTypeUtil accepts as IPv4 are sent;
                            // others are dropped without a log line.
                            if (FindV4IpAddressTypeUtil.isV4IpAddress(ip_addrs[k].getIpAddr())) {
                                //
                                // Only support ipv4 for now
                                //

                                ViMgrCommon.VIMgrIPSubnetRuntime.Builder guest_vnic_ip_addr = ViMgrCommon.VIMgrIPSubnetRuntime.newBuilder();
                                Options.IpAddrPrefix.Builder prefix = Options.IpAddrPrefix.newBuilder();
                                Options.IpAddr.Builder ip_addr =  Options.IpAddr.newBuilder();

                                ip_addr.setAddr(ip_addrs[k].getIpAddr());
                                ip_addr.setType(Options.IpAddrType.V4);                                    

                                prefix.setIpAddr(ip_addr);
                                // The mask field receives the prefix length stored by
                                // retrieveVMProperties, e.g. 24.
                                prefix.setMask(ip_addrs[k].getIPNetmask());                                   

                                guest_vnic_ip_addr.setPrefix(prefix);

                                vNic_info.addGuestIp(guest_vnic_ip_addr);
                            }
                        }
                    }
                    vminfo_bldr.addGuestNic(vNic_info);
                }
            }
        }
    }
    // Picks a datastore on the host for a file of sevm_vmdk_file_size bytes. Candidates are the
    // host's datastores, filtered by the id list, kept only if mounted on this host, in "normal"
    // maintenance mode and with more free space than the size, sorted by free space, filtered by
    // local/shared mode, then the one with most VMs is chosen. Returns null when nothing qualifies
    // or any step throws.
    public Datastore CheckHostDatastore(HostSystem host, String[] hostDatastoreMor, boolean include,
                                        ViMgrCommon.VcenterDatastoreMode any_local_shared, long sevm_vmdk_file_size) {


        List<Datastore> ds_list = null;
        Datastore host_ds_possible = null;

        try {
            // A host whose datastore array is null returns null before any filtering.
            Datastore  host_ds[] = host.getDatastores();

            if (host_ds == null) {
                return null;
            }
            ds_list = new LinkedList<Datastore>();
       
            int  ds_idx;
            boolean should_include=false;
            //
            // Check if this DatastoreMor[] is null then we should just use all the available
            // datastores on the host or else we need to filter out the datastores provided
            // in hostDatastoreMor
            //
            List<Datastore> ds_space_list = new LinkedList<Datastore>();

            // With a list, include true keeps only listed ids and include false keeps only
            // unlisted ones; without a list every datastore of the host is a candidate.
            if (hostDatastoreMor != null) {

                logger.info("hostDatastoreMor != null case");

                for (ds_idx = 0; ds_idx < host_ds.length; ds_idx++) {
                    Datastore ds = host_ds[ds_idx];

                    if (ds.getInfo() != null) {
                        should_include = false;
                        for (int list_idx = 0; list_idx < hostDatastoreMor.length; list_idx++) {
                            String ds_provided = hostDatastoreMor[list_idx];

                            if (ds.getMOR().getVal().equalsIgnoreCase(ds_provided)){
                                should_include = true;
                            }
                        }
                        // Skips when membership disagrees with the mode. Example: list ["ds-1"]
                        // with include false keeps every datastore except ds-1.
                        if (should_include != include ) {
                            continue;
                        }
                        ds_list.add(ds);                        
                    }
                }
            }
            else {
                //
                // Else we use all the datastores available on the host back
                //
                for (Datastore ds : host_ds) {
                    logger.info("Host Datastore : " + ds.getName());
                    ds_list.add(ds);
                }
            }
            //
            // Check which of these datastores are mounted on the host and which are
            // greater than the size of the file we plan to pull.
            //
            for (Datastore ds : ds_list) {

                //
                // Go over all the hosts for which the datastore is attached to
                // and find the one which corresponds to our host
                //
                if (ds.getInfo() != null) {
                    // Each datastore lists its host mounts; only the mount whose key matches this
                    // host's id is examined.
                    DatastoreHostMount ds_host_mount[] = ds.getHost();
                    for (int hds=0; hds< ds_host_mount.length; hds++ ) {
                        DatastoreHostMount mount = ds_host_mount[hds];
                        logger.info("Mount Host Key : " + mount.getKey().getVal() + "Host MOR : " + host.getMOR().getVal());
                        if (mount.getKey().getVal().equalsIgnoreCase(host.getMOR().getVal())){
                            //
                            // Once we find the Host attached to the Datastore we check for
                            //  a) If the datastore is mounted on the host
                            //  b) Its maintenance mode and free space
                            //
                            if (mount.getMountInfo().getMounted()) {

                                logger.info("Candidate Datastore : " + ds.getName() + " mounted on Host " + host.getName());
                                DatastoreSummary ds_summary = ds.getSummary();

                                //
                                // Next check if the datastore is in maintenance mode,
                                // Are there enough free
                                //
                                if ((ds_summary != null) && ds_summary.getMaintenanceMode().equalsIgnoreCase("normal")) {
                                    // Strictly greater, so a datastore with exactly
                                    // sevm_vmdk_file_size free is rejected.
                                    if (ds.getInfo().getFreeSpace() > sevm_vmdk_file_size) {

                                        //
                                        // Only datastores with more free space than the
                                        // sevm base vmdk file size are candidates
                                        //
                                        ds_space_list.add(ds);    
                                        logger.info("Candidate Datastore : " + ds.getName() + 
                                                    "Datastore size : " + ds.getInfo().getFreeSpace() + "Num VMs : " + ds.getVms().length);

                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            //
            // Check for the datastore first that has more space
            //
            Collections.sort(ds_space_list, new Comparator()  {
                // Descending by summary free space, o2 compared with o1, so the datastore with the
                // most free space comes first; the stable sort keeps the original order for equal
                // values.
                public int compare(Object o1, Object o2) {
                   return  Long.valueOf(((Datastore)o2).getSummary().getFreeSpace()).compareTo(((Datastore)o1).getSummary().getFreeSpace());
                }
            });
            //
            // Create a Datastore list as per the Filters
            //
            List<Datastore> ds_vm_list = new LinkedList<Datastore>();
            // LOCAL keeps datastores mounted on exactly one host, SHARED those on more than one,
            // and any other mode keeps every candidate in free-space order.
            if (any_local_shared == ViMgrCommon.VcenterDatastoreMode.VCENTER_DATASTORE_LOCAL) {
                    //
                    // Change to local only datastores
                    //
                    for (Datastore entry : ds_space_list) {
                        if (entry.getHost().length == 1) {
                            ds_vm_list.add(entry);
                        }
                    }
            }
            else if (any_local_shared == ViMgrCommon.VcenterDatastoreMode.VCENTER_DATASTORE_SHARED) {
                    //
                    // Change to shared only datastores
                    //
                    for (Datastore entry : ds_space_list) {
                        if (entry.getHost().length > 1 ) {
                            ds_vm_list.add(entry);
                        }
                    }                    
            }
            else {
                for (Datastore entry : ds_space_list) {
                   ds_vm_list.add(entry);
               }
            }
            // An empty list after filtering means no candidate; the reason is logged and null
            // returned.
            if (ds_vm_list.size() == 0) {
                logger.info("No Datastore's possible in the Host : " + host.getName() + "based on the filters");
                return null;
            }

            // The datastore with the most free space is the fallback choice, used when the
            // VM-count sort leaves an entry with a null VM list first.
            host_ds_possible = ds_vm_list.get(0);
            ds_space_list.clear();

            // Descending by VM count, with null VM lists pushed toward the end; Collections.sort
            // is stable, so datastores with equal VM counts keep their free-space order and the
            // tie goes to the one with more free space.
            Collections.sort(ds_vm_list, new Comparator()  {
                public int compare(Object o1,Object o2) {
                      if (((Datastore)o2).getVms() == null) {
                          return -1;
                      }
                      else if (((Datastore)o1).getVms() == null) {
                          return 1;
                      }
                      else {
                          return  Integer.valueOf(((Datastore)o2).getVms().length).compareTo(((Datastore)o1).getVms().length); 
                      }
                  }
            });

            // The most-VM choice replaces the free-space choice only when its VM list is non-null.
            if (ds_vm_list.get(0).getVms() != null) {
                host_ds_possible = ds_vm_list.get(0);
            }
            logger.info("Datastore : " + host_ds_possible.getName());
        } catch (Exception e) {
                // Any exception in the selection, including one from reading a datastore property,
                // is stored and gives null.
                VC_Mgr.storeException("Could not choose a Datastore for Host : " + host.getMOR().getVal(), e);
                return null;
        }
        return host_ds_possible;
    }
    
    
    // Extracts the cookie the same way CreateVMRuntime does (first comma-separated part, split at
    // ':', exactly two pieces) and reports whether any outstanding creation has that cookie,
    // ignoring case. A string without a cookie returns false without taking the lock.
    public boolean checkForOngoingSevmCreation(String se_type_string) {

        boolean ongoing = false;
        
        // Example: "UNIFIED ADMIN:abc,rest" gives parts "UNIFIED ADMIN" and "abc", so the cookie
        // is "abc".
        String[] parts = se_type_string.split(",")[0].split(":");
        if (parts.length == 2) {
            String rm_cookie = parts[1];
            
            //
            // Lock the VmCreateParams List and look for an outstanding creation with this RM cookie
            //
            this.create_vm_list_lock.readLock().lock();
            try {
                // Stops at the first outstanding creation whose rm_cookie matches; the read lock
                // is released in finally whether or not a match was found.
                Iterator outstanding_it = this.vCenterSEVMOutstandingCreateList.iterator();

                while (outstanding_it.hasNext()) {
                    VCMgrCreateVMFromOVAParams SEVMCreateOutstanding = (VCMgrCreateVMFromOVAParams)outstanding_it.next();
                    if (SEVMCreateOutstanding.rm_cookie.equalsIgnoreCase(rm_cookie)) {
                        logger.info("RM Cookie : " + rm_cookie + " has ongoing SEVM creation on progress");
                        ongoing = true;
                        break;
                    }
                }
            } finally {            
                this.create_vm_list_lock.readLock().unlock();
            }            
        }

        return ongoing;
    }
    // Turns a property-collector UpdateSet into records appended to the four vectors. Each object
    // update's kind string becomes the notification; "leave" updates are appended as "DELETE"
    // placeholders without lookups. Other updates are resolved in vCenter and skipped by continue
    // when they belong to another datacenter or a lookup fails. Types other than cluster, host,
    // distributed portgroup, network and datacenter are ignored.
    public void parseUpdateSet(UpdateSet uSet, ServerConnection sc, String vCenterUrl, Vector<HostInfo> hostVector,
                                Vector<ClusterInfo> clusterVector, Vector<PGInfo> pgVector, Vector<DCInfo> dcVector) {

        PropertyFilterUpdate[] pfu = uSet.getFilterSet();

        int  host_idx;

        for(int i=0;i< pfu.length; i++)
        {
            ObjectUpdate[] ous = pfu[i].getObjectSet();
            // A filter update may carry a null object set, which the loop condition treats as
            // empty.
            for(int j=0; ous != null && j < ous.length; j++)
            {
                ObjectUpdate ou = ous[j];
                ManagedObjectReference obj_mor = new ManagedObjectReference();
                // The update kind's string form, such as "enter" or "leave", becomes the
                // notification and is compared with "leave" below.
                String notification_type = ou.getKind().toString();

                obj_mor.setType(ous[j].getObj().getType());
                obj_mor.setVal(ous[j].getObj().get_value());

                if (obj_mor.getType().equalsIgnoreCase("ClusterComputeResource")) {

                    ClusterInfo clusterinfo=new ClusterInfo();

                    clusterinfo.setclusterManagedObjectId(obj_mor.getVal());
                    clusterinfo.setNotification(notification_type);
                    clusterinfo.setclusterName("DELETE");
                    clusterinfo.setdcName("DELETE");
		    clusterinfo.setdcUuid("DELETE");

                    // Removed clusters are appended immediately with only id and notification
                    // filled.
                    if (notification_type.equals("leave")) {
                           clusterVector.add(clusterinfo);                        
                        continue;
                    }
                    ClusterComputeResource ccr = (ClusterComputeResource) MorUtil.createExactManagedEntity(sc, ous[j].getObj());
                    Datacenter ccr_dc=null;
                    
                    try {                              
                        ccr_dc = VC_Mgr.getDC(ccr);
                        clusterinfo.setdcName(ccr_dc.getMOR().getVal());
			// dcUuid receives the raw datacenter id here; makeVIMgrResourceNotification passes it
			// through RetrieveUUID when building the cluster message.
			clusterinfo.setdcUuid(ccr_dc.getMOR().getVal());
                        clusterinfo.setclusterName(ccr.getName());
                        
                        // A cluster outside the discovered datacenter produces no record.
                        if (!isDiscDatacenter(ccr_dc.getMOR().getVal())) 
                            continue;
                        
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Could not Retrieve Datacenter for Cluster" + obj_mor.getVal(), e);
                        continue; 
                    }
		    // Raw host ids are stored; makeVIMgrResourceNotification converts them to UUIDs.
		    HostSystem[] hosts = ccr.getHosts();
		    clusterinfo.host_uuids = new String[hosts.length];
		    for (int k = 0; k < hosts.length; k++) {
			
			clusterinfo.host_uuids[k] = hosts[k].getMOR().getVal();
		    }
                    clusterVector.add(clusterinfo);
                }
                else if (obj_mor.getType().equalsIgnoreCase("HostSystem")) {
                    HostInfo host_info=new HostInfo();
                    Hashtable [] pc_ret=null;
                    String dc_mor;
                    ManagedObjectReference  h_networks[] = null;
                    int            h_network_len = 0;

                    host_info.setManagedObjectId(obj_mor.getVal());
                    host_info.setNotification(notification_type);
                    host_info.sethostName("DELETE");
                    host_info.setdcName("DELETE");
                    host_info.setCpuCores(0);
                    host_info.setCpuHz(0);
                    host_info.setCpuPackages(0);
                    host_info.setCpuThreads(0);
                    host_info.setMem(0);                            
                    host_info.setclusterName("DELETE");
                    host_info.setClusterUuid("DELETE");
                    host_info.setPowerState("DELETE");
                    // This path also sets the connection state placeholder to "DELETE", which
                    // retrieveHostPropertiesSingle does not.
                    host_info.setConnectionState("DELETE");


                    if (notification_type.equals("leave")) {
                        hostVector.add(host_info);
                        continue;
                    }
                    //
                    // Look up the HostSystem for the MOR
                    //
                    HostSystem host = null;
                    try {
                        host = (HostSystem) MorUtil.createExactManagedObject(sc, obj_mor);
                    }
                    catch(Exception e) {
                        VC_Mgr.storeException("Could not find Host : " + obj_mor.getVal(), e);
                        continue;
                    }
                        
                    try {                                
                        Datacenter host_dc = VC_Mgr.getDC(host);
                        dc_mor = host_dc.getMOR().getVal();
                        host_info.setdcName(dc_mor);
                        // Unlike retrieveHostPropertiesSingle, this path drops hosts in other
                        // datacenters.
                        if (!isDiscDatacenter(dc_mor))
                            continue;
                    } catch (Exception e) {
                        VC_Mgr.storeException("Could not retrive Datacenter for Host : " + obj_mor.getVal(), e);
                        continue;
                    }
                        
                    //
                    // Get Host Networks from ManagedObjectReference[] obtained
                    // in this call
                    //
                    ManagedEntity[] hosts = new ManagedEntity[1];
                    hosts[0] = host;
        
                    try {
                        pc_ret = PropertyCollectorUtil.retrieveProperties(hosts, "HostSystem",
                                new String[] {
                                "name" ,
                                "network",
                                "hardware.cpuInfo",
                                "hardware.memorySize",
                                "runtime.inMaintenanceMode",
                                "runtime.connectionState",
                                "runtime.powerState"
                        });
                        host_idx = 0;
                    } catch(Exception e) {
                        VC_Mgr.storeException("RetrieveProperties Exception for Host : " + obj_mor.getVal(), e);
                        continue;
                    }
	
                    // Same property handling as retrieveHostPropertiesSingle; one record is
                    // appended per non-null table, which is one record since a single host was
                    // requested.
                    for (; host_idx < pc_ret.length; host_idx++) {
                        Hashtable pc = pc_ret[host_idx];
                        if (pc != null) {
                            Enumeration names = pc.keys();
                            while (names.hasMoreElements()) {
                                String key = (String) names.nextElement();
                                Object value = pc.get(key);
                                if (key.equalsIgnoreCase("name")) {
                                    if (value == null) {
                                        host_info.sethostName("");
                                    }
                                    else {
                                        host_info.sethostName((String)value);
                                    }
                                }                            
                                if (key.equalsIgnoreCase("network") && (value != null) && value.getClass().isArray()) {
                                    h_network_len = Array.getLength(value);                                
                                    h_networks = (ManagedObjectReference[]) value;
                                }
                                if (key.equalsIgnoreCase("hardware.cpuInfo")) {
                                    if (value == null) {
                                        host_info.setCpuCores(0);
                                        host_info.setCpuPackages(0);
                                        host_info.setCpuThreads(0);
                                        host_info.setCpuHz(0);                                    
                                    }
                                    else {
                                        try {
                                            HostCpuInfo cpuInfo = (HostCpuInfo) value;
                                            host_info.setCpuCores(cpuInfo.numCpuCores);
                                            host_info.setCpuPackages(cpuInfo.numCpuPackages);
                                            host_info.setCpuThreads(cpuInfo.numCpuThreads);
                                            host_info.setCpuHz(cpuInfo.hz);
                                        }
                                        catch(Exception e) {
                                            VC_Mgr.storeException("Could not retrieve Host CPU Information", e);
                                            host_info.setCpuCores(0);
                                            host_info.setCpuPackages(0);
                                            host_info.setCpuThreads(0);
                                            host_info.setCpuHz(0);                                    
                                        }
                                    }
                                }
                                if (key.equalsIgnoreCase("hardware.memorySize")) {
                                    if (value == null) {
                                        host_info.setMem(0);
                                    }
                                    else {
                                        String value_str = value.toString();
                                        long mem_value = Long.valueOf(value_str);                                
                                        host_info.setMem(mem_value);
                                    }
                                }
                                if (key.equalsIgnoreCase("runtime.powerState")) {
                                    if (value == null) {
                                        host_info.setPowerState("");
                                    }
                                    else {
                                        host_info.setPowerState(value.toString());
                                    }
                                }
                                if (key.equalsIgnoreCase("runtime.connectionState")) {
                                    if (value == null) {
                                        host_info.setConnectionState("");
                                    }
                                    else {
                                        host_info.setConnectionState(value.toString());
                                    }
                                }                            
                                if (key.equalsIgnoreCase("runtime.inMaintenanceMode")) {
                                    if (value == null) {
                                        host_info.setMaintenanceMode(false);
                                    }
                                    else {
                                        host_info.setMaintenanceMode((Boolean)value);
                                    }
                                }
                            }
                            // Network references become UUIDs with the cloud key as in
                            // retrieveHostPropertiesSingle.
                            if (h_networks != null) {
                                host_info.portGroups = new String[h_network_len];
                                for (int nw_idx = 0; nw_idx < h_network_len; nw_idx++) {
                                    String nw_uuid = VC_Mgr.RetrieveUUID(cloudUuid, h_networks[nw_idx].getVal());
                                    host_info.portGroups[nw_idx] = nw_uuid;
                                }
                            }
                        
                            host_info.setManagedObjectId(host.getMOR().getVal());
                            try {
                                // Errors from the detail step are dropped so the record is still
                                // appended.
                                RetrieveHostInfoDetails(host,host_info); 
                            } catch(Exception e) {

                            }                                
                            hostVector.add(host_info);                            
                            continue;
                        }
                    } 
                }
                else if (obj_mor.getType().equalsIgnoreCase("DistributedVirtualPortgroup")) {

                    PGInfo pgInfo = new PGInfo();

                    pgInfo.setpgManagedObjectId(obj_mor.getVal()); 
                    pgInfo.setNotification(notification_type);
                    pgInfo.setpgName("DELETE");
                    pgInfo.setdcName("DELETE");
                    pgInfo.setpgVlan(0);
                    pgInfo.setSwitchName("DELETE");
                    pgInfo.setDvs(false);                                
                    pgInfo.setNumPorts(0);
                    pgInfo.setAutoExpand(false);
		    pgInfo.setdcUuid("DELETE");

                    // A removed portgroup is reported with only id and notification filled; no
                    // lookup happens.
                    if (notification_type.equals("leave")) {
                        pgVector.add(pgInfo);
                        continue;
                    }

                    DistributedVirtualPortgroup dvpg = (DistributedVirtualPortgroup) MorUtil.createExactManagedEntity(sc, ous[j].getObj());
                    Datacenter pg_dc=null;
                                
                    try {
                        pg_dc = VC_Mgr.getDC(dvpg);
                        String dc_mor = pg_dc.getMOR().getVal();

                        pgInfo.setdcName(dc_mor);
			// For portgroups and networks dcUuid is converted with RetrieveUUID here, and
			// makeVIMgrResourceNotification sends it as stored.
			pgInfo.setdcUuid(VC_Mgr.RetrieveUUID(cloudUuid, dc_mor));
                        pgInfo.setpgName(dvpg.getName());
                        if (!isDiscDatacenter(dc_mor))
                            continue;
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Could not retrieve Datacenter Information for PG : " + obj_mor.getVal(), e);
                        continue;
                    }

                    //
                    // Retrieve Vlan Info
                    //
                    try {
                       // RetrievePGInfoDetails records its own errors, so a VLAN error leaves
                       // pgVlan 0 and the record is still sent.
                       RetrievePGInfoDetails(dvpg, pgInfo);
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Error in retrieving PGInfo Details for PG :" + obj_mor.getVal(), e);
                        continue;
                    }                   

                    //
                    // Retrieve Host info related to the DVPortgroup
                    //

                    try {
                        // A host list failure sets hosts to null, and the record is still sent.
                        HostSystem hosts[] = dvpg.getHosts();
                        pgInfo.hosts = new String[hosts.length];
                        for (int index = 0; index < hosts.length; index++) {
                            String host_mor = hosts[index].getMOR().getVal();
                            pgInfo.hosts[index] = VC_Mgr.RetrieveUUID(cloudUuid,host_mor);
                        }
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Error in retrieving PG Hosts for PG :" + obj_mor.getVal(), e);
                        pgInfo.hosts = null;
                    }
           
                    //
                    // Retrieve the VM information for every PG
                    //
                    try {
                        // VM ids are built the same way as in retrieveNetworkPropertiesSingle:
                        // "vm-" plus config UUID.
                        VirtualMachine vms[] = dvpg.getVms();     
                        pgInfo.vms = new String[vms.length];

                        int  vm = 0;

                        Hashtable [] pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                                new String[] {
                                        "config.uuid",
                                });
                        for (int k = 0; k < pc_ret.length; k++) {
                            Hashtable pc = pc_ret[k];

                            if (pc != null) {

                                Enumeration names = pc.keys();
                                while (names.hasMoreElements()) {
                                    String key = (String) names.nextElement();
                                    Object value = pc.get(key);
                                    if (key.equalsIgnoreCase("config.uuid")) {
                                        if (value == null) {
                                            pgInfo.vms[vm++] = "";
                                            continue;
                                        }

                                        String vm_uuid = "vm-" + (String)value;
                                        pgInfo.vms[vm++] = vm_uuid;                            
                                    }
                                }
                            }
                        }            

                    }
                    catch(Exception e) {
                        VC_Mgr.storeException("Error in retrieving VMs for PG :" + obj_mor.getVal(), e);
                        pgInfo.vms = null;
                    }

                    //
                    // Retrieving the Port Group Configuration
                    //
                    try {

                        //
                        // Retrieve Portgroup Configurations
                        //
                        DVPortgroupConfigInfo dvpg_config = dvpg.getConfig();

                        // If the config or switch read fails, the portgroup is skipped rather than
                        // sent half filled.
                        int num_ports = dvpg_config.getNumPorts();
                        ManagedObjectReference dvs_mor = dvpg_config.getDistributedVirtualSwitch();

                        VmwareDistributedVirtualSwitch dvs = (VmwareDistributedVirtualSwitch) MorUtil.createExactManagedEntity(sc, dvs_mor);
                        pgInfo.setSwitchName(dvs.getName());
                        pgInfo.setDvs(true);                                
                        pgInfo.setNumPorts(num_ports);
                        pgInfo.setAutoExpand(dvpg_config.getAutoExpand());
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Error in retrieving DVS Info for PG :" + obj_mor.getVal(), e);
                        continue;
                    }
                    // Only a portgroup whose switch config was read reaches this point and is
                    // appended.
                    pgVector.add(pgInfo);
                }
                else if (obj_mor.getType().equalsIgnoreCase("Network")) {

                    PGInfo pgInfo = new PGInfo();

                    pgInfo.setpgManagedObjectId(obj_mor.getVal()); 
                    pgInfo.setNotification(notification_type);
                    pgInfo.setpgName("DELETE");
                    pgInfo.setdcName("DELETE");
                    pgInfo.setpgVlan(0);
                    pgInfo.setSwitchName("DELETE");
                    pgInfo.setDvs(false);                                
                    pgInfo.setNumPorts(0);
                    pgInfo.setAutoExpand(false);
		    pgInfo.setdcUuid("DELETE");

                    // Removed networks are handled like removed portgroups: appended with
                    // placeholder values and no lookup.
                    if (notification_type.equals("leave")) {
                        pgVector.add(pgInfo);
                        continue;
                    }

                    Network nw=(Network) MorUtil.createExactManagedEntity(sc, ous[j].getObj());
                    Datacenter nw_dc=null;
            
                    try {
                        nw_dc = VC_Mgr.getDC(nw);
                        String dc_mor = nw_dc.getMOR().getVal();

                        pgInfo.setdcName(dc_mor);
			pgInfo.setdcUuid(VC_Mgr.RetrieveUUID(cloudUuid, dc_mor));
                        pgInfo.setpgName(nw.getName());

                        // Networks outside the discovered datacenter are skipped.
                        if (!isDiscDatacenter(dc_mor))
                            continue;
                    }
                    catch (Exception e) {
                        VC_Mgr.storeException("Could not retrieve Datacenter Information for Network" + obj_mor.getVal(), e);
                        continue;
                    }

                    //
                    // Retrieve Host info related to the Network
                    //
                    try {
                        HostSystem hosts[] = nw.getHosts();

                        pgInfo.hosts = new String[hosts.length];
                        for (int index = 0; index < hosts.length; index++) {
                            String host_mor = hosts[index].getMOR().getVal();
                            pgInfo.hosts[index] = VC_Mgr.RetrieveUUID(cloudUuid, host_mor);
                        }
                    }
                    catch(Exception e) {
                        VC_Mgr.storeException("Could not retrieve Host Information for Network" + obj_mor.getVal(), e);
                        pgInfo.hosts = null;
                    } 
            
                    //
                    // Retrieve the VM information for every PG
                    //
                    try {
                        VirtualMachine vms[] = nw.getVms();     
                        pgInfo.vms = new String[vms.length];

                        int  vm = 0;

                        Hashtable [] pc_ret = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine",
                                new String[] {
                                "config.uuid",
                        });
                        for (int k = 0; k < pc_ret.length; k++) {
                            Hashtable pc = pc_ret[k];

                            if (pc != null) {

                                Enumeration names = pc.keys();
                                while (names.hasMoreElements()) {
                                    String key = (String) names.nextElement();
                                    Object value = pc.get(key);
                                    if (key.equalsIgnoreCase("config.uuid")) {
                                        if (value == null) {
                                            pgInfo.vms[vm++] = "";
                                            continue;
                                        }

                                        String vm_uuid = "vm-" + (String)value;
                                        pgInfo.vms[vm++] = vm_uuid;                            
                                    }

                                }
                            }
                        }            

                    }
                    catch(Exception e) {
                        VC_Mgr.storeException("Error in retrieving PG VMs for PG :" + obj_mor.getVal(), e);
                        pgInfo.vms = null;
                    }            
                    //
                    // Setting the PGInfo value for a regular port group
                    //
                    pgInfo.setpgVlan(0);
                    pgInfo.setDvs(false);                                
                    pgInfo.setSwitchName("");
                    pgInfo.setNumPorts(0);
                    pgInfo.setAutoExpand(true);                
                    pgVector.add(pgInfo);
                }
                else if (obj_mor.getType().equalsIgnoreCase("Datacenter")) {

                    //
                    // If the datacenter is not the one we are monitoring
                    // do not send the notification
                    //
                    if (!obj_mor.getVal().equalsIgnoreCase(this.discDcMor)){
                        continue;
                    }
                    
                    // A datacenter record carries only its id, notification and name; for "leave"
                    // the name stays "DELETE".
                    DCInfo dcInfo = new DCInfo();
                    
                    dcInfo.setdcManagedObjectId(obj_mor.getVal()); 
                    dcInfo.setNotification(notification_type);
                    dcInfo.setdcName("DELETE");
                    if (notification_type.equals("leave")) {
                        dcVector.add(dcInfo);
                        continue;
                    }
                    // Enter and modify updates resolve the datacenter to read its current name.
                    Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, ous[j].getObj());
                    dcInfo.setdcName(dc.getName());
                    dcVector.add(dcInfo);
                }
            }
        }
    }
    // Builds one VIGlobalResourceNotif from the four vectors, in the order hosts, clusters,
    // portgroups, datacenters, each entry wrapping a runtime message with its notification string
    // as the operation. Any exception, such as a null string reaching a protobuf setter, is stored
    // and null is returned, so callers must handle a null message.
    public VIMgr.VIGlobalResourceNotif makeVIMgrResourceNotification(String vCenterUrl, boolean resync, boolean more,
                                                            Vector<HostInfo> hostVector,
                                                            Vector<ClusterInfo> clusterVector,
                                                            Vector<PGInfo> pgVector,
                                                            Vector<DCInfo> dcVector) {



        logger.info("makeVIMgrResourceNotification :");           

        try {

        VIMgr.VIGlobalResourceNotif.Builder  req_bldr = VIMgr.VIGlobalResourceNotif.newBuilder();

        req_bldr.setVcenterUrl(vCenterUrl);
        // The header UUID is derived from the discovered datacenter with the cloud key, the same
        // way the query methods derive dc_uuid.
        req_bldr.setDcUuid(VC_Mgr.RetrieveUUID(cloudUuid,this.discDcMor));
        req_bldr.setResync(resync);
        req_bldr.setMore(more);

        // Hosts are added in vector order; each becomes a VIHostNotif whose datacenter field is
        // the raw datacenter id.
        for (int i = 0; i < hostVector.size(); i++) {

            HostInfo host_info = hostVector.get(i);
                
            //
            // Populate the VIHostNotif Pb for the REST message
            //
            VIMgr.VIHostNotif.Builder host_notif_bldr =  VIMgr.VIHostNotif.newBuilder();

            host_notif_bldr.setOperation(host_info.getNotification());
            host_notif_bldr.setDatacenter(host_info.getdcName());                
            logger.info("Num Hosts : " + hostVector.size());

            ViMgrRuntime.VIMgrHostRuntime.Builder hostinfo_bldr = ViMgrRuntime.VIMgrHostRuntime.newBuilder();

            hostinfo_bldr.setType(Common.CloudType.CLOUD_VCENTER);
            // The host UUID is derived from the host id, and the cluster UUID from the parent id
            // stored by RetrieveHostInfoDetails, both with the cloud key.
            hostinfo_bldr.setUuid(VC_Mgr.RetrieveUUID(cloudUuid, host_info.getManagedObjectId()));
            hostinfo_bldr.setName(host_info.gethostName());
            hostinfo_bldr.setManagedObjectId(host_info.getManagedObjectId());
            hostinfo_bldr.setClusterName(host_info.getclusterName());
            hostinfo_bldr.setClusterUuid(VC_Mgr.RetrieveUUID(cloudUuid, host_info.getClusterUuid()));
            hostinfo_bldr.setNumCpuPackages(host_info.getCpuPackages());
            hostinfo_bldr.setNumCpuCores(host_info.getCpuCores());            
            hostinfo_bldr.setNumCpuThreads(host_info.getCpuThreads());
            hostinfo_bldr.setCpuHz(host_info.getCpuHz());
            hostinfo_bldr.setMem(host_info.getMem());                
            hostinfo_bldr.setPowerstate(host_info.getPowerState());
            hostinfo_bldr.setMaintenanceMode(host_info.getMaintenanceMode());   
            hostinfo_bldr.setConnectionState(host_info.getConnectionState());   

              
            // pnics is null when no hints were gathered, and then no peer switch info is sent.
            if (host_info.pnics != null ) {
                for (int j = 0; j < host_info.pnics.length; ++j) {
                    PeerSwitchInfo pswitch = host_info.pnics[j];
                                                         
                    ViMgrCommon.CdpLldpInfo.Builder cdplldp_bldr = ViMgrCommon.CdpLldpInfo.newBuilder();
                                               
                    // CDP and LLDP map directly; UNKNOWN and any other type become NOT_APPLICABLE.
                    switch (pswitch.getCdp()) {
                        case CDP: 
                            cdplldp_bldr.setSwitchInfoType(ViMgrCommon.PNIC_SWITCH_INFO.CDP);
                            break;
                        case LLDP:
                            cdplldp_bldr.setSwitchInfoType(ViMgrCommon.PNIC_SWITCH_INFO.LLDP);
                            break;
                        default:
                            cdplldp_bldr.setSwitchInfoType(ViMgrCommon.PNIC_SWITCH_INFO.NOT_APPLICABLE);
                    }
                    cdplldp_bldr.setChassis(pswitch.getChassis());
                    cdplldp_bldr.setDevice(pswitch.getDevice());
                    cdplldp_bldr.setPort(pswitch.getPort());
                    cdplldp_bldr.setMgmtaddr(pswitch.getMgmtAddr());
                    cdplldp_bldr.setSystemName(pswitch.getSystemName());     
                    hostinfo_bldr.addPnics(cdplldp_bldr);
                }
            }
            if (host_info.vm_mors != null) {  
                for (int j =0; j < host_info.vm_mors.length; j++) {
                    // Null slots, left when a VM result lacked config.uuid, are skipped so the
                    // repeated field holds only filled entries.
                    if (host_info.vm_mors[j] != null) {

                        String vm_uuid = host_info.vm_mors[j];
                        hostinfo_bldr.addVmUuids(vm_uuid);
                    }
                }
            }
            //
            // Populate Portgroups for host
            //
            if (host_info.portGroups != null) {  
                // Portgroup UUIDs were derived during parsing, so they are added as they are.
                for (int j =0; j < host_info.portGroups.length; j++) {
                    if (host_info.portGroups[j] != null) {

                        String nw_uuid = host_info.portGroups[j];
                        hostinfo_bldr.addNetworkUuids(nw_uuid);
                    }
                }
            }                                
            host_notif_bldr.setHostInfo(hostinfo_bldr);
            req_bldr.addHostNotifyList(host_notif_bldr);                
        }

        // Clusters follow hosts in the message, each with its own operation and raw datacenter id.
        for (int i = 0; i < clusterVector.size(); i++) {
            ClusterInfo cluster_info = clusterVector.get(i);

            //
            // Populate the VIClusterNotif Pb for the REST message
            //

            VIMgr.VIClusterNotif.Builder cluster_notif_bldr = VIMgr.VIClusterNotif.newBuilder();

            cluster_notif_bldr.setOperation(cluster_info.getNotification());
            cluster_notif_bldr.setDatacenter(cluster_info.getdcName());

            ViMgrRuntime.VIMgrClusterRuntime.Builder clusterinfo_bldr = ViMgrRuntime.VIMgrClusterRuntime.newBuilder();

            clusterinfo_bldr.setType(Common.CloudType.CLOUD_VCENTER);
            clusterinfo_bldr.setName(cluster_info.getclusterName());
            // The cluster UUID is derived from its id with the cloud key; the datacenter UUID
            // comes from dcUuid passed through RetrieveUUID.
            clusterinfo_bldr.setUuid(VC_Mgr.RetrieveUUID(cloudUuid,cluster_info.getclusterManagedObjectId()));
            clusterinfo_bldr.setManagedObjectId(cluster_info.getclusterManagedObjectId());                

            clusterinfo_bldr.setDatacenterManagedObjectId(cluster_info.getdcName());
            clusterinfo_bldr.setDatacenterUuid(VC_Mgr.RetrieveUUID(cloudUuid,  cluster_info.getdcUuid()));
	    if (cluster_info.host_uuids != null) {
		// Host ids stored on the cluster are converted to UUIDs here, unlike host and portgroup
		// lists, which already hold UUIDs.
		for (int j = 0; j < cluster_info.host_uuids.length; j++) {
                    String host_uuid = VC_Mgr.RetrieveUUID(cloudUuid,  cluster_info.host_uuids[j]);
		    logger.info("Host UUID : " + host_uuid);
		    clusterinfo_bldr.addHostUuids(host_uuid);
		}
	    }
            cluster_notif_bldr.setClusterInfo(clusterinfo_bldr);
            req_bldr.addClusterNotifyList(cluster_notif_bldr);
        }                        

        for (int i = 0; i < pgVector.size(); i++) {
            PGInfo pg_info = pgVector.get(i);

            VIMgr.VIPGNotif.Builder pg_notif_bldr = VIMgr.VIPGNotif.newBuilder();

            pg_notif_bldr.setOperation(pg_info.getNotification());
            pg_notif_bldr.setDatacenter(pg_info.getdcName());                
             
            ViMgrRuntime.VIMgrNWRuntime.Builder pginfo_bldr = ViMgrRuntime.VIMgrNWRuntime.newBuilder();

            logger.info("PG.name :" + pg_info.getpgName());
            logger.info("PG.MOR  :" + pg_info.getpgManagedObjectId());
            logger.info("PG.VLAN :" + pg_info.getpgVlan());
            logger.info("PG.dc   :" + pg_info.getdcName());
            logger.info("PG.dvs  :" + pg_info.getDvs());
            logger.info("PG.auto :" + pg_info.getAutoExpand());
            logger.info("PG.uuid :" + VC_Mgr.RetrieveUUID(vCenterUrl, pg_info.getpgManagedObjectId()));
                
            pginfo_bldr.setType(Common.CloudType.CLOUD_VCENTER);
            pginfo_bldr.setName(pg_info.getpgName());
            pginfo_bldr.setManagedObjectId(pg_info.getpgManagedObjectId());
            pginfo_bldr.setUuid(VC_Mgr.RetrieveUUID(cloudUuid, pg_info.getpgManagedObjectId()));
            pginfo_bldr.setVlan(pg_info.getpgVlan());
            pginfo_bldr.setDvs(pg_info.getDvs());                        
            pginfo_bldr.setAutoExpand(pg_info.getAutoExpand());                   
            pginfo_bldr.setSwitchName(pg_info.getSwitchName());                   
            // The portgroup's dcUuid is sent as stored, without a further RetrieveUUID call.
            pginfo_bldr.setDatacenterUuid(pg_info.getdcUuid());                   
            // The port count is set only when positive, so standard networks with 0 ports leave
            // the field unset.
            if (pg_info.getNumPorts() > 0) {   
                pginfo_bldr.setNumPorts(pg_info.getNumPorts());                                       
            }
            // Trunk ranges are sent in addition to the single VLAN value, which keeps its earlier
            // value, 0 by default, for trunk portgroups.
            if ((pg_info.vlan_id_range != null ) && (pg_info.vlan_id_range.length > 0 )) {

                for (int range =0; range < pg_info.vlan_id_range.length; range++) {
                    ViMgrCommon.VlanRange.Builder vlan_range = ViMgrCommon.VlanRange.newBuilder();
                    
                    vlan_range.setStart(pg_info.vlan_id_range[range].start);
                    vlan_range.setEnd(pg_info.vlan_id_range[range].end);
                    
                    pginfo_bldr.addVlanRange(vlan_range);                                      
                }
            }
            //
            // Populate the Host list
            //
            
            if (pg_info.hosts != null) {                   
                for (int j = 0; j < pg_info.hosts.length; j++) {
                    pginfo_bldr.addHostUuids(pg_info.hosts[j]);                    
                }
            }

            //
            // Populate the VM list
            //
            if (pg_info.vms != null) {                   
                for (int j = 0; j < pg_info.vms.length; j++) {
                    pginfo_bldr.addVmUuids(pg_info.vms[j]);                    
                }
            }

            pg_notif_bldr.setPgInfo(pginfo_bldr);                
            req_bldr.addPgNotifyList(pg_notif_bldr);
        }

        // Datacenter entries come last; each carries only name, id and operation.
        for (int i = 0; i < dcVector.size(); i++) {
            DCInfo dc_info = dcVector.get(i);

            VIMgr.VIDCNotif.Builder dc_notif_bldr = VIMgr.VIDCNotif.newBuilder();

            dc_notif_bldr.setOperation(dc_info.getNotification());

            // getDcInfoBuilder returns the nested builder held by dc_notif_bldr, so fields set on
            // it already live in the parent; setDcInfo then stores the built value again.
            ViMgrCommon.VIDCInfo.Builder dcinfo_bldr = dc_notif_bldr.getDcInfoBuilder();

            dcinfo_bldr.setName(dc_info.getdcName());
            dcinfo_bldr.setManagedObjectId(dc_info.getdcManagedObjectId());                
            
            dc_notif_bldr.setDcInfo(dcinfo_bldr);
            req_bldr.addDcNotifyList(dc_notif_bldr);
        }

        // build() throws when a required field is missing; that exception, like any other here,
        // ends in the catch and a null result.
        return req_bldr.build();

        } catch (Exception e) {
            VC_Mgr.storeException("sendVIMgrResourceNotification Exception", e);
            return null;
        }
    }
    
    // Opens a new session with the stored URL and credentials; the false argument means
    // certificate checking is not skipped. Applies the timeout through VC_Mgr, then records apiVer
    // and fullName from AboutInfo. Any failure, including bad credentials, is logged and returns
    // null instead of throwing, and each session returned must be ended with closeVcenter.
    public ServiceInstance connectVcenter() throws Exception {
        ServiceInstance   si = null;

        try {
            logger.info("urlStr : " + urlStr + "User : " + username);
            si = new ServiceInstance(new URL(urlStr),username, password, false);
            // The timeout is applied before the first request on the session, the AboutInfo read.
            VC_Mgr.vCenterSetSiTimeout(si);
            AboutInfo about = si.getAboutInfo();
            this.apiVer = about.getApiVersion();
            this.fullName = about.getFullName();
        } catch (Exception e) {
            // Only the exception text is logged; the exception is not stored with storeException.
            logger.info("ServiceInstance() Error..." + e.toString());
            return null;            
        } 

        return si;
    }

    // Logs out the session; the inventory queries call it on both the success and the exception
    // path.
    public void closeVcenter(ServiceInstance si) throws Exception {
        si.getServerConnection().logout();
    }
    // Returns "SUCCESS" after a login and logout, or a message naming the URL and user when login
    // fails; an exception from logout propagates to the caller.
    public String ValidateVcenterConnection() throws Exception {

        ServiceInstance      si;

        si = connectVcenter();

        if (si == null) {
            logger.info("ServiceInstance() Error...");            
            return "Login Error : vCenter : " + urlStr + " User : " + username;
        }
        else {
            closeVcenter(si);            
            return "SUCCESS";
        }
    }
    // Resolves discDcMor as a Datacenter and returns its name and id. Returns null if connecting
    // fails; other failures close the session and rethrow.
    public DCInfo RetrieveDCDetails() throws Exception {

        ServiceInstance      si;
        ManagedObjectReference       dc_mor;

        si = connectVcenter();

        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }


        try {
            // A reference with type "Datacenter" and value discDcMor is enough to build the entity
            // without searching the inventory.
            dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);

            ServerConnection sc = si.getServerConnection();
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);
            DCInfo dc_details = new DCInfo();
            dc_details.setdcName(dc.getName());
            dc_details.setdcManagedObjectId(dc.getMOR().getVal());
            // The session is closed before returning on success and before rethrowing on failure,
            // so the login does not outlive the call in either case.
            closeVcenter(si);
            return dc_details;

        } catch (Exception e) {
            closeVcenter(si);            
            throw e;
        }
    }
    
    // Searches the datacenter's host folder for every HostSystem and builds HostInfo records
    // through retrieveHostProperties with the datacenter's UUID. Returns null if connecting fails;
    // other failures close the session and rethrow.
    public Object[] RetrieveHosts() throws Exception {
        ServiceInstance      si;

        si = connectVcenter();

        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }


        try {

            ServerConnection sc = si.getServerConnection();

            //
            // Search for DataCenter
            //
            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Folder dcFolder = dc.getHostFolder();
            // The {"HostSystem","name"} pair names the type to find and a property to fetch; true
            // requests a recursive search, so hosts nested inside clusters and subfolders are
            // found too.
            ManagedEntity[] hosts = new InventoryNavigator(dcFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);

            // vcenterUrl, the host part only, and the datacenter's UUID are passed on; this path
            // keeps hosts from other datacenters because retrieveHostPropertiesSingle does not
            // filter them.
            Object[] Hosts = retrieveHostProperties(si, vcenterUrl, hosts, VC_Mgr.RetrieveUUID(cloudUuid, this.discDcMor));
            logger.info("Num Hosts : " + Hosts.length);
            
            closeVcenter(si);            
            return Hosts;
            
        } catch (Exception e) {
            closeVcenter(si);
            throw e;
        }
    }
    
    // Searches the datacenter's host folder recursively for clusters and builds ClusterInfo
    // records through retrieveClusterProperties. Returns null if connecting fails; other failures
    // close the session and rethrow.
    public Object[] RetrieveCluster() throws Exception {

        ServiceInstance      si;

        si = connectVcenter();

        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }


        try {
            ServerConnection sc = si.getServerConnection();

            //
            // Search for DataCenter
            //
            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Folder dcFolder = dc.getHostFolder();
            // Clusters sit under the host folder, so the same folder is searched, this time for
            // ClusterComputeResource.
            ManagedEntity[] clusters = new InventoryNavigator(dcFolder).searchManagedEntities(new String[][]{{"ClusterComputeResource", "name"}}, true);

            Object[] Clusters = retrieveClusterProperties(si, vcenterUrl, clusters, VC_Mgr.RetrieveUUID(cloudUuid, this.discDcMor));
            logger.info("Num Clusters : " + Clusters.length);
            
            closeVcenter(si);            
            return Clusters;


        } catch (Exception e) {
            closeVcenter(si);            
            throw e;            
        }
    }

    // Searches the datacenter's network folder recursively for Network entities and builds PGInfo
    // records through retrieveNetworkProperties. Returns null if connecting fails; other failures
    // close the session and rethrow.
    public Object[] RetrievePGs() throws Exception {
        ServiceInstance      si;

        si = connectVcenter();

        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }

        try {
            ServerConnection sc = si.getServerConnection();        

            //
            // Search for DataCenter
            //
            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Folder dcFolder = dc.getNetworkFolder();
            // Each result is routed by the type of its reference inside
            // retrieveNetworkPropertiesSingle, so distributed portgroups and standard networks get
            // different handling.
            ManagedEntity[] pgs = new InventoryNavigator(dcFolder).searchManagedEntities(new String[][]{{"Network", "name"}}, true);

            Object[] networks = retrieveNetworkProperties(si, vcenterUrl, pgs, VC_Mgr.RetrieveUUID(cloudUuid, this.discDcMor));
            logger.info("Num Networks : " + networks.length);

            closeVcenter(si);            
            return networks;


        } catch (Exception e) {
            closeVcenter(si);
            throw e;
        }
    }

    // Searches the datacenter's VM folder recursively for virtual machines and builds VMInfo
    // records through retrieveVMProperties. Returns null if connecting fails; other failures close
    // the session and rethrow.
    public Object[] RetrieveVMs() throws Exception {
        ServiceInstance      si;

        si = connectVcenter();

        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }

        try {
            ServerConnection sc = si.getServerConnection();        

            //
            // Search for DataCenter
            //
            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Folder dcFolder = dc.getVmFolder();
            ManagedEntity[] vms = new InventoryNavigator(dcFolder).searchManagedEntities(new String[][]{{"VirtualMachine", "name"}}, true);

            logger.info("Num VMs : " + vms.length);
            // May be null when the batched property fetch failed, and may contain null slots; both
            // are returned as they are.
            VMInfo vm_list[] = retrieveVMProperties(si,vms, VC_Mgr.RetrieveUUID(cloudUuid, this.discDcMor));
           
            closeVcenter(si);            
            return vm_list;
        }
        catch (Exception e) {
            closeVcenter(si);            
            throw e;
        }
    }    

    // Lists the direct child folders of either the datacenter's VM folder or the first folder
    // found under it by name, as name and id pairs. Returns null if connecting fails. If no folder
    // has that name, the search returns null, the next call throws, and the session is closed
    // before the exception propagates.
    public SubfolderInfo[] getSubfolders(String folder_name)  throws Exception {

        ServiceInstance      si;
        
        si = connectVcenter();
        
        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }

        try {
            Vector<SubfolderInfo>  sf_vector = new Vector<SubfolderInfo>();
        
            ServerConnection sc = si.getServerConnection();

            //
            // Search for DataCenter
            //
            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Folder dcFolder = dc.getVmFolder();

            Folder folder = null; 
            // The literal "rootfolder", in any case, selects the VM folder itself instead of
            // searching by name.
            if (folder_name.equalsIgnoreCase("rootfolder")) {
                folder = dcFolder;
            }
            else {

                // Finds a folder with that name anywhere under the VM folder; with duplicate names
                // the search decides which one is returned.
                folder = (Folder) new InventoryNavigator(dcFolder).searchManagedEntity("Folder", folder_name);            
            }
            ManagedEntity[] subfolders = folder.getChildEntity();
            //
            // Populate the subfolder info
            //
            logger.info( "Retrieving SubFolders for folder : " + folder.getName());
            for (int i = 0; i < subfolders.length; i++) {

                ManagedEntity child =  subfolders[i];

                // Only child folders are listed; other children such as VMs are skipped.
                if (child instanceof Folder) {
                    logger.info(child.getName() + " ");

                    SubfolderInfo new_sf = new SubfolderInfo();

                    new_sf.setName(child.getName());
                    new_sf.setMor(child.getMOR().getVal());                
                    sf_vector.add(new_sf);
                }
            }
            // Copied into an array sized to the number of folders found, so a folder without
            // subfolders gives an empty array, not null.
            SubfolderInfo[] sub_folders = new SubfolderInfo[sf_vector.size()];

            for (int i = 0; i < sf_vector.size(); i++) {

                sub_folders[i] = sf_vector.get(i);
            }
            closeVcenter(si);
            return sub_folders;

        }
        catch (Exception e) {
            closeVcenter(si);
            throw e;
        }
    }

    // Returns every datastore in the datacenter's datastore folder that is mounted on at least two
    // hosts, with the host ids of its mounts. Returns null if connecting fails; other failures
    // close the session and rethrow.
    public DatastoreInfo[] getRemoteDatastores() throws Exception {

        ServiceInstance      si;
        
        si = connectVcenter();
        
        if (si == null) {
            logger.info("Could not retrieve ServiceInstance  for vCenter : " + urlStr + " Datacenter : " + discDcMor);
            return null;
        }

        try {
            ServerConnection sc = si.getServerConnection();        

            //
            // Search for DataCenter
            //

            ManagedObjectReference dc_mor = new ManagedObjectReference();
            dc_mor.setType("Datacenter");
            dc_mor.setVal(discDcMor);
            Datacenter dc = (Datacenter) MorUtil.createExactManagedEntity(sc, dc_mor);

            Vector<DatastoreInfo> ds_vector = new Vector<DatastoreInfo>();

            //
            // Search for Datastores in the Datacenter
            //
            ManagedEntity[] datastores = new InventoryNavigator(dc.getDatastoreFolder()).
                                          searchManagedEntities(new String[][]{{"Datastore", "name"}}, true);

            logger.info("Num Datastores : " + datastores.length);
            for (int i =0; i< datastores.length; i++) {
                Datastore ds = (Datastore) datastores[i];

                DatastoreHostMount host_mount[] = ds.getHost();

                //
                // Only populate Datastores which are mounted on more than 1 host
                // as we are only interested in remote datastores as of now
                //
                if ((host_mount != null) && host_mount.length >= 2) {
                    logger.info("Name[" + i + "] : " + ds.getName()); 
                    logger.info("MOR [" + i + "] : " + ds.getMOR().getVal()); 

                    DatastoreInfo ds_info = new DatastoreInfo();

                    ds_info.setName(ds.getName());
                    ds_info.setMor(ds.getMOR().getVal());
                    ds_info.hosts = new String[host_mount.length];
                    logger.info("Hosts[" + i + "] : ");
                    for (int j =0; j< host_mount.length; j++){
                        DatastoreHostMount ds_host_mount = host_mount[j];

                        logger.info(ds_host_mount.getKey().getVal() + " ");
                        // Raw host ids are stored, not UUIDs.
                        ds_info.hosts[j] = ds_host_mount.getKey().getVal();
                    }
                    ds_vector.add(ds_info);
                }
            }

            DatastoreInfo[] datastore_list = new DatastoreInfo[ds_vector.size()];
            for (int i =0; i< ds_vector.size(); i++) {
                datastore_list[i] = ds_vector.get(i);
            }
            closeVcenter(si);            
            return datastore_list;
            
        } catch (Exception e) {
            closeVcenter(si);            
            throw e;
        }
    }

    //
    // SEVM Dynamic Monitoring apis
    //
    public void startVMMonitor() throws Exception {
        //
        // Create the vCenterGlobalVMMonitor if it does not exist
        // for the same cloud already
        //
        if (this.GlobalVMMonitor == null) {
            // The monitor receives the current settings, the cloud UUID and this object as its
            // back reference, then runs on a new thread; calling again while a monitor exists does
            // nothing.
            this.GlobalVMMonitor = new vCenterGlobalVMMonitor(this.urlStr, this.username, 
                                                        this.password, this.discDcMor, this.cloudUuid, this);
            this.GlobalVMMonitor.global_vm_monitor_thread = new Thread(this.GlobalVMMonitor);
            this.GlobalVMMonitor.global_vm_monitor_thread.start();
            logger.info("Started the vCenterGlobalVMMonitor thread for : " + this.vcenterUrl);                        
        }
    }
    
    // Interrupts the thread and waits for it to end, then clears both references so a later
    // startVMMonitor creates a fresh monitor. If the calling thread is interrupted while waiting,
    // the exception is stored and the references are cleared without waiting further. With no
    // monitor or no thread, nothing happens.
    public void stopVMMonitor() throws Exception {

        if (this.GlobalVMMonitor != null && this.GlobalVMMonitor.global_vm_monitor_thread != null) {
            this.GlobalVMMonitor.global_vm_monitor_thread.interrupt();
            try {
                this.GlobalVMMonitor.global_vm_monitor_thread.join();
            } catch (InterruptedException e) {
                VC_Mgr.storeException("Interrupted Exception for vm_monitor_thread", e);            
            }
            logger.info("Stopped the vCenterGlobalVMMonitor thread for : " + this.vcenterUrl);                                    
            this.GlobalVMMonitor.global_vm_monitor_thread = null;
            this.GlobalVMMonitor = null;
        }
    }

    // Creates the resource monitor and its thread only when none exists; a second call while one
    // runs does nothing.
    public void startResourceMonitor() throws Exception {
        //
        // Create the vCenterGlobalResourceMonitor if it does not exist
        // for the same cloud already
        //
        
        if (this.GlobalResourceMonitor == null) {
            // Unlike the VM monitor, this one is not given the cloud UUID; it gets urlStr,
            // credentials, datacenter and this object.
            this.GlobalResourceMonitor = new vCenterGlobalResourceMonitor(this.urlStr, this.username, 
                                                        this.password, this.discDcMor, this);
            this.GlobalResourceMonitor.global_resource_monitor_thread = new Thread(this.GlobalResourceMonitor);
            this.GlobalResourceMonitor.global_resource_monitor_thread.start();
            logger.info("Started the vCenterGlobalResourceMonitor thread for : " + this.vcenterUrl);                        
        }
    }
    
    // Interrupts and joins the resource monitor thread, then clears both references so a later
    // start builds a fresh one; an interrupt while joining is stored and the references are still
    // cleared.
    public void stopResourceMonitor() throws Exception {

        if (this.GlobalResourceMonitor != null && this.GlobalResourceMonitor.global_resource_monitor_thread != null) {
            this.GlobalResourceMonitor.global_resource_monitor_thread.interrupt();
            try {
                this.GlobalResourceMonitor.global_resource_monitor_thread.join();
            } catch (InterruptedException e) {
                VC_Mgr.storeException("Interrupted Exception for global resource monitor thread", e);            
            }
            logger.info("Stopped the vCenterGlobalResourceMonitor thread for : " + this.vcenterUrl);                                    
            this.GlobalResourceMonitor.global_resource_monitor_thread = null;
            this.GlobalResourceMonitor = null;
        }
    }    
    
    // Creates the performance monitor once, replays every VM and host already in the interest
    // lists into it under perf_mon_list_lock, passes it to the VM monitor if one runs, and only
    // then schedules it. Scheduling after the replay means the first run already sees the queued
    // entities.
    public void startPerfMonitor() throws Exception {
        if (this.PerfMonitor == null) {

            this.perf_mon_list_lock.lock();
	    try {
                this.PerfMonitor = new vCenterPerfMonitor(this.urlStr, this.username, 
                                                            this.password, this.cloudUuid, this);
                //
                // Add the VMs that were added to perf_mon_vm_list before the
                // vCenterPerfMonitor started
                //
                for (InterestedEntity vm : perf_mon_vm_list) {

                    logger.info("VM :" + vm.mor.getVal());

                    // VMs are registered with their reference and UUID, hosts below with their
                    // reference only.
                    this.PerfMonitor.AddVMPerfParams(vm.mor, vm.uuid);                            
                }

                //
                // Add the Hosts that were added to perf_mon_host_list before the
                // vCenterPerfMonitor started
                //
                for (InterestedEntity host : perf_mon_host_list) {

                    logger.info("Host :" + host.mor.getVal());
                    this.PerfMonitor.AddHostPerfParams(host.mor);
                }

		//
		// Hand the new vCenterPerfMonitor to the VM monitor
		//
		if (this.GlobalVMMonitor != null) {
		    // Gives a running VM monitor the new performance monitor; a VM monitor started later
		    // does not receive it from here.
		    this.GlobalVMMonitor.SetCloudPerfMonitor(this.PerfMonitor);
		}
	    }  finally {
                this.perf_mon_list_lock.unlock();
	    }
            // scheduleAtFixedRate with delay 0 and period 60000 ms runs the monitor at once and
            // then about once a minute on this named timer thread.
            this.PerfMonitor.perf_monitor_timer_thread = new Timer("vCenter : "+ this.urlStr +  " Perf Timer");
            this.PerfMonitor.perf_monitor_timer_thread.scheduleAtFixedRate(this.PerfMonitor, 0, 60000);
            logger.info("Started the vCenterPerfMonitor thread for : " + this.vcenterUrl);                                    
        }
    }
    
    // Cancels the timer first so no further runs are scheduled, then calls stopVcenterPerfMonitor
    // and clears the references. Timer.cancel does not wait for a run already in progress.
    public void stopPerfMonitor() throws Exception {
        if (this.PerfMonitor != null) {
            logger.info("vCenterPerfMonitor() present for : " + this.vcenterUrl);
            this.PerfMonitor.perf_monitor_timer_thread.cancel();
            this.PerfMonitor.stopVcenterPerfMonitor();
            logger.info("Stopped the vCenterPerfMonitor thread for : " + this.vcenterUrl);                                                
            this.PerfMonitor.perf_monitor_timer_thread = null;
            this.PerfMonitor = null;
        }
    }
}
