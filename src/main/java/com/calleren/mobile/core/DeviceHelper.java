/*
 * Supplies the device data that CommunicationManager puts into request headers. Descriptive
 * attributes come from an EmulatedDevice, while identity, keys, SID and the OTP counter come from
 * a DeviceBean. It also decodes the stored private key and builds OTPs, advancing the bean's
 * counter with each one. It fills a LocationHeader with fixed coordinates chosen by location
 * variant and offers static generators for random numbers and device fingerprints.
 */
package com.calleren.mobile.core;

import com.pidc.communication.beans.LocationHeader;
import com.calleren.dao.DeviceBean;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.model.EmulatedDevice;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.accells.util.constants.AccellsParams;
import org.accells.util.encryption.AccellsSecurityUtil;
import org.accells.util.exception.AccellsSecurityException;
import org.accells.util.otp.OtpMgr;
import org.apache.commons.codec.binary.Base64;

public class DeviceHelper {

	/**
	 * The alphabet has 62 characters: lowercase, uppercase and digits.
	 */
	private static final String ALPHA_BET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int DEVICE_FP_LENGTH = 20;

	private DeviceBean deviceBean;
	private EmulatedDevice emulatedDevice;

	public DeviceHelper(DeviceBean deviceBean, EmulatedDevice emulatedDevice) {
		super();
		this.deviceBean = deviceBean;
		this.emulatedDevice = emulatedDevice;
	}

	public String getAppVersionName() {
		return emulatedDevice.getAppVersionName();
	}

	public String getOsVersion() {
		return emulatedDevice.getOsVersionName();
	}

	public String getDeviceType() {
		return emulatedDevice.getDeviceType();
	}

	public String getVendor() {
		return emulatedDevice.getVendor();
	}

	public String getModel() {
		return emulatedDevice.getModel();
	}

	public boolean isRooted() {
		return emulatedDevice.isRooted();
	}

	public boolean isDeviceLocked() {
		return emulatedDevice.isDeviceLocked();
	}

	public static AccellsParams.NetworkType getNetworkType() {
		return AccellsParams.NetworkType.NETWORK_OTHER;
	}

	public static String getNetworksInfo() {
		return "";
	}

	public String getDeviceFingerPrint() {
		return deviceBean.getDeviceFingerPrint();
	}

	public String getDeviceID() {
		return deviceBean.getDeviceId();
	}

	public String getPublicKey() {
		return deviceBean.getPublicKey();
	}

	public String getAppId() {
		return deviceBean.getApplicationId();
	}

	/**
	 * Returns null when there is no bean or no stored key. Otherwise it decodes Base64 text into
	 * PKCS#8 bytes and builds an RSA private key, which throws InvalidKeySpecException if the
	 * bytes are not a valid key.
	 */
	public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

		if (deviceBean == null || deviceBean.getPrivateKey() == null) {
			return null;
		}
		String privateKeyAsStr = deviceBean.getPrivateKey();

		byte[] privateKeyAsBytes = Base64.decodeBase64(privateKeyAsStr.getBytes());
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		KeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyAsBytes);
		return keyFactory.generatePrivate(privateKeySpec);
	}

	/**
	 * The result can be any long value, including a negative one.
	 */
	public static long generateRandomNumber() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		return random.nextLong();
	}

	/**
	 * Picks 20 characters from the alphabet and Base64-encodes their UTF-8 bytes. Twenty
	 * single-byte characters encode to 28 Base64 characters, ending in one "=" pad.
	 */
	public static String generateDeviceFingerPrint() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < DEVICE_FP_LENGTH; i++) {
			int j = random.nextInt(ALPHA_BET.length());
			builder.append(ALPHA_BET.charAt(j));
		}
		return Base64.encodeBase64String(builder.toString().getBytes("utf-8"));
	}

	public String generateOtpStr() throws Throwable {
		return generateOtpString(8);
	}

	/**
	 * The OTP is computed from the current counter. The increased counter is then stored on the
	 * bean, so two calls in a row give OTPs for different counter values. A failure to derive the
	 * SID is rethrown as a plain Exception, with the cause kept.
	 */
	public String generateOtpString(int otpLength) throws Throwable {
		long otpCounter = deviceBean.getOtpCounter();
		String deviceFp = deviceBean.getDeviceFingerPrint();
		String sid = deviceBean.getSid();
		String realSid = null;
		try {
			realSid = AccellsSecurityUtil.generateSid(deviceFp, sid);
		} catch (AccellsSecurityException e) {
			throw new Exception("Can not generate real SID", e);
		}

		String otp = OtpMgr.get().createOtp(realSid, otpCounter, otpLength);
		long newOtpCounter = OtpMgr.get().getIncreasedOtpCounter(otpCounter, 0xFFFFFFFFFFFFFFL);

		deviceBean.setOtpCounter(newOtpCounter);

		return otp;
	}

	/**
	 * A null bean or null variant falls back to the in-geofence coordinates.
	 */
	public LocationHeader createLocationHeader(MobileAutomationAPI.LocationVariant locationVariant) {
		LocationHeader locationHeader = new LocationHeader();
		if (deviceBean == null || locationVariant == null) {
			fillLocationInGeofence(locationHeader);
			return locationHeader;
		}

		switch (locationVariant) {
		case IN_GEOFENCE: {
			fillLocationInGeofence(locationHeader);
			break;
		}
		// The NEAR_GEOFENCE and default branches set identical values.
		case NEAR_GEOFENCE: {
			locationHeader.setAccuracy(200F);
			locationHeader.setAltitude(0);
			locationHeader.setLatitude(32.099455);
			locationHeader.setLongitude(34.817088);
			break;
		}
		default: {
			// TODO check for default location
			locationHeader.setAccuracy(200F);
			locationHeader.setAltitude(0);
			locationHeader.setLatitude(32.099455);
			locationHeader.setLongitude(34.817088);
			break;
		}
		}
		return locationHeader;
	}

	/**
	 * Accuracy is always 200 and altitude is always 0, as in the other branches; only the
	 * coordinates differ.
	 */
	private void fillLocationInGeofence(LocationHeader locationHeader) {
		locationHeader.setAccuracy(200F);
		locationHeader.setAltitude(0);
		locationHeader.setLatitude(32.0957987);
		locationHeader.setLongitude(34.8469961);
	}

}
