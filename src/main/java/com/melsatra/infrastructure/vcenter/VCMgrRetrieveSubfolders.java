/*
 * Logs in to a vCenter with the shared timeout setting and offers a logout through the same
 * ServiceInstance. getSubfolders returns null for every argument, so callers must handle a null
 * result.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

import org.apache.log4j.Logger;

/*
 * retrieve Subfolders
 */
public class VCMgrRetrieveSubfolders 
{
    private ServiceInstance si;
	static Logger logger = Logger.getLogger(VCMgrRetrieveSubfolders.class.getName());
	
	/**
	 * Returns false and leaves si unset if the URL is malformed or the login fails;
	 * CloseVcenterConnection needs a successful call here first.
	 */
	public boolean InitializeVCenterConnection(String serviceUrlStr, String Name, String Password)
	{
		try 
		{
			si = new ServiceInstance(new URL(serviceUrlStr), Name, Password, false);
	        VC_Mgr.vCenterSetSiTimeout(si);
		}
		catch(Exception e)
		{
	        logger.info("ServiceInstance() Error..." + e.toString());
			return false;
		}
		return true;
	}

	public void CloseVcenterConnection()
	{
		si.getServerConnection().logout();
	}

    public SubfolderInfo[] getSubfolders(String dc_name, String folder_name) throws Exception
	{
		return null;
	}
}
