/*
 * Backs the user settings page: it lists the current user's context variables, lets the user add
 * or remove them, and changes the user's password. Each variable change is written to the database
 * first and then mirrored in the local list the view binds to.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.ui.ContextVar;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Messagebox;

public class SettingsVM {
    private String oldPwd = "";
    private String newPwd = "";
    private String retypePwd = "";
    private List<ContextVar> contextVars;
    private String username;

    @Init
    public void init() {
        username = AuthenticationService.getUserCredential().getUsername();

        contextVars = new LinkedList<>();
        // Copies the database map into ContextVar rows in the map's iteration order.
        for (Map.Entry<String, String> var : DBController.getContextVars(username).entrySet()) {
            contextVars.add(new ContextVar(var.getKey(), var.getValue()));
        }
    }

    public String getOldPwd() {
        return oldPwd;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public String getRetypePwd() {
        return retypePwd;
    }

    public void setRetypePwd(String retypePwd) {
        this.retypePwd = retypePwd;
    }

    public List<ContextVar> getContextVars() {
        return contextVars;
    }

    @Command
    @NotifyChange("contextVars")
    public void addVar(@BindingParam("k") String key, @BindingParam("v") String value) {
        // Both key and value must be non-null and non-empty; otherwise the command does nothing
        // and shows no message.
        if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
            DBController.insertContextVar(key, value, username);
            contextVars.add(new ContextVar(key, value));
        }
    }

    @Command
    @NotifyChange("contextVars")
    public void removeVar(@BindingParam("var") ContextVar var) {
        DBController.removeContextVar(var.getKey(), username);
        // Removal from the local list relies on ContextVar.equals matching the object the view
        // passed in.
        contextVars.remove(var);
    }

    @Command
    @NotifyChange({ "newPwd", "oldPwd", "retypePwd" })
    public void changePwd() {
        // If any of the three fields is empty, the command silently does nothing.
        if (!newPwd.isEmpty() && !oldPwd.isEmpty() && !retypePwd.isEmpty()) {
            if (newPwd.equals(retypePwd)) {
                String username = AuthenticationService.getUserCredential().getUsername();
                if (DBController.checkUserPassword(username, oldPwd)) {
                    DBController.updateUserPassword(username, newPwd);
                    // Fields are cleared only on success, which is why all three are notified. On
                    // a mismatch or a wrong old password they keep their values.
                    resetFields();
                    Messagebox.show("Password has been updated successfully.", "Info",
                            Messagebox.OK, Messagebox.INFORMATION);
                } else {
                    Clients.alert("Old password is incorrect.");
                }
            } else {
                Clients.alert("Passwords don't match.");
            }
        }
    }

    private void resetFields() {
        newPwd = "";
        oldPwd = "";
        retypePwd = "";
    }
}
