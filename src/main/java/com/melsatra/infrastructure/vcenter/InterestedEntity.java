package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.ManagedObjectReference;

public class InterestedEntity {
	public ManagedObjectReference mor;		// Entity ManagedObjectReference
	public String uuid;						// Entity uuid
	public int ref_count;		// number of people referencing this entity for
							//	performance tracking
}
