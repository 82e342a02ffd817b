// Stand-in: implementation of the SAGA API written for this project; local files (file:///path).
package org.ogf.saga.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.PermissionDeniedException;

class LocalBackend extends Backend {

    private boolean open = true;

    @Override
    Entry stat(String path) throws NoSuccessException {
        checkOpen(path);
        Path p = Paths.get(path);
        if (!Files.exists(p)) {
            return null;
        }
        boolean dir = Files.isDirectory(p);
        long size = 0;
        try {
            size = dir ? 0 : Files.size(p);
        } catch (IOException e) {
            size = 0;
        }
        return new Entry(baseName(path), dir, size);
    }

    @Override
    List<Entry> list(String dir) throws DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        checkOpen(dir);
        List<Entry> result = new ArrayList<Entry>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path p : ds) {
                boolean isDir = Files.isDirectory(p);
                result.add(new Entry(p.getFileName().toString(), isDir, isDir ? 0 : Files.size(p),
                        Files.isSymbolicLink(p)));
            }
        } catch (IOException e) {
            throw map(dir, e);
        }
        return result;
    }

    @Override
    void mkdir(String path) throws PermissionDeniedException, NoSuccessException {
        checkOpen(path);
        try {
            Files.createDirectory(Paths.get(path));
        } catch (IOException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void deleteFile(String path) throws PermissionDeniedException, NoSuccessException {
        checkOpen(path);
        try {
            Files.delete(Paths.get(path));
        } catch (IOException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void deleteDir(String path) throws PermissionDeniedException, NoSuccessException {
        deleteFile(path);
    }

    @Override
    InputStream openRead(String path) throws DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        checkOpen(path);
        try {
            return Files.newInputStream(Paths.get(path));
        } catch (IOException e) {
            throw map(path, e);
        }
    }

    @Override
    void write(String path, InputStream in) throws PermissionDeniedException, NoSuccessException {
        checkOpen(path);
        try {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw mapWrite(path, e);
        }
    }

    @Override
    void close() {
        open = false;
    }

    private void checkOpen(String path) throws NoSuccessException {
        if (!open) {
            throw new NoSuccessException("Access to " + path + " after close");
        }
    }

    private static NoSuccessException mapWrite(String path, IOException e)
            throws PermissionDeniedException {
        if (e instanceof AccessDeniedException) {
            throw new PermissionDeniedException("Permission denied: " + path, e);
        }
        return new NoSuccessException("Local file operation on " + path + " failed: " + e, e);
    }

    private static NoSuccessException map(String path, IOException e)
            throws DoesNotExistException, PermissionDeniedException {
        if (e instanceof NoSuchFileException) {
            throw new DoesNotExistException("No such file: " + path, e);
        }
        return mapWrite(path, e);
    }
}
