package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;

/**
 * ResourcePool Class. Manages static resources creation and termination
 */

public class ResourcesPool {

    // Loading Configmanager
    private static ConfigManager configManager = ConfigManager.getConfigManager();

    // Loading logger
    private static final Logger logger = Logger.getLogger("pmes.JobManager.ResourceManager.ResourcesPool");
    private static boolean debug = logger.isDebugEnabled();

    // Static Resources Pool
    private Map<String, VM> ipToVM = null;    // VMs of the current pool, by IP

    // Resource Broker
    private ResourceBroker resBroker = null;

    // Pool management
    private CheckPoolAliveThread checkPoolAliveThread = null;
    /**
     * Set by checkPoolReady once every configured instance is IDLE, and reset by cleanup.
     */
    private boolean poolStarted = false; // indicates if VMs are ready
    /**
     * Sum of getInstances() over all configured static resource types, less the creations that
     * failed. Readiness compares the number of pooled VMs against this value.
     */
    private volatile Integer maxStaticResources = 0; // max number of static resources (defined in the configuration file)

    /**
     * resBroker and ipToVM are assigned only when CLOUD_STATIC_POOL is non-empty; otherwise both
     * stay null. Creation is asynchronous: the constructor returns once the tasks are queued,
     * before any VM exists.
     */
    public ResourcesPool(ResourceBroker resBroker) {

        // If there are static resources:
        if (configManager.CLOUD_STATIC_POOL !=  null && configManager.CLOUD_STATIC_POOL.size() > 0) {

            try {

                logger.info("* Loading ResourcesPool");
                logger.info("");

                // set objects
                this.resBroker = resBroker;

                // A concurrent map, because creation tasks insert from executor threads while
                // other methods iterate over it.
                ipToVM = new ConcurrentHashMap<String,VM>();

                // Creating pool of thread to create the static resources
                ExecutorService execService = Executors.newFixedThreadPool(configManager.CLOUD_STATIC_POOL_THREADS);

                // Each instance of a vm in the list will be instantiated as a new VM
                for (ResourceType res:configManager.CLOUD_STATIC_POOL) {

                    maxStaticResources = maxStaticResources + res.getInstances();

                    for (int i=0; i<res.getInstances();i++) {
                        // Copied into final locals so the anonymous Runnable can capture them.
                        final String image = res.getImage();
                        final Integer cpu = res.getCPU();
                        final Float mem = res.getMEM();
                        final Float disk = res.getDisk();
                        final String arch = res.getArch();
                        // classifyMachine runs on the constructor thread, once per instance. If it
                        // throws, control jumps to the catch below and later instances are not
                        // queued, but tasks already queued still run.
                        final String instanceCode = resBroker.classifyMachine(cpu,mem,disk,configManager.CLOUD_PROVIDER_NAME);

                        execService.execute(new Runnable() {
                            @Override
                            public void run() {
                                createVM(instanceCode, arch, image);
                            }
                        });
                    }
                }
                // Check if pool of VMs is up. Queued after the creations, once maxStaticResources
                // counts every configured instance: queued first, it could find 0 free VMs of 0
                // and call an empty pool ready.
                execService.execute(new Runnable() {
                    @Override
                    public void run() {
                        checkPoolReady();
                    }
                });
                // shutdown() stops new submissions but lets queued creations and the readiness
                // poll run to completion. It does not wait for them.
                execService.shutdown();

            } catch (Exception e) {
                logger.error("Error creating static VMs pool: " + e);
                e.printStackTrace();
            }

        }

    }



