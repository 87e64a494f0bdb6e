/*
 * Field bag with package-private fields and no methods, tying a managed entity and its reference
 * to refresh rate, sequence and timestamp counters, supported and chosen metric ids, counters and
 * four disk usage totals.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.mo.ManagedEntity;

public class EntityPerfInfo {
	String name;
	String uuid;
	String time_stamp;
	ManagedEntity entity;
	ManagedObjectReference mor;
	int refreshRate;
	int seq_no;
	boolean garbage_collect;
	int prev_timestamp;
	PerfMetricId supported_pmis[];
	PerfMetricId interested_pmis[];
	PerfCounter stats_counters[];
	
	long disk1_usage;
	long disk2_usage;
	long disk3_usage;
	long disk4_usage;
}
