/*
 * Polls vCenter performance counters for a set of virtual machines and hosts on a timer, and
 * forwards per-entity aggregates as protobuf messages to a metrics agent over a local TCP RPC
 * link. The constructor connects to vCenter, takes the wanted counter names from the vmware option
 * on each VmStats field, and keeps only the matching vCenter counters in ipcis. That list must
 * exist before entities are added, because updateEntityPerfParams filters each entity's available
 * metrics against it. Each run() queries all tracked entities in one queryPerf call, folds the
 * samples into per-counter buckets, adds guest disk usage and sends one message per entity, then
 * picks up new entities and drops those marked for removal. The entity list is guarded by the
 * monitor's own lock, while the metrics-agent connection and its threads are static and shared by
 * every instance.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.infrastructure.tcp_rpc.TcpClient;
import com.melsatra.infrastructure.tcp_rpc.TcpClientRpcController;
import com.melsatra.infrastructure.tcp_rpc.TcpRespProcessor;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcChannel;
import com.melsatra.infrastructure.tcp_rpc.TcpRpcRespProcessor;
import com.melsatra.protobuf.Common;
import com.melsatra.protobuf.MetricsAgentRpc;
import com.melsatra.protobuf.Options;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.RpcCallback;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Each timer tick calls run() on the timer's thread; run() and the methods that touch entity_list
 * all synchronize on this object.
 */
public class vCenterPerfMonitor extends TimerTask {


	String 			vCenterUrl;
	String 			urlStr;
	String 			Name;
	String 			Password;
	vCenterCloud		cloud;
	String		 	cloud_uuid;
	/**
	 * Counter names in group_name_rollup form, taken from the VmStats field options;
	 * parsePerfCounters matches vCenter counters against them.
	 */
	String[] 	vCenter_interested_counters;
	Timer                   perf_monitor_timer_thread;

	/**
	 * Current vCenter session; it is null after VMPerfCloseMonitor, which makes the next run()
	 * reconnect before querying.
	 */
	ServiceInstance 	si = null;

	Folder vCenter_rootFolder;
	static Logger logger = Logger.getLogger("perf");
	PerformanceManager vCenter_perfMgr;

	/**
	 * Set to 60 in the constructor and mapped to the message's metric period in
	 * sendMetricsagentNotification, where 60 gives the one-minute period.
	 */
	volatile int refreshRate;
	
	/**
	 * Full counter catalogue from vCenter, used to name and type each stats bucket.
	 */
	PerfCounterInfo 	pcis[];
	/**
	 * Subset of pcis whose group_name_rollup matches an interested counter; only metric ids with
	 * these keys are queried.
	 */
	List<PerfCounterInfo> 	ipcis;
	/**
	 * Tracked entities; entries are added only after updateEntityPerfParams succeeds, and removed
	 * only at the end of a run() cycle after being flagged garbage_collect.
	 */
	List<EntityPerfInfo>	entity_list;
	int 			seq_no = 0;
	/**
	 * run() recomputes this from the entity count on every tick, so the initial value is
	 * overwritten before use.
	 */
	int                     batch_size = 20;
	int                     last_batch_size = 0;

	/**
	 * Static, so one response processor thread, one TCP client thread to the local metrics agent
	 * and one RPC stub serve every monitor instance.
	 */
	static TcpRespProcessor resp_processor;
	static TcpRpcChannel channel;


	static TcpClient metricsagent_tcp_client;
	static Thread metricsagent_tcp_thread;
	static Thread resp_processor_thread;
	static MetricsAgentRpc.MetricsListenerService.Stub metricsagent_client_rpc_stub;

	/**
	 * Static, so a successful reconnect by any monitor resets the count for all of them.
	 */
	static int vCenter_reconnect_retries = 0;
	/**
	 * Set only after the whole client chain is built; stopVcenterPerfMonitor clears it so the next
	 * run() builds a new chain.
	 */
	static boolean metricsagent_connected = false;

	/**
	 * Connects to vCenter and prepares the counter filter, without adding entities. The order
	 * matters: vCenter_interested_counters must be filled before parsePerfCounters reads it.
	 * Connection failures are only recorded through VC_Mgr.
	 */
	public vCenterPerfMonitor(String urlStr, String Name, String Password, String cloud_uuid, vCenterCloud Cloud) {

		this.urlStr	= urlStr;
		vCenterUrl = urlStr.split("/")[2]; //host part of the URL
		this.Name 	= Name;
		this.Password	= Password;
		cloud = Cloud;
		this.cloud_uuid = cloud_uuid;

		refreshRate = 60;
		vCenter_reconnect_retries = 0;
		ipcis 		= new ArrayList<PerfCounterInfo>();
		entity_list 	= new ArrayList<EntityPerfInfo>();

		try {
			si = new ServiceInstance(new URL(urlStr), Name, Password, false);
			VC_Mgr.vCenterSetSiTimeout(si);
		} catch (RemoteException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RemoteException for ServiceInstance", e);
		} catch (MalformedURLException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " MalformedURLException for ServiceInstance", e);
		}

		vCenter_rootFolder = si.getRootFolder(); 
		Vector<String>  supported_counter_vector = new Vector<String>();

