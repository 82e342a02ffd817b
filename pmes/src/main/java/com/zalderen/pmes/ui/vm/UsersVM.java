/*
 * Backs the user administration page: it lists all users and adds or removes them in the database
 * and in the bound ListModelList together.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;

import java.util.List;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;

public class UsersVM {
    private ListModelList<String> users;
    /**
     * Set by the view through its setter. addUser compares the captcha argument with it and stops
     * with an alert while it is null.
     */
    private String captchaInput;

    @Init
    public void init() {
        users = new ListModelList<>(DBController.getUsers());
    }

    public ListModelList<String> getUsers() {
        return users;
    }

    @Command
    @NotifyChange({ "users" })
    public void addUser(@BindingParam("username") String username,
            @BindingParam("password") String password,
            @BindingParam("retypepwd") String retypepwd,
            @BindingParam("captcha") String captcha) {
        // A null or empty username or password shows an error box. After that, checks run in
        // order: passwords match, captcha present, captcha equal.
        if (username != null && password != null && retypepwd != null &&
                !username.isEmpty() && !password.isEmpty() && !retypepwd.isEmpty()) {
            if (!password.equals(retypepwd)) {
                Clients.alert("Passwords don't match.");
            } else if (captchaInput == null) {
                Clients.alert("You must solve the captcha.");
            } else if (!captchaInput.equals(captcha)) {
                Clients.alert("Captcha don't match.");
            } else {
                // Duplicate usernames are checked against a fresh database list rather than the
                // local model, so users added elsewhere since init are also caught.
                List<String> users = DBController.getUsers();
                if (users.contains(username)) {
                    Messagebox.show("Username " + username + " already exists!",
                            "Error", Messagebox.OK, Messagebox.ERROR);
                } else {
                    DBController.insertUser(username, password);
                    this.users.add(username);
                }
            }
        } else {
            Messagebox.show("Invalid username or password", "Error",
                    Messagebox.OK, Messagebox.ERROR);
        }
    }

    @Command
    @NotifyChange("users")
    public void removeUser(@BindingParam("username") String username) {
        // The database row is removed before the local entry, and the local removal matches by
        // string equality.
        DBController.removeUser(username);
        users.remove(username);
    }

    public String getCaptchaInput() {
        return captchaInput;
    }

    public void setCaptchaInput(String captchaInput) {
        this.captchaInput = captchaInput;
    }
}
