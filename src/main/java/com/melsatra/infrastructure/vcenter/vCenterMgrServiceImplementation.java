/*
 * Serves the vCenter manager RPC interface. Most handlers look up a cached vCenterCloud from the
 * request's cloud UUID and datacenter through VC_Mgr. They then query or change vCenter through
 * that cloud, a vim25 ServiceInstance or an operation object from vCenterOperationFactory, copy
 * the result into a protobuf builder and pass it to done.run. Shared state lives in VC_Mgr
 * (controller IPs, the cloud list, stored exceptions and faults) and in each cloud
 * (performance-monitor interest lists, the outstanding SE VM create list), each behind its own
 * lock. vIValidateVcenter creates or refreshes the cloud object these lookups return. A null
 * lookup yields a failure status, or a bare return for void calls.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.Common.CloudType;
import com.melsatra.protobuf.Common.NullObj;
import com.melsatra.protobuf.Common.VoidResponse;
import com.melsatra.protobuf.ViMgrCommon;
import com.melsatra.protobuf.ViMgrCommon.CdpLldpInfo;
import com.melsatra.protobuf.ViMgrCommon.EntityCounters;
import com.melsatra.protobuf.ViMgrCommon.InterestedHosts;
import com.melsatra.protobuf.ViMgrCommon.InterestedVMs;
import com.melsatra.protobuf.ViMgrCommon.PNIC_SWITCH_INFO;
import com.melsatra.protobuf.ViMgrCommon.QueryHostsCapabilityReq;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterDatastoreReq;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterDatastoreRsp;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterSubfoldersReq;
import com.melsatra.protobuf.ViMgrCommon.RetrieveVcenterSubfoldersRsp;
import com.melsatra.protobuf.ViMgrCommon.SEVMCreateProgress;
import com.melsatra.protobuf.ViMgrCommon.SEVMCreateProgressSingle;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VCENTER_MODE;
import com.melsatra.protobuf.ViMgrCommon.VIAdminCredentials;
import com.melsatra.protobuf.ViMgrCommon.VIControllerIps;
import com.melsatra.protobuf.ViMgrCommon.VIDCInfo;
import com.melsatra.protobuf.ViMgrCommon.VIDatastore;
import com.melsatra.protobuf.ViMgrCommon.VIDeleteNetworkFilter;
import com.melsatra.protobuf.ViMgrCommon.VIFaultInjection;
import com.melsatra.protobuf.ViMgrCommon.VIMGR_STATUS;
import com.melsatra.protobuf.ViMgrCommon.VIPerformanceMonitorInfo;
import com.melsatra.protobuf.ViMgrCommon.VISeVmOvaParams;
import com.melsatra.protobuf.ViMgrCommon.VISetvNicNwReq;
import com.melsatra.protobuf.ViMgrCommon.VISetvNicNwRsp;
import com.melsatra.protobuf.ViMgrCommon.VISubfolders;
import com.melsatra.protobuf.ViMgrCommon.VIValidateVcenterReq;
import com.melsatra.protobuf.ViMgrCommon.VIValidateVcenterRsp;
import com.melsatra.protobuf.ViMgrCommon.VIVmVnicInfo;
import com.melsatra.protobuf.ViMgrCommon.VNIC_IP_TYPE;
import com.melsatra.protobuf.ViMgrCommon.VcenterDatastore;
import com.melsatra.protobuf.ViMgrCommon.VcenterLogin;
import com.melsatra.protobuf.ViMgrCommon.VcenterLoginRsp;
import com.melsatra.protobuf.ViMgrCommon.VcenterPerfCounter;
import com.melsatra.protobuf.ViMgrCommon.VcenterSupportedCounters;
import com.melsatra.protobuf.ViMgrCommon.VlanRange;
import com.melsatra.protobuf.ViMgrCommon.VmwarePerfCounterInfo;
import com.melsatra.protobuf.ViMgrCommon.VmwarePerfMetricId;
import com.melsatra.protobuf.ViMgrRuntime;
import com.melsatra.protobuf.vCenterMgr;
import com.melsatra.protobuf.vCenterMgr.HostAccess;
import com.melsatra.protobuf.vCenterMgr.HostReachabilityReq;
import com.melsatra.protobuf.vCenterMgr.HostReachabilityRsp;
import com.melsatra.protobuf.vCenterMgr.InterestedVM;
import com.melsatra.protobuf.vCenterMgr.VICreateSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VICreateSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIDeleteSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VIDeleteSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetClusterReq;
import com.melsatra.protobuf.vCenterMgr.VIGetClusterRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsReq;
import com.melsatra.protobuf.vCenterMgr.VIGetDCDetailsRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetHostReq;
import com.melsatra.protobuf.vCenterMgr.VIGetHostRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetPGReq;
import com.melsatra.protobuf.vCenterMgr.VIGetPGRsp;
import com.melsatra.protobuf.vCenterMgr.VIGetVMReq;
import com.melsatra.protobuf.vCenterMgr.VIGetVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIPerformanceMonitorVM;
import com.melsatra.protobuf.vCenterMgr.VIRetrieveEntityCounterReq;
import com.melsatra.protobuf.vCenterMgr.VISetMgmtIpSEVMReq;
import com.melsatra.protobuf.vCenterMgr.VISetMgmtIpSEVMRsp;
import com.melsatra.protobuf.vCenterMgr.VIVMPowerChangeReq;
import com.melsatra.protobuf.vCenterMgr.VIVMPowerChangeRsp;
import com.melsatra.protobuf.vCenterMgr.VIVcenterMonitorReq;
import com.melsatra.protobuf.vCenterMgr.VcenterDcMonitorVersion;
import com.melsatra.protobuf.vCenterMgr.VcenterHostCapabilityInfo;
import com.melsatra.protobuf.vCenterMgr.VcenterHostsCapabilityRsp;
import com.melsatra.protobuf.vCenterMgr.VcenterMonitorVersionReq;
import com.melsatra.protobuf.vCenterMgr.VcenterMonitorVersionRsp;
import com.melsatra.protobuf.vCenterMgr.vCenterMgrService;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OvfParseDescriptorParams;
import com.vmware.vim25.OvfParseDescriptorResult;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Each override receives a controller, the request message and a callback, and answers only
 * through done.run. Exceptions from the wrapped vCenter calls are caught, recorded with
 * VC_Mgr.storeException and turned into failure statuses rather than thrown back to the RPC layer.
 */
public class vCenterMgrServiceImplementation extends vCenterMgrService{

	boolean vCenterMonitorStart = false;
	static Logger logger = Logger.getLogger( vCenterMgrServiceImplementation.class);