		// The message schema alone decides which vCenter counters are wanted: each VmStats field
		// contributes the vmware name from its metricsHypervisor option, and empty names are not
		// collected.
		Descriptors.Descriptor vmstatsDescriptor = MetricsAgentRpc.VmStats.Builder.getDescriptor(); 
		List<Descriptors.FieldDescriptor> fieldDescriptors = vmstatsDescriptor.getFields(); 
		for (Descriptors.FieldDescriptor field : fieldDescriptors) {      
			DescriptorProtos.FieldOptions fieldOptions = field.getOptions(); 
			if (fieldOptions != null) {         
				// for each field, we have options defined      
				// metricsHypervisor will give end product metrics      
				Options.MetricsProviderHypervisor hypervisor_option = fieldOptions.getExtension(Options.metricsHypervisor); 
				String counter_name = hypervisor_option.getVmware();
				logger.info("Field Name : "+counter_name);

				if (counter_name.length() > 0) {
					supported_counter_vector.add(counter_name);
				}
			}
		}

		logger.info("Number of vmWare counters : "+ supported_counter_vector.size());
		vCenter_interested_counters = new String[supported_counter_vector.size()];

		for (int counter=0; counter < vCenter_interested_counters.length; counter++) {
			vCenter_interested_counters[counter] = supported_counter_vector.get(counter);
		}

		vCenter_perfMgr = si.getPerformanceManager();

		pcis = vCenter_perfMgr.getPerfCounter();

