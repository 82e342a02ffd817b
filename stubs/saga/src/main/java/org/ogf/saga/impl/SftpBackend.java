// Stand-in: implementation of the SAGA API written for this project; remote files over SFTP (file://user@host/path).
package org.ogf.saga.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

class SftpBackend extends Backend {

    private final String where;
    private final com.jcraft.jsch.Session ssh;
    private final ChannelSftp sftp;

    SftpBackend(URLImpl url) throws AuthenticationFailedException, TimeoutException,
            NoSuccessException {
        this.where = url.getHost();
        this.ssh = SshConnector.connect(url.getUser(), url.getHost(), url.getPort());
        try {
            sftp = (ChannelSftp) ssh.openChannel("sftp");
            sftp.connect(30000);
        } catch (JSchException e) {
            ssh.disconnect();
            throw new NoSuccessException("Cannot open SFTP channel to " + where + ": " + e.getMessage(), e);
        }
    }

    @Override
    Entry stat(String path) throws PermissionDeniedException, NoSuccessException {
        try {
            SftpATTRS a = sftp.stat(path);
            return new Entry(baseName(path), a.isDir(), a.getSize());
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw mapWrite(path, e);
        }
    }

    @Override
    List<Entry> list(String dir) throws DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        List<Entry> result = new ArrayList<Entry>();
        try {
            Vector<ChannelSftp.LsEntry> entries = sftp.ls(dir);
            for (ChannelSftp.LsEntry e : entries) {
                String name = e.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                SftpATTRS a = e.getAttrs();
                if (a.isLink()) {
                    // ls reports the link itself; copy what it points to.
                    Entry target = stat(child(dir, name));
                    if (target != null) {
                        result.add(new Entry(name, target.dir, target.size, true));
                    }
                } else {
                    result.add(new Entry(name, a.isDir(), a.getSize()));
                }
            }
        } catch (SftpException e) {
            throw map(dir, e);
        }
        return result;
    }

    @Override
    void mkdir(String path) throws PermissionDeniedException, NoSuccessException {
        try {
            sftp.mkdir(path);
        } catch (SftpException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void deleteFile(String path) throws PermissionDeniedException, NoSuccessException {
        try {
            sftp.rm(path);
        } catch (SftpException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void deleteDir(String path) throws PermissionDeniedException, NoSuccessException {
        try {
            sftp.rmdir(path);
        } catch (SftpException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    InputStream openRead(String path) throws DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        try {
            return sftp.get(path);
        } catch (SftpException e) {
            throw map(path, e);
        }
    }

    @Override
    void write(String path, InputStream in) throws PermissionDeniedException, NoSuccessException {
        try {
            sftp.put(in, path, ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void close() {
        sftp.disconnect();
        ssh.disconnect();
    }

    private NoSuccessException mapWrite(String path, SftpException e)
            throws PermissionDeniedException {
        if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
            throw new PermissionDeniedException("Permission denied: " + where + ":" + path, e);
        }
        return new NoSuccessException("SFTP operation on " + where + ":" + path + " failed: "
                + e.getMessage(), e);
    }

    private NoSuccessException map(String path, SftpException e) throws DoesNotExistException,
            PermissionDeniedException {
        if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            throw new DoesNotExistException("No such file: " + where + ":" + path, e);
        }
        return mapWrite(path, e);
    }
}
