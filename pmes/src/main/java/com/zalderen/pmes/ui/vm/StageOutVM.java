/*
 * Backs the deprecated stage-out dialog, built like the stage-in one. The current user's own
 * storage endpoints are listed with the first one preselected. save posts the DataStage to the
 * parent window's binder as addStageOut under the key sout, then closes the dialog.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.ui.DataStage;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;

@Deprecated
public class StageOutVM {
    private ListModel<String> storageList;
    private DataStage stageOut;

    @Init
    public void init() {
        String username = AuthenticationService.getUserCredential().getUsername();
        List<String> urls = DBController.getStorageEndpointList(username);
        storageList = new ListModelList<>(urls);
        stageOut = new DataStage();

        // An empty endpoint list leaves the storage of the new DataStage unset.
        if (!urls.isEmpty()) {
            stageOut.setStorage(urls.get(0));
        }
    }

    public ListModel<String> getStorageList() {
        return storageList;
    }

    @Command
    public void save(@ContextParam(ContextType.VIEW) Component view) {
        Binder bind = (Binder) view.getParent().getAttribute("binder");
        if (bind == null) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        // The parent's addStageOut handler has to read the argument under this key.
        args.put("sout", stageOut);
        bind.postCommand("addStageOut", args);
        view.detach();
    }

    public DataStage getStageOut() {
        return stageOut;
    }
}
