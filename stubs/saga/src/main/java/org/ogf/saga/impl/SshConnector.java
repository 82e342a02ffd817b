// Stand-in: implementation of the SAGA API written for this project; opens SSH connections (JSch) with the default key files.
package org.ogf.saga.impl;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.ogf.saga.context.Context;
import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.session.Session;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

/**
 * Credentials: the user is the URL's user, else the local user. The keys tried are the default
 * files ~/.ssh/id_dsa, id_rsa, id_ecdsa, id_ed25519 of the local user, then
 * /home/&lt;user&gt;/.ssh/id_dsa and id_rsa of the remote account (its own key pair, readable
 * when the remote account's home is on this machine and this process may read it).
 */
final class SshConnector {

    static final int DEFAULT_PORT = 22;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final String[] DEFAULT_KEYS = { "id_dsa", "id_rsa", "id_ecdsa", "id_ed25519" };
    private static final String[] REMOTE_ACCOUNT_KEYS = { "id_dsa", "id_rsa" };

    /**
     * @param user the URL's user, or null
     * @param port the URL's port, or -1 for 22
     */
    static com.jcraft.jsch.Session connect(String user, String host, int port)
            throws AuthenticationFailedException, TimeoutException, NoSuccessException {
        String login = user != null ? user : System.getProperty("user.name");
        List<String> keys = new ArrayList<String>();
        String home = System.getProperty("user.home");
        for (String k : DEFAULT_KEYS) {
            addIfReadable(keys, new File(home, ".ssh/" + k));
        }
        for (String k : REMOTE_ACCOUNT_KEYS) {
            addIfReadable(keys, new File("/home/" + login + "/.ssh/" + k));
        }

        JSch jsch = new JSch();
        List<String> loaded = new ArrayList<String>();
        StringBuilder keyErrors = new StringBuilder();
        for (String k : keys) {
            try {
                jsch.addIdentity(k);
                loaded.add(k);
            } catch (JSchException e) {
                keyErrors.append(" [").append(k).append(": ").append(e.getMessage()).append(']');
            }
        }
        String target = login + "@" + host + ":" + (port > 0 ? port : DEFAULT_PORT);
        if (loaded.isEmpty()) {
            throw new AuthenticationFailedException("No usable ssh key for " + target
                    + (keyErrors.length() > 0 ? ":" + keyErrors : ""));
        }
        try {
            com.jcraft.jsch.Session ssh = jsch.getSession(login, host, port > 0 ? port : DEFAULT_PORT);
            ssh.setConfig("StrictHostKeyChecking", "no");
            ssh.setConfig("PreferredAuthentications", "publickey");
            ssh.setServerAliveInterval(30000);
            ssh.setServerAliveCountMax(4);
            ssh.connect(CONNECT_TIMEOUT_MS);
            return ssh;
        } catch (JSchException e) {
            String msg = String.valueOf(e.getMessage());
            if (msg.startsWith("Auth fail") || msg.startsWith("Auth cancel")) {
                throw new AuthenticationFailedException("SSH authentication of " + target
                        + " failed (keys " + loaded + ")"
                        + keyErrors, e);
            }
            if (e.getCause() instanceof SocketTimeoutException || msg.contains("timeout")) {
                throw new TimeoutException("SSH connection to " + target + " timed out", e);
            }
            throw new NoSuccessException("SSH connection to " + target + " failed: " + msg, e);
        }
    }

    /** @return the context given to callbacks: the newest "ssh" context, or null */
    static Context callbackContext(Session session) {
        try {
            List<ContextImpl> contexts = SessionImpl.contextsOfType(session, ContextImpl.SSH);
            return contexts.isEmpty() ? null : contexts.get(0);
        } catch (IncorrectStateException e) {
            return null;
        }
    }

    private static void addIfReadable(List<String> keys, File f) {
        if (f.isFile() && f.canRead() && !keys.contains(f.getPath())) {
            keys.add(f.getPath());
        }
    }
}
