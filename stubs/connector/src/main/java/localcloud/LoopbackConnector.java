// Stand-in: the cloud provider's Connector for a machine without a cloud; VMs are loopback addresses answered by the local sshd.
package localcloud;

import com.zalderen.pmes.types.connectors.Connector;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.JobInstance;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Stand-in: the cloud provider's Connector, for a machine without a cloud. A "VM" is a loopback
 * address that the local OpenSSH server answers, as the local VM account (stubs/prepare.sh sets
 * both up). Addresses are handed out in turn from 127.0.1.1 on (127.0.1.1, 127.0.1.2, ...), so the
 * 127.0.0.x ones stay free for anyone's own use. The provider's plan (instance types and
 * images) is the one the caller passes, which the resource broker reads from the file named by the
 * connector property {@code plan-file} of the main provider in PMESConfig.xml.
 *
 * Terminating a VM makes it gone as far as anyone can tell: its address is listed in
 * /var/lib/pmes/gone, where the sshd key command of prepare.sh stops offering the key for it (so
 * logins there fail), and every process started through an SSH connection to that address is
 * killed. Both need the service to run as root, as it does here.
 *
 * The VM table is shared by every instance in the JVM, so any instance can end a VM that another
 * one created.
 */
public class LoopbackConnector implements Connector {

	private static final Logger logger = Logger.getLogger("pmes.JobManager.ResourceManager.LoopbackConnector");

	/** Addresses of terminated VMs, one empty file each (read by the sshd key command). */
	private static final Path GONE_DIR = Paths.get("/var/lib/pmes/gone");
	/** The service's own host: it is never handed out and never terminated. */
	private static final String BES_HOST_ADDRESS = "127.0.0.1";

	/** VMs alive in this JVM, by identifier. */
	private static final Map<String, LoopbackVM> vms = new ConcurrentHashMap<String, LoopbackVM>();
	/** Number of the last address handed out, the low 24 bits of it: 257 is 127.0.1.1. */
	private static final AtomicInteger lastAddress = new AtomicInteger(256);

	private final ConfigManager configManager = ConfigManager.getConfigManager();

	/** One VM of this cloud. */
	private static class LoopbackVM {
		final String id;
		final String ip;
		final String holder;
		final String user;

		LoopbackVM(String id, String ip, String holder, String user) {
			this.id = id;
			this.ip = ip;
			this.holder = holder;
			this.user = user;
		}
	}

	/**
	 * Starts a VM of the instance type templateName with the image named by template, held by
	 * holderID (the job identifier for a job's VMs, which terminateVMs then ends).
	 *
	 * @param resReq free-form resource requirements, only logged
	 * @param plan the plan to choose from
	 * @return the new VM's identifier
	 */
	@Override
	public String powerOn(String holderID, String templateName, String username, String password, String resReq,
			String template, TemplatesType plan) throws ConnectorException {
		TemplatesType.InstanceType type = findType(plan, templateName);
		if (type == null) {
			throw new ConnectorException("The plan has no instance type '" + templateName + "'");
		}
		if (template != null) {
			TemplatesType.Image image = null;
			for (TemplatesType.Image i : plan.getImage()) {
				if (template.equals(i.getName())) {
					image = i;
				}
			}
			if (image == null) {
				throw new ConnectorException("The plan has no image '" + template + "'");
			}
			if (image.getArch() != null && type.getArch() != null && !image.getArch().equals(type.getArch())) {
				throw new ConnectorException("Image '" + template + "' runs on " + image.getArch() + ", instance type '"
						+ templateName + "' is " + type.getArch());
			}
		}

		int n = lastAddress.incrementAndGet();
		String ip = "127." + ((n >> 16) & 255) + "." + ((n >> 8) & 255) + "." + (n & 255);
		String id = "loopback-vm-" + n;
		String user = (username != null) ? username : configManager.CLOUD_VM_USER;
		try {
			Files.deleteIfExists(GONE_DIR.resolve(ip));
		} catch (IOException e) {
			throw new ConnectorException("Cannot bring up VM address " + ip + ": " + e, e);
		}
		vms.put(id, new LoopbackVM(id, ip, holderID, user));
		logger.info("Loopback cloud: VM " + id + " (" + ip + ") powered on, " + templateName + " with image " + template
				+ " for " + holderID + (resReq != null ? ", requirements " + resReq : ""));
		return id;
	}

