// Stand-in: implementation of the SAGA API written for this project; access to one file system (local, SFTP or FTP).
package org.ogf.saga.impl;

import java.io.InputStream;
import java.util.List;

import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.session.Session;

/**
 * One connection to the file system a URL names. Paths are absolute paths of that file system.
 */
abstract class Backend {

    /** An entry of a file system. */
    static final class Entry {
        final String name;
        /** A directory, or a link to one. */
        final boolean dir;
        final long size;
        /** A symbolic link (removing it leaves what it points to alone). */
        final boolean link;

        Entry(String name, boolean dir, long size, boolean link) {
            this.name = name;
            this.dir = dir;
            this.size = size;
            this.link = link;
        }

        Entry(String name, boolean dir, long size) {
            this(name, dir, size, false);
        }
    }

    /**
     * Opens the file system of a URL: ftp:// with commons-net, file://user@host with SFTP,
     * file:///path and file://localhost/path locally.
     */
    static Backend open(Session session, URLImpl url) throws NotImplementedException,
            IncorrectURLException, AuthenticationFailedException, TimeoutException,
            IncorrectStateException, BadParameterException, NoSuccessException {
        String scheme = url.getScheme();
        String host = url.getHost();
        if ("ftp".equals(scheme)) {
            if (host == null) {
                throw new IncorrectURLException("No host in URL " + url);
            }
            return new FtpBackend(session, url);
        }
        if ("file".equals(scheme)) {
            if (host == null || host.isEmpty() || "localhost".equals(host)) {
                return new LocalBackend();
            }
            return new SftpBackend(url);
        }
        throw new NotImplementedException("No file adaptor for URL scheme '" + scheme + "' ("
                + url + "); supported: ftp, file");
    }

    /** @return the entry at the path (its name is the last path element), or null if none */
    abstract Entry stat(String path) throws PermissionDeniedException, NoSuccessException;

    /** @return the entries of a directory, without "." and ".." */
    abstract List<Entry> list(String dir) throws DoesNotExistException,
            PermissionDeniedException, NoSuccessException;

    abstract void mkdir(String path) throws PermissionDeniedException, NoSuccessException;

    abstract void deleteFile(String path) throws PermissionDeniedException, NoSuccessException;

    /** Removes an empty directory. */
    abstract void deleteDir(String path) throws PermissionDeniedException, NoSuccessException;

    /** @return the content of a file; closing the stream ends the transfer */
    abstract InputStream openRead(String path) throws DoesNotExistException,
            PermissionDeniedException, NoSuccessException;

    /** Writes (creates or replaces) a file with the content of the stream. */
    abstract void write(String path, InputStream in) throws PermissionDeniedException,
            NoSuccessException;

    /** Ends the connection. */
    abstract void close();

    /** @return the last element of a path ("/a/b/" gives "b") */
    static String baseName(String path) {
        String p = stripSlash(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** @return the path without trailing slashes ("/" stays "/") */
    static String stripSlash(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** @return parent path + "/" + name */
    static String child(String parent, String name) {
        String p = stripSlash(parent);
        return p.endsWith("/") ? p + name : p + "/" + name;
    }
}
