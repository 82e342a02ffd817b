package com.zalderen.pmes.types.db;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * An application a user has defined: where its package lives (a storage endpoint such as
 * "ftp://host" plus a path on it), the image and executable that run it, the resources a job of
 * it asks for by default, and its ordered arguments. An application without a location is
 * already on the image. Two applications are the same when name and owner match.
 */
public class Application implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String image;
    private String location;
    private String path;
    private String executable;
    private boolean compss;
    private final String username;
    private boolean pub;
    private int wall;
    private double diskSize;
    private int cores;
    private double memory;
    private int maxVM;
    private int minVM;
    private String description;
    private final List<Argument> args = new LinkedList<Argument>();

    /**
     * @param username the owner
     */
    public Application(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The storage endpoint, or null when the application has none.
     */
    public String getLocation() {
        return location;
    }

    /**
     * The storage endpoint as stored in the database: empty when there is none.
     */
    public String getLocationString() {
        return location == null ? "" : location;
    }

    /**
     * An empty location is no location, as in the database.
     */
    public void setLocation(String location) {
        this.location = (location == null || location.isEmpty()) ? null : location;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The package URL: the location followed by the path.
     */
    public URL getFullPath() throws MalformedURLException {
        return new URL(getLocationString() + (path == null ? "" : path));
    }

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public boolean isCompss() {
        return compss;
    }

    public void setCompss(boolean compss) {
        this.compss = compss;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Public applications can be submitted by every user.
     */
    public boolean isPub() {
        return pub;
    }

    public void setPub(boolean pub) {
        this.pub = pub;
    }

    public int getWall() {
        return wall;
    }

    public void setWall(int wall) {
        this.wall = wall;
    }

    public double getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(double diskSize) {
        this.diskSize = diskSize;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public double getMemory() {
        return memory;
    }

    public void setMemory(double memory) {
        this.memory = memory;
    }

    public int getMaxVM() {
        return maxVM;
    }

    public void setMaxVM(int maxVM) {
        this.maxVM = maxVM;
    }

    public int getMinVM() {
        return minVM;
    }

    public void setMinVM(int minVM) {
        this.minVM = minVM;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The arguments in the order they are passed.
     */
    public List<Argument> getArgs() {
        return args;
    }

    public void addArg(Argument arg) {
        args.add(arg);
    }

    /**
     * Removes this very argument (not another one of the same name).
     */
    public void removeArg(Argument arg) {
        args.removeIf(a -> a == arg);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Application)) {
            return false;
        }
        Application other = (Application) obj;
        return Objects.equals(name, other.name) && Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, username);
    }

    @Override
    public String toString() {
        return name;
    }
}
