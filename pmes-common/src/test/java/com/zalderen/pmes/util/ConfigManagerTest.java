/*
 * Checks that the configuration is loaded correctly and reloaded when it changes. The first test
 * reads the shipped PMESConfig.xml with the JDK's own XPath and compares each value with the
 * matching field of the shared ConfigManager. The other two tests build their own ConfigManager
 * from a temporary copy of that file and load it through a ConfigUpdaterThread. They cover an edit
 * picked up by the running thread, a broken file, and a file with no main provider.
 */
package com.zalderen.pmes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.util.config.AdaptorType;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Configuration loading: the shipped file, read by an independent XML parser, against the
 * fields of the ConfigManager that getConfigManager() returns; and periodic reloads.
 */
public class ConfigManagerTest {

	/**
	 * If BESCONFIG_LOCATION is unset, the parent is null and File resolves the name against the
	 * current directory.
	 */
	private static final File SHIPPED = new File(System.getenv("BESCONFIG_LOCATION"), "PMESConfig.xml");

	/**
	 * Evaluates the path under the PMESConfig root as a string and trims it. A path that matches
	 * no node gives "", and one that matches several gives the first match.
	 */
	private static String x(Document doc, String path) throws Exception {
		XPath xp = XPathFactory.newInstance().newXPath();
		return xp.evaluate("/PMESConfig/" + path, doc).trim();
	}

	@Test
	public void holdsShippedValuesAsSoonAsReturned() throws Exception {
		ConfigManager cm = ConfigManager.getConfigManager();
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SHIPPED);

		assertEquals(x(d, "PMES/Address"), cm.SERVICE_ADDRESS);
		// BES_HOST is not a separate entry in the file; it must equal the host part of the PMES
		// address URL.
		assertEquals(new URL(x(d, "PMES/Address")).getHost(), cm.BES_HOST);
		assertEquals(x(d, "PMES/User"), cm.BES_USER);
		// The key path is not read from the file; it is built from the PMES user.
		assertEquals("/home/" + x(d, "PMES/User") + "/.ssh/id_dsa", cm.BES_HOST_PRIVATEKEY);
		assertEquals(x(d, "PMES/TempDir"), cm.TEMP_DIR);
		assertEquals(x(d, "PMES/UserDBFile"), cm.DATABASE_FILE);
		assertEquals(x(d, "PMES/Scheduler"), cm.SCHEDULER);
		assertEquals(x(d, "PMES/MaxJobWallClock"), cm.JOB_MAXWALLCLOCKLIMIT);
		assertEquals(x(d, "PMES/UpdateLogsTime"), cm.REFRESHLOGS_TIME);
		assertEquals(x(d, "PMES/FinishedExpTime"), cm.FINISHED_EXPIRATION_TIME);
		assertEquals(x(d, "PMES/CancelledExpTime"), cm.CANCELLED_EXPIRATION_TIME);
		assertEquals(x(d, "PMES/FailedExpTime"), cm.FAILED_EXPIRATION_TIME);
		assertEquals(x(d, "PMES/ExpCheckTime"), cm.EXPIRATION_CHECK_TIME);

		String main = "RESOURCES/CLOUD/Connectors/Provider[@type='main']/";
		assertEquals(x(d, main + "Name"), cm.CLOUD_PROVIDER_NAME);
		assertEquals(x(d, main + "Server"), cm.CLOUD_SERVER);
		assertEquals(x(d, main + "Implementation"), cm.CLOUD_CONNECTOR);
		// Exactly one property is required, because the two asserts below take the first Property
		// node that XPath matches.
		assertEquals(1, cm.CLOUD_CONNECTOR_PROPS.size());
		assertEquals(x(d, main + "Properties/Property/Name"), cm.CLOUD_CONNECTOR_PROPS.get(0).getName());
		assertEquals(x(d, main + "Properties/Property/Value"), cm.CLOUD_CONNECTOR_PROPS.get(0).getValue());
		assertEquals(x(d, "RESOURCES/CLOUD/User"), cm.CLOUD_VM_USER);
		assertEquals(x(d, "RESOURCES/CLOUD/MaxVMCreationTime"), cm.CLOUD_MAX_VM_CREATION_TIME);
		assertEquals(x(d, "RESOURCES/CLOUD/DeploymentPath"), cm.APP_DEPLOY_PATH);
		assertEquals(x(d, "RESOURCES/CLOUD/WorkingDir/Path"), cm.WORKINGDIR_PATH);
		// Boolean.valueOf gives false for any text other than "true" (in any case), so a
		// misspelled value counts as false.
		assertEquals(Boolean.valueOf(x(d, "RESOURCES/CLOUD/WorkingDir/Shared")), cm.WORKINGDIR_ISSHARED);
		assertEquals(x(d, "RESOURCES/CLOUD/Resources/MaxCores"), cm.CLOUD_RESOURCES_CORES);
		// The values are compared as floats with zero tolerance, so "4" in the file and "4.0" in
		// the field count as equal.
		assertEquals(Float.parseFloat(x(d, "RESOURCES/CLOUD/Resources/MaxMemory")),
				Float.parseFloat(cm.CLOUD_RESOURCES_MEMORY), 0f);
		assertNull("no static pool by default", cm.CLOUD_STATIC_POOL);

