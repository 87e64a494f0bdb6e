package com.melsatra.infrastructure.vcenter;

import com.google.protobuf.Message;
import com.melsatra.protobuf.ViMgrCommon;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import controller.Controller;

/**
 * What the tests run against, started once per test JVM as the README starts it: the vCenter
 * stand-in (stubs/vcenter), the service as a child process, and the controller stand-in's
 * listeners on 5008/5009. Both processes are stopped when the JVM ends.
 */
public class Harness {

	public static final String VCENTER = "127.0.0.1";
	public static final String USER = "user";
	public static final String PASSWORD = "pass";
	public static final String DC = "DC0";
	public static final String SDK_URL = "https://" + VCENTER + "/sdk";
	static final String TRUSTSTORE = "stubs/vcenter/target/truststore.p12";
	// lets the vSphere client map SOAP faults to their classes on Java 17
	static final String ADD_OPENS = "--add-opens=java.base/java.lang=ALL-UNNAMED";
	public static final String SE_IMAGE_DIR = "target/se_image";

	static Process vcenter;
	static Process service;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (service != null) service.destroy();
			if (vcenter != null) vcenter.destroy();
		}));
	}

	static boolean listening(String host, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void waitFor(String host, int port, Process p, long timeout_ms) throws Exception {
		long deadline = System.currentTimeMillis() + timeout_ms;
		while (!listening(host, port)) {
			if (!p.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("nothing listens on " + host + ":" + port + " (see target/*.log)");
			}
			Thread.sleep(200);
		}
	}

	public static synchronized void startVcenter() throws Exception {
		if (listening(VCENTER, 443) && new File(TRUSTSTORE).exists()) return;
		vcenter = new ProcessBuilder("bash", "stubs/vcenter/run.sh").redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/vcenter.log"))).start();
		waitFor(VCENTER, 443, vcenter, 300000);
	}

	/** Starts, if it is not running, the service with everything it talks to. */
	public static synchronized void startService() throws Exception {
		startVcenter();
		Controller.startListeners();
		if (listening("localhost", 5007)) return;
		String cp = "target/classes" + File.pathSeparator +
				new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", ADD_OPENS,
				"-Djavax.net.ssl.trustStore=" + TRUSTSTORE, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", cp, VC_Mgr.class.getName()).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/service.log")));
		// the SE image generator stand-in builds its package under target/
		pb.environment().put("SE_IMAGE_DIR", new File(SE_IMAGE_DIR).getAbsolutePath());
		service = pb.start();
		waitFor("localhost", 5007, service, 60000);
	}

	/** Stops the service this JVM started, so that the next call starts a fresh one. */
	public static synchronized void stopService() throws Exception {
		if (service != null) {
			service.destroy();
			service.waitFor();
			service = null;
		}
	}

	/** One call to the service on localhost:5007; null for a one-way rpc. */
	@SuppressWarnings("unchecked")
	public static <T extends Message> T call(String rpc, Message request) throws Exception {
		startService();
		return (T) Controller.call(Controller.VCENTER_MGR_PORT, rpc, request, 120000);
	}

	/** A session of the test's own on the vCenter stand-in, to set up and read back its state. */
	public static ServiceInstance session() throws Exception {
		return new ServiceInstance(new URL(SDK_URL), USER, PASSWORD, true);
	}

	/** The entity of that type and name in the stand-in's inventory, or null. */
	public static ManagedEntity find(ServiceInstance si, String type, String name) throws Exception {
		return new InventoryNavigator(si.getRootFolder()).searchManagedEntity(type, name);
	}

	public static ViMgrCommon.VIAdminCredentials admin() {
		return ViMgrCommon.VIAdminCredentials.newBuilder().setVcenterUrl(VCENTER)
				.setName(USER).setPassword(PASSWORD).build();
	}

	/** Registers cloud_uuid for DC0 (J2) and returns its datacenter id, {@code datacenter-2-<cloud_uuid>}. */
	public static String registerCloud(String cloud_uuid) throws Exception {
		ViMgrCommon.VIValidateVcenterRsp rsp = call("VIValidateVcenter", ViMgrCommon.VIValidateVcenterReq.newBuilder()
				.setAdmin(admin()).setDatacenter(DC).setCloudUuid(cloud_uuid).build());
		if (rsp.getStatus() != ViMgrCommon.VIMGR_STATUS.VIMGR_SUCCESS) {
			throw new IllegalStateException("cloud " + cloud_uuid + " not registered: " + rsp);
		}
		return rsp.getDiscoveryDcUuid();
	}
}