		// Must precede any Add*PerfParams call, since an empty ipcis leaves each entity with no
		// metric ids to query.
		parsePerfCounters(pcis);
	}

	/**
	 * Tears down the shared metrics-agent threads only when VC_Mgr reports a non-null, empty set
	 * of vCenter clouds, because the connection is static and other monitors may still use it. The
	 * TCP thread is interrupted and joined before the response processor thread. Afterwards the
	 * client is dropped and the flag cleared, so VMPerfCreateMetricsagentRPCClient builds a new
	 * chain.
	 */
	public void stopVcenterPerfMonitor() {
		vCenterCloud[] vcenter_clouds = VC_Mgr.retrieveVcenterClouds();
		if (vcenter_clouds != null && vcenter_clouds.length < 1) {
			logger.info("Trying to shut down all metrics agent tcp in vCenter : "+this.urlStr);
			metricsagent_tcp_thread.interrupt();
			try {
				metricsagent_tcp_thread.join();
			} catch (InterruptedException e) {
				VC_Mgr.storeException("vCenter :" + urlStr + " InterruptedException ", e);
			}

			resp_processor_thread.interrupt();
			try {
				resp_processor_thread.join();
			} catch (InterruptedException e) {
				VC_Mgr.storeException("Exception : ", e);
			}
			metricsagent_tcp_client = null; 
			metricsagent_connected = false;
		}

		logger.info("We are getting out of the Perf Monitor Thread for vCenter :"+this.urlStr);
	}

	/**
	 * Opens a fresh session and refetches the root folder, performance manager and counter list.
	 * It returns false on any failure so run() can wait for the next tick. The fields are nulled
	 * first, so a failure leaves si null and the next run() tries again.
	 */
	public boolean vCenterReconnect() {

		vCenter_rootFolder = null;
		vCenter_perfMgr    = null;
		si                 = null;

		try {
			si = new ServiceInstance(new URL(urlStr), Name, Password, false);
			VC_Mgr.vCenterSetSiTimeout(si);
		} catch (RemoteException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RemoteException for ServiceInstance", e);
			return false;
		} catch (MalformedURLException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " MalformedURLException for ServiceInstance", e);
			return false;
		} catch (Exception e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " Exception for ServiceInstance", e);
			return false;
		}

		logger.info("Started a new connection for VM Perf");

		try {
			vCenter_rootFolder = si.getRootFolder(); 
			vCenter_perfMgr = si.getPerformanceManager();

			pcis = vCenter_perfMgr.getPerfCounter();
		} catch (Exception e) {
			VC_Mgr.storeException("Exception in initializing Perf Manager params", e);
			return false;
		}

		parsePerfCounters(pcis);

		vCenter_reconnect_retries = 0;
		return true;
	}


	/**
	 * Logging out and nulling si is how run() learns to reconnect, since it checks si == null
	 * before querying.
	 */
	public void VMPerfCloseMonitor() {
		logger.info("Closing VM Perf monitor");
		if (si != null) {
			si.getServerConnection().logout();
			si = null;
		}
	}

	/**
	 * Static and synchronized, so concurrent monitors share one chain that is marked connected.
	 * The response processor thread starts first because the TCP client is built with it to hand
	 * over replies; the channel and stub then wrap that client. If any step throws, the flag stays
	 * false and the next call tries again.
	 */
	public static synchronized void VMPerfCreateMetricsagentRPCClient() {
		if (!metricsagent_connected) {
			logger.info("Creating new metrics agent tcp client");
			try {
				// Establish a connection with the server 
				resp_processor = new TcpRpcRespProcessor(); 
				resp_processor_thread = new Thread(resp_processor);  
				resp_processor_thread.start(); 
				metricsagent_tcp_client = new TcpClient(InetAddress.getByName("localhost"), 5009, resp_processor); 
				metricsagent_tcp_thread = new Thread(metricsagent_tcp_client);  
				metricsagent_tcp_thread.start(); 
				channel = new TcpRpcChannel(metricsagent_tcp_client); 
				metricsagent_client_rpc_stub = MetricsAgentRpc.MetricsListenerService.newStub(channel); 
				metricsagent_connected = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			logger.info("Reusing existing metrics agent tcp client");
		}
	}

	/**
	 * Offers every VM and host in the cloud's perf monitor lists to the Add methods, which skip
	 * entries already tracked, so repeated calls only add new ones. The Add methods take the same
	 * lock again, which Java's reentrant monitors allow.
	 */
	public void CheckforNewEntities() {

		synchronized(this) {
			Iterator node_it = cloud.perf_mon_vm_list.iterator();
			while (node_it.hasNext()) {
				InterestedEntity vm = (InterestedEntity)node_it.next();
				logger.info("VM :"+vm.mor.getVal());
				AddVMPerfParams(vm.mor, vm.uuid);
			}
			Iterator host_it = cloud.perf_mon_host_list.iterator();
			while (host_it.hasNext()) {
				InterestedEntity host = (InterestedEntity)host_it.next();
				logger.info("Host :"+host.mor.getVal());
				AddHostPerfParams(host.mor);
			}
		}

	}
	
	/**
	 * Adds a VM to entity_list once, matching existing entries by MOR type and value, ignoring
	 * case. If the MOR can't be resolved on the current session, or updateEntityPerfParams fails,
	 * nothing is added and the next CheckforNewEntities pass retries it. Any exception is recorded
	 * and also leaves the list unchanged.
	 */
	public void AddVMPerfParams(ManagedObjectReference vm, String vm_uuid) {

		synchronized(this) {
			try {
				boolean entity_found = false;
				EntityPerfInfo entity_info = null;
				Iterator it = entity_list.iterator();
				while (it.hasNext()) {
					EntityPerfInfo entity_list_node = (EntityPerfInfo)it.next();
					if ( entity_list_node.mor.getType().equalsIgnoreCase(vm.getType()) &&
							entity_list_node.mor.getVal().equalsIgnoreCase(vm.getVal())) {
						logger.info("Entity : "+vm.getVal()+" already present ");
						entity_found = true;
						entity_info = entity_list_node;
						break;
					}
				}

				if (entity_found) {
					return;
				}

				entity_info = new EntityPerfInfo();

				entity_info.mor = vm;
				// Per-entity message sequence; the first message sent for this entity carries 0.
				entity_info.seq_no = 0;
				entity_info.garbage_collect = false;

				ServerConnection sc = si.getServerConnection();
				entity_info.entity = MorUtil.createExactManagedEntity(sc, vm);
				if (entity_info.entity == null) {
					logger.info("Virtual Machine " + vm.getVal() + " cannot be found.");
					return;
				}
				// A MOR that doesn't resolve to a VirtualMachine throws ClassCastException here,
				// which the catch below records.
				VirtualMachine vm_obj = (VirtualMachine) entity_info.entity;
				logger.info("Entity : "+ entity_info.mor.getType() + ":" +entity_info.mor.get_value() +" Name : "+
						vm_obj.getName() + "UUID : " +vm_uuid);
				entity_info.uuid = vm_uuid;
				entity_info.name = vm_obj.getName();

				if (updateEntityPerfParams(entity_info)) {
					entity_list.add(entity_info);
				}
			} catch (Exception e) {
				VC_Mgr.storeException("Error Retrieving Performance Params for VM : "+vm.getVal(), e);
			}
		}
		
	}

	/**
	 * Only flags the matching entry; run() skips flagged entries when querying and removes them
	 * after its cycle, so the list is only shrunk inside run(). Matching is by type and value, so
	 * hosts work too, which RemoveHostPerfParams relies on.
	 */
	public void RemoveVMPerfParams(ManagedObjectReference mor) {
		synchronized(this) {
			Iterator it = entity_list.iterator();
			while (it.hasNext()) {
				EntityPerfInfo entity_list_node = (EntityPerfInfo)it.next();
				if ( entity_list_node.mor.getType().equalsIgnoreCase(mor.getType()) &&
						entity_list_node.mor.getVal().equalsIgnoreCase(mor.getVal())) {
					logger.info("Entity : "+mor.getVal()+" present. Need to remove it ");
					entity_list_node.garbage_collect = true;
					break;
				}
			}
		}
	}

	/**
	 * Same flow as AddVMPerfParams, except that the name comes from the resolved entity and the
	 * UUID is looked up through VC_Mgr from the cloud UUID and the host's MOR value.
	 */
	public void AddHostPerfParams(ManagedObjectReference host) {
		synchronized(this) {
			try {
				boolean entity_found = false;
				EntityPerfInfo entity_info = null;
				Iterator it = entity_list.iterator();
				while (it.hasNext()) {
					EntityPerfInfo entity_list_node = (EntityPerfInfo)it.next();
					if ( entity_list_node.mor.getType().equalsIgnoreCase(host.getType()) && 
							entity_list_node.mor.getVal().equalsIgnoreCase(host.getVal())) {
						logger.info("Entity : "+host.getVal()+" already present ");
						entity_found = true;
						entity_info = entity_list_node;
						break;
					}
				}

				if (entity_found) {
					return;
				}

				entity_info = new EntityPerfInfo();

				entity_info.mor = host;
				entity_info.garbage_collect = false;

				ServerConnection sc = si.getServerConnection();
				entity_info.entity = MorUtil.createExactManagedEntity(sc, host);

				if (entity_info.entity == null) {
					logger.info("Host " + host.getVal() + " cannot be found.");
					return;
				}

				entity_info.name = entity_info.entity.getName();
				entity_info.uuid = VC_Mgr.RetrieveUUID(cloud_uuid, host.getVal());	
				logger.info("Entity : "+ entity_info.mor.getType() + ":" +entity_info.mor.get_value());

				if (updateEntityPerfParams(entity_info)) {
					entity_list.add(entity_info);
				}
			} catch (Exception e) {
				VC_Mgr.storeException("Error retrieving Perf Params for Host : "+host.getVal(), e);
			}
		}
	}

	public void RemoveHostPerfParams(ManagedObjectReference host) {
		RemoveVMPerfParams(host);
	}

	/**
	 * Fills the entity's refresh rate, available metric ids, the ids to query and one stats bucket
	 * per distinct counter. It returns false only when vCenter reports no available metrics, which
	 * keeps the entity out of entity_list. Errors from the two vCenter calls are recorded and the
	 * method goes on.
	 */
	public boolean updateEntityPerfParams(EntityPerfInfo entity_info) {

		PerfProviderSummary pps = null;
		try {
			pps = vCenter_perfMgr.queryPerfProviderSummary(entity_info.entity);
		} catch (RuntimeFault e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RuntimeFault for queryPerfProviderSummary", e);
		} catch (RemoteException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RemoteException for queryPerfProviderSummary", e);
		}
		// Refresh rate of the entity's provider in seconds; it is the interval for the metric
		// listing below and the intervalId of each later PerfQuerySpec.
		entity_info.refreshRate = pps.getRefreshRate();

		logger.info("Refresh Rate for Entity ("+entity_info.name+") : "+entity_info.refreshRate);

		try {
			entity_info.supported_pmis = vCenter_perfMgr.queryAvailablePerfMetric(	
					entity_info.entity, null, null, entity_info.refreshRate);
		} catch (RuntimeFault e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RuntimeFault for queryAvailablePerfMetric", e);
		} catch (RemoteException e) {
			VC_Mgr.storeException("vCenter :" + urlStr + " RemoteException for queryAvailablePerfMetric", e);
		}

		if (entity_info.supported_pmis == null) {
			logger.info("Entity : "+entity_info.name+" does not support stats for now  ");
			VC_Mgr.storeObjectError("Entity : "+entity_info.name+" does not have performance metrics");
			return false;
		}

		Vector<PerfMetricId> entity_perf_metrics = new Vector<PerfMetricId>();
		Vector<PerfMetricId> stats_buckets = new Vector<PerfMetricId>();

		for (PerfMetricId id : entity_info.supported_pmis) {

			// Turns a missing instance into the empty string, which parsePerfMetric compares with
			// equals("") to tell aggregate series from per-device ones.
			if (id.getInstance() == null) {
				id.setInstance("");
			}

			// Keeps the id once for each ipcis entry with the same key, so only wanted counters
			// are queried, across all their instances.
			for (PerfCounterInfo counter_info : ipcis) {
				if (id.getCounterId() == counter_info.getKey()) {
					entity_perf_metrics.add(id);
				}
			}

			// Buckets hold the first id seen per counter id, so a counter reported as an aggregate
			// plus two device instances gets one bucket. Buckets are built from every available
			// id, not only the wanted ones.
			boolean bucket_found = false;
			for (int bucket=0; bucket < stats_buckets.size(); bucket++) {
				PerfMetricId counterBucket = stats_buckets.get(bucket);
				if (counterBucket.getCounterId() == id.getCounterId()) {
					bucket_found = true;
					break;
				}
			}

			if (!bucket_found) {
				stats_buckets.add(id);
			}

		}

		entity_info.interested_pmis = new PerfMetricId[entity_perf_metrics.size()];
		for (int i=0; i< entity_info.interested_pmis.length; i++) {
			entity_info.interested_pmis[i]  = entity_perf_metrics.get(i);
			if (entity_info.interested_pmis[i].getInstance() == null) {
				entity_info.interested_pmis[i].setInstance("");
			}
		}

		// Each bucket starts at 0 in global mode and is named group_name_rollup. For example,
		// group cpu, name ready and rollup summation give cpu_ready_summation, the form
		// parsePerfMetric and the VmStats options compare against.
		entity_info.stats_counters = new PerfCounter[stats_buckets.size()];
		for (int i=0; i< entity_info.stats_counters.length; i++) {
			PerfCounter perfCounterBucket = new PerfCounter();
			perfCounterBucket.setCounterId(stats_buckets.get(i).getCounterId());
			perfCounterBucket.counterVal = 0;
			perfCounterBucket.counterInstance = PerfCounter.Instance.INSTANCE_GLOBAL;
			for (PerfCounterInfo counterinfo : pcis) {
				if (counterinfo.getKey() == stats_buckets.get(i).getCounterId()) {
					perfCounterBucket.counterName = counterinfo.getGroupInfo().getKey() + "_" +
						counterinfo.getNameInfo().getKey() + "_" +
						counterinfo.getRollupType();
					perfCounterBucket.metric_unit = counterinfo.getUnitInfo().getKey();
					// parsePerfMetric reads this type: "delta" counters are summed over samples
					// and all others are averaged.
					perfCounterBucket.counterType = counterinfo.getStatsType().toString();
					break;
				}
			}
			entity_info.stats_counters[i]  = perfCounterBucket;
		}

		logger.info("Entity : "+entity_info.name+" Supported Metric ID list size : "+entity_info.supported_pmis.length);
		logger.info("Entity : "+entity_info.name+" Pruned Metric ID list size : "+entity_info.interested_pmis.length);

		return true;
	}

	/**
	 * Touches the session with a server-clock call before querying. Failures are only recorded; a
	 * broken session then surfaces at queryPerf, which closes it.
	 */
	private void refreshVcenterSiConnection() {
		try {
			si.getServerClock();
		} catch (Exception e) {
			VC_Mgr.storeException("getServerClock() Exception ", e);
		}
	}

	/**
	 * One timer tick: ensures the shared RPC client, counts the tracked entities, queries them all
	 * in one request, forwards the results, then refreshes the entity list. With no tracked entity
	 * the query block is skipped, and so is the CheckforNewEntities call inside it.
	 */
	@Override
	public void run() {

		int             vCenter_poll_rate = 0;
		int		entity_list_size = 0;
		PerfEntityMetricBase pValues[] = null;

		VMPerfCreateMetricsagentRPCClient();

		synchronized(this) {
			entity_list_size = 0;
			Iterator it = entity_list.iterator();
			while (it.hasNext()) {
				EntityPerfInfo entity_list_node = (EntityPerfInfo)it.next();
				if (entity_list_node.interested_pmis != null) {
					entity_list_size++;
				}
			}
		}

		logger.info("Entity_list_size : "+entity_list_size);

		refreshVcenterSiConnection();	    

		// batch_size is the full count, so the range from 0 to batch_size covers every entry
		// counted above in a single request.
		batch_size = entity_list_size;
		last_batch_size = 0;
		vCenter_poll_rate = refreshRate;

		int start_index = 0;
		int end_index = start_index + batch_size;

		synchronized(this) {
			if (end_index-start_index > 0) {
				/* Check number of interested VM's : entity.interested_pmis is null, we are not interested in it */
				int num_vCenter_perf_req = 0;
				/* How many vCenter perf requests do we need to send */
				for (int perf_mon_idx=start_index; perf_mon_idx < end_index; perf_mon_idx++) {

					EntityPerfInfo entity_list_node = entity_list.get(perf_mon_idx);
					if (entity_list_node.garbage_collect) {
						logger.info("Garbage entity : "+entity_list_node.name+ "Ignoring");
						continue;
					}

					if (entity_list_node.interested_pmis == null) {
						continue;
					}

					num_vCenter_perf_req++;
				}

				// The counting pass and the filling loop below use the same two skip conditions,
				// so every slot of this array is filled exactly once.
				PerfQuerySpec[] qSpecArray = new PerfQuerySpec[num_vCenter_perf_req];

				int qSpec_index = 0;

				for (int perf_mon_idx=start_index; perf_mon_idx < end_index; perf_mon_idx++) {
					EntityPerfInfo entity_list_node = entity_list.get(perf_mon_idx);
					if (entity_list_node.garbage_collect) {
						logger.info("Garbage entity : "+entity_list_node.name+ "Ignoring");
						continue;
					}

					if (entity_list_node.interested_pmis == null) {
						continue;
					}

					// Asks for at most 3 samples at the entity's own refresh rate; for example, a
					// 20-second rate gives three samples spanning 60 seconds.
					PerfQuerySpec qSpec = createPerfQuerySpec(entity_list_node.entity,
							entity_list_node.interested_pmis, 3, entity_list_node.refreshRate);

					qSpecArray[qSpec_index++] = qSpec;
				}


				try {
					// si is null after a failed query in an earlier tick; reconnecting here lets
					// the monitor recover on the next tick.
					if (si == null) {
						if (!vCenterReconnect()) {
							logger.info("vCenterReconnect() failed. Retry after 60 secs");
							return;
						}
					}

					cloud.incrementPerfMonitorVersion();

					pValues = vCenter_perfMgr.queryPerf(qSpecArray);
				} catch (Exception e) {

					// Any query failure closes the session so the next tick reconnects; nothing is
					// parsed or sent for this tick.
					VC_Mgr.storeException("vCenter :" + urlStr + " RemoteException for queryPerf()", e);
					VMPerfCloseMonitor();
					return;
				}

				catch (OutOfMemoryError e) {
					// Running out of memory ends the whole process with status 1.
					logger.info("Out Of Memory");
					System.exit(1);
				}

				if (pValues != null) {
					parseCounterValues(pValues);
				}

				// Since batch_size equals the entity count, the check below holds after one batch
				// whenever the list was non-empty, so the tick ends inside it.
				start_index = end_index;

				/* Ok we are done monitoring all VMs */
				if ((start_index + batch_size) > entity_list_size) {

					// New entities are picked up only after the current results are sent, so they
					// are first queried on the next tick.
					CheckforNewEntities(); 

					/* After this time period, we need to send perf data for all our objects */

					entity_list_size = 0;
					// Flagged entries are collected first and removed after the iteration, because
					// removing through the list while iterating it would throw
					// ConcurrentModificationException.
					Vector<EntityPerfInfo> garbage_list = new Vector<EntityPerfInfo>();
					Iterator it = entity_list.iterator();
					while (it.hasNext()) {
						EntityPerfInfo entity_list_node = (EntityPerfInfo)it.next();
						if (entity_list_node.garbage_collect) {
							garbage_list.add(entity_list_node);
							continue;
						}
						if (entity_list_node.interested_pmis != null) {
							entity_list_size++;
						}
					}

					Iterator git = garbage_list.iterator();
					while (git.hasNext()) {
						EntityPerfInfo garbage_node = (EntityPerfInfo)git.next();
						logger.info("Removing garbage entity : "+ garbage_node.name);
						entity_list.remove(garbage_node);
					}
					garbage_list.clear();

					batch_size = entity_list_size;
					last_batch_size = 0;
					vCenter_poll_rate = refreshRate;

					// With batch_size 0 this falls back to last_batch_size, which was set to 0
					// just above.
					if (batch_size == 0) {
						batch_size = last_batch_size;
					}

					start_index = 0;
					end_index = start_index + batch_size;
					return;
				}

				end_index = start_index + batch_size;
				if (end_index > entity_list_size) {
					end_index = start_index + last_batch_size;
				}
			}
		}
	}

	/**
	 * Builds one per-entity query for up to maxSample of the most recent samples of the given
	 * metric ids, in the "normal" rather than CSV format, at the given interval in seconds.
	 */
	PerfQuerySpec
	createPerfQuerySpec(ManagedEntity me,
			PerfMetricId[] metricIds, int maxSample, int interval)
	{
		PerfQuerySpec qSpec = new PerfQuerySpec();
		qSpec.setEntity(me.getMOR());
		qSpec.setMaxSample(new Integer(maxSample));
		qSpec.setMetricId(metricIds);
		qSpec.setFormat("normal");
		qSpec.setIntervalId(new Integer(interval));

		return qSpec;
	}

	/**
	 * Matches each returned result to its tracked entity by MOR type and value, ignoring case;
	 * results with no match are ignored. For each match it folds the samples into buckets,
	 * refreshes guest disk usage and sends one message, in that order, since sending also resets
	 * each bucket's instance mode and zeroes the disk values.
	 */
	void parseCounterValues(PerfEntityMetricBase[] values)
	{
		for (int i=0; i<values.length; i++) {
			String entityDesc = values[i].getEntity().getType()+":"+values[i].getEntity().get_value();
			logger.info("Parse Counter Values for Entity:" + entityDesc);

			for (int j=0;j<entity_list.size();j++) {
				EntityPerfInfo entity_info = entity_list.get(j);
				if (entity_info.mor.getType().equalsIgnoreCase(values[i].getEntity().getType()) &&
						(entity_info.mor.get_value().equalsIgnoreCase(values[i].getEntity().get_value()))) {
					if (values[i] instanceof PerfEntityMetric) {
						parsePerfMetric(entity_info, (PerfEntityMetric)values[i]);
					}
					else {
						logger.info("UnExpected sub-type of PerfEntityMetricBase.");
					}
					retrieveVmDiskUsage(entity_info);
					logger.info("Time Stamp : "+entity_info.time_stamp);

					for (PerfCounter counter : entity_info.stats_counters) {
					}

					sendMetricsagentNotification(entity_info);
				}
			}
		}
	}

	/**
	 * Recomputes every bucket from this result: buckets are zeroed, each integer series adds its
	 * value to the bucket with the same counter id, and buckets fed by more than one device are
	 * averaged at the end. counterInstance is not reset here; sendMetricsagentNotification resets
	 * it after each send.
	 */
	void parsePerfMetric(EntityPerfInfo entity_info, PerfEntityMetric pem)
	{
		PerfMetricSeries[] vals = pem.getValue();
		PerfSampleInfo[] infos = pem.getSampleInfo();
		// The timestamp comes from the first sample. A result with no samples (e.g. a powered-off
		// VM) keeps the last one.
		if (infos != null && infos.length > 0) {
			entity_info.time_stamp = infos[0].getTimestamp().getTime() + "";

			logger.info("Sample time: "+ infos[0].getTimestamp().getTime()+ "Sample interval (sec): "
					+ infos[0].getInterval());
		}

		for (int counter=0; counter< entity_info.stats_counters.length; counter++) {
			entity_info.stats_counters[counter].counter_refreshed = false;
			entity_info.stats_counters[counter].counterVal = 0;
			entity_info.stats_counters[counter].num_device_instances = 0;
		}

		// vals can be null when no series came back; every bucket then stays at 0 and is reported
		// as not present below.
		for (int j=0; vals!=null && j<vals.length; ++j) {
			int counter_id = vals[j].getId().getCounterId();
			String device_instance_id = vals[j].getId().getInstance();
			for (int counter=0; counter< entity_info.stats_counters.length; counter++) {
				PerfCounter perfCounterBucket = entity_info.stats_counters[counter];
				if (perfCounterBucket.getCounterId() == counter_id) {
					if (vals[j] instanceof PerfMetricIntSeries)  {
						PerfMetricIntSeries val = (PerfMetricIntSeries) vals[j];
						long[] samples = val.getValue();

						// The first per-device series switches a global bucket to device mode and
						// drops whatever an aggregate series already added. Once in device mode,
						// aggregate series are skipped, so either order of series ends with the
						// device values only.
						if (!device_instance_id.equals("")) {
							if ( perfCounterBucket.counterInstance == PerfCounter.Instance.INSTANCE_GLOBAL) {
								perfCounterBucket.counterInstance = PerfCounter.Instance.INSTANCE_DEVICE;
								perfCounterBucket.counterVal = 0;
								perfCounterBucket.num_device_instances = 0;
							}
						} else {
							if ( perfCounterBucket.counterInstance == PerfCounter.Instance.INSTANCE_DEVICE) {
								continue;
							}
						}

						long received_counter_val = 0;

						// For example, samples 10, 20 and 30 sum to 60; a non-delta counter keeps
						// the mean 20, while a delta counter keeps 60.
						for (int k=0; k<samples.length; ++k) {
							received_counter_val += samples[k];
						}
						
						if (received_counter_val > 0 && !perfCounterBucket.counterType.equals("delta")) {
							received_counter_val = received_counter_val/samples.length;
						}

						// Ready and max-limited times are sums in milliseconds; for example, 1500
						// becomes round(1500/1000.0 * 100.0) = 150. The floating-point division
						// keeps fractions until the rounding.
						if (perfCounterBucket.counterName.equals("cpu_ready_summation") || 
							perfCounterBucket.counterName.equals("cpu_maxlimited_summation")) {
							received_counter_val = (Math.round(received_counter_val/1000.0 * 100.0)); // times 100 because percentage
						}

						// vCenter percentages arrive in hundredths of a percent, so 2534 becomes
						// 25 after integer division.
						if (perfCounterBucket.metric_unit.equals("percent")) {
							received_counter_val = received_counter_val/100;
						}

						// Multiplying kiloBytesPerSecond by 8 gives kilobits per second; for
						// example, 100 becomes 800.
						if (perfCounterBucket.metric_unit.equals("kiloBytesPerSecond")) {
							received_counter_val = received_counter_val * 8; // Convert bytes to bits
						}

						perfCounterBucket.counterVal += received_counter_val;
						perfCounterBucket.num_device_instances++;
					}

					// Set for any matching series, including non-integer ones, so only counters
					// with no series at all are reported missing below.
					perfCounterBucket.counter_refreshed = true;
				}
			}
		}

		for (int counter=0; counter< entity_info.stats_counters.length; counter++) {
			PerfCounter perfCounterBucket = entity_info.stats_counters[counter];
			if (perfCounterBucket.counter_refreshed == false) {
				VC_Mgr.storeObjectError("Entity : "+entity_info.name+" Counter : "+perfCounterBucket.counterName+" not present");
			}

			// Averages over devices; for example, two devices with 800 and 400 give 1200/2 = 600.
			// A single series or a zero total is left as summed.
			if (perfCounterBucket.counterVal > 0 && perfCounterBucket.num_device_instances > 1) {
				perfCounterBucket.counterVal = perfCounterBucket.counterVal/perfCounterBucket.num_device_instances;
				perfCounterBucket.num_device_instances = 0;
			}
		}
	}

	/**
	 * Builds each counter's group_name_rollup name and copies the counter into ipcis when it
	 * matches an interested name, ignoring case, stopping at the first match.
	 */
	void parsePerfCounters(PerfCounterInfo[] pcis)
	{
		logger.info("Supported Counters from vCenter : ");
		for (int i=0; pcis!=null && i<pcis.length; ++i) {
			
			String perfCounter = pcis[i].getGroupInfo().getKey() + "_" + pcis[i].getNameInfo().getKey() + "_" +
				pcis[i].getRollupType() ;

			logger.info("\nKey:"+pcis[i].getKey());
			logger.info("PerfCounter:"+perfCounter);
			logger.info("Level:"+pcis[i].getLevel());
			logger.info("StatsType:"+pcis[i].getStatsType());
			logger.info("UnitInfo:"+pcis[i].getUnitInfo().getKey());
			for (String counter : vCenter_interested_counters) {
				if (counter.equalsIgnoreCase(perfCounter)) {
					PerfCounterInfo newPerfCounter = new PerfCounterInfo();

					newPerfCounter.setKey(pcis[i].getKey());
					newPerfCounter.setGroupInfo(pcis[i].getGroupInfo());
					newPerfCounter.setNameInfo(pcis[i].getNameInfo());
					newPerfCounter.setRollupType(pcis[i].getRollupType());
					newPerfCounter.setLevel(pcis[i].getLevel());
					newPerfCounter.setStatsType(pcis[i].getStatsType());
					newPerfCounter.setUnitInfo(pcis[i].getUnitInfo());

					ipcis.add(newPerfCounter);
					logger.info("Saved Counter : "+perfCounter+" in local interested list");
					break;
				}
			}
		}
	}

	/**
	 * Runs only for VirtualMachine entities and stores the used share of the first four guest
	 * disks as whole percent; further disks are ignored. For example, capacity 200 with 50 free
	 * gives 150/200.0*100 = 75. Zero capacity and zero free give NaN, which the cast turns into 0.
	 * Any exception is only logged and leaves the fields as they were.
	 */
	void retrieveVmDiskUsage(EntityPerfInfo entity) {
		try {
			double usage = 0;
			logger.info(entity.name + " MOR type :"+entity.mor.getType());
			if (!entity.mor.getType().equalsIgnoreCase("VirtualMachine")) {
				return;
			}

			VirtualMachine vm = (VirtualMachine) entity.entity;

			GuestInfo guest = vm.getGuest();
			if (guest == null) {
				return;
			}

			GuestDiskInfo disk_info[] = guest.getDisk();
			if (disk_info != null) {
				for (int i=0; i<disk_info.length; i++) {
					GuestDiskInfo disk = disk_info[i];
					usage =( disk.getCapacity() - disk.getFreeSpace()) / (1.0 * disk.getCapacity()) * 100;
					if (i == 0) {
						entity.disk1_usage = (long)usage;
						logger.info("Capacity : "+disk.getCapacity() + " Free : "+disk.getFreeSpace() +
								" Disk1 usage : "+entity.disk1_usage);
					}
					if (i == 1) {
						entity.disk2_usage = (long)usage;
						logger.info("Capacity : "+disk.getCapacity() + " Free : "+disk.getFreeSpace() +
								" Disk2 usage : "+entity.disk2_usage);
					}
					if (i == 2) {
						entity.disk3_usage = (long)usage;
						logger.info("Capacity : "+disk.getCapacity() + " Free : "+disk.getFreeSpace() +
								" Disk3 usage : "+entity.disk3_usage);
					}
					if (i == 3) {
						entity.disk4_usage = (long)usage;
						logger.info("Capacity : "+disk.getCapacity() + " Free : "+disk.getFreeSpace() +
								" Disk4 usage : "+entity.disk4_usage);
					}
				}
			}
		} catch (Exception e) {
			logger.info("Could not retrieve VM Disk Info");
		}
	}


	/**
	 * Shared by every send, and each invocation is treated as a failed notification. The current
	 * TCP client thread is interrupted and joined, then a new thread starts on the same TcpClient
	 * object, so the existing channel and stub keep referring to it.
	 */
	static RpcCallback<Common.VoidResponse> MetricsagentNotificationCb = new RpcCallback<Common.VoidResponse>() { 

		public void run(Common.VoidResponse arg0) { 
			logger.info("=====================================================================================");
			logger.info("MetricsagentNotificationCb invoked. Error while sending notification to Metrics Agent"); 
			logger.info("=====================================================================================");
			logger.info("Trying to establish TCP connection with Metrics Agent again!!");

			metricsagent_tcp_thread.interrupt();
			try {
				metricsagent_tcp_thread.join();
			} catch (InterruptedException e) {
				VC_Mgr.storeException("InterruptedException ", e);
			}
			metricsagent_tcp_thread = new Thread(metricsagent_tcp_client); 
			metricsagent_tcp_thread.start();
		} 
	};


	/**
	 * Builds one MetricsAgentMessage for the entity and sends it asynchronously through the shared
	 * stub, with MetricsagentNotificationCb as the callback. Exceptions, for example from calling
	 * the stub before the shared client was created, are recorded, and the entity's values are not
	 * sent this tick.
	 */
	void sendMetricsagentNotification(EntityPerfInfo entity_info) {

		try {

			TcpClientRpcController rpc_controller = new TcpClientRpcController(metricsagent_client_rpc_stub);

			MetricsAgentRpc.MetricsAgentMessage.Builder  metricsagentmessage = MetricsAgentRpc.MetricsAgentMessage.newBuilder();

			// Seconds since the epoch, truncated to int. Two sends for one entity within the same
			// second carry equal timestamps, which is only logged.
			metricsagentmessage.setTimestamp((int)(System.currentTimeMillis()/1000));
			if (metricsagentmessage.getTimestamp() == entity_info.prev_timestamp) {
				logger.info("Prev Timestamp :"+entity_info.prev_timestamp+"same for VM :"+entity_info.name);
			}
			entity_info.prev_timestamp = metricsagentmessage.getTimestamp();
			logger.info("Seq No : "+entity_info.seq_no+" Timestamp : "+metricsagentmessage.getTimestamp()+ " Obj UUID : "+entity_info.uuid);
			// Post-increment: the message carries the current number, and the entity's next
			// message gets one more.
			metricsagentmessage.setSeqNo(entity_info.seq_no++);
			// The VM entity type is used for host entities as well.
			metricsagentmessage.setEntity(Options.MetricsEntityType.VM_METRICS_ENTITY);
			metricsagentmessage.setEntityId(entity_info.uuid);

			MetricsAgentRpc.VmStats.Builder  stats = metricsagentmessage.getVmStatsBuilder();

			stats.setNodeObjId("AGGREGATED/AGGREGATED");
			synchronized(this) {
				// Maps refreshRate in seconds: 300 to five minutes, 3600 to one hour, and 60 or
				// any other value to one minute.
				switch(refreshRate) {
					case    300:
						stats.setMetricPeriod(Options.MetricPeriod.METRIC_PERIOD_5MINUTE);
						break;

					case     60:
						stats.setMetricPeriod(Options.MetricPeriod.METRIC_PERIOD_1MINUTE);
						break;

					case   3600:
						stats.setMetricPeriod(Options.MetricPeriod.METRIC_PERIOD_1HOUR);
						break;

					default:
						stats.setMetricPeriod(Options.MetricPeriod.METRIC_PERIOD_1MINUTE);
				}
			}
			stats.setHypervisor(Common.Hypervisor.VMWARE_ESX);

			String perfCounterString = entity_info.name;

			Descriptors.Descriptor vmstatsDescriptor = MetricsAgentRpc.VmStats.Builder.getDescriptor(); 
			List<Descriptors.FieldDescriptor> fieldDescriptors = vmstatsDescriptor.getFields(); 
			// Fills each VmStats field whose vmware option name equals a bucket name, ignoring
			// case, even when the value is 0; only non-zero values go into the log line. The
			// bucket is put back into global mode so the next parsePerfMetric starts fresh.
			for (Descriptors.FieldDescriptor field : fieldDescriptors) {      
				DescriptorProtos.FieldOptions fieldOptions = field.getOptions(); 
				Options.MetricsProviderHypervisor hypervisor_option = fieldOptions.getExtension(Options.metricsHypervisor); 
				String option_name = hypervisor_option.getVmware();
				for (PerfCounter stats_value :  entity_info.stats_counters) {
					if (!stats_value.counterName.equalsIgnoreCase(option_name)) {
						continue;
					}
					if (stats_value.counterVal > 0) {
						perfCounterString = (perfCounterString + " "+option_name+":"+stats_value.counterVal); 
					}
					stats.setField(field, stats_value.counterVal);
					stats_value.counterInstance = PerfCounter.Instance.INSTANCE_GLOBAL;
					break;
				}
			}

			// Disk usage is sent only when above 0 and is then zeroed, so a value isn't resent if
			// the next disk read fails.
			if (entity_info.mor.getType().equalsIgnoreCase("VirtualMachine")) {
				logger.info("About to set the Disk Usage");
				if (entity_info.disk1_usage > 0) {
					stats.setDisk1Usage(entity_info.disk1_usage);
					entity_info.disk1_usage = 0;
				}
				if (entity_info.disk2_usage > 0) {
					stats.setDisk2Usage(entity_info.disk2_usage);
					entity_info.disk2_usage = 0;
				}
				if (entity_info.disk3_usage > 0) {
					stats.setDisk3Usage(entity_info.disk3_usage);
					entity_info.disk3_usage = 0;
				}
				if (entity_info.disk4_usage > 0) {
					stats.setDisk4Usage(entity_info.disk4_usage);
					entity_info.disk4_usage = 0;
				}
			}

			MetricsAgentRpc.MetricsAgentMessage req = metricsagentmessage.build();
			logger.info(perfCounterString);
			metricsagent_client_rpc_stub.metricsUpdate(rpc_controller, req, MetricsagentNotificationCb);

		} catch (Exception e) { 
			VC_Mgr.storeException("sendMetricsagentNotification : Exception ", e);
		}
	}
}
