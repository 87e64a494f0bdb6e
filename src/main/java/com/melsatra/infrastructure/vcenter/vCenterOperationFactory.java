/*
 * Maps each operation kind to a new vCenterInterface object of the matching VCMgr class, or to
 * null for kinds that have no case. Each call constructs a new instance.
 */
package com.melsatra.infrastructure.vcenter;

public class vCenterOperationFactory {

	/**
	 * Fourteen kinds are declared, and eight of them have a case in the switch below.
	 */
	public enum vCenterOperation{
		RETRIEVE_DCS,RETRIEVE_HOSTS,RETRIEVE_CLUSTERS,RETRIEVE_VMS,RETRIEVE_PGS,RETRIEVE_DVS_IN_DC,
		RETRIEVE_PG_IN_DVS,VALIDATE_VCENTER,CREATE_SEVM,DELETE_SEVM,SET_MGMT_IP_SEVM,MODIFY_MGMT_IP_SEVM,
		MODIFY_VNIC,POWER_CHANGE;
	}
	
	public static vCenterInterface createVCenterOperation(vCenterOperation operation_type){
		
		// A null operation_type makes this switch throw NullPointerException.
		switch(operation_type)
		{
		case  RETRIEVE_DCS:
			return new VCMgrRetrieveDC();
		case VALIDATE_VCENTER:
			return new VCMgrValidateVcenter();
		case CREATE_SEVM:
			return new VCMgrCreateVMFromOVAParams();
		case SET_MGMT_IP_SEVM:
			return new VCMgrSetMgmtIPSeVM();
		case MODIFY_MGMT_IP_SEVM:
			return  new VCMgrModifyMgmtIPSeVM();
		case DELETE_SEVM:
			return  new VCMgrDeleteVM();
		case MODIFY_VNIC:
			return  new VCMgrModifyvNicForVM();
		case POWER_CHANGE:
			return  new VCMgrVMPowerChange();
		// Six kinds reach this branch, for example RETRIEVE_HOSTS and RETRIEVE_PG_IN_DVS, so a
		// returned null must be checked before use.
		default:
			return null;
		}
	}
}