    public synchronized String getResource (Session session, JobInstance job, Logger logger) {

        String IP = null;
        List<String> availVMs = new ArrayList<String>();

        try {
            // Getting all available resources for this job
            for(Map.Entry<String, VM> e : ipToVM.entrySet()) {
                // A VM matches only when it is IDLE, has exactly the job's image and architecture,
                // and has at least the job's cores, memory and disk.
                if(e.getValue().getStatus() == VM.VMStatus.IDLE && e.getValue().getImage().equals(job.getVMImage()) &&
                        e.getValue().getArch().equals(job.getVMArch()) &&
                        e.getValue().getCores() >= job.getVMCores() && e.getValue().getMemory() >= job.getVMMemory() &&
                        e.getValue().getDisk() >= job.getDiskSize()){
                    availVMs.add(e.getKey());
                }

            }

            // Getting resource with minimum price by default
            if(availVMs.size() > 0) {
                // The cheapest match wins. The strict < keeps the first one seen on a tie, and map
                // iteration order is unspecified.
                IP = availVMs.get(0);
                Float minPrice = ipToVM.get(IP).getPrice();

                for (String IPaddr : availVMs) {
                    Float price = ipToVM.get(IPaddr).getPrice();
                    if(price < minPrice) {
                        minPrice = price;
                        IP = IPaddr;
                    }
                }

                // set the resource as reserved
                ipToVM.get(IP).setStatus(VM.VMStatus.RESERVED);

                // Deploy COMPSs configuration files
                if( job instanceof COMPSsJobInstance) {
                    // The VM is already RESERVED at this point. If deploying the config files
                    // throws, the catch frees the VM again and no IP is returned.
                    resBroker.deployCOMPSsConfigFiles(session, IP, job.getProject(), job.getResources(), configManager.CLOUD_VM_USER, configManager.COMPSs_LOCATION, logger);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error getting static resource " + IP + ": " + e);
            if (IP != null && ipToVM.get(IP) != null) ipToVM.get(IP).setStatus(VM.VMStatus.IDLE);
            IP = null;
        }

        // null when no VM matches or it could not be prepared.
        return IP;
    }

    public void releaseResource(String IP) {

        try {
            // Unknown IPs are ignored. The VM is cleaned before it is handed out again; cleaning
            // errors are caught inside cleanVM and do not change the status set here.
            if (ipToVM.get(IP) != null) {
                cleanVM(IP);
                ipToVM.get(IP).setStatus(VM.VMStatus.IDLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error releasing static resource " + IP + ": " + e);
        }
    }

    public Integer getNumberOfFreeResources() {

        // Counts every IDLE VM regardless of image or size.
        Integer free = 0;

        try {
            for(Map.Entry<String, VM> e : ipToVM.entrySet()) {
                if(e.getValue().getStatus() == VM.VMStatus.IDLE) {
                    free ++;
                }
            }
        } catch (Exception e) {
            logger.error("Error getting number of free resources: " + e);
            e.printStackTrace();
        }

        return free;

    }

    public Integer getNumberOfFreeResourcesForJob(JobInstance job) {

        Integer free = 0;

        try {
            for(Map.Entry<String, VM> e : ipToVM.entrySet()) {
                if(e.getValue().getStatus() == VM.VMStatus.IDLE && e.getValue().getImage().equals(job.getVMImage()) &&
                        e.getValue().getArch().equals(job.getVMArch()) &&
                        e.getValue().getCores() >= job.getVMCores() && e.getValue().getMemory() >= job.getVMMemory() &&
                        e.getValue().getDisk() >= job.getDiskSize() ){
                    free ++;
                }
            }
        } catch (Exception e) {
            logger.error("Error getting number of free resources: " + e);
            e.printStackTrace();
        }

        return free;
    }


    public void clearGhostStaticVMs() {

        try {
            ExecutorService execService = Executors.newFixedThreadPool(configManager.CLOUD_STATIC_POOL_THREADS);
            // VMs are looked up through the broker by the name built from owner and VM name, not
            // from ipToVM. This can reach VMs the map does not hold, and the map itself is left
            // untouched.
            List<VM> vms = resBroker.getVMs(configManager.CLOUD_STATIC_POOL_OWNER + "-" + configManager.CLOUD_STATIC_POOL_VMS_NAME);

            if (!vms.isEmpty()) logger.info("");
            logger.info("* Cleaning alive static pool resources: ");

            for (final VM vm:vms) {

                logger.info("   - Destroying static VM " + vm.getIP());

                // Using threads to destroy all VMs on the same time
                execService.execute(new Runnable() {
                    public void run() {
                        try {
                            // Terminated by VM id. A failure is only printed and does not stop the
                            // other terminations.
                            resBroker.terminateVMs(vm.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            // Does not block; the terminations may still be running when this method returns.
            execService.shutdown();
        } catch (Exception e) {
            logger.error("Error stopping static resources: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void checkPoolAlive() {

        List<String> deadVMs = new ArrayList<String>();
        SSHExecutor  executor = new SSHExecutor();

        //  Verifying one by one if all VMs from the static resources pool are still alive
        for (Map.Entry<String, VM> e : ipToVM.entrySet()) {
            try {
                // A VM counts as dead when running hostname over SSH as CLOUD_VM_USER throws.
                executor.execCommand(e.getKey(), configManager.CLOUD_VM_USER, "hostname");
            } catch (Exception ex) {
                deadVMs.add(e.getKey()); // adding VM to the list of death VM

                // Finding out if there are jobs using this VM
                Map<String, JobInstance> jobStore =  JobManager.getJobManager().getJobStore();
                // Every job whose host name equals the dead VM's IP is terminated. A failure to
                // terminate one job does not stop the others.
                for (Map.Entry <String, JobInstance> j:jobStore.entrySet()) {
                    JobInstance job = j.getValue();
                    if ((job.getHostName() != null) && (job.getHostName().equals(e.getKey()))) {
                        try {
                            JobManager.getJobManager().terminateJob(j.getKey());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            }
        }


        /*
            If there are VM in the deathVM list, this method creates a new VM and
            adds it to the static resources pool
        */
        for (String IP: deadVMs) {

            // Dead VMs are handled after the scan, so the map is not modified while it is being
            // iterated.
            VM vm = null;
            logger.info(" ");
            logger.info("Detecting unresponsive VM (" + IP + ") on static pool:");

            // Stop VM
            stopVM(IP);

            // Get the VM from the pool list
            synchronized (ipToVM) {
                logger.info("   - Removing " + IP + " VM from static pool");
                // Locks on ipToVM, the same as the insert block in createVM.
                vm = ipToVM.remove(IP);
            }

            // Try to instantiate a new VM with the same characteristics of the deadVM
            try {
                // The replacement is classified from the removed VM's cores, memory and disk and
                // keeps its architecture and image. It joins the pool under its own new IP.
                String instanceCode=resBroker.classifyMachine(vm.getCores(), vm.getMemory(), vm.getDisk(), configManager.CLOUD_PROVIDER_NAME);
                logger.info("   - Requesting a new " + instanceCode + " virtual machine");
                logger.info("");
                String newIP = createVM(instanceCode, vm.getArch(), vm.getImage());
                logger.info("   - New " + instanceCode + " VM with " + newIP + " address attached successfully to static pool");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error creating static VM: " + e);
            }


        }
    }

    public boolean isPoolStarted() {
        return poolStarted;
    }


    /**
     * Cleanup method
     */
    public void cleanup() {
        // The alive checker is stopped before the VMs are terminated. stopStaticVMs does not wait,
        // so the map may be cleared while terminations are still running; each task has already
        // captured its IP.
        if (checkPoolAliveThread != null) checkPoolAliveThread.stop_thread();
        stopStaticVMs();
        if (ipToVM != null) ipToVM.clear();
        if (resBroker != null) resBroker.cleanup();
        poolStarted = false;
    }

    /**
     *  Private methods
     */
    /* Checks the pool until it is ready*/
    private void checkPoolReady() {

        while (!poolStarted) {
            try {
                // Readiness needs every configured instance to be created or given up, and it is
                // checked only once per sleep.
                if (ipToVM.size() == maxStaticResources.intValue()){
                    poolStarted = true;
                    checkPoolAliveThread = new CheckPoolAliveThread("PMES static pool alive checker");
                    checkPoolAliveThread.start();
                    logger.info("Static pool ready");
                }
                // CLOUD_STATIC_POOL_CHECKRATE is in seconds.
                Thread.sleep(configManager.CLOUD_STATIC_POOL_CHECKRATE * 1000);
            } catch (InterruptedException e) {
                // keep polling until the pool is ready
            }
        }

    }

    /* Method for stopping all static resources */
    private void stopStaticVMs() {
        try {
            ExecutorService execService = Executors.newFixedThreadPool(configManager.CLOUD_STATIC_POOL_THREADS);
            // ipToVM is null when no static pool was configured.
            if (ipToVM != null) {
                logger.info("Shutting down static pool, destroying " + ipToVM.size() + " static VMs: ");
                for (final Map.Entry<String, VM> e : ipToVM.entrySet()) {
                    logger.info(" - Destroying static VM " + e.getKey());

                    // Using threads to destroy all VMs on the at the same time
                    execService.execute(new Runnable() {
                        public void run() {
                            stopVM(e.getKey());
                        }
                    });

                }
                execService.shutdown();
            }
        } catch (Exception e) {
            logger.error("Error stopping static resources: " + e);
            e.printStackTrace();
        }
    }


    /* Method for stopping a static resource */
    private void stopVM(String IP) {

        try {
            resBroker.terminateVM(IP);
        } catch (Exception e) {
            logger.error("Error stopping static resource: " + e);
            e.printStackTrace();
        }
    }

    /* Method for creating a static resource */
    private String createVM(String instanceCode, String Arch, String VMImage) {

        String IP = null;

        try {

            // If creating the session or the ssh context fails, the error is only printed and the
            // broker receives a null or partly set up session.
            Session session = null;
            try {
                // Create session
                session = SessionFactory.createSession(false);
                // Create security context
                Context sshContext = ContextFactory.createContext("ssh");
                session.addContext(sshContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Creating the new VM
            String masterName = "pmesstatic" + UUID.randomUUID();
            // The random UUID gives each static VM a distinct name.
            IP = resBroker.createStaticVM(session, masterName, instanceCode, Arch, VMImage, logger);

            // Adding the new VM with this IP to the static resources pool
            Float price = resBroker.getPrice(configManager.CLOUD_PROVIDER_NAME, instanceCode);
            // Price and specs come from the provider's data for instanceCode, not from the
            // requested cpu, memory and disk.
            VM specs = resBroker.getSpecs(configManager.CLOUD_PROVIDER_NAME, instanceCode);
            VM vm = new VM(specs.getCores(), specs.getMemory(), specs.getDisk(), Arch, VMImage, price);
            synchronized (ipToVM) {
                // The VM is stored before it is marked IDLE. getResource and checkPoolReady select
                // only IDLE VMs.
                ipToVM.put(IP, vm);
            }
            ipToVM.get(IP).setStatus(VM.VMStatus.IDLE);

            if (debug) {
                logger.debug("Created " + instanceCode + " static VM (" + IP + ") with " + VMImage + " image at " + price + " eur");
            } else {
                logger.info("Created " + instanceCode + " static VM (" + IP + ") with " + VMImage + " image");
            }

        }  catch (Exception e) {
            e.printStackTrace();
            logger.error("Error creating static VM: " + e);
            // not pooled, so the pool is ready without it
            synchronized (ipToVM) {
                maxStaticResources = maxStaticResources - 1;
            }
        }

        // null when creation failed before the broker returned an IP.
        return IP;
    }

    /* Method for cleaning a static resource */
    private void cleanVM(String IP) {
        // The three commands run in order, and the first failure skips the rest. command3 removes
        // entries whose names contain a dot in the remote shell's working directory, with $PWD
        // expanded on the VM.
        String command = "rm -rf " + configManager.APP_DEPLOY_PATH + "/*";
        String command2 = "rm -rf " + configManager.COMPSs_WDIR + "/" +"*";
        String command3 = "ls -d -1 $PWD/*.* | xargs rm";

        logger.debug("Cleaning VM applications -> " + command + " on " + IP);
        try {
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, configManager.CLOUD_VM_USER, command);
            } catch (Exception e) {
                throw new Exception("Failed cleaning VM applications on " + IP + " Error: " + e.getMessage());
            }

            logger.debug("Cleaning VM working directory -> " + command2 + " on " + IP);
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, configManager.CLOUD_VM_USER, command2);
            } catch (Exception e) {
                throw new Exception("Failed clean VM working directory on " + IP + " Error: " + e.getMessage());
            }

            logger.debug("Cleaning VM home directory -> " + command3 + " on " + IP);
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, configManager.CLOUD_VM_USER, command3);
            } catch (Exception e) {
                throw new Exception("Failed clean VM home directory on " + IP + " Error: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Failed clean VM " + IP + " Error: " + e.getMessage());
        }

    }


    public ResourceBroker getResBroker() {
        return resBroker;
    }
}
