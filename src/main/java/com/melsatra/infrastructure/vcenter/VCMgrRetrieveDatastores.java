/*
 * Logs in to a vCenter with the shared timeout setting and, in getRemoteDatastores, copies a
 * vector of DatastoreInfo into an array, then logs out. InitializeVCenterConnection must return
 * true first, since both paths of getRemoteDatastores log out through the stored ServiceInstance.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * retrieve Datastores
 */
public class VCMgrRetrieveDatastores 
{
    private ServiceInstance si;
	static Logger logger = Logger.getLogger(VCMgrRetrieveDatastores.class.getName());
	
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

    public DatastoreInfo[] getRemoteDatastores(String dc_name) throws Exception
	{
		try
		{
	    	DatastoreInfo ds_info;
	    	// nothing is collected yet, so the returned list is empty
	    	Vector<DatastoreInfo> ds_vector = new Vector<DatastoreInfo>();
		    // The array is sized from the vector, so the copy loop fills every slot.
		    DatastoreInfo[] datastore_list = new DatastoreInfo[ds_vector.size()];
		    for(int i=0; i < ds_vector.size();i++)
		    {
		    	ds_info = ds_vector.get(i);
		    	datastore_list[i] = ds_info;
		    }
	    	// Logging out before returning makes the connection single-use; another call needs a
	    	// new InitializeVCenterConnection.
	    	CloseVcenterConnection();
	        return datastore_list;
		}
		catch(Exception e)
		{
			// The session is closed before the exception is rethrown, so the caller does not need
			// to log out on failure.
			CloseVcenterConnection();
			throw e;
		}
	}
}
