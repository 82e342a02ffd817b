/*
 * Backs a job monitoring view. It computes the job's needs and loads the job's VMs. It turns the
 * job's COMPSs monitoring state into a COMPSsMonitor summary with one Method row per core entry.
 * It also compares the job's cores and memory with the resource manager totals to produce
 * percentage labels. init does all of this once and then starts a Timer whose MonitoringTask
 * repeats the same four refreshes at a fixed interval, and the view can also trigger each refresh
 * as a binder command. The Timer keeps running until close is invoked.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.client.types.SystemStatus;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import com.zalderen.pmes.types.compss.monitoring.COMPSsStateType;
import com.zalderen.pmes.types.compss.monitoring.CoreType;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.select.annotation.WireVariable;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.ListModelList;

public class MonitoringVM {

    /**
     * Configuration singleton; init reads the refresh interval from it.
     */
    private ConfigManager configManager = ConfigManager.getConfigManager();

    @WireVariable
    private JobInstance job;

    @WireVariable
    private List<VM> vms;

    private VM selectedVM;

    /**
     * Created in init and stopped only by close; its background thread runs MonitoringTask.
     */
    private Timer timer;

    @WireVariable
    private COMPSsMonitor monitor;

    @WireVariable
    private String coresLabel;

    @WireVariable
    private String memLabel;

    // This object is filled with calculated values from the job requirements (job.needs).
    @WireVariable
    private SystemStatus status;

    /**
     * Initializes the view model and starts the periodic refresh task.
     * @param job the monitored job
     */
    @Init
    public void init(@ExecutionArgParam("job") JobInstance job) {
        this.job = job;
        // refreshJob must run before getJobConsumption further down, because that method reads
        // job.getJobNeeds(). If computing the needs throws, the exception is only printed and the
        // previous needs are kept.
        this.refreshJob();
        this.refreshVMs();

        timer = new Timer();
        // The configured value is parsed as a whole number and multiplied by 60000 to get
        // milliseconds, so it is read in minutes. A value of 5 gives a first run after 300000 ms
        // and then one run every 300000 ms. A non-numeric value makes parseInt throw
        // NumberFormatException, and init fails.
        timer.scheduleAtFixedRate(new MonitoringTask(this),
                Integer.parseInt(configManager.REFRESHLOGS_TIME) * 60000,
                Integer.parseInt(configManager.REFRESHLOGS_TIME) * 60000);

        // A job without monitoring data gets an empty COMPSsMonitor with zero counts, no methods,
        // no URL and the monitor button disabled.
        if (job.getMonitor() != null) {
            this.setMonitor(new COMPSsMonitor(job.getMonitor()));
        } else {
            this.setMonitor(new COMPSsMonitor());
        }

        status = this.getJobConsumption();
        // The pattern #.## keeps at most two decimals and drops trailing zeros, so 25.0 becomes
        // "25 %" and 33.333 becomes "33.33 %".
        coresLabel = new DecimalFormat("#.##").format(status.getPercentageCoresInUse()) + " %";
        memLabel = new DecimalFormat("#.##").format(status.getPercentageMemoryInUse()) + " %";
    }

    public VM getSelectedVM() {
        return selectedVM;
    }

    public void setSelectedVM(VM selectedVM) {
        this.selectedVM = selectedVM;
    }

    public JobInstance getJob() {
        return job;
    }

    public List<VM> getVMs() {
        // Wraps the current list in a new ListModelList on each call; the property name VMs
        // matches what refreshVMs notifies.
        return new ListModelList(vms);
    }

    @Command
    @NotifyChange("job")
    public void refreshJob() {
    	try {
            job.setJobNeeds(job.computeJobNeeds());
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    }

    @Command
    @NotifyChange("VMs")
    public void refreshVMs() {
    	try {
    		// On failure the exception is only printed and vms keeps its previous value, which is
    		// null if this was the first call from init.
    		vms = JobManager.getJobManager().getResourceManager().getVMs(job);
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    }

    @Command
    @NotifyChange("monitor")
    public void refreshMonitor() {
    	try {
    		// Each call replaces the monitor with a new object built from the job's current state.
    		// If the constructor throws, for example on missing cores info, the exception is
    		// printed and the old monitor stays in place because setMonitor is never reached.
    		if (job.getMonitor() != null) {
        		this.setMonitor(new COMPSsMonitor(job.getMonitor()));
    		} else {
        		this.setMonitor(new COMPSsMonitor());
    		}
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    }

    @Command
    @NotifyChange({ "status", "coresLabel", "memLabel" })
    public void refreshJobConsumption() {
        // Status and both labels are recomputed together so the three notified properties stay
        // consistent.
        status = this.getJobConsumption();
        coresLabel = new DecimalFormat("#.##").format(status.getPercentageCoresInUse()) + " %";
        memLabel = new DecimalFormat("#.##").format(status.getPercentageMemoryInUse()) + " %";
    }

    @Command
    public void openURL() {
    	// Embeds the monitor URL inside a single-quoted JavaScript call to a client-side openURL
    	// function.
    	Clients.evalJavaScript("openURL('" + monitor.getUrl() + "')");
    }

    /**
     * Without this call the Timer thread keeps running MonitoringTask, still refreshing this
     * object after the view is gone.
     */
    @Command
    public void close() {
        // Cancel refresh task
        timer.cancel();
    }

    public COMPSsMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(COMPSsMonitor monitor) {
        this.monitor = monitor;
    }

    public String getCoresLabel() {
        return coresLabel;
    }

    public void setCoresLabel(String coresLabel) {
        this.coresLabel = coresLabel;
    }

    public String getMemLabel() {
        return memLabel;
    }

    public void setMemLabel(String memLabel) {
        this.memLabel = memLabel;
    }

    public SystemStatus getStatus() {
        return status;
    }

    public void setStatus(SystemStatus status) {
        this.status = status;
    }

    /**
     * Inner, non-static class: the building constructor reads the enclosing view model's job for
     * the host name, so instances are made through a MonitoringVM whose job is already set.
     */
    public class COMPSsMonitor {
        @Override
        public String toString() {
            return "COMPSsMonitor [totalTasks=" + totalTasks + ", inProgress=" + inProgress + ", completed="
                    + completed + ", completion=" + completion + "]";
        }

        /**
         * These defaults of zero, a blank label and a null method list are what the no-argument
         * constructor leaves in place.
         */
        private Integer totalTasks = 0;

        private Integer inProgress = 0;

        private Integer completed = 0;

        private Float completion = 0f;

        private String completionLabel = " ";

        private List<Method> methods = null;

        private URL url = null;

        private boolean monitorButtonDisabled = true;

        public COMPSsMonitor() {
        }

        /**
         * getCoresInfo() is read without a check, so it must be non-null. The task counts are
         * taken only when tasks info and its application list exist, and then only from the first
         * application entry.
         */
        public COMPSsMonitor(COMPSsStateType m) {
            if (m.getTasksInfo() != null && m.getTasksInfo().getApplication() != null) {
                totalTasks = m.getTasksInfo().getApplication().get(0).getTotalCount();
                inProgress = m.getTasksInfo().getApplication().get(0).getInProgress();
                completed = m.getTasksInfo().getApplication().get(0).getCompleted();
                // Truncates to two decimals rather than rounding. With 1 of 3 completed,
                // 1/3*100*100 = 3333.33 is floored to 3333 and divided by 100, giving 33.33. With
                // totalTasks 0 the float division yields NaN or Infinity instead of throwing.
                completion = (float) (Math.floor((float) completed / totalTasks * 100f * 100f) / 100);

                completionLabel = new DecimalFormat("#.##").format(completion) + " %";
            }

            methods = new ArrayList<>();
            // One Method row per core entry, in the order the state lists them.
            for (CoreType core : m.getCoresInfo().getCore()) {
                methods.add(new Method(core));
            }

            if (job.getHostName() != null) {
                try {
                    this.setUrl(new URL("http://" + job.getHostName() + ":8080/compss-monitor/"));
                    this.setMonitorButtonDisabled(false);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        public Integer getTotalTasks() {
            return totalTasks;
        }

        public void setTotalTasks(Integer totalTasks) {
            this.totalTasks = totalTasks;
        }

        public Integer getInProgress() {
            return inProgress;
        }

        public void setInProgress(Integer inProgress) {
            this.inProgress = inProgress;
        }

        public Integer getCompleted() {
            return completed;
        }

        public void setCompleted(Integer completed) {
            this.completed = completed;
        }

        public Float getCompletion() {
            return completion;
        }

        public void setCompletion(Float completion) {
            this.completion = completion;
        }

        public List<Method> getMethods() {
            return methods;
        }

        public void setMethods(List<Method> methods) {
            this.methods = methods;
        }

        public String getCompletionLabel() {
            return completionLabel;
        }

        public void setCompletionLabel(String completionLabel) {
            this.completionLabel = completionLabel;
        }

        public URL getUrl() {
            return url;
        }

        public void setUrl(URL url) {
            this.url = url;
        }

        public boolean isMonitorButtonDisabled() {
            return monitorButtonDisabled;
        }

        public void setMonitorButtonDisabled(boolean monitorButtonDisabled) {
            this.monitorButtonDisabled = monitorButtonDisabled;
        }
    }

    /**
     * One row of per-method statistics, built from a single core entry of the monitoring state.
     */
    public class Method {
        private String methodName = "";
        private String params = "";
        private Integer count = 0;
        private Float min = 0f;
        private Float max = 0f;
        private Float mean = 0f;

        public Method(CoreType method) {
            // Splits a signature of the form name(params): for run(int,String) the name is run and
            // params is int,String. The signature needs text after '(' other than ')'. With run()
            // or no '(' at all, the second split has no token and nextToken throws
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(method.getSignature(), "(");
            methodName = st.nextToken();
            String sign = st.nextToken();

            st = new StringTokenizer(sign, ")");
            params = st.nextToken();

            // Each execution time is divided by 1000 as a float; the executed count is copied
            // unchanged.
            min = method.getMinExecutionTime() / 1000.0f;
            max = method.getMaxExecutionTime() / 1000.0f;
            mean = method.getMeanExecutionTime() / 1000.0f;
            count = method.getExecutedCount();
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public String getParams() {
            return params;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public Float getMin() {
            return min;
        }

        public void setMin(Float min) {
            this.min = min;
        }

        public Float getMax() {
            return max;
        }

        public void setMax(Float max) {
            this.max = max;
        }

        public Float getMean() {
            return mean;
        }

        public void setMean(Float mean) {
            this.mean = mean;
        }
    }

    /**
     * Obtain the global computational resources consumption of the job
     */
    private SystemStatus getJobConsumption() {
        // Builds a fresh SystemStatus on each call from the job's needs and the resource manager
        // totals. The job's needs must already have been set by refreshJob.
        SystemStatus status = new SystemStatus();

        Integer jobCores = job.getJobNeeds().getCores();
        Float jobMemory = job.getJobNeeds().getMem();

        Integer totalCores = JobManager.getJobManager().getResourceManager().getTotalCores();
        Float totalMemory = JobManager.getJobManager().getResourceManager().getTotalMemory();

        status.setUsedCores(jobCores);
        status.setTotalCores(totalCores);
        // A job needing 4 cores out of 16 total gives 25.0. A total of 0 gives Infinity or NaN
        // from the float division instead of an exception.
        status.setPercentageCoresInUse((new Float(jobCores) / new Float(totalCores)) * 100f);

        status.setUsedMemory(jobMemory);
        status.setTotalMemory(totalMemory);
        // Memory uses the same ratio, so 2 out of 8 gives 25.0.
        status.setPercentageMemoryInUse((jobMemory / totalMemory) * 100f);

        return status;
    }

    /**
     * Runs on the Timer's own thread, not inside a view event.
     */
    private class MonitoringTask extends TimerTask {

        private MonitoringVM vm;

        public MonitoringTask(MonitoringVM vm) {
            this.vm = vm;
        }

        @Override
        public void run() {
            // Same order as init, so needs are recomputed before the consumption that reads them.
            // These direct calls change the fields but do not go through the binder.
            this.vm.refreshJob();
            this.vm.refreshVMs();
            this.vm.refreshMonitor();
            this.vm.refreshJobConsumption();
        }
    }
}
