/*
 * Backs the storage endpoint page: an admin sees and removes every endpoint, while other users see
 * only their own. New endpoints are typed into currentStorage and checked against the current
 * user's entries. They are then stored in the database under the current user and appended to the
 * local list.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.List;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zul.Messagebox;

public class StorageVM {
    private List<StorageElement> storageList;
    private StorageElement currentStorage;
    private String username;

    @Init
    public void init() {
        username = AuthenticationService.getUserCredential().getUsername();
        if (AuthenticationService.getUserCredential().isAdmin()) {
            storageList = DBController.getStorageList();
        } else {
            storageList = DBController.getStorageList(username);
        }
        currentStorage = new StorageElement();
    }

    @Command
    @NotifyChange({ "storageList", "currentStorage" })
    public void addStorage() {
        if (!currentStorage.getEndpoint().isEmpty()) {
            // storage is the same object as currentStorage, so the new list entry is built from
            // its endpoint before that endpoint is cleared for the next input.
            StorageElement storage = currentStorage;
            if (checkDuplicate(storage)) {
                Messagebox.show("The storage " + storage.getEndpoint() + " already exists.",
                        "Error", Messagebox.OK, Messagebox.ERROR);
            } else {
                DBController.insertStorage(storage.getEndpoint(), username);
                storageList.add(new StorageElement(storage.getEndpoint(), username));
                // The input object is kept and only its endpoint is reset, so the form stays bound
                // to the same element.
                currentStorage.setEndpoint("");
            }
        }
    }

    @Command
    @NotifyChange("storageList")
    public void removeStorage(@BindingParam("storage") StorageElement storage) {
        // The local list is updated before the database call. An admin removal passes no owner,
        // while other users' removals are limited to their own name.
        storageList.remove(storage);
        if (AuthenticationService.getUserCredential().isAdmin()) {
            DBController.removeStorage(storage);
        } else {
            DBController.removeStorage(storage, username);
        }
    }

    public StorageElement getCurrentStorage() {
        return currentStorage;
    }

    public void setCurrentStorage(StorageElement currentStorage) {
        this.currentStorage = currentStorage;
    }

    public List<StorageElement> getStorageList() {
        return storageList;
    }

    public void setStorageList(List<StorageElement> storageList) {
        this.storageList = storageList;
    }

    private boolean checkDuplicate(StorageElement s) {
        boolean found = false;
        for (StorageElement storage : storageList) {
            // Only entries owned by the current user count. If an admin's list holds endpoint x
            // owned by another user, the admin can still add x under the admin's own name.
            if (storage.getEndpoint().equals(s.getEndpoint()) && storage.getOwner().equals(username)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