	@Override
    public void killVcenter(RpcController controller,
            NullObj request, RpcCallback<VoidResponse> done) {
		
		// The banner and timestamp are logged before exiting, so the log records when the kill
		// request arrived.
		logger.info("---------------------------------------------");
		logger.info("killVcenter : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");
	    
		// System.exit ends the whole JVM with exit code 9, so done is never run and the caller
		// gets no reply. Every thread in the process, including any monitor threads, stops with
		// it.
		System.exit(9);

	}
	@Override
        public void vIGetDCDetails(RpcController controller, VIGetDCDetailsReq request,
                RpcCallback<VIGetDCDetailsRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIGetDCDetails : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		// Status 0 means success and 1 means failure. The cloud UUID is set before any check, so
		// every reply path echoes it.
		VIGetDCDetailsRsp.Builder getDCDetailsRsp = VIGetDCDetailsRsp.newBuilder();
		getDCDetailsRsp.setCloudUuid(request.getCloudUuid());
		// The cloud is keyed by the request's cloud UUID and the MOR that retrieveMOR derives from
		// the datacenter string. This is the same kind of key vIValidateVcenter uses when it
		// creates or updates the cloud. A null cloud ends the call with status 1 before any
		// vCenter traffic.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    logger.info("Could not retrive vCenter Cloud object. Error!");
                    getDCDetailsRsp.setStatus(1);
                    VIGetDCDetailsRsp rsp = getDCDetailsRsp.build();
                    done.run(rsp);
                    logger.info("vIGetDCDetails : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                DCInfo dc_detailed_info = null;
                // Any exception from RetrieveDCDetails is stored and answered with status 1, and
                // the method returns early so the success branch below is never reached.
                try {
                        dc_detailed_info = cloud.RetrieveDCDetails();
                } catch (Exception e) {
                    VC_Mgr.storeException("vCenter :"+urlStr+"No Hosts present",e);
                    getDCDetailsRsp.setStatus(1);
                    VIGetDCDetailsRsp rsp = getDCDetailsRsp.build();
                    done.run(rsp);
                    logger.info("vIGetDCDetails : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
	    // A null result without an exception also becomes status 1. On success the runtime gets
	    // the discovered name and MOR, but its UUID is the request's datacenter string, not a
	    // derived value.
	    if (dc_detailed_info != null) {
	    	getDCDetailsRsp.setStatus(0);
	    	ViMgrRuntime.VIMgrDCRuntime.Builder dc_runtime = ViMgrRuntime.VIMgrDCRuntime.newBuilder();
				dc_runtime.setType(CloudType.CLOUD_VCENTER);
				dc_runtime.setName(dc_detailed_info.getdcName());
				dc_runtime.setManagedObjectId(dc_detailed_info.getdcManagedObjectId());
				dc_runtime.setUuid(request.getDatacenter());
				logger.info("DC Name       : "+dc_runtime.getName()+
									" DC MOR : "+dc_runtime.getManagedObjectId());
				getDCDetailsRsp.setDcInfo(dc_runtime);
	    } else {
                getDCDetailsRsp.setStatus(1);
		}
	    VIGetDCDetailsRsp rsp = getDCDetailsRsp.build();
	    done.run(rsp);
		logger.info("vIGetDCDetails : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
		
	}
	@Override
        public void vIGetHost(RpcController controller, VIGetHostReq request,
                RpcCallback<VIGetHostRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIGetHost : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		VIGetHostRsp.Builder getHostRsp = VIGetHostRsp.newBuilder();
		getHostRsp.setDatacenter(request.getDatacenter());

		// Status starts at 0 and becomes 1 only on the two early-return paths. A null or empty
		// host array therefore still reports success with an empty host list.
		getHostRsp.setStatus(0);
                // make sure you set the CloudUUID
		getHostRsp.setCloudUuid(request.getCloudUuid());
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    getHostRsp.setStatus(1);
                    VIGetHostRsp rsp = getHostRsp.build();
                    done.run(rsp);
                    logger.info("vIGetHost : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		Object[] host_list = null;
                try {
                    host_list = cloud.RetrieveHosts();
                } catch (Exception e) {
                    VC_Mgr.storeException("vCenter :"+urlStr+"No Hosts present",e);
                    getHostRsp.setStatus(1);
                    VIGetHostRsp rsp = getHostRsp.build();
                    done.run(rsp);
                    logger.info("vIGetHost : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		if (host_list != null) {
			// Null slots are skipped, so the response lists the non-null hosts in the order
			// RetrieveHosts returned them. The logged index i can have gaps relative to response
			// positions.
			for (int i = 0; i < host_list.length; i++) {
				if (host_list[i] == null) {
					continue;
				} else {
					HostInfo host_info = (HostInfo)host_list[i];
					logger.info("Host["+i+"].name    :"+host_info.gethostName());
					logger.info("Host["+i+"].MOR     :"+host_info.getManagedObjectId());
					logger.info("Host["+i+"].cluster :"+host_info.getclusterName());
					logger.info("Host["+i+"].dc      :"+host_info.getdcName());
					ViMgrRuntime.VIMgrHostRuntime.Builder hostinfo_bldr = ViMgrRuntime.VIMgrHostRuntime.newBuilder();
					hostinfo_bldr.setType(CloudType.CLOUD_VCENTER);
					// Host and cluster identifiers go through VC_Mgr.RetrieveUUID keyed by the
					// cloud UUID. The VM and port-group entries added further down are copied as
					// they are.
					hostinfo_bldr.setUuid(VC_Mgr.RetrieveUUID(request.getCloudUuid(), host_info.getManagedObjectId()));
					hostinfo_bldr.setName(host_info.gethostName());
					hostinfo_bldr.setManagedObjectId(host_info.getManagedObjectId());
					hostinfo_bldr.setClusterName(host_info.getclusterName());
		                        hostinfo_bldr.setClusterUuid(VC_Mgr.RetrieveUUID(request.getCloudUuid(),host_info.getClusterUuid()));
					hostinfo_bldr.setNumCpuPackages(host_info.getCpuPackages());
					hostinfo_bldr.setNumCpuCores(host_info.getCpuCores());
					hostinfo_bldr.setNumCpuThreads(host_info.getCpuThreads());
					hostinfo_bldr.setCpuHz(host_info.getCpuHz());
					hostinfo_bldr.setMem(host_info.getMem());
					hostinfo_bldr.setPowerstate(host_info.getPowerState());
					hostinfo_bldr.setMaintenanceMode(host_info.getMaintenanceMode());
					hostinfo_bldr.setConnectionState(host_info.getConnectionState());
					// This handler does no reachability check of its own and always reports false
					// for controller access.
					hostinfo_bldr.setCntlrAccessible(false);
					if (host_info.pnics != null) {
						for (int j = 0; j < host_info.pnics.length; j++) {
							PeerSwitchInfo pswitch = host_info.pnics[j];
                            if (pswitch == null) {
                                continue;
                            } else {
                                //  construct CdpLldpInfo
                                com.melsatra.protobuf.ViMgrCommon.CdpLldpInfo.Builder cdplldp_bldr = CdpLldpInfo.newBuilder();
                                
                                // CDP and LLDP map to their protobuf counterparts, and any other
                                // value falls to NOT_APPLICABLE. Chassis, device, port, management
                                // address and system name are copied in all three cases.
                                switch (pswitch.getCdp()) {
                                    case CDP:
                                        cdplldp_bldr.setSwitchInfoType(PNIC_SWITCH_INFO.CDP);
                                        break;
                                    case LLDP:
                                        cdplldp_bldr.setSwitchInfoType(PNIC_SWITCH_INFO.LLDP);
                                        break;
                                    default:
                                        cdplldp_bldr.setSwitchInfoType(PNIC_SWITCH_INFO.NOT_APPLICABLE);
                                        break;
                                }
                                
                                cdplldp_bldr.setChassis(pswitch.getChassis());
                                cdplldp_bldr.setDevice(pswitch.getDevice());
                                cdplldp_bldr.setPort(pswitch.getPort());
                                cdplldp_bldr.setMgmtaddr(pswitch.getMgmtAddr());
                                cdplldp_bldr.setSystemName(pswitch.getSystemName());
                                
                                // add it to the pnic list
                                hostinfo_bldr.addPnics(cdplldp_bldr);
                            }
                        }
					}
					// vm_mors and portGroups are appended without conversion, skipping nulls. The
					// null checks matter because protobuf repeated-string adders reject null.
					if (host_info.vm_mors != null) {
						for (int j = 0; j < host_info.vm_mors.length; j++) {
							if (host_info.vm_mors[j] == null) {
								continue;
							} else {
                                // sending VM UUID
                                String vm_uuid = host_info.vm_mors[j];
								hostinfo_bldr.addVmUuids(vm_uuid);
							}
						}
					}
					// sending PortGroup UUID
					if (host_info.portGroups != null) {
						for (int j = 0; j < host_info.portGroups.length; j++) {
							if (host_info.portGroups[j] == null) {
								continue;
							} else {
                                                                String nw_uuid = host_info.portGroups[j];
								hostinfo_bldr.addNetworkUuids(nw_uuid);
							}
						}
					}
					// One VIMgrHostRuntime per non-null host is appended. Its pnics, VM and
					// network lists are complete before it is added, because the builder is added
					// only after all three loops.
					getHostRsp.addHostList(hostinfo_bldr);
				}
			}
		}
		VIGetHostRsp rsp = getHostRsp.build();
		done.run(rsp);
		logger.info("vIGetHost : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    }
	@Override
        public void vIGetCluster(RpcController controller, VIGetClusterReq request,
                RpcCallback<VIGetClusterRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIGetCluster : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		VIGetClusterRsp.Builder getClusterRsp = VIGetClusterRsp.newBuilder();
		getClusterRsp.setStatus(0);
		getClusterRsp.setDatacenter(request.getDatacenter());
		getClusterRsp.setCloudUuid(request.getCloudUuid());
		// A missing cloud gives status 1 and no clusters. Exceptions from RetrieveCluster are
		// stored and reported the same way, while a null array is reported as success with no
		// clusters.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    getClusterRsp.setStatus(1);
                    VIGetClusterRsp rsp = getClusterRsp.build();
                    done.run(rsp);
                    logger.info("vIGetCluster : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                Object[] Clusters = null;

                try {
                        Clusters = cloud.RetrieveCluster();
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"No Clusters present",e);
                        getClusterRsp.setStatus(1);
                        VIGetClusterRsp rsp = getClusterRsp.build();
                        done.run(rsp);
                        logger.info("vIGetCluster : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }

		if (Clusters != null) {
			for (int i = 0; i < Clusters.length; i++) {
				if (Clusters[i] == null) {
					continue;
				} else {
					// Each cluster's MOR is turned into its UUID through RetrieveUUID with the
					// request's cloud UUID. This is the same call vIGetHost applies to each host's
					// cluster identifier.
					ClusterInfo cluster = (ClusterInfo)Clusters[i];
					logger.info("Cluster["+i+"].name:"+cluster.getclusterName());
					logger.info("Cluster["+i+"].MOR :"+cluster.getclusterManagedObjectId());
					logger.info("Cluster["+i+"].dc  :"+cluster.getdcName());
					ViMgrRuntime.VIMgrClusterRuntime.Builder clusterinfo_bldr = ViMgrRuntime.VIMgrClusterRuntime.newBuilder();
					clusterinfo_bldr.setType(CloudType.CLOUD_VCENTER);
					clusterinfo_bldr.setName(cluster.getclusterName());
					clusterinfo_bldr.setUuid(VC_Mgr.RetrieveUUID(request.getCloudUuid(),cluster.getclusterManagedObjectId()));
					clusterinfo_bldr.setDatacenterManagedObjectId(cluster.getdcName());
					clusterinfo_bldr.setDatacenterUuid(cluster.getdcUuid());
					clusterinfo_bldr.setManagedObjectId(cluster.getclusterManagedObjectId());
					// Send only Hosts which are owned by Clusters
					for (int j = 0; j < cluster.host_uuids.length; j++) {
						String host_uuid = VC_Mgr.RetrieveUUID(request.getCloudUuid(),cluster.host_uuids[j]);
						logger.info("Host UUID : "+host_uuid);
						clusterinfo_bldr.addHostUuids(host_uuid);
					}

					getClusterRsp.addClusterList(clusterinfo_bldr);
				}
			}
		}
		VIGetClusterRsp rsp = getClusterRsp.build();
		done.run(rsp);
		logger.info("vIGetCluster : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    }
	@Override
	public void vIGetVMDatacenter(RpcController controller, VIGetVMReq request,
			RpcCallback<VIGetVMRsp> done) {
		
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIGetVMDatacenter : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		VIGetVMRsp.Builder getVMRsp = VIGetVMRsp.newBuilder();
		getVMRsp.setDatacenter(request.getDatacenter());

		getVMRsp.setStatus(0);
                // make sure you set the CloudUUID
		getVMRsp.setCloudUuid(request.getCloudUuid());
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    getVMRsp.setStatus(1);
                    VIGetVMRsp rsp = getVMRsp.build();
                    done.run(rsp);
                    logger.info("vIGetVMDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		Object[] vms = null;

                try {
                    // Exceptions from RetrieveVMs become status 1 with no VMs. A null array is
                    // treated like an empty datacenter and reported as success.
                    vms = cloud.RetrieveVMs();
                } catch (Exception e) {

                    VC_Mgr.storeException("vCenter :"+urlStr+"No VMs present",e);
                    getVMRsp.setStatus(1);
                    VIGetVMRsp rsp = getVMRsp.build();
                    done.run(rsp);
                    logger.info("vIGetVMDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }

		// vm_counter counts VMs placed in the response. null_vm counts null slots plus VMs whose
		// connection state is neither connected nor disconnected, while VMs skipped for a Not
		// Applicable UUID are counted in neither. Example: 10 entries with 1 null, 1 Not
		// Applicable and 2 orphaned give vm_counter 6 and null_vm 3.
		int vm_counter = 0;
		int null_vm = 0;
		if (vms != null) {
			for (int i = 0; i < vms.length; i++) {
				if (vms[i] == null) {
					null_vm++;
					continue;
				} else {
					VMInfo vm_info = (VMInfo)vms[i];
					// skip VMs whose UUID is "Not Applicable"
					if (vm_info.getvmUUID().contains("Not Applicable")){
						continue;
					}
					logger.info("VM["+i+"].name:"+vm_info.getvmName());
					String connection_state = vm_info.getConnectionState();	
					// The comparison ignores case, so Connected or DISCONNECTED also pass. Every
					// other state, for example orphaned or inaccessible, is left out of the
					// response.
					if (!connection_state.equalsIgnoreCase("connected") && !connection_state.equalsIgnoreCase("disconnected")) {
						null_vm++;
						continue;
					}
					ViMgrRuntime.VIMgrVMRuntime.Builder vminfo_bldr = ViMgrRuntime.VIMgrVMRuntime.newBuilder();
					// CreateVMRuntime fills the builder in place from vm_info and the vCenter host
					// string. That is why the builder is added to the response only after this
					// call returns.
					cloud.CreateVMRuntime(vCenterUrl,vminfo_bldr,vm_info);
					vm_counter++;
					getVMRsp.addVmList(vminfo_bldr);
				}
			}
		}

		VIGetVMRsp rsp = getVMRsp.build();
		done.run(rsp);
		// Both counters are logged after done.run, so they describe a reply that has already been
		// handed back.
		logger.info("Total VMs sent : "+vm_counter);
		logger.info("Null VMs : "+null_vm);
		logger.info("vIGetVMDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    }
	@Override
	public void vIGetPGNames(RpcController controller, VIGetPGReq request,
			RpcCallback<VIGetPGRsp> done) {

		String vCenterUrl = request.getAdmin().getVcenterUrl();
		// cloud_uuid serves only as the RetrieveUUID key. This handler never looks up a cached
		// cloud and instead logs in with the request credentials through VC_Mgr.RetrievePGNames.
		String cloud_uuid = request.getCloudUuid();
		logger.info("---------------------------------------------");
	    logger.info("vIGetPGNames : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter()+" user : "+request.getAdmin().getName());

		// Only status and datacenter are set on the response itself. Each entry carries name, MOR
		// and derived UUID, without the VLAN, switch and membership details that vIGetPGDatacenter
		// adds.
		VIGetPGRsp.Builder getPGRsp = VIGetPGRsp.newBuilder();
		getPGRsp.setStatus(0);
		getPGRsp.setDatacenter(request.getDatacenter());
		Object[] pg_list = null;
                try {
                    pg_list = VC_Mgr.RetrievePGNames(urlStr,request.getAdmin().getName(),request.getAdmin().getPassword(),
                                                        request.getDatacenter());
                } catch (Exception e) {

                    VC_Mgr.storeException("vCenter :"+urlStr+"No PGs present",e);
                    getPGRsp.setStatus(1);
                    VIGetPGRsp rsp = getPGRsp.build();
                    done.run(rsp);
                    logger.info("vIGetPGNames : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		if (pg_list != null) {
			for (int i = 0; i < pg_list.length; i++) {
				if (pg_list[i] == null) {
					continue;
				} else {
					PGInfo pg_info = (PGInfo)pg_list[i];
					logger.info("PG["+i+"].name :"+pg_info.getpgName());
					logger.info("PG["+i+"].MOR  :"+pg_info.getpgManagedObjectId());
					ViMgrRuntime.VIMgrNWRuntime.Builder pginfo_bldr = ViMgrRuntime.VIMgrNWRuntime.newBuilder();
					pginfo_bldr.setType(CloudType.CLOUD_VCENTER);
					pginfo_bldr.setName(pg_info.getpgName());
					pginfo_bldr.setManagedObjectId(pg_info.getpgManagedObjectId());
					pginfo_bldr.setUuid(VC_Mgr.RetrieveUUID(cloud_uuid,pg_info.getpgManagedObjectId()));
					getPGRsp.addPgList(pginfo_bldr);
				}
			}
		}
		VIGetPGRsp rsp = getPGRsp.build();
		done.run(rsp);
		logger.info("vIGetPGNames : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

	}
	@Override
	public void vIGetPGDatacenter(RpcController controller, VIGetPGReq request,
			RpcCallback<VIGetPGRsp> done) {
		
		String vCenterUrl = request.getAdmin().getVcenterUrl();
		String cloud_uuid = request.getCloudUuid();
		logger.info("---------------------------------------------");
	    logger.info("vIGetPGDatacenter : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		VIGetPGRsp.Builder getPGRsp = VIGetPGRsp.newBuilder();
		getPGRsp.setStatus(0);
		getPGRsp.setDatacenter(request.getDatacenter());
		getPGRsp.setCloudUuid(request.getCloudUuid());
		// Unlike vIGetPGNames, this variant reads port groups through the cached cloud and echoes
		// the cloud UUID, so it fails with status 1 when no cloud is registered.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    getPGRsp.setStatus(1);
                    VIGetPGRsp rsp = getPGRsp.build();
                    done.run(rsp);
                    logger.info("vIGetPGDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }

		Object[] pg_list = null;
                try {
                    pg_list = cloud.RetrievePGs();
                } catch (Exception e) {
                    VC_Mgr.storeException("vCenter :"+urlStr+"No PGs present",e);
                    getPGRsp.setStatus(1);
                    VIGetPGRsp rsp = getPGRsp.build();
                    done.run(rsp);
                    logger.info("vIGetPGDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		if (pg_list != null) {
			for (int i = 0; i < pg_list.length; i++) {
				if (pg_list[i] == null) {
					continue;
				} else {
					PGInfo pg_info = (PGInfo)pg_list[i];
					logger.info("PG["+i+"].name :"+pg_info.getpgName());
					logger.info("PG["+i+"].MOR  :"+pg_info.getpgManagedObjectId());
					logger.info("PG["+i+"].VLAN :"+pg_info.getpgVlan());
					logger.info("PG["+i+"].dc   :"+pg_info.getdcName());
					ViMgrRuntime.VIMgrNWRuntime.Builder pginfo_bldr = ViMgrRuntime.VIMgrNWRuntime.newBuilder();
					pginfo_bldr.setType(CloudType.CLOUD_VCENTER);
					pginfo_bldr.setName(pg_info.getpgName());
					pginfo_bldr.setManagedObjectId(pg_info.getpgManagedObjectId());
					pginfo_bldr.setUuid(VC_Mgr.RetrieveUUID(cloud_uuid,pg_info.getpgManagedObjectId()));
					pginfo_bldr.setVlan(pg_info.getpgVlan());
					pginfo_bldr.setDvs(pg_info.getDvs());

                                        pginfo_bldr.setSwitchName(pg_info.getSwitchName());
                                        // num_ports is set only when positive. A zero or negative
                                        // count leaves the optional field unset, so the receiver
                                        // can tell absence apart from a real value.
                                        if(pg_info.getNumPorts()>0){
					    pginfo_bldr.setNumPorts(pg_info.getNumPorts());
                                        }
                                        pginfo_bldr.setAutoExpand(pg_info.getAutoExpand());

                                        // Each VLAN range is copied start and end as stored. A
                                        // port group with no ranges yields no VlanRange entries at
                                        // all, rather than an empty one.
                                        if (pg_info.vlan_id_range != null  && pg_info.vlan_id_range.length>0) {
                                            for(int range = 0; range < pg_info.vlan_id_range.length; range++) {
                                                VlanRange.Builder vlan_range = VlanRange.newBuilder();
					        vlan_range.setStart(pg_info.vlan_id_range[range].start);
					        vlan_range.setEnd(pg_info.vlan_id_range[range].end);
                                                pginfo_bldr.addVlanRange(vlan_range);
                                            }
                                        }

					// VM UUID
					if (pg_info.vms != null) {
						for (int j = 0; j < pg_info.vms.length; j++) {
							pginfo_bldr.addVmUuids(pg_info.vms[j]);
						}
					}
					// Host UUID
					if (pg_info.hosts != null) {
						for (int j = 0; j < pg_info.hosts.length; j++) {
							pginfo_bldr.addHostUuids(pg_info.hosts[j]);
						}
					}
                                        pginfo_bldr.setDatacenterUuid(pg_info.getdcUuid());
					getPGRsp.addPgList(pginfo_bldr);
				}
			}
		}
		VIGetPGRsp rsp = getPGRsp.build();
		done.run(rsp);
		logger.info("vIGetPGDatacenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
    	}
	@Override
        public void vIStartVMMonitor(RpcController controller, VIVcenterMonitorReq request,
                RpcCallback<VoidResponse> done) {

		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
        logger.info("vIStartVMMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
        logger.info("---------------------------------------------");

        String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		// None of the monitor start and stop handlers runs done on any path, including this
		// missing-cloud path. The outcome is visible only in the log and in stored exceptions.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not start VM Monitor");
                    logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                try {
                    // A failure to start is stored and not rethrown, so the RPC completes the same
                    // way whether or not the monitor started.
                    cloud.startVMMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in starting vm_monitor_thread",e);
                }
		logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
	@Override
        public void vIStopVMMonitor(RpcController controller, VIVcenterMonitorReq request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIStopVMMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not start VM Monitor");
                    logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                try {
                    // This handler stops the VM monitor but does not remove the cloud. A later
                    // vIStartVMMonitor can therefore find the same object again.
                    cloud.stopVMMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in stopping vm_monitor_thread",e);
                }
		logger.info("vISopVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
	@Override
        public void vIStartResourceMonitor(RpcController controller, VIVcenterMonitorReq request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIStartResourceMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not start VM Monitor");
                    logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                try {
                    // Same flow as the VM monitor pair, applied to the cloud's resource monitor.
                    // Failures are stored and not reported to the caller.
                    cloud.startResourceMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in starting resource monitor thread",e);
                }
		logger.info("vIStartResourceMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
	@Override
        public void vIStopResourceMonitor(RpcController controller, VIVcenterMonitorReq request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIStopResourceMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not start Resource Monitor");
                    logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                try {
                    // Only the resource monitor is stopped here. The cloud and its other monitors
                    // are left as they are.
                    cloud.stopResourceMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in stopping resource monitor thread",e);
                }
		logger.info("vISopResourceMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
	@Override
        public void vIValidateVcenter(RpcController controller, VIValidateVcenterReq request,
                RpcCallback<VIValidateVcenterRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIValidateVcenter : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    // check whether vCenter is reachable
            if (VC_Mgr.PingPoller(vCenterUrl) == false) {
                // An unreachable vCenter fails fast with VIMGR_FAILURE, before any controller IP
                // is recorded and before any cloud object is created or touched.
                VIValidateVcenterRsp.Builder ValidateVcenterRsp = VIValidateVcenterRsp.newBuilder();
                ValidateVcenterRsp.setResponseString("vCenter IP Address : " +vCenterUrl +" Not reachable");
				ValidateVcenterRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                VIValidateVcenterRsp rsp = ValidateVcenterRsp.build();
                done.run(rsp);
				logger.info("vIValidateVcenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                return;
            }
                
            // record the controller IPs
            VC_Mgr.controllerIps_lock.writeLock().lock();
            // The write lock keeps readers of controllerIps out while the list is extended. IPs
            // are appended without a duplicate check, unlike vIUpdateControllerIps, so repeated
            // validations can add the same IP again. controllerClusterUuid is replaced under the
            // same lock.
            try {
                for (int i = 0; i < request.getControllerIpsCount(); i++) {
                    VC_Mgr.controllerIps.add(request.getControllerIps(i));
                    logger.info("Controller IP : "+ request.getControllerIps(i));
                }
                VC_Mgr.controllerClusterUuid = request.getControllerClusterUuid();
            } finally {
                VC_Mgr.controllerIps_lock.writeLock().unlock();
            }

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		String dc_mor = null;

		try {
			// The datacenter is resolved by name through a login with the request credentials. Its
			// MOR value becomes the registry key and the basis of the discovery DC UUID.
			ManagedEntity dc = VC_Mgr.RetrieveManagedEntity(urlStr,request.getAdmin().getName(),
                                                            request.getAdmin().getPassword(),"Datacenter",
                                                            request.getDatacenter());
			dc_mor = dc.getMOR().get_value();
		} catch (Exception e) {
			VC_Mgr.storeException("Exception in retrieving datacenter mor",e);
			VIValidateVcenterRsp.Builder ValidateVcenterRsp = VIValidateVcenterRsp.newBuilder();
			ValidateVcenterRsp.setResponseString("vCenter IP Address : " +vCenterUrl +" Not reachable");
			ValidateVcenterRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
			VIValidateVcenterRsp rsp = ValidateVcenterRsp.build();
			done.run(rsp);
			logger.info("vIValidateVcenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
		    	return;
		}

		// An existing cloud for this cloud UUID and datacenter MOR is updated with the possibly
		// changed URL and credentials rather than replaced. The same object, with its monitor and
		// interest-list state, keeps serving later lookups; otherwise a new cloud is created.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),dc_mor);
		if (cloud == null) {
                    cloud = VC_Mgr.createVcenterCloud(urlStr,request.getAdmin().getName(),request.getAdmin().getPassword(),
                                                    dc_mor,request.getCloudUuid());
                } else {
                    cloud.updateVcenterCloud(urlStr,request.getAdmin().getName(),request.getAdmin().getPassword(),
                                             dc_mor);
                }
                // status must end up a non-null string. SUCCESS, compared ignoring case, maps to
                // VIMGR_SUCCESS, and anything else maps to VIMGR_FAILURE, including the
                // login-error text built when validation throws.
                String status = null;
                try {
                        status = cloud.ValidateVcenterConnection();
                } catch (Exception e) {
                        VC_Mgr.storeException("Exception in stopping resource monitor thread",e);
                        status = "Login Error : vCenter : "+ urlStr +" User : "+request.getAdmin().getName();
                }

                VIValidateVcenterRsp.Builder ValidateVcenterRsp = VIValidateVcenterRsp.newBuilder();
                ValidateVcenterRsp.setResponseString(status);
                // fullName and apiVer are read from the cloud's fields after
                // ValidateVcenterConnection has run, on the failure path as well as on success.
                ValidateVcenterRsp.setVcenterName(cloud.fullName);
                ValidateVcenterRsp.setApiVersion(cloud.apiVer);
                // The discovery DC UUID is derived from the cloud UUID and the datacenter MOR
                // found above, through the same RetrieveUUID scheme used for hosts and clusters.
                ValidateVcenterRsp.setDiscoveryDcUuid(VC_Mgr.RetrieveUUID(request.getCloudUuid(),dc_mor));
                if (status.equalsIgnoreCase("SUCCESS")) {
                        ValidateVcenterRsp.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                } else {
                        ValidateVcenterRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                }
                ValidateVcenterRsp.setResponseString(status);
                VIValidateVcenterRsp rsp = ValidateVcenterRsp.build();
                done.run(rsp);
                logger.info("vIValidateVcenter : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
    	}
	@Override
	public void verifyLogin(RpcController controller, VcenterLogin request,
			RpcCallback<VcenterLoginRsp> done) {
		
		logger.info("---------------------------------------------");
	    logger.info("VerifyLogin : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("------------------------");
	    logger.info("Vcenter : "+request.getVcenterUrl() +  "User : "+request.getUsername());

		// Status starts as success and is lowered by each failing step. The request's URL,
		// username, password and start timestamp are copied back into the reply on every path.
		VcenterLoginRsp.Builder login_rsp_bldr = VcenterLoginRsp.newBuilder();
		login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
		login_rsp_bldr.setStartTs(request.getStartTs());
		VcenterLogin.Builder login_bldr = VcenterLogin.newBuilder();
		login_bldr.setVcenterUrl(request.getVcenterUrl());
		login_bldr.setUsername(request.getUsername());
		login_bldr.setPassword(request.getPassword());
		login_rsp_bldr.setLogin(login_bldr);

		// check for Vcenter Ping failure
		if (VC_Mgr.PingPoller(request.getVcenterUrl()) == false) {
			// we wont be able to Establish connection to vcenter
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_NO_HOST);

			VcenterLoginRsp rsp = login_rsp_bldr.build();
			done.run(rsp);
			logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}

		// verify vCenter credentials
		if (VC_Mgr.VerifyVcenterLogin(request.getVcenterUrl(), request.getUsername(), request.getPassword()) == false) {
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_BAD_CREDENTIALS);

			VcenterLoginRsp rsp = login_rsp_bldr.build();
			done.run(rsp);
			logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}
		// We have established connection with Vcenter. Now check what version ?
		String urlStr = "https://" + request.getVcenterUrl() + "/sdk";
		ServiceInstance si = null;
		try {
			// A separate session is opened only to read AboutInfo. It is logged out right after
			// the API version and full name are read, before the version test.
			si = new ServiceInstance(new URL(urlStr), request.getUsername(), request.getPassword(), false);
		} catch (Exception e) {
			logger.info("ServiceInstance() Error..." +e.toString());
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
			VcenterLoginRsp rsp = login_rsp_bldr.build();
			done.run(rsp);
			logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}
		AboutInfo about = si.getAboutInfo();
		String apiVer = about.getApiVersion();
                String fullName = about.getFullName();
                si.getServerConnection().logout();
                // SUPPORTED VERSIONS: only 5.1 & 5.5 & 6.0 & 6.5 & 6.7
		if (!apiVer.equalsIgnoreCase("5.1") && !apiVer.equalsIgnoreCase("5.5") && !apiVer.equalsIgnoreCase("6.0") && !apiVer.equalsIgnoreCase("6.5") && !apiVer.equalsIgnoreCase("6.7")) {
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_VCENTER_VERSION);
		} else {
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
		}
                // add the vcenter full version name
                login_rsp_bldr.setVcenterName(fullName);
                // Datacenters are listed through a RETRIEVE_DCS operation object with its own
                // connection. A connection failure or a retrieval exception replaces any earlier
                // status, including VIMGR_VCENTER_VERSION, with VIMGR_FAILURE.
                vCenterObj dc_obj = (vCenterObj) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.RETRIEVE_DCS);
		if (dc_obj.InitializeVCenterConnection(urlStr, request.getUsername(), request.getPassword()) == false) {
			login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
			VcenterLoginRsp rsp = login_rsp_bldr.build();
			done.run(rsp);
			logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}
		Object[] DC = null;
                try{
                    DC = dc_obj.RetrieveDCs(urlStr);
                } catch(Exception e) {
                    VC_Mgr.storeException("vCenter :"+urlStr+"No Datacenter present",e);
                    login_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                    VcenterLoginRsp rsp = login_rsp_bldr.build();
                    done.run(rsp);
                    logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		logger.info("===========================");
		logger.info("Data Centers");
		logger.info("===========================");
		// Each non-null DCInfo adds its name and MOR. A null array leaves the datacenter list
		// empty while the status chosen above stands.
		if( DC != null) {
			for(int i=0;i<DC.length;i++){
				if (DC[i] == null) {
					continue;
				} else {
					DCInfo dc_info = (DCInfo)DC[i];
					logger.info("Datacenters["+i+"].name:"+dc_info.getdcName());
					logger.info("Datacenters["+i+"].MOR :"+dc_info.getdcManagedObjectId());
					VIDCInfo.Builder dcinfo_bldr = VIDCInfo.newBuilder();
					dcinfo_bldr.setName(dc_info.getdcName());
					dcinfo_bldr.setManagedObjectId(dc_info.getdcManagedObjectId());
					login_rsp_bldr.addDatacenters(dcinfo_bldr);
				}
			}
		}
		VcenterLoginRsp rsp = login_rsp_bldr.build();
		done.run(rsp);
		logger.info("VerifyLogin : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
	@Override
        public void vICreateSEVM(RpcController controller, VICreateSEVMReq request,
                RpcCallback<VICreateSEVMRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("----------------------------------------------------------------------------------------------");
	    logger.info("vICreateSEVM : OPERATION START for SEVM : "+ request.getSevmParams().getSevmName() +" Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("----------------------------------------------------------------------------------------------");

		// status starts as SEVM_CREATE_FAILURE, so the missing-cloud reply below carries that
		// value in its details field.
		VCENTER_MGR_STATUS status = VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE;
		VISeVmOvaParams SEVMOvaParams = request.getSevmParams();

		VICreateSEVMRsp.Builder CreateSEVMRsp = VICreateSEVMRsp.newBuilder();
		CreateSEVMRsp.setVcenterUrl(vCenterUrl);
		CreateSEVMRsp.setCloudUuid(request.getCloudUuid());

		String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		// Without a cached cloud the SE VM cannot be registered in the cloud's outstanding-create
		// list. The call therefore fails before any connection is opened.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                        String status_string = null;
                        status_string = "Could not retrieve vCenter Cloud object for : "+vCenterUrl+" Datacenter : "+request.getDatacenter();	
                        CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                        CreateSEVMRsp.setDetails(status);
                        CreateSEVMRsp.setStatusString(status_string);
                        CreateSEVMRsp.setSevmName(SEVMOvaParams.getSevmName());

                        VICreateSEVMRsp rsp = CreateSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vICreateSEVM : OPERATION STOP for SEVM : "+ SEVMOvaParams.getSevmName() +" Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                // CREATE_SEVM yields a VCMgrCreateVMFromOVAParams object that both holds the
                // deployment parameters and runs the deployment. Its connection is initialised
                // against the cached cloud before any parameter is copied in.
                VCMgrCreateVMFromOVAParams VMFromOvaParams = (VCMgrCreateVMFromOVAParams) (vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.CREATE_SEVM));
                status = VMFromOvaParams.InitializeCreateSEVMVCenterConnection(urlStr, request.getAdmin().getName(),request.getAdmin().getPassword(),cloud);
                // Only SEVM_CREATE_FAILURE from initialisation aborts here. The reply carries
                // VIMGR_FAILURE plus the operation's status_string and vmUuid as they stand after
                // the failed connect.
                if (status == VCENTER_MGR_STATUS.SEVM_CREATE_FAILURE) {
                
                        logger.info("Could not connect to vCenter. Sending SEVM_CREATE_FAILURE");
                        String status_string = null;
                        status_string = VMFromOvaParams.status_string;	
                        if (status == VCENTER_MGR_STATUS.SEVM_SUCCESS) {
                                CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                                CreateSEVMRsp.setSevmUuid(VMFromOvaParams.vmUuid);
                        } else {
                                CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                                CreateSEVMRsp.setSevmUuid(VMFromOvaParams.vmUuid);
                        }
                        CreateSEVMRsp.setDetails(status);
                        CreateSEVMRsp.setStatusString(status_string);
                        CreateSEVMRsp.setSevmName(SEVMOvaParams.getSevmName());

                        VICreateSEVMRsp rsp = CreateSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vICreateSEVM : OPERATION STOP for SEVM : "+ VMFromOvaParams.vmName +" Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                // The optional vCenter name, which may include a folder path, is copied only when
                // present. vmName below is always set from the controller-side SE VM name.
                if (request.hasVcenterSevmName()) {
                    VMFromOvaParams.sevmName = request.getVcenterSevmName();
                    logger.info("vCenter SEVM Name (with path) : "+VMFromOvaParams.sevmName);
                }
                // Sizing and placement inputs are copied field by field into the operation object.
                // hostMOR set here is the value vcenterMgrQueryHostsCapability matches when it
                // sums the cores and memory of outstanding creations.
                VMFromOvaParams.vmName = SEVMOvaParams.getSevmName();
                VMFromOvaParams.hostMOR = SEVMOvaParams.getVcenterHost();
                VMFromOvaParams.ovfFile = SEVMOvaParams.getVcenterOvfPath();
                VMFromOvaParams.controllerIp = SEVMOvaParams.getControllerIpAddr();
                VMFromOvaParams.controllerClusterUuid = SEVMOvaParams.getControllerClusterUuid();
                VMFromOvaParams.num_se_cores = SEVMOvaParams.getVcenterNumSeCores();
                VMFromOvaParams.performCpuReserv   = SEVMOvaParams.getVcenterCpuReserv();
                VMFromOvaParams.sevmDiskSizeKb = SEVMOvaParams.getVcenterSeDiskSizeKB();
                VMFromOvaParams.numMem  = SEVMOvaParams.getVcenterNumMem();
                VMFromOvaParams.performMemReserv = SEVMOvaParams.getVcenterMemReserv();
                VMFromOvaParams.cpu_socket_affinity = SEVMOvaParams.getSingleSocketAffinity();
                logger.info("CPU : "+VMFromOvaParams.num_se_cores + " Mem : "+VMFromOvaParams.numMem);
                // node Networks
                VMFromOvaParams.vnicPortGroups = new String[request.getVnicPortgroupsCount()];
                // Any mode other than APIC_MODE leaves apicMode untouched on the new operation
                // object.
                if (SEVMOvaParams.getMode() == VCENTER_MODE.APIC_MODE) {
                    VMFromOvaParams.apicMode = true;
                }

                for(int i = 0; i < request.getVnicPortgroupsCount(); i++)
                {
                        String portgroup = request.getVnicPortgroups(i);
                        logger.info("Port group : " +portgroup);
                        VMFromOvaParams.vnicPortGroups[i] = portgroup;
                }
                // rm_cookie, controllerIp, ovfFile and vmName are among the fields
                // vcenterMgrRetrieveSEVMCreateProgress later reads from this object while the
                // creation is outstanding.
                VMFromOvaParams.rm_cookie = SEVMOvaParams.getRmCookie();
                VMFromOvaParams.sevmFolder = SEVMOvaParams.getVcenterVmFolder();
                VMFromOvaParams.internal = SEVMOvaParams.getVcenterInternal();
                VMFromOvaParams.seMgmtNw = SEVMOvaParams.getVcenterSeMgmtNw();
                // Datastore names keep request order. The array is passed along with the include
                // flag and datastore mode taken from the same parameters.
                VMFromOvaParams.hostDatastoreNames = new String[SEVMOvaParams.getVcenterDsInfoCount()];
                for(int i = 0; i < SEVMOvaParams.getVcenterDsInfoCount(); i++)
                {
                    VcenterDatastore ds_info = SEVMOvaParams.getVcenterDsInfo(i);
                    String ds_name = ds_info.getDatastoreName();
                    logger.info("Datastore Name : " + ds_name);
                    VMFromOvaParams.hostDatastoreNames[i] = ds_name;
                }
                VMFromOvaParams.include = SEVMOvaParams.getVcenterDsInclude();
                VMFromOvaParams.ds_mode = SEVMOvaParams.getVcenterDsMode();

                // write lock
                cloud.create_vm_list_lock.writeLock().lock();
                try {
                    // The operation is registered before deployment starts. This lets
                    // vcenterMgrRetrieveSEVMCreateProgress report it, and lets
                    // vcenterMgrQueryHostsCapability count its cores and memory against its host
                    // while it runs.
                    cloud.vCenterSEVMOutstandingCreateList.add(VMFromOvaParams);
                } finally {
                    cloud.create_vm_list_lock.writeLock().unlock();
                }
                    String status_string = null;
                    try {
                        // The returned status is taken as the final outcome, so this handler holds
                        // the RPC thread for as long as the deployment call runs.
                        status = VMFromOvaParams.vmWareCreateAVISEfromOVF();
                    } catch (Exception e) {
                        // An exception becomes SEVM_CREATE_FAIL_ABORTED with VIMGR_FAILURE. The
                        // reply is sent first and the entry removed from the outstanding list
                        // afterwards, so a concurrent progress query can briefly still see it.
                        VC_Mgr.storeException("SE VM : "+VMFromOvaParams.vmName+" created failed",e);
                        status_string = "vCenter :"+vCenterUrl+" SE VM : " +VMFromOvaParams.vmName+" creation failed";
                        VC_Mgr.storeException("vCenter :"+vCenterUrl+" SE VM : " +VMFromOvaParams.vmName+" creation failed",e);
                        status = VCENTER_MGR_STATUS.SEVM_CREATE_FAIL_ABORTED;
                        CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                        CreateSEVMRsp.setSevmUuid(VMFromOvaParams.vmUuid);
                        CreateSEVMRsp.setDetails(status);
                        CreateSEVMRsp.setStatusString(status_string);
                        CreateSEVMRsp.setSevmName(VMFromOvaParams.vmName);
                        
                        VICreateSEVMRsp rsp = CreateSEVMRsp.build();
                        done.run(rsp);
                        // write lock
                        cloud.create_vm_list_lock.writeLock().lock();
                        try {
                            cloud.vCenterSEVMOutstandingCreateList.remove(VMFromOvaParams);
                        } finally {
                            cloud.create_vm_list_lock.writeLock().unlock();
                        }
                        logger.info("vICreateSEVM : OPERATION STOP for SEVM : "+VMFromOvaParams.vmName +" Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                    }
                status_string = VMFromOvaParams.status_string;	
                // SEVM_SUCCESS maps to VIMGR_SUCCESS and any other value to VIMGR_FAILURE. Either
                // way the reply carries the VM UUID, the detailed status and the operation's
                // status string.
                if (status == VCENTER_MGR_STATUS.SEVM_SUCCESS) {
                        CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                        CreateSEVMRsp.setSevmUuid(VMFromOvaParams.vmUuid);
                } else {
                        CreateSEVMRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                        CreateSEVMRsp.setSevmUuid(VMFromOvaParams.vmUuid);
                }
                CreateSEVMRsp.setDetails(status);
                CreateSEVMRsp.setStatusString(status_string);
                CreateSEVMRsp.setSevmName(VMFromOvaParams.vmName);

                VICreateSEVMRsp rsp = CreateSEVMRsp.build();
                done.run(rsp);
                // write lock
                cloud.create_vm_list_lock.writeLock().lock();
                // Removal under the write lock must happen on every exit after registration.
                // Without it, capacity queries would keep counting this VM's cores and memory
                // against its host, and progress queries would keep listing it.
                try {
                    cloud.vCenterSEVMOutstandingCreateList.remove(VMFromOvaParams);
                } finally {
                    cloud.create_vm_list_lock.writeLock().unlock();
                }
                logger.info("vICreateSEVM : OPERATION STOP for SEVM : "+ VMFromOvaParams.vmName +" Time Stamp "+VC_Mgr.getCurrentTimeStamp());
    	}
        @Override
        public void vIDeleteSEVM(RpcController controller, VIDeleteSEVMReq request,
                RpcCallback<VIDeleteSEVMRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIDeleteSEVM : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		// Name, MOR and cloud UUID are echoed on every reply path. The status uses the
		// SEVM-specific enum rather than VIMGR_STATUS.
		VIDeleteSEVMRsp.Builder DeleteSEVMRsp = VIDeleteSEVMRsp.newBuilder();
		DeleteSEVMRsp.setSevmName(request.getSevmName());
		DeleteSEVMRsp.setSevmMor(request.getSevmMor());
		DeleteSEVMRsp.setCloudUuid(request.getCloudUuid());
		// The cached cloud is only checked for existence. The deletion runs over a fresh
		// connection opened by the DELETE_SEVM operation object with the request credentials.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                        DeleteSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE);
                        VIDeleteSEVMRsp rsp = DeleteSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vIDeleteSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                vCenterObj DeleteVM = (vCenterObj) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.DELETE_SEVM);
                if (DeleteVM.InitializeVCenterConnection(urlStr, request.getAdmin().getName(), request.getAdmin().getPassword()) == false) {
                        DeleteSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE);
                        VIDeleteSEVMRsp rsp = DeleteSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vIDeleteSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                
                String status = null;
                try {
                        // The VM is addressed by its MOR. The name in the request appears only in
                        // the reply and in exception text.
                        status = DeleteVM.DeleteVM(request.getSevmMor());
                } catch (Exception e) {
                        // The exception message is captured in status, but this path replies with
                        // SEVM_DELETE_FAILURE alone and no status string.
                        status = e.getMessage();
                        VC_Mgr.storeException("vCenter :"+urlStr+"No SE VM present for deletion. VM : "+ request.getSevmName(),e);
                        DeleteSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE);
                        VIDeleteSEVMRsp rsp = DeleteSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vIDeleteSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                // DeleteVM must return a non-null string. SUCCESS in any case maps to
                // SEVM_SUCCESS, and any other text is forwarded as the status string alongside
                // SEVM_DELETE_FAILURE.
                if (status.equalsIgnoreCase("SUCCESS")) {
                        DeleteSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_SUCCESS);
                } else {
                        DeleteSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_DELETE_FAILURE);
                }
                DeleteSEVMRsp.setStatusString(status);
                VIDeleteSEVMRsp rsp = DeleteSEVMRsp.build();
                done.run(rsp);
                logger.info("vIDeleteSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vISetMgmtIpSEVM(RpcController controller, VISetMgmtIpSEVMReq request,
                RpcCallback<VISetMgmtIpSEVMRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vISetMgmtIpSEVM : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" Username: " +request.getAdmin().getName() + " vCenter URL: "+urlStr);

		VISetMgmtIpSEVMRsp.Builder IpSEVMRsp = VISetMgmtIpSEVMRsp.newBuilder();
		IpSEVMRsp.setSevmUuid(request.getSevmUuid());
		IpSEVMRsp.setHostUuid(request.getHostUuid());
		IpSEVMRsp.setCloudUuid(request.getCloudUuid());

                
                // No cloud lookup is made. The SET_MGMT_IP_SEVM operation connects with the
                // request credentials, and every parameter is copied into its public fields before
                // SetMgmtIpSEVM runs.
                VCMgrSetMgmtIPSeVM SetMgmtIPSeVM = (VCMgrSetMgmtIPSeVM) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.SET_MGMT_IP_SEVM);
                if (SetMgmtIPSeVM.InitializeVCenterConnection(urlStr, request.getAdmin().getName(), request.getAdmin().getPassword()) == false) {
                        IpSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
                        VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vISetMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                // The default value is never sent. Success uses the value returned by
                // SetMgmtIpSEVM, and the exception path sets SEVM_SET_MGMT_IP_FAILED on the
                // builder directly.
                VCENTER_MGR_STATUS status = VCENTER_MGR_STATUS.SEVM_SUCCESS;
                SetMgmtIPSeVM.gateway = request.getIpParams().getDefaultGw();
                SetMgmtIPSeVM.ipAddr  = request.getIpParams().getMgmtIpAddr();
                // dhcp is true only for VNIC_IP_TYPE_DHCP; every other IP type gives false.
                SetMgmtIPSeVM.dhcp    = request.getIpParams().getMgmtIpType() == VNIC_IP_TYPE.VNIC_IP_TYPE_DHCP;
                SetMgmtIPSeVM.sevm_mor = request.getSevmMor();
                logger.info("SE VM -> Gateway : "+SetMgmtIPSeVM.gateway+"Mgmt IP Addr: "+SetMgmtIPSeVM.ipAddr  + "SEVM MOR : "+SetMgmtIPSeVM.sevm_mor + "DHCP : "
                            +SetMgmtIPSeVM.dhcp);
                
                logger.info("vNic Macs to be placed in Connected State .........");
                // The MAC list is copied in request order. An empty request gives a zero-length
                // array rather than null.
                SetMgmtIPSeVM.mac_addrs  = new String[request.getVnicMacsCount()];
                for(int i = 0; i < request.getVnicMacsCount(); i++)
		{
			String mac = request.getVnicMacs(i);
			logger.info("Mac Addr` : " + mac);
                        SetMgmtIPSeVM.mac_addrs[i] = mac;
		}

                try {
                        status = SetMgmtIPSeVM.SetMgmtIpSEVM();
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"Could not assign the Mgmt IP for SE VM : "+ request.getSevmMor(),e);
                        IpSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
                        VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vISetMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }		
                IpSEVMRsp.setStatus(status);
                IpSEVMRsp.setStatusString(SetMgmtIPSeVM.status_string);
		VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                done.run(rsp);
		logger.info("vISetMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());


    	}
	
         @Override
        public void vIModifyMgmtIpSEVM(RpcController controller, VISetMgmtIpSEVMReq request,
                RpcCallback<VISetMgmtIpSEVMRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIModifyMgmtIpSEVM : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" Username: " +request.getAdmin().getName() + " vCenter URL: "+urlStr);

		VISetMgmtIpSEVMRsp.Builder IpSEVMRsp = VISetMgmtIpSEVMRsp.newBuilder();
		IpSEVMRsp.setSevmUuid(request.getSevmUuid());
		IpSEVMRsp.setHostUuid(request.getHostUuid());
		IpSEVMRsp.setCloudUuid(request.getCloudUuid());

                
                // Same flow as vISetMgmtIpSEVM, through the MODIFY_MGMT_IP_SEVM operation. The
                // differences are that no vNIC MAC list is passed and the exception path also
                // stores the failure status in the local variable.
                VCMgrModifyMgmtIPSeVM ModifyMgmtIPSeVM = (VCMgrModifyMgmtIPSeVM) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.MODIFY_MGMT_IP_SEVM);
                if (ModifyMgmtIPSeVM.InitializeVCenterConnection(urlStr, request.getAdmin().getName(), request.getAdmin().getPassword()) == false) {
                        IpSEVMRsp.setStatus(VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED);
                        VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vIModifyMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                VCENTER_MGR_STATUS status = VCENTER_MGR_STATUS.SEVM_SUCCESS;
                ModifyMgmtIPSeVM.gateway = request.getIpParams().getDefaultGw();
                ModifyMgmtIPSeVM.ipAddr  = request.getIpParams().getMgmtIpAddr();
                ModifyMgmtIPSeVM.dhcp    = request.getIpParams().getMgmtIpType() == VNIC_IP_TYPE.VNIC_IP_TYPE_DHCP;
                ModifyMgmtIPSeVM.sevm_mor = request.getSevmMor();
                logger.info("SE VM -> Gateway : "+ModifyMgmtIPSeVM.gateway+"Mgmt IP Addr: "+ModifyMgmtIPSeVM.ipAddr  + "SEVM MOR : "+ModifyMgmtIPSeVM.sevm_mor + "DHCP : "+ModifyMgmtIPSeVM.dhcp);
                
                try {
                        status = ModifyMgmtIPSeVM.ModifyMgmtIpSEVM();
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"Could not assign the Mgmt IP for SE VM : "+ request.getSevmMor(),e);
                        status = VCENTER_MGR_STATUS.SEVM_SET_MGMT_IP_FAILED;
                        IpSEVMRsp.setStatus(status);
                        VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                        done.run(rsp);
                        logger.info("vIModifyMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }		
                // On normal return the operation's status and status_string are forwarded
                // unchanged, so a non-success result without an exception also reaches the caller.
                IpSEVMRsp.setStatus(status);
                IpSEVMRsp.setStatusString(ModifyMgmtIPSeVM.status_string);
		VISetMgmtIpSEVMRsp rsp = IpSEVMRsp.build();
                done.run(rsp);
		logger.info("vIModifyMgmtIpSEVM : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());


    	}
	
        @Override
        public void vIStartPerformanceMonitor(RpcController controller, VIPerformanceMonitorInfo request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIStartPerformanceMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not start Perf Monitor");
                    logger.info("vIStartPerformanceMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                try {
                    // Starting the performance monitor leaves the cloud registered. Stopping it
                    // goes through vIStopPerformanceMonitor, which also stops the other two
                    // monitors.
                    cloud.startPerfMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in starting performance monitor thread",e);
                }
		logger.info("vIStartPerformanceMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vIStopPerformanceMonitor(RpcController controller, VIPerformanceMonitorInfo request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIStopPerformanceMonitor : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDcUuid());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
		if (cloud == null) {
                    logger.info("Could not stop VM Monitor");
                    logger.info("vIStartVMMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                // deleteVcenterCloud is called first, and the stop calls below use the local
                // reference obtained above. This one request tears down the VM, resource and
                // performance monitors together.
                VC_Mgr.deleteVcenterCloud(cloud,request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDcUuid()));
                // Each stop runs in its own try, so a failure in one monitor is stored and the
                // remaining monitors are still stopped.
                try {
                    cloud.stopVMMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in stopping vm_monitor_thread",e);
                }
                try {
                        cloud.stopResourceMonitor();
                } catch (Exception e) {
                        VC_Mgr.storeException("Exception in stopping resource monitor thread",e);
                }
                try {
                    cloud.stopPerfMonitor();
                } catch (Exception e) {
                    VC_Mgr.storeException("Exception in stopping perf monitor",e);
                }

		logger.info("vISopPerformanceMonitor : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());


    	}
	
             @Override
        public void vIUpdateControllerIps(RpcController controller, VIControllerIps request,
                RpcCallback<VoidResponse> done) {
	
		logger.info("---------------------------------------------");
	    logger.info("VIUpdateControllerIps : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");
                
                boolean ip_found = false;
		VC_Mgr.controllerIps_lock.writeLock().lock();
                try {
                    for (int i = 0; i < request.getControllerIpsCount(); i++) {
                        String ip = request.getControllerIps(i);
                        ip_found = false;
                        for (String ctlr_ip : VC_Mgr.controllerIps) {
                            if (ctlr_ip.equalsIgnoreCase(ip)) {
                                ip_found = true;
                                break;
                            }
                        }
                        if (ip_found == false) {
                            VC_Mgr.controllerIps.add(ip);
                            logger.info("New Controller IP : "+ ip);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while scanning or adding is stored and swallowed. The finally
                    // block still releases the write lock, so later readers of controllerIps are
                    // not blocked.
                    VC_Mgr.storeException("VIUpdateControllerIps : Exception ",e);
                } finally {
                    VC_Mgr.controllerIps_lock.writeLock().unlock();
                } 
		
		logger.info("VIUpdateControllerIps : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());



    	}
          @Override
        public void vIAddPerformanceMonitorVMReq(RpcController controller, VIPerformanceMonitorVM request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIAddPerformanceMonitorVMReq : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" cloud      : "+request.getCloudUuid()+" Datacenter : "+request.getDatacenter());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                        logger.info("Error in retrieving cloud");
			logger.info("vIAddPerformanceMonitorVMReq : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}
		// retrievePerfMonitor may return null. In that case no new VM or host is added to the
		// lists or the monitor, though a host already listed still has its ref_count raised.
		vCenterPerfMonitor vCenter_Perf_Mon = cloud.retrievePerfMonitor();
                // perf_mon_list_lock serialises this update with removals and with the
                // interested-VM and interested-host queries. List scans and ref_count changes
                // therefore never interleave with each other.
                cloud.perf_mon_list_lock.lock();
                try {
                    for (InterestedVM vm : request.getInterestedVmsList()) {
                    // A new VirtualMachine MOR is built from the request string. It is matched
                    // against existing entries by MOR value, ignoring case.
                    ManagedObjectReference vm_mor = new ManagedObjectReference();
                    vm_mor.setType("VirtualMachine");
                    vm_mor.setVal(vm.getVmMor());
                    boolean vm_found = false;
                    for (InterestedEntity interest_vm : cloud.perf_mon_vm_list) {
                        if (interest_vm.mor.getType().equalsIgnoreCase("VirtualMachine") && interest_vm.mor.getVal().equalsIgnoreCase(vm.getVmMor())) {
                            vm_found = true;
                            break;
                        }
                    }
                    // VMs carry no reference count, so a VM already present is left as is. A
                    // single remove request therefore drops it however many add requests named it.
                    if (vm_found == false) { // we will add it to interested VM List and cloud perf Monitor
                        // Add it to Interested VM List 
                        if (vCenter_Perf_Mon != null) {
                            logger.info("Adding Interested VM : "+vm_mor.getVal());
                            InterestedEntity vm_to_add = new InterestedEntity();
                            vm_to_add.mor = vm_mor;
                            vm_to_add.uuid = vm.getVmUuid();
                            cloud.perf_mon_vm_list.add(vm_to_add);
                            // The VM goes into the cloud list and into the monitor together,
                            // keeping the two in step. The VM UUID from the request is kept only
                            // on the first add.
                            vCenter_Perf_Mon.AddVMPerfParams(vm_mor,vm.getVmUuid());
                        } else {
                          logger.info("vCenter_Perf_mon == null");  
                        }
                    } else {
                        logger.info("Interested VM : "+vm_mor.getVal()+"already present");
                    }
                 }

                 for(String host_ref : request.getInterestedHostsList()) {
                    ManagedObjectReference host_mor = new ManagedObjectReference();
                    host_mor.setType("HostSystem");
                    host_mor.setVal(host_ref);
                    boolean host_found = false;
                    // Hosts are reference counted: each add of an existing host increments
                    // ref_count, and a new host starts at 1. Example: two requests naming host-42
                    // leave ref_count 2, and the host stays monitored until two remove requests
                    // have named it.
                    for (InterestedEntity interest_host : cloud.perf_mon_host_list) {
                        if (interest_host.mor.getType().equalsIgnoreCase("HostSystem") && interest_host.mor.getVal().equalsIgnoreCase(host_ref)) {
                            host_found = true;
                            interest_host.ref_count++;
                            break;
                        }
                    }
                    if (host_found == false) {
                        if (vCenter_Perf_Mon != null) {
                           // add a new Interested Host in the cloud
                            logger.info("Adding Interested Host : "+host_mor.getVal());
                            InterestedEntity host_to_add = new InterestedEntity();
                            host_to_add.mor = host_mor;
                            host_to_add.ref_count = 1;
                            cloud.perf_mon_host_list.add(host_to_add);
                            // add to vcenter perfmon mgr
                            vCenter_Perf_Mon.AddHostPerfParams(host_mor);
                        } else {
                          logger.info("vCenter_Perf_mon == null");  
                        }
                    } else {
                        logger.info("Interested Host : "+host_mor.getVal()+"already present");
                    }
                 }
                } finally {
                    cloud.perf_mon_list_lock.unlock();
                } 
		
		logger.info("vIAddPerformanceMonitorVMReq : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vIRemovePerformanceMonitorVMReq(RpcController controller, VIPerformanceMonitorVM request,
                RpcCallback<VoidResponse> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vIRemovePerformanceMonitorVMReq : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
	                logger.info("Error in retrieving cloud");
			logger.info("vIRemovePerformanceMonitorVMReq : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
			return;
		}
                vCenterPerfMonitor vCenter_Perf = cloud.retrievePerfMonitor();
                // Without a performance monitor the call returns before taking the lock, leaving
                // both interest lists unchanged.
                if (vCenter_Perf == null) {
                    logger.info("Could not retrive vCenter Perf Monitor for : "+urlStr);
		    logger.info("vIRemovePerformanceMonitorVMReq : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
		    return;
                } else {
                    // get Cloud lock
                    cloud.perf_mon_list_lock.lock();
                    try {
                        for (vCenterMgr.InterestedVM vm : request.getInterestedVmsList()) {

                            ManagedObjectReference vm_mor = new ManagedObjectReference();
                            vm_mor.setType("VirtualMachine");
                            vm_mor.setVal(vm.getVmMor());

                            logger.info("Removing Interested VM : "+vm.getVmMor());

                            // RemoveVMPerfParams runs for every requested VM before the list
                            // lookup. The monitor is therefore told to drop the VM even when the
                            // cloud list has no entry for it.
                            vCenter_Perf.RemoveVMPerfParams(vm_mor);

                            boolean vm_found = false;
                            InterestedEntity remove_vm = null;
                            // remove from Cloud perf_mon list
                            for (InterestedEntity vm_interest: cloud.perf_mon_vm_list) {
                                if (vm_interest.mor.getType().equalsIgnoreCase("VirtualMachine") && vm_interest.mor.getVal().equalsIgnoreCase(vm.getVmMor())) {
                                    // The match is saved and removed only after the loop ends, so
                                    // the collection is not changed while it is being iterated.
                                    remove_vm = vm_interest;
                                    vm_found = true;
                                    break;
                                }
                            }
                            if (vm_found == true) { 
                                cloud.perf_mon_vm_list.remove(remove_vm);
                            }
                        }
                        for(String host_ref : request.getInterestedHostsList()) {
                            ManagedObjectReference host_mor = new ManagedObjectReference();
                            host_mor.setType("HostSystem");
                            host_mor.setVal(host_ref);

                            logger.info("Removing Interested Host : " + host_ref);
                            boolean host_found = false;
                            boolean host_removed = false;
                            InterestedEntity remove_host = null;
                            // remove from Cloud perf_mon list
                            for (InterestedEntity host_interest: cloud.perf_mon_host_list) {
                                if (host_interest.mor.getType().equalsIgnoreCase("HostSystem") && host_interest.mor.getVal().equalsIgnoreCase(host_ref)) {
                                    remove_host = host_interest;
                                    host_found = true;
                                    break;
                                }
                            }
                            if (host_found == true) { 
                                // ref_count drops by one per request, and only at zero is the host
                                // removed from the list and from the monitor. Example: ref_count 2
                                // becomes 1 and the host stays monitored; a second removal brings
                                // it to 0 and calls RemoveHostPerfParams. A host not in the list
                                // is ignored.
                                remove_host.ref_count--;
                                if (remove_host.ref_count == 0) {
                                    host_removed = true;
                                    cloud.perf_mon_host_list.remove(remove_host);
                                }
                            }
                            if (host_found == true && host_removed == true) {
                                vCenter_Perf.RemoveHostPerfParams(host_mor);
                            }
                        }
                    } finally {
                        cloud.perf_mon_list_lock.unlock();
                    }
                }
		
		logger.info("vIRemovePerformanceMonitorVMReq : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());


    	}
        @Override
        public void vIVMPowerChange(RpcController controller, VIVMPowerChangeReq request,
                RpcCallback<VIVMPowerChangeRsp> done) {
                vCenterObj PowerChangeOp;
		String vCenterUrl = request.getAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info(" vIVMPowerChange : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";
		logger.info("vCenter URL      :" +urlStr);

		VIVMPowerChangeRsp.Builder PowerChangeRsp = VIVMPowerChangeRsp.newBuilder();
		PowerChangeRsp.setVmMor(request.getVmMor());
                // No cloud lookup is made; the POWER_CHANGE operation opens its own connection
                // with the request credentials.
                PowerChangeOp = (vCenterObj) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.POWER_CHANGE);
                if (PowerChangeOp.InitializeVCenterConnection(urlStr, request.getAdmin().getName(), request.getAdmin().getPassword()) == false) {
                        PowerChangeRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                        // The requested action is echoed on every reply path, so the caller can
                        // pair the status with its request.
                        PowerChangeRsp.setPowerChangeAction(request.getPowerChangeAction());
                        VIVMPowerChangeRsp rsp = PowerChangeRsp.build();
                        done.run(rsp);
                        logger.info("vIVMPowerChange : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }

                String status = null;
                try {
                        status = PowerChangeOp.VmPowerChange(request.getVmMor(), request.getPowerChangeAction());
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"Could not change power state of VM : "+ request.getVmMor() + " Action : "+request.getPowerChangeAction(),e);
                        PowerChangeRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                        PowerChangeRsp.setPowerChangeAction(request.getPowerChangeAction());
                        VIVMPowerChangeRsp rsp = PowerChangeRsp.build();
                        done.run(rsp);
                        logger.info("vIVMPowerChange : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
                // Only the string SUCCESS, ignoring case, maps to VIMGR_SUCCESS. Other strings
                // from VmPowerChange are not forwarded to the caller.
                if (status.equalsIgnoreCase("SUCCESS")) {
                        PowerChangeRsp.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                } else {
                        PowerChangeRsp.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                }
                PowerChangeRsp.setPowerChangeAction(request.getPowerChangeAction());
		VIVMPowerChangeRsp rsp = PowerChangeRsp.build();
                done.run(rsp);
		logger.info("vIVMPowerChange : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vISetvNicNw(RpcController controller, VISetvNicNwReq request,
                RpcCallback<VISetvNicNwRsp> done) {
                VCMgrModifyvNicForVM ModifyvNicForVM;
		String vCenterUrl = request.getVcenterAdmin().getVcenterUrl();

		logger.info("---------------------------------------------");
	    logger.info("vISetvNicNw : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" Username: " +request.getVcenterAdmin().getName() + " vCenter URL: "+urlStr);

		VISetvNicNwRsp.Builder rsp_bldr = VISetvNicNwRsp.newBuilder();
                rsp_bldr.setVcenterSevmMor(request.getVcenterSevmMor());
                rsp_bldr.setSevmUuid(request.getSevmUuid());

                ModifyvNicForVM = (VCMgrModifyvNicForVM) vCenterOperationFactory.createVCenterOperation(vCenterOperationFactory.vCenterOperation.MODIFY_VNIC);
                // The MODIFY_VNIC operation connects with the request's vCenter credentials; no
                // cached cloud is consulted.
                if (ModifyvNicForVM.InitializeVCenterConnection(urlStr, request.getVcenterAdmin().getName(), request.getVcenterAdmin().getPassword()) == false) {
                        rsp_bldr.setStatus(VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
                        VISetvNicNwRsp rsp = rsp_bldr.build();
                        done.run(rsp);
                        logger.info("vISetvNicNw : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }

                // The VM is addressed by its vCenter MOR. The SE VM UUID is only echoed in the
                // reply and logged.
                ModifyvNicForVM.vmMOR = request.getVcenterSevmMor();
                logger.info("vm MOR : "+ request.getVcenterSevmMor());
                logger.info("vmUUID : "+ request.getSevmUuid());

                // Each request entry is rebuilt as a new VIVmVnicInfo with only MAC address, port
                // group and network set, in request order. An empty request yields a zero-length
                // array.
                ModifyvNicForVM.vNicInfo = new VIVmVnicInfo[request.getVcenterVnicInfoCount()]; 
                for (int i  = 0; i < request.getVcenterVnicInfoCount();i++) {
                        VIVmVnicInfo.Builder vnic_info_bldr = VIVmVnicInfo.newBuilder();
                        vnic_info_bldr.setMacAddr(request.getVcenterVnicInfo(i).getMacAddr());
                        vnic_info_bldr.setVcenterPortgroup(request.getVcenterVnicInfo(i).getVcenterPortgroup());
                        vnic_info_bldr.setVcenterVnicNw(request.getVcenterVnicInfo(i).getVcenterVnicNw());

                        VIVmVnicInfo vnic_info = vnic_info_bldr.build();

                        ModifyvNicForVM.vNicInfo[i] = vnic_info;
                        logger.info("vNic portgroup["+i+"] = "+ vnic_info.getVcenterPortgroup());
                        logger.info("vNic mac_addr["+i+"] = "+ vnic_info.getMacAddr());
                }
                String status_string = null;
                VCENTER_MGR_STATUS status = VCENTER_MGR_STATUS.SEVM_SUCCESS;

                try {		
                    status = ModifyvNicForVM.vmWareModifyvNic();
                } catch (Exception e) {
                        // On exception the reply carries SEVM_VNIC_FAILURE and a status string
                        // naming the URL and VM MOR.
                        status_string = "vCenter :"+urlStr+"Could not change portgroup for VM : "+ request.getVcenterSevmMor();
                        VC_Mgr.storeException("vCenter :"+urlStr+"Could not change portgroup for VM : "+ request.getVcenterSevmMor(),e);
                        rsp_bldr.setStatus(VCENTER_MGR_STATUS.SEVM_VNIC_FAILURE);
                        rsp_bldr.setStatusString(status_string);
                        VISetvNicNwRsp rsp = rsp_bldr.build();
                        done.run(rsp);
                        logger.info("vISetvNicNw : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                } 
                // On normal return the operation's own status and status_string are forwarded
                // unchanged, so a non-success status without an exception also reaches the caller.
                status_string = ModifyvNicForVM.status_string;
                rsp_bldr.setStatusString(status_string);
                rsp_bldr.setStatus(status);
		VISetvNicNwRsp rsp = rsp_bldr.build();
                done.run(rsp);
		logger.info("vISetvNicNw : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
    	}

        @Override
        public void vcenterMgrRetrieveInterestedVMs(RpcController controller, VIAdminCredentials request,
                RpcCallback<InterestedVMs> done) {

		logger.info("---------------------------------------------");
	    logger.info("vcenterMgrRetrieveInterestedVMs : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

            InterestedVMs.Builder interested_vms_bldr = InterestedVMs.newBuilder();
            // Every registered cloud is visited, and each cloud's list is read under its own
            // perf_mon_list_lock. MOR values from all clouds are concatenated, so a value tracked
            // by two clouds appears twice.
            for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                cloud.perf_mon_list_lock.lock();
                try {
                    for (InterestedEntity vm : cloud.perf_mon_vm_list) {
                        interested_vms_bldr.addVmMor(vm.mor.getVal());
                    }
                } finally {
                    cloud.perf_mon_list_lock.unlock();
                }
            }

		InterestedVMs rsp = interested_vms_bldr.build();
                done.run(rsp);
		logger.info("vcenterMgrRetrieveInterestedVMs : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vcenterMgrRetrieveInterestedHosts(RpcController controller, VIAdminCredentials request,
                RpcCallback<InterestedHosts> done) {

		logger.info("---------------------------------------------");
	    logger.info("vcenterMgrRetrieveInterestedHosts : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

            InterestedHosts.Builder interested_hosts_bldr = InterestedHosts.newBuilder();
            // Each host is reported once per list entry regardless of ref_count. A host added
            // three times to one cloud still appears once for that cloud.
            for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                cloud.perf_mon_list_lock.lock();
                try {
                    for (InterestedEntity host : cloud.perf_mon_host_list) {
                        interested_hosts_bldr.addHostMor(host.mor.getVal());
                    }
                } finally {
                    cloud.perf_mon_list_lock.unlock();
                }
            }

            InterestedHosts rsp = interested_hosts_bldr.build();
            done.run(rsp);
            logger.info("vcenterMgrRetrieveInterestedHosts : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

        }

        @Override
            public void vcenterMgrRetrieveVcenterSupportedCounters(RpcController controller, VIAdminCredentials request,
                    RpcCallback<VcenterSupportedCounters> done) {

            logger.info("---------------------------------------------");
            logger.info("vcenterMgrRetrieveVcenterSupportedCounters : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
            logger.info("---------------------------------------------");

            VcenterSupportedCounters.Builder supported_counters_bldr = VcenterSupportedCounters.newBuilder();
            // Clouds without a performance monitor are skipped. Counters from every monitored
            // cloud accumulate in one list, while the vcenter field is overwritten on each pass,
            // so it names the last cloud visited.
            for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                vCenterPerfMonitor vCenter_Perf = cloud.PerfMonitor;
                if (vCenter_Perf == null) continue;
                supported_counters_bldr.setVcenter(vCenter_Perf.vCenterUrl);
                for (int i = 0; i < vCenter_Perf.pcis.length; i++) {
                    PerfCounterInfo pci = vCenter_Perf.pcis[i];
                    VmwarePerfCounterInfo.Builder counter_info_bldr = VmwarePerfCounterInfo.newBuilder();
                    // Names join group key, name key and rollup type with underscores; for example
                    // cpu, usage and average give cpu_usage_average.
                    String perfCounter = pci.getGroupInfo().getKey()+"_"+pci.getNameInfo().getKey()+"_"+pci.getRollupType();
                    counter_info_bldr.setName(perfCounter);
                    counter_info_bldr.setKey(pci.getKey());
                    counter_info_bldr.setLevel(pci.getLevel());
                    // toString sends the stats type as the enum constant's text rather than as a
                    // number.
                    counter_info_bldr.setCounterType(pci.getStatsType().toString());
                    // KBytes, KiloBytesPerSecond, MegaBytes, MegaBytesPerSecond,  MHz,NumberReadAveraged_per_Second ...
                    counter_info_bldr.setUnitInfo(pci.getUnitInfo().getKey());
                    supported_counters_bldr.addCounters(counter_info_bldr);
                }
            }
            VcenterSupportedCounters rsp = supported_counters_bldr.build();
            done.run(rsp);
            logger.info("vcenterMgrRetrieveVcenterSupportedCounters : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
        }

        @Override
            public void vcenterMgrRetrieveEntityCounter(RpcController controller, VIRetrieveEntityCounterReq request,
                    RpcCallback<EntityCounters> done) {
                String mor = request.getMor();
                logger.info("---------------------------------------------");
                logger.info(" vcenterMgrRetrieveEntityCounter : ("+mor+") OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                logger.info("---------------------------------------------");

                EntityCounters.Builder entity_counters_bldr = EntityCounters.newBuilder();
                // Clouds are searched in list order for a performance entity whose MOR value
                // equals the request's exactly, with case significant, unlike the case-insensitive
                // matches elsewhere. The first match fills the response.
                for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                    vCenterPerfMonitor vCenter_Perf = cloud.PerfMonitor;
                    if (vCenter_Perf == null) continue;
                    for (EntityPerfInfo entity_counter : vCenter_Perf.entity_list) {
                        logger.info("entity_counter.mor : "+entity_counter.mor.getVal());
                        if (entity_counter.mor.getVal().equals(mor)) {
                            entity_counters_bldr.setName(entity_counter.name);
                            entity_counters_bldr.setUuid(entity_counter.uuid);
                            entity_counters_bldr.setRefreshRate(entity_counter.refreshRate);
                            entity_counters_bldr.setSeqNo(entity_counter.seq_no);
                            entity_counters_bldr.setDisk1Usage(entity_counter.disk1_usage);
                            entity_counters_bldr.setDisk2Usage(entity_counter.disk2_usage);
                            entity_counters_bldr.setDisk3Usage(entity_counter.disk3_usage);
                            entity_counters_bldr.setDisk4Usage(entity_counter.disk4_usage);

                            // Supported and interested metric ids are copied as counter-id and
                            // instance pairs, and stats counters as unit, name and value triples.
                            // All three arrays must be non-null for a matched entity.
                            for (int i = 0; i < entity_counter.supported_pmis.length; i++) {
                                PerfMetricId pmi = entity_counter.supported_pmis[i];
                                VmwarePerfMetricId.Builder metric_id_bldr = VmwarePerfMetricId.newBuilder();
                                metric_id_bldr.setCounterId(pmi.counterId);
                                metric_id_bldr.setInstance(pmi.instance);
                                entity_counters_bldr.addSupported(metric_id_bldr);
                            }
                            for (int i = 0; i < entity_counter.interested_pmis.length; i++) {
                                PerfMetricId pmi = entity_counter.interested_pmis[i];
                                VmwarePerfMetricId.Builder metric_id_bldr = VmwarePerfMetricId.newBuilder();
                                metric_id_bldr.setCounterId(pmi.counterId);
                                metric_id_bldr.setInstance(pmi.instance);
                                entity_counters_bldr.addInterested(metric_id_bldr);
                            }

                            for (int i = 0; i < entity_counter.stats_counters.length; i++) {
                                PerfCounter stats = entity_counter.stats_counters[i];
                                VcenterPerfCounter.Builder perf_counter = VcenterPerfCounter.newBuilder();
                                perf_counter.setMetricUnit(stats.metric_unit);
                                perf_counter.setName(stats.counterName);
                                perf_counter.setValue(stats.counterVal);
                                entity_counters_bldr.addCounters(perf_counter);
                            }
                            break;
                        }
                    }
                    // hasName becomes true only after a match has filled the builder, which ends
                    // the outer loop. With no match the response is sent empty.
                    if (entity_counters_bldr.hasName()) break;
                }
                EntityCounters rsp = entity_counters_bldr.build();
                done.run(rsp);
                logger.info("vcenterMgrRetrieveEntityCounter : ("+mor+") OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

            }
            @Override
                public void vcenterMgrRetrieveSEVMCreateProgress(RpcController controller, VIAdminCredentials request, RpcCallback <SEVMCreateProgress> done) {
                    logger.info("---------------------------------------------");
                    logger.info(" vcenterMgrRetrieveSEVMCreateProgress : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    logger.info("---------------------------------------------");

                    SEVMCreateProgress.Builder sevm_create_progress_bldr = SEVMCreateProgress.newBuilder();

                    // Read locks let several progress queries run together while blocking the
                    // additions and removals made by vICreateSEVM. The cloud-list lock is taken
                    // first and released last, around each cloud's create-list lock.
                    VC_Mgr.vcenter_cloud_list_lock.readLock().lock();
                    // retrieve Cloud from cloud_list
                    try {
                        for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                            cloud.create_vm_list_lock.readLock().lock();
                            try {
                                for (VCMgrCreateVMFromOVAParams SEVMCreateOutstanding : cloud.vCenterSEVMOutstandingCreateList) {
                                    SEVMCreateProgressSingle.Builder sevm_create_progress_single = SEVMCreateProgressSingle.newBuilder();
                                    // Each outstanding operation's monitor is held while its six
                                    // fields are copied. Code that updates them under the same
                                    // monitor cannot interleave with the copy.
                                    synchronized (SEVMCreateOutstanding) {
                                        sevm_create_progress_single.setControllerIpAddr(SEVMCreateOutstanding.controllerIp);
                                        sevm_create_progress_single.setHost(SEVMCreateOutstanding.hostName);
                                        sevm_create_progress_single.setOvfPath(SEVMCreateOutstanding.ovfFile);
                                        sevm_create_progress_single.setRmCookie(SEVMCreateOutstanding.rm_cookie);
                                        sevm_create_progress_single.setProgressPercent(SEVMCreateOutstanding.progressPercent);
                                        sevm_create_progress_single.setSevmName(SEVMCreateOutstanding.vmName);
                                        sevm_create_progress_bldr.addSevms(sevm_create_progress_single);		
                                        logger.info("SEVM : " + SEVMCreateOutstanding.vmName + " RM Cookie : " + SEVMCreateOutstanding.rm_cookie + " Progress : " + SEVMCreateOutstanding.progressPercent);
                                    }
                                }
                            } finally {
                                cloud.create_vm_list_lock.readLock().unlock();
                            }
                        }
                    } finally {
                        VC_Mgr.vcenter_cloud_list_lock.readLock().unlock();
                    }
                    SEVMCreateProgress rsp = sevm_create_progress_bldr.build();
                    done.run(rsp);
                    logger.info("vcenterMgrRetrieveSEVMCreateProgress : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

                }
            @Override
                public void vcenterMgrQueryHostsCapability(RpcController controller, QueryHostsCapabilityReq request, RpcCallback <VcenterHostsCapabilityRsp> done) {
	        
                logger.info("---------------------------------------------");
                logger.info(" vcenterMgrQueryHostsCapability : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                logger.info("---------------------------------------------");

                // status_str stays SUCCESS unless an early return rewrites it. The numeric status
                // is 1 for most failures and 7 when the vCenter session cannot be opened.
                String status_str = "SUCCESS";
                Datastore host_ds_possible;
                long free_datastore_space;
    
                String ovfFile = request.getOvfPath();
                String hostDatastoreProvidedList[];
                int num_cpu = request.getNumCpu();
                long memory= request.getMemory();
                ServiceInstance si = null;

                VcenterHostsCapabilityRsp.Builder hosts_capability_bldr = VcenterHostsCapabilityRsp.newBuilder();
                String ovfDescriptor = null;	

                String vCenterUrl = request.getAdmin().getVcenterUrl();

                String  urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());
            	// The cloud supplies the OVF reader, the discovery datacenter, the
            	// outstanding-create list and the datastore check. Without it the query ends with
            	// status 1 before connecting.
            	vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                        status_str = "vCenter : "+vCenterUrl+" Datacenter : "+request.getDatacenter()+" Not found";
                        logger.info("Error: "+status_str);
                        hosts_capability_bldr.setStatus(1);
                        hosts_capability_bldr.setStatusString(status_str);
                        VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                        done.run(rsp);
                        logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;

                }
                logger.info(" OVF : "+ovfFile + " Num CPU : "+num_cpu + " Memory : "+memory);
                try {
                    // A fresh session is opened with the request credentials, and
                    // vCenterSetSiTimeout is applied before any call on it. Each later early
                    // return and the final reply log this session out.
                    si = new ServiceInstance(new URL(urlStr), request.getAdmin().getName(),request.getAdmin().getPassword(), false);
                    VC_Mgr.vCenterSetSiTimeout(si);
                } catch (Exception e) {
                    status_str = "vCenter : "+vCenterUrl + ": connection failed";
                    logger.info("Error: "+status_str);
                    hosts_capability_bldr.setStatus(7);
                    hosts_capability_bldr.setStatusString(status_str);
                    VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                    done.run(rsp);
                    logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
                // The OVF path is rewritten to the descriptor beside it. The part before the last
                // '/' is kept, the base name keeps that '/' because substring starts at its index,
                // and everything from the base name's last '.' is replaced by .ovf. For /x/se.ova,
                // OvfFilePrefix is /x and OvfFileName goes from /se.ova to /se. The path must
                // contain a '/' and a later '.', or substring throws.
                int lastfileseparator = ovfFile.lastIndexOf('/');
                String OvfFilePrefix = ovfFile.substring(0,lastfileseparator);
                String OvfFileName = ovfFile.substring(lastfileseparator);
                int lastperiodpos = OvfFileName.lastIndexOf('.');
                OvfFileName = OvfFileName.substring(0,lastperiodpos);
                ovfFile = OvfFilePrefix + File.separatorChar + OvfFileName + ".ovf";

                logger.info("The OVF file name is : "+ovfFile);

		try {
                    // readOvfContent can fail by throwing or by returning null. Both give status 1
                    // with the same message and end the session.
                    ovfDescriptor = cloud.readOvfContent(ovfFile);
                } catch (Exception e) {
                    status_str = "Could not read Ovf File : "+ovfFile;
                    logger.info("Error: "+status_str);
                    hosts_capability_bldr.setStatus(1);
                    hosts_capability_bldr.setStatusString(status_str);
                    VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                    done.run(rsp);
                    logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    si.getServerConnection().logout();
                    return;
                }
		if (ovfDescriptor == null) {
                    status_str = "Could not read Ovf File : "+ovfFile;
                    logger.info("Error: "+status_str);
                    hosts_capability_bldr.setStatus(1);
                    hosts_capability_bldr.setStatusString(status_str);
                    VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                    done.run(rsp);
                    logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    si.getServerConnection().logout();
                    return;
		}
                
                logger.info("ovfDesc:" + ovfDescriptor);
                OvfParseDescriptorParams pdp = new OvfParseDescriptorParams();
                pdp.setLocale("US");
                pdp.setDeploymentOption("");
                                                    
                OvfParseDescriptorResult pdr = null; 
		try {
                    // Parsing runs on the vCenter side through its OvfManager, so any exception
                    // here is reported with the connectivity hint, whatever the cause.
                    pdr = si.getOvfManager().parseDescriptor(ovfDescriptor, pdp);
                } catch (Exception e) {
                        status_str = "vCenter : "+vCenterUrl+" could not parse Ovf File : "+ovfFile + ". Possibly vCenter connectivity issue";
                        logger.info("Error: "+status_str);
                        hosts_capability_bldr.setStatus(1);
                        hosts_capability_bldr.setStatusString(status_str);
                        VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                        done.run(rsp);
                        logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        si.getServerConnection().logout();
                        return;
	    	}
                // The parse's approximate flat deployment size is the per-SE disk need in bytes. A
                // controller-supplied size in KB replaces it, multiplied by 1024L so the product
                // is computed as a long. Example: 20971520 KB gives 21474836480 bytes.
                long sevm_vmdk_file_size = pdr.getApproximateFlatDeploymentSize();
                // Perform overriding of SEVM File Disk Disk if SEVM Disk size is provided by Controller
                if (request.hasVcenterSeDiskSizeKB() == true) {
                    // covnert to bytes
                    sevm_vmdk_file_size = request.getVcenterSeDiskSizeKB()*1024L;
                }
                logger.info("SEVM Flat Deployment file size : "+sevm_vmdk_file_size);

                hostDatastoreProvidedList = null;
                // Datastore names are collected in request order. They are resolved to MORs only
                // when at least one is given; otherwise hostDatastoreProvidedList stays null when
                // passed to CheckHostDatastore.
                String hostDatastoreNames[] = new String[request.getVcenterDsInfoCount()];
                for(int i = 0; i < request.getVcenterDsInfoCount(); i++)
                {
                    VcenterDatastore ds_info = request.getVcenterDsInfo(i);
                    String ds_name = ds_info.getDatastoreName();
                    logger.info("Datastore Name : " + ds_name);
                    hostDatastoreNames[i] = ds_name;
                }
 
                // populate the Host Datastore Provided List
                if (request.getVcenterDsInfoCount() > 0) {
                    // The datacenter MOR comes from the cloud's discovery datacenter rather than
                    // from the request string, and MorUtil binds it to this session.
                    ManagedObjectReference dc_mor = new ManagedObjectReference();
                    dc_mor.setType("Datacenter");
                    dc_mor.setVal(cloud.getDiscDatacenter());
                    Datacenter dc = null;

                    try {
                        ServerConnection sc = si.getServerConnection();
                        // An exception or a null result here ends the call with status 1 before
                        // any host is examined.
                        dc = (Datacenter) MorUtil.createExactManagedEntity(sc,dc_mor);
                    } catch (Exception e) {
                        status_str = "vCenter : "+vCenterUrl+" could not retrieve Datacenter : "+request.getDatacenter();
                        logger.info("Error: "+status_str);
                        hosts_capability_bldr.setStatus(1);
                        hosts_capability_bldr.setStatusString(status_str);
                        VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                        done.run(rsp);
                        logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        si.getServerConnection().logout();
 	                return;
 		    }
                 
                    if (dc == null) {
                            status_str = "vCenter : "+vCenterUrl+" could not retrieve Datacenter : "+request.getDatacenter();
                            logger.info("Error: "+status_str);
                            hosts_capability_bldr.setStatus(1);
                            hosts_capability_bldr.setStatusString(status_str);
                            VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                            done.run(rsp);
                            logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                            si.getServerConnection().logout();
  	                return;
 		    }
                    hostDatastoreProvidedList  = new String[hostDatastoreNames.length];

                    int i = 0;
                    // Names that throw or resolve to null are skipped without advancing i.
                    // Resolved MORs are packed at the front and unfilled slots at the end stay
                    // null; for example names [a, missing, c] give [mor-a, mor-c, null].
                    for(String ds_name : hostDatastoreNames)
                    {
                            Datastore ds = null;
                            try {
                                    // The lookup runs under this datacenter's datastore folder
                                    // through InventoryNavigator, so only datastores in this
                                    // datacenter can match a name.
                                    ds = (Datastore) new InventoryNavigator(dc.getDatastoreFolder()).searchManagedEntity("Datastore",ds_name);
                            } catch (Exception e){
	                        VC_Mgr.storeException("Could not retrieve Datastore for : "+ds_name,e);
                                continue;
                            }
                            if (ds == null) {
                                continue;
                            }
	                    logger.info("Datastore Name : " + ds_name);
                            logger.info("Datastore Mor : " + ds.getMOR().getVal());
                            hostDatastoreProvidedList[i] = ds.getMOR().getVal();
                            i++;
                    }
                }
                // The top-level status is 1 while hosts are evaluated and is set to 0 only after
                // the loop finishes.
                hosts_capability_bldr.setStatus(1);
                hosts_capability_bldr.setSeMgmtNw(request.getSeMgmtNw());			
                // Each requested host is reported in request order with one of three outcomes. An
                // unresolvable host gets zero usage and both flags false; a host with no usable
                // datastore gets diskOk false and seMgmtOk true; a fitting host gets diskOk true
                // and a disk-based SE count.
                ServerConnection sc = si.getServerConnection();
                for (int i = 0; i < request.getHostListCount(); i++) {
                    ViMgrCommon.HostInfo hostInfo = request.getHostList(i);
                    logger.info("Checking for Host : "+hostInfo.getName());

                    ManagedObjectReference host_mor = new ManagedObjectReference();
                    host_mor.setType("HostSystem");
                    host_mor.setVal(hostInfo.getMor());
                    logger.info("Host MOR : " + hostInfo.getMor());

                    HostSystem host = null;
                    try {
                            // A host MOR that cannot be bound, by exception or null, still gets an
                            // entry with zero usage and both flags false, so the host is not
                            // silently missing from the reply.
                            host = (HostSystem) MorUtil.createExactManagedEntity(sc,host_mor);
                    } catch (Exception e) {
                          logger.info("Host : "+hostInfo.getName() + " == NULL");
                          VcenterHostCapabilityInfo.Builder host_bldr = VcenterHostCapabilityInfo.newBuilder();
                          host_bldr.setName(hostInfo.getName());
                          host_bldr.setUuid(hostInfo.getUuid());
                          host_bldr.setCpuUsed(0);
                          host_bldr.setMemUsed(0);
                          host_bldr.setDiskOk(false);
                          host_bldr.setNumSeDisk(0);
                          host_bldr.setSeMgmtOk(false);
                          hosts_capability_bldr.addHostList(host_bldr);
                          continue;
                    }

                    if (host == null) {
                        logger.info("Host : "+hostInfo.getName() + " == NULL");

                        VcenterHostCapabilityInfo.Builder host_bldr = VcenterHostCapabilityInfo.newBuilder();

                        host_bldr.setName(hostInfo.getName());
                        host_bldr.setUuid(hostInfo.getUuid());
                        host_bldr.setCpuUsed(0);
                        host_bldr.setMemUsed(0);
                        host_bldr.setDiskOk(false);
                        host_bldr.setNumSeDisk(0);
                        host_bldr.setSeMgmtOk(false);
                        hosts_capability_bldr.addHostList(host_bldr);
                        continue;
                    }

                    // is there an outstanding creation for this Host ?
                    int cpu_cores = 0;
                    long mem = 0;
                    String Mgmt_Nw_Uuid = null;
                    // Cores and memory of every outstanding SE VM creation whose hostMOR matches
                    // this host, ignoring case, are summed under the create-list read lock and
                    // each object's monitor. Example: two outstanding creations on host-7 with 2
                    // and 4 cores and 4096 and 8192 memory give cpu_cores 6 and mem 12288.
                    cloud.create_vm_list_lock.readLock().lock();
                    try {
                        for (VCMgrCreateVMFromOVAParams SEVMCreateOutstanding : cloud.vCenterSEVMOutstandingCreateList) {
                            if (SEVMCreateOutstanding == null) {
                                continue;
                            }
                            synchronized (SEVMCreateOutstanding) {
                                if (SEVMCreateOutstanding.hostMOR.equalsIgnoreCase(hostInfo.getMor())) {
                                    logger.info("Outstanding SE VM creation... CPU : "+SEVMCreateOutstanding.num_se_cores+"Memory : " + SEVMCreateOutstanding.numMem);
                                    cpu_cores += SEVMCreateOutstanding.num_se_cores;
                                    mem += SEVMCreateOutstanding.numMem;
                                }
                            }
                        }
                    } finally {
                        cloud.create_vm_list_lock.readLock().unlock();
                    }
                    logger.info("Total CPU MHz reserved by ongoing SE VMs : "+cpu_cores);
                    logger.info("Mem(bytes) reserved by ongoin SE VMs     : "+mem);
                    try {
                        // Check for Datastore to be able to accomodate the VM
                        logger.info("Include : "+request.getVcenterDsInclude() + " Mode : "+request.getVcenterDsMode().toString());
                        // CheckHostDatastore returns the datastore to use on this host, given the
                        // provided MOR list, the include flag, the mode and the required size. A
                        // null result marks the host as lacking disk while still reporting its
                        // outstanding CPU and memory.
                        host_ds_possible = cloud.CheckHostDatastore(host, hostDatastoreProvidedList, request.getVcenterDsInclude(), request.getVcenterDsMode(), sevm_vmdk_file_size);
                        if (host_ds_possible == null) {
                            logger.info("No space for SE VM VMDK file size : "+ sevm_vmdk_file_size);
                            VcenterHostCapabilityInfo.Builder host_bldr = VcenterHostCapabilityInfo.newBuilder();
                            host_bldr.setName(hostInfo.getName());
                            host_bldr.setUuid(hostInfo.getUuid());
                            host_bldr.setCpuUsed(cpu_cores);
                            host_bldr.setMemUsed(mem);
                            host_bldr.setDiskOk(false);
                            host_bldr.setNumSeDisk(0);
                            host_bldr.setSeMgmtOk(true);
                            if (Mgmt_Nw_Uuid != null) {
                                host_bldr.setMgmtNwUuid(Mgmt_Nw_Uuid);
                            }
                            hosts_capability_bldr.addHostList(host_bldr);
                            continue;
                      }
                    } catch (Exception e) {
                    // An exception from the datastore check is handled like a null result, so the
                    // reply does not distinguish the two.
                    logger.info("No space for SE VM VMDK file size : "+ sevm_vmdk_file_size);
                          VcenterHostCapabilityInfo.Builder host_bldr = VcenterHostCapabilityInfo.newBuilder();
                          host_bldr.setName(hostInfo.getName());
                          host_bldr.setUuid(hostInfo.getUuid());
                          host_bldr.setCpuUsed(cpu_cores);
                          host_bldr.setMemUsed(mem);
                          host_bldr.setDiskOk(false);
                          host_bldr.setNumSeDisk(0);
                          if (Mgmt_Nw_Uuid != null) {
                              host_bldr.setMgmtNwUuid(Mgmt_Nw_Uuid);
                          }
                          host_bldr.setSeMgmtOk(true);
                          hosts_capability_bldr.addHostList(host_bldr);
                          continue;
                    }

                    // Free space is read from the one datastore that CheckHostDatastore returned,
                    // so the disk-based SE count reflects that datastore alone.
                    free_datastore_space = host_ds_possible.getInfo().getFreeSpace();
                    logger.info("Host : "+hostInfo.getName() + " Satisfies requirements");

                    VcenterHostCapabilityInfo.Builder host_bldr = VcenterHostCapabilityInfo.newBuilder();
                    host_bldr.setName(hostInfo.getName());
                    host_bldr.setUuid(hostInfo.getUuid());
                    host_bldr.setCpuUsed(cpu_cores);
                    host_bldr.setMemUsed(mem);
                    host_bldr.setDiskOk(true);
                    host_bldr.setSeMgmtOk(true);
                    if (Mgmt_Nw_Uuid != null) {
                      host_bldr.setMgmtNwUuid(Mgmt_Nw_Uuid);
                    }
                    if (free_datastore_space > 0) {
                      // The count is free space divided by per-SE size, truncated. Example:
                      // 107374182400 free bytes and a 21474836480-byte disk give 5; 32212254720
                      // free bytes give 1.
                      int num_se_disk = (int)(free_datastore_space / sevm_vmdk_file_size);
                      logger.info("Num SE based on disk size : "+num_se_disk);
                      host_bldr.setNumSeDisk(num_se_disk);

                    } else {
				  // TODO: Wont be able to disambiguit between datastores that were not included and those that were included but did not have enough free space
                      host_bldr.setNumSeDisk(0);
                    }
                    hosts_capability_bldr.addHostList(host_bldr);
  
                }
                hosts_capability_bldr.setStatus(0);
                hosts_capability_bldr.setStatusString(status_str);
                VcenterHostsCapabilityRsp rsp = hosts_capability_bldr.build();
                done.run(rsp);
                // The session is logged out after the reply has been sent through done.
                si.getServerConnection().logout();
                logger.info(" vcenterMgrQueryHostsCapability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

            }

             @Override
        public void vIGetSubfolders(RpcController controller, RetrieveVcenterSubfoldersReq request,
                RpcCallback<RetrieveVcenterSubfoldersRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();
		logger.info("Datacenter : " +request.getDatacenter());

		logger.info("---------------------------------------------");
	    logger.info(" vIGetSubfolder : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		RetrieveVcenterSubfoldersRsp.Builder subfolder_rsp_bldr = RetrieveVcenterSubfoldersRsp.newBuilder();

		subfolder_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                // make sure you set the CloudUUID
		subfolder_rsp_bldr.setCloudUuid(request.getCloudUuid());
                // The folder wrapper echoes the requested datacenter and folder. It is attached
                // only when getSubfolders returns a non-null array; a null array turns the reply
                // into VIMGR_FAILURE without folder info.
                VISubfolders.Builder folder_bldr = VISubfolders.newBuilder();
                folder_bldr.setDatacenter(request.getDatacenter());
                folder_bldr.setFolder(request.getFolder());

		// Without a cached cloud the reply is VIMGR_FAILURE with only the cloud UUID set.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    subfolder_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                    RetrieveVcenterSubfoldersRsp rsp = subfolder_rsp_bldr.build();
                    done.run(rsp);
                    logger.info(" vIGetSubfolder : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		SubfolderInfo subfolder[] = null;
                try {
                    subfolder = cloud.getSubfolders(request.getFolder());
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"Datacenter : "+ request.getDatacenter()+ " not present",e);
                        subfolder_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);	
                        RetrieveVcenterSubfoldersRsp rsp = subfolder_rsp_bldr.build();
                        done.run(rsp);
                        logger.info(" vIGetSubfolder : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
		if( subfolder != null) {
                    for(int i=0;i<subfolder.length;i++){
                        if (subfolder[i] == null) {
                                continue;
                        } else {
                                SubfolderInfo sf = subfolder[i];
				ViMgrCommon.SubfolderInfo.Builder sf_bldr = ViMgrCommon.SubfolderInfo.newBuilder();
                                sf_bldr.setName(sf.getName());
                                // Each non-null subfolder contributes its name and MOR; null
                                // entries are skipped.
                                sf_bldr.setManagedObjectId(sf.getmor());
                                folder_bldr.addSubfolders(sf_bldr);
                        }
                    }
		    subfolder_rsp_bldr.setFolderInfo(folder_bldr);
                } else {
		    subfolder_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                }
		RetrieveVcenterSubfoldersRsp rsp = subfolder_rsp_bldr.build();
		done.run(rsp);
		logger.info(" vIGetSubfolder : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}

             @Override
        public void vIGetDatastores(RpcController controller, RetrieveVcenterDatastoreReq request,
                RpcCallback<RetrieveVcenterDatastoreRsp> done) {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();
		logger.info("Datacenter : " +request.getDatacenter());

		logger.info("---------------------------------------------");
	    logger.info(" vIGetDatastores : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    String urlStr = "https://" + vCenterUrl + "/sdk";

		logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

		RetrieveVcenterDatastoreRsp.Builder datastore_rsp_bldr = RetrieveVcenterDatastoreRsp.newBuilder();

		datastore_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_SUCCESS);
                // make sure you set the CloudUUID
		datastore_rsp_bldr.setCloudUuid(request.getCloudUuid());
                VIDatastore.Builder ds_bldr = VIDatastore.newBuilder();
                ds_bldr.setDatacenter(request.getDatacenter());

		// Without a cached cloud the reply is VIMGR_FAILURE with no datastore info.
		vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
		if (cloud == null) {
                    datastore_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                    RetrieveVcenterDatastoreRsp rsp = datastore_rsp_bldr.build();
                    done.run(rsp);
                    logger.info(" vIGetDatastores : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                    return;
                }
		DatastoreInfo datastore[] = null;
                try {
                    // Results are copied as name, MOR and host names. A null array gives
                    // VIMGR_FAILURE without datastore info, while an empty array gives success
                    // with an empty list.
                    datastore = cloud.getRemoteDatastores();
                } catch (Exception e) {
                        VC_Mgr.storeException("vCenter :"+urlStr+"Datacenter : "+ request.getDatacenter()+ " not present",e);
                        datastore_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);	
                        RetrieveVcenterDatastoreRsp rsp = datastore_rsp_bldr.build();
                        done.run(rsp);
                        logger.info(" vIGetDatastores : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                        return;
                }
		if (datastore != null) {
			for(int i=0;i<datastore.length;i++){
				if (datastore[i] == null) {
					continue;
				} else {
                                        DatastoreInfo ds = datastore[i];
			    		ViMgrCommon.DatastoreInfo.Builder ds_info = ViMgrCommon.DatastoreInfo.newBuilder();
                                        ds_info.setName(ds.getName());
                                        ds_info.setManagedObjectId(ds.getmor());
                                        // ds.hosts must be non-null for every non-null datastore;
                                        // null host names inside it are skipped.
                                        for (int j = 0; j < ds.hosts.length;j++) {
                                                if (ds.hosts[j] == null) {
                                                    continue;
                                                } else {
                                                    ds_info.addHostNames(ds.hosts[j]);
                                                }
                                        }
                                        ds_bldr.addDatastores(ds_info);
				}
			}
                        datastore_rsp_bldr.setDsInfo(ds_bldr);
                } else {
                    datastore_rsp_bldr.setStatus(VIMGR_STATUS.VIMGR_FAILURE);
                }
		RetrieveVcenterDatastoreRsp rsp = datastore_rsp_bldr.build();
		done.run(rsp);
		logger.info(" vIGetDatastores: OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());

    	}
        @Override
        public void vcenterMgrFault(RpcController controller, VIFaultInjection request,
                RpcCallback<VoidResponse> done) {
	
		logger.info("---------------------------------------------");
	    logger.info(" VcenterMgrFault : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

	    // The API, status and count of the injection are logged, then the whole request is handed
	    // to VC_Mgr.storeFaultInfo. No reply is sent through done.
	    logger.info("API : "+request.getApi().toString());
	    logger.info("status : "+request.getStatus().toString());
	    logger.info("count : "+request.getCount());

            // store Fault information
            VC_Mgr.storeFaultInfo(request);
	    logger.info(" VcenterMgrFault : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
        @Override
        public void vcenterMgrDeleteNetwork(RpcController controller, VIDeleteNetworkFilter request,
                RpcCallback<VoidResponse> done) {
	
		logger.info("---------------------------------------------");
	    logger.info(" VcenterMgrDeleteNetwork : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");
                String urlStr = "https://" + request.getVcenterUrl() + "/sdk";
	        logger.info("urlStr : " +urlStr+" Datacenter : "+request.getDatacenter()+" Network UUID : " + request.getNetworkUuid());
                // The cloud UUID is taken from the datacenter string by skipping the MOR prefix
                // and one separator character. Example: if retrieveMOR returns a 12-character
                // value, the cloud UUID starts at index 13. The datacenter string must be longer
                // than the MOR, and retrieveMOR must not return null.
                String dc_mor = VC_Mgr.retrieveMOR(request.getDatacenter());
                vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getDatacenter().substring(dc_mor.length() + 1),dc_mor);
                // Only a cloud with a global resource monitor receives the injected network
                // delete; otherwise the call does nothing beyond logging.
                if ((cloud != null) && (cloud.GlobalResourceMonitor != null)) {
                    cloud.GlobalResourceMonitor.sendFaultInjectedNetworkDelete(request.getNetworkUuid());
                }

	    logger.info(" VcenterMgrDeleteNetwork : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
        @Override
        public void vcenterMgrRetrieveMonitorVersion(RpcController controller, VcenterMonitorVersionReq request,
                RpcCallback<VcenterMonitorVersionRsp> done) {
	
		logger.info("---------------------------------------------");
	    logger.info(" VcenterMgrRetrieveMonitorVersion : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");
                VcenterMonitorVersionRsp.Builder mon_rsp = VcenterMonitorVersionRsp.newBuilder();
                // One entry per registered cloud, in list order, carries the list version and
                // timestamp of its performance, resource and VM monitors.
                for (vCenterCloud cloud : VC_Mgr.vCenterCloudList) {
                    logger.info("Datacenter : " + cloud.getDiscDatacenter());
                    VcenterDcMonitorVersion.Builder dc_info = VcenterDcMonitorVersion.newBuilder();
                    dc_info.setPerfMonitorListVer(cloud.perfMonitorListVer);
                    dc_info.setPerfMonitorTs(cloud.perfMonitorTs);
                    dc_info.setResourceMonitorListVer(cloud.globalResourceMonitorListVer);
                    dc_info.setResourceMonitorTs(cloud.resourceMonitorTs);
                    dc_info.setVmMonitorListVer(cloud.globalVMMonitorListVer);
                    dc_info.setVmMonitorTs(cloud.vmMonitorTs);
                    logger.info("Perf Ver : "+cloud.perfMonitorListVer + "VM Ver : "+cloud.globalVMMonitorListVer +"Resource Ver : "+cloud.globalResourceMonitorListVer);
                    mon_rsp.addDatacenter(dc_info);
                }
                VcenterMonitorVersionRsp rsp = mon_rsp.build();
                done.run(rsp);
	        logger.info(" VcenterMgrRetrieveMonitorVersion : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	}
         @Override
             public void vICheckHostReachability(RpcController controller, HostReachabilityReq request,
                     RpcCallback<HostReachabilityRsp> done) {
                 logger.info("---------------------------------------------");
                 logger.info(" vICheckHostReachability : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
                 logger.info("---------------------------------------------");
                 HostReachabilityRsp.Builder rsp_bldr = HostReachabilityRsp.newBuilder();
                 rsp_bldr.setVcenterUrl(request.getAdmin().getVcenterUrl());
                 // Hosts are pinged one at a time in request order. Each entry echoes hostname and
                 // UUID with a reachable flag, and the reply keeps that order.
                 for (int host_idx = 0; host_idx < request.getHostsCount(); host_idx++) {
                     HostAccess host = request.getHosts(host_idx);
                     HostAccess.Builder host_bldr = HostAccess.newBuilder();
                     host_bldr.setHostname(host.getHostname());
                     host_bldr.setHostUuid(host.getHostUuid());
                     if (VC_Mgr.PingPoller(host.getHostname()) == true) {
                         logger.info("Host name : "+host.getHostname()+" Ping successfull");
                         host_bldr.setReachable(true); 
                     } else {
                         logger.info("Host name : "+host.getHostname()+" Ping failure");
                         host_bldr.setReachable(false);
                     }
                     rsp_bldr.addHosts(host_bldr);
                 }
                 // vCenter access is assumed good and cleared only when the credential check
                 // fails. It is reported independently of the host pings, even when every ping
                 // fails.
                 rsp_bldr.setVcenterAccessOk(true);
                 // check for Vcenter Credentials validation
                 if (VC_Mgr.VerifyVcenterLogin(request.getAdmin().getVcenterUrl(), request.getAdmin().getName(), request.getAdmin().getPassword()) == false) {
                     logger.info("Could not login to vCenter : "+request.getAdmin().getVcenterUrl()); 
                     rsp_bldr.setVcenterAccessOk(false);
                 }
                 HostReachabilityRsp rsp = rsp_bldr.build();
                 done.run(rsp);
                 logger.info(" vICheckHostReachability : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
             }
         @Override
         public void vICreateSeOvaForCloud(RpcController controller, VIGetDCDetailsReq request,
                                     RpcCallback<VIGetDCDetailsRsp> done)
         {
	
		String vCenterUrl = request.getAdmin().getVcenterUrl();

        logger.info("---------------------------------------------");
	    logger.info("VICreateSeOvaForCloud : OPERATION START Time Stamp "+VC_Mgr.getCurrentTimeStamp());
	    logger.info("---------------------------------------------");

        String urlStr = "https://" + vCenterUrl + "/sdk";

        logger.info("vCenter IP: " +vCenterUrl +" vCenter URL: " +urlStr+" Datacenter : "+request.getDatacenter());

        VIGetDCDetailsRsp.Builder getDCDetailsRsp = VIGetDCDetailsRsp.newBuilder();
        getDCDetailsRsp.setCloudUuid(request.getCloudUuid());
        // The cached cloud serves only as a gate here. The reply reuses the datacenter-details
        // message with just the cloud UUID and status filled.
        vCenterCloud cloud = VC_Mgr.retrieveVcenterCloud(request.getCloudUuid(),VC_Mgr.retrieveMOR(request.getDatacenter()));
        if (cloud == null) {
            logger.info("Could not retrive vCenter Cloud object. Error!");
            getDCDetailsRsp.setStatus(1);
            VIGetDCDetailsRsp rsp = getDCDetailsRsp.build();
            done.run(rsp);
            logger.info("VICreateSeOvaForCloud : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
            return;
        }
        // The script's boolean result maps to status 0 for true and 1 for false, and the reply is
        // built only after runScript returns.
        if (VC_Mgr.runScript("/opt/avi/scripts/generate_se_image.py --imagetype ova") == true) {
            getDCDetailsRsp.setStatus(0);
        } else {
            getDCDetailsRsp.setStatus(1);
        }
	    VIGetDCDetailsRsp rsp = getDCDetailsRsp.build();
	    done.run(rsp);
	    logger.info("VICreateSeOvaForCloud : OPERATION STOP Time Stamp "+VC_Mgr.getCurrentTimeStamp());
         }	
     
 }
