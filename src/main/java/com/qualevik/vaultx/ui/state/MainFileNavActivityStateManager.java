/*
 * Keeps screen state as plain fields behind getters and setters: the vault store, the last action
 * runner's id and two texts, an item being renamed, an upload candidate with its source path, a
 * fragment map and two flags. No method checks or copies its argument, so each getter returns
 * exactly the last value set. Reference fields stay null until set. The config-changed flag starts
 * true and nothing in the class changes it.
 */
package com.qualevik.vaultx.ui.state;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;

public class MainFileNavActivityStateManager {

    private VaultStore vaultStore;
    private String lastActionRunnerEditText;
    private String lastActionRunnerText;
    /**
     * Zero until set, because int fields default to zero.
     */
    private int lastActionRunnerId;
    private VaultItem renameVaultItem;
    private VaultItem candidateItemForUpload;
    private String candidateItemSourcePath;

    /**
     * The getter hands back this same instance, so changes a caller makes to the map are seen by
     * every other holder of this manager.
     */
    private SparseArray<Fragment> registeredFragments;

    /**
     * No method in this class writes this field, so isConfigChanged reports true for every
     * instance.
     */
    private boolean isConfigChanged = true;

    /**
     * Starts false; only setActivityRestartDuringEnrollment changes it.
     */
    private boolean activityRestartDuringEnrollment = false;

    /**
     * Every reference field starts null, so its getter returns null until the matching setter
     * runs.
     */
    public MainFileNavActivityStateManager() {
    }

    public VaultStore getVaultStore() {
        return vaultStore;
    }

    public void setVaultStore(VaultStore vaultStore) {
        this.vaultStore = vaultStore;
    }

    public String getLastActionRunnerEditText() {
        return lastActionRunnerEditText;
    }

    public void setLastActionRunnerEditText(String lastActionRunnerEditText) {
        this.lastActionRunnerEditText = lastActionRunnerEditText;
    }

    public String getLastActionRunnerText() {
        return lastActionRunnerText;
    }

    public void setLastActionRunnerText(String lastActionRunnerText) {
        this.lastActionRunnerText = lastActionRunnerText;
    }

    public int getLastActionRunnerId() {
        return lastActionRunnerId;
    }

    public void setLastActionRunnerId(int lastActionRunnerId) {
        this.lastActionRunnerId = lastActionRunnerId;
    }

    public VaultItem getRenameVaultItem() {
        return renameVaultItem;
    }

    public void setRenameVaultItem(VaultItem renameVaultItem) {
        this.renameVaultItem = renameVaultItem;
    }

    public VaultItem getCandidateItemForUpload() {
        return candidateItemForUpload;
    }

    public void setCandidateItemForUpload(VaultItem candidateItemForUpload) {
        this.candidateItemForUpload = candidateItemForUpload;
    }

    public String getCandidateItemSourcePath() {
        return candidateItemSourcePath;
    }

    public void setCandidateItemSourcePath(String candidateItemSourcePath) {
        this.candidateItemSourcePath = candidateItemSourcePath;
    }

    public boolean isConfigChanged() {
        return isConfigChanged;
    }

    public SparseArray<Fragment> getRegisteredFragments() {
        return registeredFragments;
    }

    public void setRegisteredFragments(SparseArray<Fragment> registeredFragments) {
        this.registeredFragments = registeredFragments;
    }

    public boolean isActivityRestartDuringEnrollment() {
        return activityRestartDuringEnrollment;
    }

    public void setActivityRestartDuringEnrollment(boolean activityRestartDuringEnrollment) {
        this.activityRestartDuringEnrollment = activityRestartDuringEnrollment;
    }
}
