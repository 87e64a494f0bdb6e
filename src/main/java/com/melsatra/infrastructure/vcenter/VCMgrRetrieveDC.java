/*
 * Logs in to a vCenter and lists its datacenters by creating a container view of every Datacenter
 * under the root folder and registering a property filter on their "name" property. It then reads
 * updates from the property collector in batches until none remain. Each Datacenter object update
 * becomes a DCInfo appended to a shared vector, which is returned as an array.
 * InitializeVCenterConnection must succeed before RetrieveDCs, because it sets the collector, view
 * manager, root folder and vector. RetrieveDCs logs out on each exit path, so one connection
 * serves one retrieval.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.ContainerView;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.ViewManager;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * retrieve datacenters
 */
public class VCMgrRetrieveDC extends vCenterObj
{
	String vCenterUrl;
	String urlStr;
    private ServiceInstance si;
    private Folder rootFolder;
	static Logger logger = Logger.getLogger(VCMgrRetrieveDC.class.getName());
	private ViewManager vCenterViewManager;
	PropertyCollector sipc;
	/**
	 * Created afresh by each successful InitializeVCenterConnection; parseDCUpdate appends to it
	 * and RetrieveDCs copies it out, so entries from earlier calls on the same connection would
	 * remain.
	 */
	Vector<DCInfo> dcVector;
	
	
	@Override
	public boolean InitializeVCenterConnection(String serviceUrlStr, String Name, String Password)
	{
        this.urlStr = serviceUrlStr;
		try 
		{
			// On any failure, such as a malformed URL or a rejected login, false is returned and
			// the collector, view manager and vector stay unset.
			si = new ServiceInstance(new URL(serviceUrlStr), Name, Password, false);
	        VC_Mgr.vCenterSetSiTimeout(si);
		}
		catch(Exception e)
		{
	        logger.info("ServiceInstance() Error..." + e.toString());
			return false;
		}
		sipc = si.getPropertyCollector();
		vCenterViewManager = si.getViewManager();
        rootFolder = si.getRootFolder();
		dcVector = new Vector<DCInfo>();
		return true;
	}

	public void CloseVcenterConnection()
	{
		si.getServerConnection().logout();
	}

    @Override
    public Object[] RetrieveDCs(String vCenterUrl) throws Exception
	{
		try
		{
	        ContainerView Datacenter_cv = null;
		    this.vCenterUrl = vCenterUrl;
			try
			{
		        // The recursive flag makes the view include datacenters nested in subfolders, not
		        // only direct children of the root folder.
		        Datacenter_cv = vCenterViewManager.createContainerView(rootFolder, new String [] {"Datacenter",}, true);
			}
			catch(Exception e)
			{
				VC_Mgr.storeException("vCenter :" + urlStr + "Exception", e);
				CloseVcenterConnection();
				return null;
			}
			PropertyFilterSpec cv_pfs = new PropertyFilterSpec();
	        cv_pfs.setObjectSet(new ObjectSpec[] {VC_Mgr.createObjSpec(Datacenter_cv)});
	        cv_pfs.setPropSet(new PropertySpec[] {VC_Mgr.createPropSpec("Datacenter", new String[] { "name" , })});
	        // An empty version asks the collector for the full current state; each later call
	        // passes the version it last received, so only newer changes come back.
	        String ver = "";
	        try
	        {
	        	sipc.createFilter(cv_pfs, true);
	        }
	        catch(Exception e)
	        {
				VC_Mgr.storeException("vCenter :" + urlStr + "Exception createFilter()", e);
				CloseVcenterConnection();
	        	return null;
	        }
	        WaitOptions woptions = new WaitOptions();
	        // A zero wait makes each call return at once, with pending updates or with null when
	        // there are none. With at most 50 objects per batch, 120 datacenters arrive as batches
	        // of 50, 50 and 20, and the fourth call's null ends the loop.
	        woptions.setMaxWaitSeconds(0);
	        woptions.setMaxObjectUpdates(50);
	        UpdateSet uSet = null;
	        for(;;)
	        {
	        	try
				{
					logger.info("Ver : " + ver);
					uSet = sipc.waitForUpdatesEx(ver, woptions);
				} 
				catch (RemoteException e1)
				{
					VC_Mgr.storeException("Exception : ", e1);
					// A remote failure ends the loop but keeps the datacenters already collected,
					// so a partial list is still returned.
					break;
				}
				if (null == uSet)
				{
					break;
				}
				ver = uSet.getVersion();
				parseDCUpdate(uSet);
	        }
	        Object[] DCs = dcVector.toArray();
	        logger.info("Num DCs : " + DCs.length);
			CloseVcenterConnection();
	        return DCs;
		}
		catch(Exception e)
		{
			CloseVcenterConnection();
			throw e;
		}
	}
    private void parseDCUpdate(UpdateSet uSet)
    {
      //check for values of interest only
      ServerConnection sc = this.si.getServerConnection();
      // Each filter update carries the object changes seen by one registered filter.
      PropertyFilterUpdate[] pfu = uSet.getFilterSet();
      for (int i = 0; i < pfu.length; i++)
      {
        ObjectUpdate[] ous = pfu[i].getObjectSet();
        for (int j = 0; (ous != null) && (j < ous.length); j++)
        {
          ManagedObjectReference obj_mor = new ManagedObjectReference();
          // The kind distinguishes objects entering, leaving or being modified within the filter's
          // view.
          String notification_type = ous[j].getKind().toString();
          obj_mor.setType(ous[j].getObj().getType());
          obj_mor.setVal(ous[j].getObj().get_value());
          if (obj_mor.getType().equalsIgnoreCase("Datacenter"))
          {
        	DCInfo dcInfo = new DCInfo();
        	dcInfo.setdcManagedObjectId(obj_mor.getVal());
        	dcInfo.setNotification(notification_type);
        	// A departing datacenter can no longer be read from the server, so it keeps this
        	// placeholder name together with its id and the "leave" kind.
        	dcInfo.setdcName("DELETE");
        	if(notification_type.equals("leave"))
        	{
        		dcVector.add(dcInfo);
        	}
        	else
        	{
              // Wraps the reference in a Datacenter bound to the open connection; getName then
              // reads the current name from the server.
              Datacenter dc = (Datacenter)MorUtil.createExactManagedEntity(sc, ous[j].getObj());
              dcInfo.setdcName(dc.getName());
              dcVector.add(dcInfo);
        	}
          }
        }
      }
    }
}
