// Stand-in: implementation of the SAGA API written for this project; files on an FTP server (ftp://host:port/path) with commons-net.
package org.ogf.saga.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.ogf.saga.context.Context;
import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.session.Session;

/**
 * Logs in with the UserID / UserPass of the session's "ftp" contexts, the most recently added
 * first.
 */
class FtpBackend extends Backend {

    private static final Logger LOG = Logger.getLogger("org.ogf.saga.ftp");
    private static final int DEFAULT_PORT = 21;
    private static final int TIMEOUT_MS = 30000;

    private final String where;
    private final FTPClient ftp = new FTPClient();

    FtpBackend(Session session, URLImpl url) throws AuthenticationFailedException,
            TimeoutException, IncorrectStateException, NoSuccessException {
        String host = url.getHost();
        int port = url.getPort() > 0 ? url.getPort() : DEFAULT_PORT;
        this.where = host + ":" + port;

        List<String[]> logins = new ArrayList<String[]>();
        for (ContextImpl c : SessionImpl.contextsOfType(session, ContextImpl.FTP)) {
            String user = c.get(Context.USERID);
            if (user != null) {
                String pass = c.get(Context.USERPASS);
                logins.add(new String[] { user, pass == null ? "" : pass });
            }
        }

        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(TIMEOUT_MS);
        ftp.setDefaultTimeout(TIMEOUT_MS);
        ftp.setDataTimeout(Duration.ofMillis(TIMEOUT_MS));
        ftp.setControlKeepAliveTimeout(Duration.ofSeconds(60));
        boolean loggedIn = false;
        try {
            for (String[] login : logins) {
                if (!ftp.isConnected()) {
                    connect(host, port);
                }
                if (ftp.login(login[0], login[1])) {
                    loggedIn = true;
                    break;
                }
            }
            if (!loggedIn) {
                String reply = ftp.getReplyString();
                close();
                throw new AuthenticationFailedException("FTP login to " + where + " refused for "
                        + logins.size() + " credential(s): " + reply);
            }
            ftp.enterLocalPassiveMode();
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                String reply = ftp.getReplyString();
                close();
                throw new NoSuccessException("FTP server " + where + " refused binary mode: " + reply);
            }
        } catch (SocketTimeoutException e) {
            close();
            throw new TimeoutException("FTP server " + where + " did not answer in time", e);
        } catch (IOException e) {
            close();
            throw new NoSuccessException("FTP connection to " + where + " failed: " + e, e);
        }
    }

    private void connect(String host, int port) throws IOException, NoSuccessException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new NoSuccessException("FTP server " + where + " refused the connection: " + reply);
        }
    }

    @Override
    Entry stat(String path) throws NoSuccessException {
        String p = stripSlash(path);
        try {
            if ("/".equals(p)) {
                return new Entry("", true, 0);
            }
            FTPFile f = ftp.mlistFile(p);
            return f == null ? null : new Entry(baseName(p), f.isDirectory(), f.getSize());
        } catch (IOException e) {
            throw new NoSuccessException("FTP status of " + where + p + " failed: " + e, e);
        }
    }

    @Override
    List<Entry> list(String dir) throws DoesNotExistException, NoSuccessException {
        String d = stripSlash(dir);
        List<Entry> result = new ArrayList<Entry>();
        try {
            FTPFile[] files = ftp.mlistDir(d);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new DoesNotExistException("Cannot list " + where + d + ": "
                        + ftp.getReplyString());
            }
            for (FTPFile f : files) {
                if (f == null) {
                    continue;
                }
                String name = baseName(f.getName());
                if (".".equals(name) || "..".equals(name) || name.isEmpty()) {
                    continue;
                }
                result.add(new Entry(name, f.isDirectory(), f.getSize(), f.isSymbolicLink()));
            }
        } catch (IOException e) {
            throw new NoSuccessException("FTP listing of " + where + d + " failed: " + e, e);
        }
        return result;
    }

    @Override
    void mkdir(String path) throws NoSuccessException {
        try {
            if (!ftp.makeDirectory(stripSlash(path))) {
                throw new NoSuccessException("FTP mkdir " + where + path + " refused: "
                        + ftp.getReplyString());
            }
        } catch (IOException e) {
            throw new NoSuccessException("FTP mkdir " + where + path + " failed: " + e, e);
        }
    }

    @Override
    void deleteFile(String path) throws NoSuccessException {
        try {
            if (!ftp.deleteFile(path)) {
                throw new NoSuccessException("FTP delete " + where + path + " refused: "
                        + ftp.getReplyString());
            }
        } catch (IOException e) {
            throw new NoSuccessException("FTP delete " + where + path + " failed: " + e, e);
        }
    }

    @Override
    void deleteDir(String path) throws NoSuccessException {
        try {
            if (!ftp.removeDirectory(stripSlash(path))) {
                throw new NoSuccessException("FTP rmdir " + where + path + " refused: "
                        + ftp.getReplyString());
            }
        } catch (IOException e) {
            throw new NoSuccessException("FTP rmdir " + where + path + " failed: " + e, e);
        }
    }

    @Override
    InputStream openRead(String path) throws DoesNotExistException, NoSuccessException {
        try {
            InputStream in = ftp.retrieveFileStream(path);
            if (in == null) {
                String reply = ftp.getReplyString();
                if (ftp.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                    throw new DoesNotExistException("FTP file " + where + path + ": " + reply);
                }
                throw new NoSuccessException("FTP download of " + where + path + " refused: " + reply);
            }
            // Closing the data stream must be followed by the server's transfer-complete reply.
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    super.close();
                    if (!ftp.completePendingCommand()) {
                        throw new IOException("FTP download of " + where + path + " failed: "
                                + ftp.getReplyString());
                    }
                }
            };
        } catch (IOException e) {
            throw new NoSuccessException("FTP download of " + where + path + " failed: " + e, e);
        }
    }

    @Override
    void write(String path, InputStream in) throws NoSuccessException {
        try {
            if (!ftp.storeFile(path, in)) {
                throw new NoSuccessException("FTP upload to " + where + path + " refused: "
                        + ftp.getReplyString());
            }
        } catch (IOException e) {
            throw new NoSuccessException("FTP upload to " + where + path + " failed: " + e, e);
        }
    }

    @Override
    void close() {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "FTP logout from " + where + " failed", e);
        }
        try {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "FTP disconnect from " + where + " failed", e);
        }
    }
}
