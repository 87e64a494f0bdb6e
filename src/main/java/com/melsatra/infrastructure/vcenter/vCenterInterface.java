/*
 * Declares the vCenter operations that implementations must provide: connection setup and
 * validation, datacenter retrieval, and VM creation, deletion, vNIC change, power change and
 * management-IP setting.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon;

public interface vCenterInterface {


	/**
	 * There are two connection initializers: this one reports only a boolean, and the one below
	 * reports a VCENTER_MGR_STATUS value.
	 */
	boolean InitializeVCenterConnection(String urlStr,String Name, String Password);
	ViMgrCommon.VCENTER_MGR_STATUS InitializeCreateSEVMVCenterConnection(String urlStr,String Name, String Password);
	
	
	String ValidateVcenterConnection(String urlStr, String uName,
			String uPassword) throws Exception;

	Object[] RetrieveDCs(String vCenterUrl) throws Exception;

	ViMgrCommon.VCENTER_MGR_STATUS vmWareCreateAVISEfromOVF() throws Exception;

	String DeleteVM(String vmName) throws Exception;

	ViMgrCommon.VCENTER_MGR_STATUS vmWareModifyvNic() throws Exception;

	String VmPowerChange(String vmName, String operation) throws Exception;

	ViMgrCommon.VCENTER_MGR_STATUS SetMgmtIpSEVM() throws Exception;

	ViMgrCommon.VCENTER_MGR_STATUS ModifyMgmtIpSEVM() throws Exception;

}