		assertEquals(x(d, "COMPSs/Location"), cm.COMPSs_LOCATION);
		assertEquals(x(d, "COMPSs/WorkingDir"), cm.COMPSs_WDIR);
		assertEquals(x(d, "COMPSs/Connector"), cm.COMPSs_CONNECTOR);
		assertEquals(Integer.valueOf(x(d, "COMPSs/MonitorFreq")), cm.COMPSs_MONITORFREQ);
		assertTrue(cm.COMPSs_MASTER_DEFINED);
		assertEquals(x(d, "COMPSs/Master/CPU"), cm.MASTER_CPU_COUNT);
		// The expected text is the parsed float plus an f suffix, so a MEM of "4" must be held as
		// "4.0f".
		assertEquals(Float.parseFloat(x(d, "COMPSs/Master/MEM")) + "f", cm.MASTER_MEMORY_SIZE);
		assertEquals(Float.parseFloat(x(d, "COMPSs/Master/Disk")) + "f", cm.MASTER_HOME_SIZE);
		assertEquals(x(d, "COMPSs/Master/Arch"), cm.MASTER_ARCH);

		assertFalse("no accounting section by default", cm.ACCOUNTING);
		assertEquals(x(d, "ADAPTORS/ClientsInstallPath"), cm.ADAPTORS_CLIENTS_INSTPATH);
		Map<String, String> adaptors = new HashMap<String, String>();
		for (AdaptorType a : cm.ADAPTORS_LIST) {
			adaptors.put(a.getProtocol(), a.getImplementation());
		}
		// The map is keyed by protocol, so the size check below counts distinct protocols, and an
		// extra adaptor with a new protocol makes it fail.
		for (String protocol : new String[] { "ftp", "http", "gcubestorage" }) {
			assertEquals(x(d, "ADAPTORS/Adaptor[Protocol='" + protocol + "']/Implementation"), adaptors.get(protocol));
		}
		assertEquals(3, adaptors.size());
	}

	@Test
	public void editShowsAtNextReloadAndBrokenFileKeepsValues() throws Exception {
		// The edits go to a temporary copy so the shipped file stays unchanged for the other
		// tests.
		File copy = File.createTempFile("PMESConfig", ".xml");
		copy.deleteOnExit();
		String xml = new String(Files.readAllBytes(SHIPPED.toPath()), StandardCharsets.UTF_8);
		Files.write(copy.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		ConfigManager cm = new ConfigManager();
		cm.cleanup();
		ConfigUpdaterThread updater = new ConfigUpdaterThread("test loader", copy.getPath(), 1, cm);
		// The first load runs on this thread before start(), so the baseline of "8" comes from the
		// shipped file itself.
		updater.updateConfig();
		assertEquals("8", cm.CLOUD_RESOURCES_CORES);
		updater.start();
		try {
			// Any MaxCores number becomes 3, and an ACCOUNTING section is inserted before
			// ADAPTORS, so the reload must change one value and add a section that was absent.
			String edited = xml.replaceAll("<MaxCores>\\d+</MaxCores>", "<MaxCores>3</MaxCores>")
					.replace("<ADAPTORS>", "<ACCOUNTING><EndPoint>http://127.0.0.1:9/acc</EndPoint><User>acc</User>"
							+ "<Password>pw</Password><Owner>pmes</Owner></ACCOUNTING>\n<ADAPTORS>");
			Files.write(copy.toPath(), edited.getBytes(StandardCharsets.UTF_8));

			// Polls every 100 ms and gives up after 5000 ms; the asserts that follow report a
			// reload that never came.
			long end = System.currentTimeMillis() + 5000;
			while (!"3".equals(cm.CLOUD_RESOURCES_CORES) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals("3", cm.CLOUD_RESOURCES_CORES);
			// The accounting flag turns on only because the new section appeared in the edited
			// file.
			assertTrue(cm.ACCOUNTING);
			assertEquals("http://127.0.0.1:9/acc", cm.ACCOUNTING_ENDPOINT);
			assertEquals("pmes", cm.ACCOUNTING_OWNER);
		} finally {
			// Stopping in finally keeps the updater thread from outliving a failed assert.
			updater.stop_thread();
		}

		// A file that does not parse leaves the last loaded values in place
		Files.write(copy.toPath(), "<PMESConfig><PMES>".getBytes(StandardCharsets.UTF_8));
		// The load is called directly after the thread has stopped, so the truncated file is read
		// exactly once.
		updater.updateConfig();
		assertEquals("3", cm.CLOUD_RESOURCES_CORES);
		assertEquals("pmes", cm.CLOUD_VM_USER);
	}

	@Test
	public void singleExtraProviderLoadsTheRestAndIsNotCountedTwice() throws Exception {
		File copy = File.createTempFile("PMESConfig", ".xml");
		copy.deleteOnExit();
		String xml = new String(Files.readAllBytes(SHIPPED.toPath()), StandardCharsets.UTF_8);
		// Renaming the only main provider to extra leaves the file with no main provider.
		Files.write(copy.toPath(), xml.replace("<Provider type=\"main\">", "<Provider type=\"extra\">")
				.getBytes(StandardCharsets.UTF_8));

		ConfigManager cm = new ConfigManager();
		cm.cleanup();
		ConfigUpdaterThread updater = new ConfigUpdaterThread("test loader", copy.getPath(), 1, cm);
		// These are cleared so that the values asserted below can only come from the loads.
		cm.CLOUD_EXTRA_PROVIDERS = null;
		cm.CLOUD_VM_USER = null;
		updater.updateConfig();
		// A second load of the same file must replace the extra provider list rather than add to
		// it, so its size stays 1.
		updater.updateConfig();
		assertEquals(1, cm.CLOUD_EXTRA_PROVIDERS.size());
		// The VM user is still loaded when the file has no main provider.
		assertEquals("pmes", cm.CLOUD_VM_USER);
	}
}