	/**
	 * Terminates a VM, given by identifier or by IP address.
	 */
	@Override
	public void terminateVM(String vm) throws ConnectorException {
		LoopbackVM found = lookup(vm);
		if (found != null) {
			shutDown(found.ip);
			vms.remove(found.id);
			logger.info("Loopback cloud: VM " + found.id + " (" + found.ip + ") of " + found.holder + " terminated");
		} else if (vm != null && vm.startsWith("127.") && !vm.equals(BES_HOST_ADDRESS)) {
			// A loopback VM from an earlier run of the service: its address is still ended
			shutDown(vm);
			logger.info("Loopback cloud: VM address " + vm + " terminated");
		} else {
			throw new ConnectorException("No VM " + vm + " in the loopback cloud");
		}
	}

	/**
	 * Terminates every VM that the job holds (powered on with the job's identifier as holder).
	 */
	@Override
	public void terminateVMs(JobInstance ji) throws ConnectorException {
		List<String> failures = new ArrayList<String>();
		for (LoopbackVM vm : vms.values()) {
			if (vm.holder != null && vm.holder.equals(ji.getId())) {
				try {
					terminateVM(vm.id);
				} catch (ConnectorException e) {
					failures.add(e.getMessage());
				}
			}
		}
		if (!failures.isEmpty()) {
			throw new ConnectorException("Cannot terminate every VM of job " + ji.getId() + ": " + failures);
		}
	}

	@Override
	public String getIP(String vm) throws ConnectorException {
		LoopbackVM found = lookup(vm);
		if (found == null) {
			throw new ConnectorException("No VM " + vm + " in the loopback cloud");
		}
		return found.ip;
	}

	/**
	 * Waits until the VM takes SSH logins as its user, polling every
	 * CLOUD_VM_WAITFORCREATION_POLLTIME seconds for at most CLOUD_MAX_VM_CREATION_TIME minutes.
	 */
	@Override
	public void waitCreation(String vm) throws ConnectorException {
		LoopbackVM found = lookup(vm);
		if (found == null) {
			throw new ConnectorException("No VM " + vm + " in the loopback cloud");
		}
		long deadline = System.currentTimeMillis() + Long.parseLong(configManager.CLOUD_MAX_VM_CREATION_TIME) * 60000L;
		long poll = Long.parseLong(configManager.CLOUD_VM_WAITFORCREATION_POLLTIME) * 1000L;
		SSHExecutor executor = new SSHExecutor();
		while (true) {
			try {
				executor.execCommand(found.ip, found.user, "true");
				return;
			} catch (ConnectorException e) {
				if (System.currentTimeMillis() + poll > deadline) {
					throw new ConnectorException("VM " + found.id + " (" + found.ip + ") did not come up: " + e.getMessage(), e);
				}
				logger.debug("Loopback cloud: VM " + found.ip + " not up yet: " + e.getMessage());
			}
			try {
				Thread.sleep(poll);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ConnectorException("Interrupted while waiting for VM " + found.id, e);
			}
		}
	}

	/**
	 * Runs a command on a VM over SSH.
	 *
	 * @param ewdir the command line, run from the account's home directory
	 * @param vmIP the VM, by IP address or identifier
	 * @param os the account to run it as; CLOUD_VM_USER when null
	 */
	@Override
	public void executeTask(String ewdir, String vmIP, String os) throws ConnectorException {
		LoopbackVM found = lookup(vmIP);
		String ip = (found != null) ? found.ip : vmIP;
		String user = (os != null) ? os : configManager.CLOUD_VM_USER;
		String output = new SSHExecutor().execCommand(ip, user, ewdir);
		if (logger.isDebugEnabled()) {
			logger.debug("Loopback cloud: command on " + ip + " printed: " + output);
		}
	}

