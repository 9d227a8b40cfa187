/*
 * Gson-mapped provisioning configuration covering device naming, path, orientation, the action for
 * an already paired device, time zone, the current content selection and a list of Wi-Fi entries.
 * getDataToUpdate builds a separate instance holding a subset of these fields, and toString prints
 * all of them.
 */
package com.melrizo.player.vo;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ProvisioningCfg {
    /**
     * Each of the four constants holds a string equal to its own name.
     */
    public final static String replaceWifi = "replaceWifi";
    public final static String addWifi = "addWifi";
    public final static String doNothing = "doNothing";
    public final static String replaceAllConfig = "replaceAllConfig";

    /**
     * The JSON key _id is mapped to id.
     */
    @SerializedName("_id")
    public String id;
    public String deviceNamePrefix;
    public String deviceNameSuffix;
    public String path;
    public String orientation;
    public String actionIfPaired;
    public String name;
    public String tz;

    //content
    public String currentType;
    public String stretchAsset;
    public String currentAssetId;
    public String currentPlaylistId;
    public String currentScheduleId;
    public String lastUpdatedDate;
    public String createdAt;
    public String createdBy;
    public String accountId;
    public String teamId;

    public List<ProvisioningWifi> wifis;

    /**
     * Copies the naming, path, orientation, pairing-action and content fields by reference into a
     * new instance; tz and wifis are not copied and stay null there, so the result carries no time
     * zone or Wi-Fi list.
     */
    public ProvisioningCfg getDataToUpdate() {
        ProvisioningCfg newData = new ProvisioningCfg();
        newData.id = this.id;
        newData.deviceNamePrefix = this.deviceNamePrefix;
        newData.deviceNameSuffix = this.deviceNameSuffix;
        newData.path = this.path;
        newData.orientation = this.orientation;
        newData.actionIfPaired = this.actionIfPaired;

        newData.name = this.name;
        newData.currentType = this.currentType;
        newData.stretchAsset = this.stretchAsset;
        newData.currentAssetId = this.currentAssetId;
        newData.currentPlaylistId = this.currentPlaylistId;
        newData.currentScheduleId = this.currentScheduleId;
        newData.lastUpdatedDate = this.lastUpdatedDate;
        newData.createdAt = this.createdAt;
        newData.createdBy = this.createdBy;
        newData.accountId = this.accountId;
        newData.teamId = this.teamId;

        return newData;
    }

    @Override
    public String toString() {
        // Unlike getDataToUpdate, this includes tz and wifis.
        return "ProvisioningCfg{" +
                "id='" + id + '\'' +
                ", deviceNamePrefix='" + deviceNamePrefix + '\'' +
                ", deviceNameSuffix='" + deviceNameSuffix + '\'' +
                ", path='" + path + '\'' +
                ", orientation='" + orientation + '\'' +
                ", actionIfPaired='" + actionIfPaired + '\'' +
                ", name='" + name + '\'' +
                ", tz='" + tz + '\'' +
                ", currentType='" + currentType + '\'' +
                ", stretchAsset='" + stretchAsset + '\'' +
                ", currentAssetId='" + currentAssetId + '\'' +
                ", currentPlaylistId='" + currentPlaylistId + '\'' +
                ", currentScheduleId='" + currentScheduleId + '\'' +
                ", lastUpdatedDate='" + lastUpdatedDate + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", accountId='" + accountId + '\'' +
                ", teamId='" + teamId + '\'' +
                ", wifis=" + wifis +
                '}';
    }
}
