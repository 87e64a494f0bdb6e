/*
 * Extends the library's PerfMetricId with a counter's value, name, type, unit, instance kind,
 * refreshed flag and device instance count, all package-private fields.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.PerfMetricId;

public class PerfCounter extends PerfMetricId{
	public enum Instance {
		INSTANCE_GLOBAL,
		INSTANCE_DEVICE
	};
	
	long counterVal;
	String counterName;		
	String counterType;
	Instance counterInstance;
	String metric_unit;
	boolean counter_refreshed;
	int num_device_instances;		
	
	void PerfCounter() {
		this.num_device_instances = 0;
		this.counterVal = 0;
	}
}