	/**
	 * The cheapest instance type of the plan with at least the given cores, memory and disk (GB);
	 * on equal price, the smallest.
	 *
	 * @throws IllegalArgumentException if no instance type is that large
	 */
	@Override
	public String classifyMachine(int cores, float mem, float disk, TemplatesType template) {
		TemplatesType.InstanceType best = null;
		for (TemplatesType.InstanceType t : template.getInstanceType()) {
			if (t.getCores() >= cores && t.getMemory() >= mem && t.getDisk() >= disk) {
				if (best == null || t.getPrice() < best.getPrice()
						|| (t.getPrice() == best.getPrice() && (t.getCores() < best.getCores()
								|| (t.getCores() == best.getCores() && t.getMemory() < best.getMemory())))) {
					best = t;
				}
			}
		}
		if (best == null) {
			throw new IllegalArgumentException("No instance type of the plan has " + cores + " cores, " + mem
					+ " GB of memory and " + disk + " GB of disk");
		}
		return best.getName();
	}

	/**
	 * Cores, memory, disk, architecture and price of an instance type of the plan.
	 *
	 * @param arch the instance type's name
	 * @throws IllegalArgumentException if the plan has no such instance type
	 */
	@Override
	public VM getVMSpecs(TemplatesType template, String arch) {
		TemplatesType.InstanceType type = findType(template, arch);
		if (type == null) {
			throw new IllegalArgumentException("The plan has no instance type '" + arch + "'");
		}
		return new VM(type.getCores(), type.getMemory(), type.getDisk(), type.getArch(), type.getPrice());
	}

	private static TemplatesType.InstanceType findType(TemplatesType offer, String name) {
		for (TemplatesType.InstanceType t : offer.getInstanceType()) {
			if (t.getName() != null && t.getName().equals(name)) {
				return t;
			}
		}
		return null;
	}

	/** A VM by identifier or by IP address; null if none. */
	private static LoopbackVM lookup(String vm) {
		if (vm == null) {
			return null;
		}
		LoopbackVM found = vms.get(vm);
		if (found == null) {
			for (LoopbackVM v : vms.values()) {
				if (v.ip.equals(vm)) {
					found = v;
				}
			}
		}
		return found;
	}

	/**
	 * Ends a VM address: logins there are refused from now on, and the processes started through
	 * SSH connections to it are killed.
	 */
	private static void shutDown(String ip) throws ConnectorException {
		try {
			Files.createDirectories(GONE_DIR);
			Path marker = GONE_DIR.resolve(ip);
			if (!Files.exists(marker)) {
				Files.createFile(marker);
			}
		} catch (IOException e) {
			throw new ConnectorException("Cannot take down VM address " + ip + ": " + e, e);
		}
		Set<Long> spared = new HashSet<Long>();
		for (Optional<ProcessHandle> p = Optional.of(ProcessHandle.current()); p.isPresent(); p = p.get().parent()) {
			spared.add(p.get().pid());
		}
		// Scanned again while something was killed, for children forked during a scan
		int killed = 0;
		for (int round = 0, found = 1; found > 0 && round < 5; round++) {
			found = 0;
			try (Stream<Path> procs = Files.list(Paths.get("/proc"))) {
				for (Path proc : (Iterable<Path>) procs::iterator) {
					String name = proc.getFileName().toString();
					if (!name.matches("[0-9]+") || spared.contains(Long.parseLong(name))) {
						continue;
					}
					if (ip.equals(sshServerAddress(proc))) {
						Optional<ProcessHandle> handle = ProcessHandle.of(Long.parseLong(name));
						if (handle.isPresent() && handle.get().destroyForcibly()) {
							found++;
						}
					}
				}
			} catch (IOException e) {
				throw new ConnectorException("Cannot list the processes of VM " + ip + ": " + e, e);
			}
			killed += found;
		}
		logger.debug("Loopback cloud: " + killed + " processes of " + ip + " killed");
	}

	/**
	 * The address a process's SSH connection reached (third word of its SSH_CONNECTION), or null
	 * when it has none or its environment cannot be read.
	 */
	private static String sshServerAddress(Path proc) {
		try {
			String environ = new String(Files.readAllBytes(proc.resolve("environ")), StandardCharsets.UTF_8);
			for (String var : environ.split("\0")) {
				if (var.startsWith("SSH_CONNECTION=")) {
					String[] words = var.substring("SSH_CONNECTION=".length()).trim().split("\\s+");
					return (words.length >= 3) ? words[2] : null;
				}
			}
		} catch (IOException e) {
			// the process ended meanwhile, or belongs to another user
		}
		return null;
	}
}
