package com.zalderen.pmes.ui.auth;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.ui.vm.SubmissionVM;
import com.zalderen.pmes.util.ConfigManager;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

/**
 * Signs users in and out of the web application. The signed-in user is kept in the ZK session;
 * the user named as the configuration's BES_ADMINUSER is the administrator.
 */
public class AuthenticationService {

    private static final String USER_ATTRIBUTE = "pmes.userCredential";
    private static final Logger log = Logger.getLogger("pmes");

    /**
     * Signs the user in when the password is right; otherwise the session stays as it was.
     */
    public static boolean login(String username, String password) {
        if (username == null || username.isEmpty() || password == null
                || !DBController.checkUserPassword(username, password)) {
            log.info("Failed sign in for user " + username);
            return false;
        }
        Sessions.getCurrent().setAttribute(USER_ATTRIBUTE, new UserCredential(username));
        log.info("User " + username + " signed in");
        return true;
    }

    /**
     * Signs the current user out, forgetting the storage credentials given in this session.
     */
    public static void logout() {
        Session session = Sessions.getCurrent();
        UserCredential cred = (UserCredential) session.getAttribute(USER_ATTRIBUTE);
        session.removeAttribute(USER_ATTRIBUTE);
        SubmissionVM.resetCredentials();
        if (cred != null) {
            log.info("User " + cred.getUsername() + " signed out");
        }
    }

    /**
     * The user signed in to the current session, or an anonymous one (no name, not admin) when
     * nobody is.
     */
    public static UserCredential getUserCredential() {
        Session session = Sessions.getCurrent();
        UserCredential cred = session == null ? null : (UserCredential) session.getAttribute(USER_ATTRIBUTE);
        return cred == null ? new UserCredential(null) : cred;
    }

    /**
     * A signed-in user.
     */
    public static class UserCredential implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String username;

        public UserCredential(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public boolean isAnonymous() {
            return username == null;
        }

        /**
         * Checked against the configuration each time, so a reloaded configuration applies.
         */
        public boolean isAdmin() {
            return username != null && username.equals(ConfigManager.getConfigManager().BES_ADMINUSER);
        }
    }
}
