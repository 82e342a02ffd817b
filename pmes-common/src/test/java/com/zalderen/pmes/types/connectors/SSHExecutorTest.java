package com.zalderen.pmes.types.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalderen.pmes.util.ConfigManager;

import org.junit.Test;

/**
 * SSH commands against the local sshd that stubs/prepare.sh starts, as the VM user of the
 * shipped configuration, with the key ConfigManager names.
 */
public class SSHExecutorTest {

	private final String user = ConfigManager.getConfigManager().CLOUD_VM_USER;

	@Test
	public void returnsOutputOfCommand() throws Exception {
		String out = new SSHExecutor().execCommand("127.0.0.1", user, "whoami; echo two words");
		assertEquals(user + "\ntwo words", out);
	}

	@Test
	public void grepFindingNothingIsNoError() throws Exception {
		// grep exits 1 with nothing on stderr, as checkNonFailedJob's grep on a clean log
		assertEquals("", new SSHExecutor().execCommand("127.0.0.1", user, "grep no-such-word /etc/hostname"));
	}

	@Test
	public void failingCommandWithErrorThrows() {
		try {
			new SSHExecutor().execCommand("127.0.0.1", user, "ls /no/such/dir");
			fail("expected ConnectorException");
		} catch (ConnectorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("/no/such/dir"));
		}
	}

	@Test(expected = ConnectorException.class, timeout = 20000)
	public void unreachableAddressThrows() throws Exception {
		// sshd answers on every loopback address, so the target is the limited broadcast address:
		// no host can answer there, and the kernel refuses a TCP connection to it at once.
		new SSHExecutor().execCommand("255.255.255.255", user, "hostname");
	}
}
