package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.ogf.saga.session.Session;

/**
 * ResourceManager Class. Manages operations involving resources.
 * There are two types of resources:
 *  - Static Resources: A pool of virtual machines that are kept up all the time,
 *  their creation is performed at the boot of the jobManager.
 *  - Dynamic Resources: This type of machines is deployed by the resourceBroker dynamically
 */

public class ResourceManager {

    // Loading logger
    private static final Logger logger = Logger.getLogger("pmes.JobManager.ResourceManager");
    /**
     * The debug flag is read once, when the class loads, so changing the log level at runtime does
     * not affect it.
     */
    private static final boolean debug = logger.isDebugEnabled();

    private ConfigManager configManager = null;       // Loading configuration
    private ResourceBroker resBroker = null;          // Resource broker
    private ResourcesPool resPool = null;             // Resources pool

    // Bookkeeping for dynamic resources
    private Integer availCores = 0;            // Available cores
    /**
     * availCores and availMemory move with reserve and free calls. The two totals below are set
     * once in the constructor and are not changed afterwards.
     */
    private Float availMemory = new Float(0);  // Available memory
    private Integer totalCores = 0;            // Total available cores
    private Float totalMemory = new Float(0);  // Total available memory

    // Constructor
    public ResourceManager () {

        // A failure here, such as a non-numeric cores or memory setting, is logged and ends the
        // construction, so that no half-built resource manager is handed out.
        try {
            logger.info("* Loading ResourceManager");

            // Getting config info
            configManager = ConfigManager.getConfigManager();

            // Prepare resource broker
            resBroker = new ResourceBroker();

            // Create resources pool object
            resPool = new ResourcesPool(resBroker);

            // Initializing data for dynamic resources bookkeeping
            totalCores = availCores = Integer.parseInt(configManager.CLOUD_RESOURCES_CORES);
            // Available memory starts equal to the total, as the cores do on the line above, so
            // nothing is reserved at startup.
            totalMemory = availMemory = Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY);

        }  catch (Exception e ) {
            logger.error("Error loading ResourceManager: " + e);
            e.printStackTrace();
            throw new IllegalStateException("Error loading ResourceManager: " + e, e);
        }

    }

    /**
     * RESOURCES POOL MODULE
     */
    /**
     * This method updates the available resources
     * @param cores Number of cores to reserve
     * @param mem Memory to reserve
     * @return true: Resources reserved successfully
     *         false: No resources reserved
     */
    public synchronized boolean reserveResources(Integer cores, Float mem) {

        // Reservation is all-or-nothing. Both cores and memory must fit, or nothing changes and
        // false is returned. Example: with 8 cores and 16.0 available, a request for 4 and 20.0
        // fails the memory check and leaves both counters unchanged. The values are captured first
        // so the table can show before and after.
        int currentCores = availCores;
        Float currentMemory = availMemory;

        // Checking if there are enough available resources
        if (((availCores - cores) >= 0) && ((availMemory - mem) >= 0.0)) {

            // Reserving resources
            availCores = availCores - cores;
            availMemory = availMemory - mem;

            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info("| Resources | Current |  Reserved   |     New Available      |");
            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info("  #Cores:       " + currentCores + "          " + cores + "                 " + availCores + "             ");
            logger.info("  Mem (GB):     " + currentMemory + "        " + mem + "               " + availMemory + "	      ");
            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info(" ");

        } else {

            logger.info("* There isn't enough resources to execute the job.");
            logger.info(" ");
            logger.info("+-----------+---------+-------------+");
            logger.info("| Resources | Current |  Required   |");
            logger.info("+-----------+---------+-------------+");
            logger.info("  #Cores:       " + currentCores + "          " + cores);
            logger.info("  Mem (GB):     " + currentMemory + "        " + mem);
            logger.info("+-----------+---------+-------------+");
            logger.info(" ");
            return false;
        }

        return true;
    }

    /**
     * This method frees a portion of resources when a job terminates
     * @param cores Number of cores
     * @param mem Memory
     */
    public synchronized void freeResources(Integer cores, Float mem) {

        // The amounts are added back without comparing them against the totals. Callers must free
        // exactly what they reserved, or the available figures can drift above totalCores and
        // totalMemory.
        int currentCores = availCores;
        Float currentMemory = availMemory;

        availCores = availCores + cores;
        availMemory = availMemory  + mem;

        logger.info(" ");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info("| Resources | Current |   Freeing   |     New Available      |");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info("  #Cores:       " + currentCores + "          " + cores + "                 " + availCores + "             ");
        logger.info("  Mem (GB):     " + currentMemory + "        " + mem + "               " + availMemory + "	      ");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info(" ");
    }

    /**
     * Calculates the number of VMs that can be free with the minimum resources required
     * @param cores Number of cores of the VM
     * @param mem Memory of the VM
     * @return number of VMs
     */
    public synchronized Integer getNumOfFreeVMs(Integer cores, Float mem) {

        // Calculating number of VMs using cores and memory needed
        Integer maxCores = availCores / cores;
        // Both quotients are floored, and the scarcer resource decides. Example: with 10 cores and
        // 7.5 memory available and a 4-core, 2.0 VM, cores give 2 and memory gives (int)3.75 = 3,
        // so 2 is returned. cores must be non-zero, because integer division by zero throws
        // ArithmeticException. A mem of 0 gives an infinite or NaN float, which the int cast turns
        // into Integer.MAX_VALUE or 0.
        Integer maxMem = (int) (availMemory / mem);

        return Math.min(maxCores, maxMem);
    }

    // get number of available cores
    public Integer getAvailCores() {
        return availCores;
    }

    // set number of available cores
    public void setAvailCores(Integer availCores) {
        this.availCores = availCores;
    }

    // get number of available memory
    public Float getAvailMemory() {
        return availMemory;
    }

    // set number of available memory
    public void setAvailMemory(Float availMemory) {
        this.availMemory = availMemory;
    }

    // get number of total available cores
    public Integer getTotalCores() {
        return totalCores;
    }

    // get number of total available memory
    public Float getTotalMemory() {
        return totalMemory;
    }


    /**
     * STATIC RESOURCES POOL MODULE
     */
    public Integer getNumberOfFreeResources() {
        // These calls go to the static pool, which is separate from the core and memory
        // bookkeeping above. Taking or releasing a static VM does not change availCores or
        // availMemory.
        return resPool.getNumberOfFreeResources();
    }

    public Integer getNumberOfFreeResourcesForJob(JobInstance job) {
        return resPool.getNumberOfFreeResourcesForJob(job);
    }

    public String getResource(Session session, JobInstance job, Logger logger) {
        return resPool.getResource(session, job, logger);
    }

    public void releaseResource(String IP){
        resPool.releaseResource(IP);
    }

    public boolean isPoolStarted() {
        return resPool.isPoolStarted();
    }


    /**
     * RESOURCE BROKER MODULE
     */
    public String createMaster(Session session, String masterName, String jobName, String userName, String resources, String project, String execName, String appName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {
        // Pure delegation to the broker. Its exceptions reach the caller unchanged.
        return resBroker.createMaster(session, masterName, jobName, userName, resources, project, execName, appName, instanceCode, Arch, VMImage, logger);
    }

    public String createStaticVM(Session session, String masterName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {
        return resBroker.createStaticVM(session, masterName, instanceCode, Arch, VMImage, logger);
    }

    public String createVM(Session session, String masterName, String jobName, String userName, String execName, String appName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {
        return resBroker.createVM(session, masterName, jobName, userName, execName, appName, instanceCode, Arch, VMImage, logger);
    }

    public String classifyMachine(int CPU, float memory, float disk, String providerName) throws ConnectorException {
        return resBroker.classifyMachine(CPU, memory, disk, providerName);
    }

    public TemplatesType getCloudVMPlan(String providerName) {
        return resBroker.getCloudVMPlan(providerName);
    }

    public VM getSpecs(String providerName, String instance) {
        return resBroker.getSpecs(providerName, instance);
    }

    public Float getVMPrice(String providerName, String instance) {
        // Exposed as getVMPrice here, but it forwards to the broker's getPrice.
        return resBroker.getPrice(providerName, instance);
    }

    public void executeTask(String vmId, String user, String command) throws ConnectorException {
        resBroker.executeTask(vmId, user, command);
    }

    public void terminateVM(String IP) throws Exception {
        resBroker.terminateVM(IP);
    }

    public void terminateVMs(JobInstance job) throws Exception {
        resBroker.terminateVMs(job);
    }

    public void deployCOMPSsConfigFiles(Session session, String IP, String project, String resources, String username, String location, Logger logger) throws Exception {
        resBroker.deployCOMPSsConfigFiles(session, IP, project, resources, username, location, logger);
    }

    public List<String> getImages() {
        return resBroker.getImages();
    }

    public List<VM> getVMs(JobInstance job) throws Exception {
        return resBroker.getVMs(job);
    }

    public List<VM> getVMs(String name) throws Exception {
        return resBroker.getVMs(name);
    }


    /**
     * ResourceManager GETTERs
     */
    // get resource broker object
    public ResourceBroker getResourceBroker() {
        return resBroker;
    }

    // get resource pool object
    public ResourcesPool getResourcesPool() {
        return resPool;
    }


    /**
     * Cleanup of the resource broker and the resources pool
     */
    public void cleanup() {
        // The broker is cleaned first, then the pool. The pool holds the same broker instance and
        // calls resBroker.cleanup() again inside its own cleanup.
        resBroker.cleanup();
        resPool.cleanup();
    }


}
