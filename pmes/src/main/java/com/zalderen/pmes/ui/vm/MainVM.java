/*
 * Backs the main page. On init it fixes the signed-in user's name and admin flag, then loads
 * applications and jobs: everything for the administrator, only the user's own rows for anyone
 * else. Each command either changes the database or job manager and reloads the matching list,
 * whose @NotifyChange makes the binder refresh it, or opens a dialog page as a child of this view
 * with one named argument.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Messagebox;

/**
 * The main page: the user's applications and jobs. The application, submission and monitoring
 * dialogs open on this view, and the dialogs post their results to it (addApplication,
 * updateApplication, reloadJobs).
 */
public class MainVM {
    private String username;
    private boolean admin;
    private List<Application> applications;
    private List<JobInstance> jobs;

    @Init
    public void init() {
        // Name and admin flag are read once here and kept for the page's life, so a change of
        // admin user shows only after the page is loaded again.
        username = AuthenticationService.getUserCredential().getUsername();
        admin = AuthenticationService.getUserCredential().isAdmin();
        loadApplications();
        loadJobs();
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public List<JobInstance> getJobs() {
        return jobs;
    }

    @Command
    public void logout() {
        AuthenticationService.logout();
        // Runs after the sign-out, so the session holds no credential when the login page loads.
        Executions.sendRedirect("/login.zul");
    }

    @Command
    public void newApplication(@ContextParam(ContextType.VIEW) Component view) {
        // Passes null as the application, where editApplication passes the one to edit.
        openDialog("/zul/newapplication.zul", view, "application", null);
    }

    @Command
    public void editApplication(@BindingParam("application") Application application,
            @ContextParam(ContextType.VIEW) Component view) {
        openDialog("/zul/newapplication.zul", view, "application", application);
    }

    @Command
    @NotifyChange("applications")
    public void addApplication(@BindingParam("application") Application application) {
        // Relies on Application's equals; a duplicate is reported and not inserted, and the list
        // is reloaded in both cases.
        if (applications.contains(application)) {
            Messagebox.show("The application " + application.getName() + " already exists.",
                    "Error", Messagebox.OK, Messagebox.ERROR);
        } else {
            DBController.insertApplication(application);
        }
        loadApplications();
    }

    @Command
    @NotifyChange("applications")
    public void updateApplication(@BindingParam("application") Application application) {
        DBController.updateApplication(application);
        loadApplications();
    }

    @Command
    @NotifyChange("applications")
    public void removeApplication(@BindingParam("application") Application application) {
        DBController.removeApplication(application.getName(), application.getUsername());
        loadApplications();
    }

    @Command
    public void newJob(@BindingParam("compss") boolean compss, @ContextParam(ContextType.VIEW) Component view) {
        openDialog("/zul/submission.zul", view, "compss", compss);
    }

    @Command
    public void resubmitJob(@BindingParam("job") JobInstance job, @ContextParam(ContextType.VIEW) Component view) {
        // Builds its own arguments instead of using openDialog, because the submission page gets
        // two here: the job's id and whether it is a COMPSs job.
        Map<String, Object> args = new HashMap<>();
        args.put("jobid", job.getId());
        args.put("compss", job instanceof COMPSsJobInstance);
        Executions.createComponents("/zul/submission.zul", view, args);
    }

    @Command
    public void monitorJob(@BindingParam("job") JobInstance job, @ContextParam(ContextType.VIEW) Component view) {
        openDialog("/zul/monitoring.zul", view, "job", job);
    }

    @Command
    @NotifyChange("jobs")
    public void cancelJob(@BindingParam("job") JobInstance job) {
        // The job is ended through the job manager, then the list is read again so it reflects the
        // change.
        JobManager.getJobManager().terminateJob(job.getId());
        loadJobs();
    }

    @Command
    @NotifyChange("jobs")
    public void reloadJobs() {
        loadJobs();
    }

    private void loadApplications() {
        applications = admin ? DBController.getApplicationList() : DBController.getApplicationList(username);
    }

    // newest first
    private void loadJobs() {
        jobs = new ArrayList<>();
        for (JobInstance job : JobManager.getJobManager().getJobStore().values()) {
            // Jobs come from the job manager's store rather than a database query; a non-admin
            // sees only jobs whose user name equals theirs.
            if (admin || username.equals(job.getUserName())) {
                jobs.add(job);
            }
        }
        // Sorts by submit date, newest first, with jobs lacking a date last; e.g. dates of Monday,
        // none and Tuesday come out as Tuesday, Monday, none.
        jobs.sort(Comparator.comparing(JobInstance::getSubmitDate, Comparator.nullsLast(Comparator.reverseOrder())));
    }

    // The dialog is a child of this view, so that its save posts to this view's binder.
    private static void openDialog(String page, Component view, String argName, Object arg) {
        Map<String, Object> args = new HashMap<>();
        args.put(argName, arg);
        Executions.createComponents(page, view, args);
    }
}
