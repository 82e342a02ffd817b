/*
 * Backs the form that creates or edits an application. init loads the storage endpoints the user
 * may pick (all of them for an admin, only the user's own otherwise) and the available images. A
 * null application argument is treated as creating a new one owned by the current user. save
 * validates the form and, on success, hands the application to the parent window's binder as an
 * addApplication or updateApplication command and closes the form. addArg and removeArg edit the
 * argument list in place.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.Clients;

public class NewApplicationVM {
    private Application application;
    private boolean update;
    private List<String> storageList;

    private List<String> images;
    
    @Init
    public void init(@ExecutionArgParam("application") Application application) {
        String username = AuthenticationService.getUserCredential().getUsername();

        if (AuthenticationService.getUserCredential().isAdmin()) {
            storageList = DBController.getStorageEndpointList();
        } else {
            storageList = DBController.getStorageEndpointList(username);
        }

        images = JobManager.getJobManager().getResourceManager().getImages();

        // Creation of a new application
        if (application == null) {
            this.application = new Application(username);
            update = false;
        } else {
            this.application = application;
            // update decides which command save posts to the parent.
            update = true;
        }
    }

    public Application getApplication() {
        return application;
    }

    public List<String> getStorageList() {
        return storageList;
    }

    public List<String> getImages() {
    	return images;
    }
    
    public boolean isUpdate() {
        return update;
    }

    @Command
    public void save(@ContextParam(ContextType.VIEW) Component view) {
        String msg = validateForm();
        if (!msg.isEmpty()) {
            Clients.alert(msg);
        } else {
            // The parent component must carry a binder attribute. If it is absent, save returns
            // without posting anything and the form stays open.
            Binder bind = (Binder) view.getParent().getAttribute("binder");
            if (bind == null) {
                return;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("application", application);
            if (update) {
                bind.postCommand("updateApplication", args);
            } else {
                bind.postCommand("addApplication", args);
            }
            view.detach();
        }
    }

    /**
     * Returns the first error message found, or an empty string when the form passes. Checks run
     * in the order name, image, executable, then arguments.
     */
    private String validateForm() {
        if (application.getName().isEmpty()) {
            return "An application name must be provided.";
        } else if (application.getName().contains(" ")) {
            // Validation also edits the name: spaces become underscores, so "my app" is saved as
            // "my_app".
            String normalizedName = application.getName().replaceAll(" ", "_");
            application.setName(normalizedName);
        }
        if (application.getImage() == null || application.getImage().isEmpty()) {
            return "No image specified.";
        } else if (application.getExecutable() == null || application.getExecutable().isEmpty()) {
            return "No executable specified.";
        }

        List<Argument> args = application.getArgs();
        for (Argument arg : args) {
            if (arg.getName() == null || arg.getName().isEmpty()) {
                return "Missing name for an argument.";
            } else if (args.indexOf(arg) != args.lastIndexOf(arg)) {
                return "Duplicate argument '" + arg.getName() + "'.";
            }
        }
        return "";
    }

    @Command
    @NotifyChange("application")
    public void addArg() {
        application.addArg(new Argument());
    }

    @Command
    @NotifyChange("application")
    public void removeArg(@BindingParam("arg") Argument arg) {
        application.removeArg(arg);
    }
}
