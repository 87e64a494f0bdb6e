/*
 * Runs as a background thread that reports the upload percentage to an HttpNfcLease every
 * updateInterval milliseconds, while another thread supplies that percentage through setPercent.
 * Both sides share progressPercent under this object's monitor, and each pass reports it, sleeps
 * with the monitor released, then checks whether it moved. The loop calls StopVcenterUpload on
 * create_ova and ends when the lease is no longer ready or after more than 200 exceptions, and it
 * returns when one of its sleeps is interrupted.
 */
package com.melsatra.infrastructure.vcenter;

import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.mo.HttpNfcLease;

import org.apache.log4j.Logger;

public class VIMgrLeaseProgressUpdater extends Thread {

	/**
	 * The stuck counter resets only when progress moves, so the 51st unchanged check in a row
	 * calls StopVcenterUpload, and so does each unchanged check after it.
	 */
	private int NUM_PERIODS = 50;

	private HttpNfcLease httpNfcLease = null;
	private VCMgrCreateVMFromOVAParams create_ova = null;
	private volatile int progressPercent = 0;
	private int updateInterval;
	private int num_stuck_periods = 0;
	static Logger logger = Logger.getLogger(VIMgrLeaseProgressUpdater.class.getName());
	  

	public VIMgrLeaseProgressUpdater(HttpNfcLease httpNfcLease, VCMgrCreateVMFromOVAParams create_ova, int updateInterval) {
		this.httpNfcLease = httpNfcLease;
		this.updateInterval = updateInterval;
		this.create_ova = create_ova;
	}

	public void run() {
		int lastProgressPercent = 0;
		int num_exceptions = 0;
		while (true) {
			try {
				synchronized (this) {
					lastProgressPercent = progressPercent;
					if (!httpNfcLease.getState().equals(HttpNfcLeaseState.ready)){
						logger.info("Http lease state : " + HttpNfcLeaseState.ready.toString());
						this.create_ova.StopVcenterUpload();
						Thread.sleep(updateInterval);
						break;
					}
					httpNfcLease.httpNfcLeaseProgress(progressPercent);
					if (lastProgressPercent != progressPercent)
						logger.info("progressPercent changed by vCenter");
				}

				// Sleeping outside both synchronized blocks lets setPercent change progressPercent
				// during the wait, which the second block then detects.
				Thread.sleep(updateInterval);

				synchronized (this) {
					if (lastProgressPercent != progressPercent)
						num_stuck_periods = 0;
					if (lastProgressPercent == progressPercent) {
						logger.info("lastProgressPercent : " + lastProgressPercent + " Progress Percent : " + progressPercent + " for " + this.create_ova.vmName);
						num_stuck_periods++;
						if(num_stuck_periods > NUM_PERIODS)
							this.create_ova.StopVcenterUpload();
					}
				}

			} catch (InterruptedException ie) {
				logger.info("Getting out of Lease Updater for " + this.create_ova.vmName);
				return;
			} catch (Exception e) {
				VC_Mgr.storeException("Lease Updater Exception ", e);
				// num_exceptions is never reset, so this counts exceptions over the thread's whole
				// life, not only those in a row.
				if (++num_exceptions > 200){
					logger.info("Getting out of Lease Updater for " + this.create_ova.vmName +" Too many exceptions");
					this.create_ova.StopVcenterUpload();
					break;
				}
				try {
					Thread.sleep(updateInterval);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}

	}

	public void setPercent(int percent) {
		synchronized (this) {
			progressPercent = percent;
		}
	}

}
