/*
 * Implements every vCenter operation without doing any connection or VM work. Both initializers
 * return success (true and SEVM_SUCCESS) whatever URL and credentials they get. All other methods
 * return null. A caller must null-check their results before using them.
 */
package com.melsatra.infrastructure.vcenter;

import com.melsatra.protobuf.ViMgrCommon;

public class vCenterObj  implements vCenterInterface {

	@Override
	public boolean InitializeVCenterConnection(String urlStr, String uName,
			String uPassword) {
		// The URL, user name and password are ignored, so any input, null included, reports
		// success.
		return true;
	}
	@Override
	public ViMgrCommon.VCENTER_MGR_STATUS InitializeCreateSEVMVCenterConnection(String urlStr, String uName,
			String uPassword) {
		return ViMgrCommon.VCENTER_MGR_STATUS.SEVM_SUCCESS;
	}
	@Override
	public String ValidateVcenterConnection(String urlStr, String uName,
			String uPassword) throws Exception {
		// Returns null for any input, so no validation result or error text comes back.
		return null;
	}
	@Override
	public Object[] RetrieveDCs(String vCenterUrl) throws Exception {
		return null;
	}
	@Override
	public ViMgrCommon.VCENTER_MGR_STATUS vmWareCreateAVISEfromOVF() throws Exception {
		return null;
	}
	@Override
	public ViMgrCommon.VCENTER_MGR_STATUS vmWareModifyvNic() throws Exception {
		return null;
	}
	@Override
	public String DeleteVM(String vmName) throws Exception {
		return null;
	}
	@Override
	public String VmPowerChange(String vmName, String operation)
			throws Exception {
		return null;
	}
	@Override
	public ViMgrCommon.VCENTER_MGR_STATUS SetMgmtIpSEVM() throws Exception {
		return null;
	}
	@Override
	public ViMgrCommon.VCENTER_MGR_STATUS ModifyMgmtIpSEVM() throws Exception {
		return null;
	}
}
