/*
 * Finds the host named by the HostName field under the given root folder and searches its networks
 * for one whose name matches seMgmtNw, ignoring case. A matching distributed portgroup is returned
 * before a matching standard vSwitch network. When neither matches, or when any step throws, the
 * method returns null; exceptions are recorded through VC_Mgr.storeException. sethost must be
 * called first.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServiceInstance;

import org.apache.log4j.Logger;

public class VCMgrRetrieveHostMgmtNetwork
{
	String HostName; 
	static Logger logger = Logger.getLogger(VCMgrRetrieveHostMgmtNetwork.class.getName());
	
	public String gethost() 
	{
		return HostName;
	}

	public void sethost(String HostName) 
	{
		this.HostName=HostName;
	}

	public Network RetrieveHostMgmtNetwork(ServiceInstance si, Folder rootFolder, String seMgmtNw) throws Exception
	{
		try
		{
			int j;
			Network[] host_networks;
			Network nw=null;Network dvpg = null;Network vSwitch_nw = null;
			// If no host has this name, host is null and getNetworks throws; the catch turns that
			// into a null return.
			HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", HostName);
			host_networks=host.getNetworks();
			for (j = 0; j < host_networks.length; j++)
			{
				nw=host_networks[j];
				if(nw!=null)
				{
					// When several networks of the same kind match, the later one in the host's
					// list replaces the earlier.
					if(nw.getName().equalsIgnoreCase(seMgmtNw))
					{
						if (nw instanceof DistributedVirtualPortgroup)
							dvpg = nw;
						else
							vSwitch_nw = nw;
					}
				}
			}
			// a matching distributed portgroup takes precedence over a vSwitch network
			if (dvpg!=null)
				return dvpg;
			if (vSwitch_nw==null)
			{
				return null;
			}
			else
				return vSwitch_nw;
		}
		catch (Exception  e1) 
		{
			VC_Mgr.storeException("Could not retrieve Host networks",e1);
		}
		return null;
	}
}
