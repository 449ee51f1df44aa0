// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class MetaHeader {

    private boolean mockup;
    private String apiVersion;
    private String appVersion;
    private String osVersion;
    private String deviceType;
    private String vendor;
    private String model;
    private String locale;
    private boolean rooted;
    private boolean deviceLocked;
    private String appId;
    private String networkType;
    private String networksInfo;

    public void setMockup(boolean mockup) {
        this.mockup = mockup;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setDeviceLocked(boolean deviceLocked) {
        this.deviceLocked = deviceLocked;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setNetworksInfo(String networksInfo) {
        this.networksInfo = networksInfo;
    }
}
