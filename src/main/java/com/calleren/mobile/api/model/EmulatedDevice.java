/*
 * Describes a simulated mobile device: app and OS versions, vendor, model, rooted and locked
 * flags, a device type label, an app id, an optional fingerprint, a display name and an onboarding
 * type. Because the constructor is private, instances come only from createDefaultEmulatedDevice.
 * After creation, every field except appId can be changed through setters. The device type is kept
 * as its display string rather than as the enum, so getDeviceType returns text such as "Android".
 */
package com.calleren.mobile.api.model;

import com.calleren.mobile.core.Onboarding.OnboardingType;

import java.util.UUID;

public class EmulatedDevice {
	
	private String appVersionName = null;
	private String osVersionName = null;
	private String vendor = null;
	private String model = null;
	private boolean rooted = false;
	/**
	 * The constructor overwrites these defaults, and the factory passes false for both rooted and
	 * deviceLocked.
	 */
	private boolean deviceLocked = true;
	private String deviceType;
	private String appId;
	/**
	 * The constructor never sets deviceFp, so it stays null until setDeviceFp is called.
	 */
	private String deviceFp = null;
	private String deviceName;
	private OnboardingType onboardingType;
	
	private EmulatedDevice(String appId, String deviceName, DeviceType deviceType, String appVersionName, String osVersionName, String vendor, String model, boolean rooted, boolean deviceLocked, OnboardingType onboardingType) {
		super();
		this.appId = appId;
		this.deviceName = deviceName;
		// getName() is called on the argument, so a null DeviceType throws NullPointerException
		// here and in setDeviceType.
		this.deviceType = deviceType.getName();
		this.appVersionName = appVersionName;
		this.osVersionName = osVersionName;
		this.vendor = vendor;
		this.model = model;
		this.rooted = rooted;
		this.deviceLocked = deviceLocked;
		this.onboardingType = onboardingType;
	}
	
	public static EmulatedDevice createDefaultEmulatedDevice(String appId, OnboardingType onboardingType) {
		// The name appends the first three hex characters of a random UUID, as in
		// "DefaultEmulator3f9". That gives 4096 possible suffixes, so two default devices usually
		// get different names but are not guaranteed to.
		return new EmulatedDevice(appId, "DefaultEmulator" + UUID.randomUUID().toString().substring(0, 3), DeviceType.ANDROID, "0.9.2(55)", "osx", "PingID", "mockup", false, false, onboardingType);
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public void setAppVersionName(String appVersionName) {
		this.appVersionName = appVersionName;
	}
	
	public String getOsVersionName() {
		return osVersionName;
	}
	
	public void setOsVersionName(String osVersionName) {
		this.osVersionName = osVersionName;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public boolean isRooted() {
		return rooted;
	}
	
	public void setRooted(boolean rooted) {
		this.rooted = rooted;
	}
	
	public boolean isDeviceLocked() {
		return deviceLocked;
	}
	
	public void setDeviceLocked(boolean deviceLocked) {
		this.deviceLocked = deviceLocked;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType.getName();
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getAppId() {
		return appId;
	}

	public enum DeviceType{
		ANDROID("Android"),
		IPHONE("iPhone");

		private String name;

		DeviceType(String name) {
            this.name = name;
        }
		
		public String getName() {
			return name;
		}
	}

	public OnboardingType getOnboardingType() {
		return onboardingType;
	}

	public void setOnboardingType(OnboardingType onboardingType) {
		this.onboardingType = onboardingType;
	}
	
	public String getDeviceFp() {
		return deviceFp;
	}

	public void setDeviceFp(String deviceFp) {
		this.deviceFp = deviceFp;
	}
}
