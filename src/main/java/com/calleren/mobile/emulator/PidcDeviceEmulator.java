/*
 * Drives one emulated device through the pairing exchange. Construction fixes the fingerprint,
 * reusing the given one and loading its stored device record, or generating a new one.
 * generateNewPayload builds and encodes a client payload, then setServerPayload decodes the reply,
 * keeps its activation code and dispatches on its status. Status 0 ends the exchange, 2 and 3 hand
 * the questions to the Questioner, and 1 starts pairing at once. setAnswer then ignores the device
 * or starts pairing, and reports to the registered notifiers. Because setAnswer fills the client
 * payload, generateNewPayload must run before it.
 */
package com.calleren.mobile.emulator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pidc.communication.beans.IgnoreDeviceResponse;
import com.calleren.dao.DeviceBean;
import com.calleren.exceptions.PIDCAssertionException;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.DeviceHelper;
import com.calleren.mobile.emulator.payload.ClientPayload;
import com.calleren.mobile.emulator.payload.ServerPayload;
import com.calleren.mobile.emulator.service.UserDeviceBehaviorContainer;
import com.calleren.utils.JwtUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is device emulator.
 */
public class PidcDeviceEmulator {
	private static final Logger logger = LoggerFactory.getLogger(PidcDeviceEmulator.class);
	/**
	 * Optional; when null, questions from the server are only stored and logged.
	 */
	private Questioner questioner;
	private PairingStatusNotifier pairingStatusNotifier;
	private IgnoreStatusNotifier ignoreStatusNotifier;
	private ClientPayload clientPayload;
	private EmulatedDevice emulatedDevice;
	/**
	 * Null until a device record is known; once set, payloads are signed instead of plain base64.
	 */
	private DeviceBean deviceBean;
	private MobileAutomationAPI mobileAutomationApi;
	private DeviceState deviceState;
	/**
	 * Questions from the last status 2 or 3 server payload; replaced on each one.
	 */
	ArrayList<String> questions;
	/**
	 * Activation code from the last server payload; generateNewPayload clears it so a code from an
	 * earlier round is not reused.
	 */
	private String regToken;
	
	public ArrayList<String> getQuestions() {
		return questions;
	}
	public void setQuestions(ArrayList<String> questions) {
		this.questions = questions;
	}
	public EmulatedDevice getEmulatedDevice() {
		return emulatedDevice;
	}

	public PairingStatusNotifier getPairingStatusNotifier() {
		return pairingStatusNotifier;
	}
	public void setPairingStatusNotifier(PairingStatusNotifier pairingStatusNotifier) {
		this.pairingStatusNotifier = pairingStatusNotifier;
	}

	/**
	 * Starts without a device record; initDevice still loads one if the emulated device carries a
	 * fingerprint.
	 */
	public PidcDeviceEmulator(EmulatedDevice emulatedDevice,MobileAutomationAPI mobileAutomationApi) throws IOException, ClassNotFoundException, NoSuchAlgorithmException {
		this(emulatedDevice,null, mobileAutomationApi);
	}

	public PidcDeviceEmulator(EmulatedDevice emulatedDevice, DeviceBean deviceBean, MobileAutomationAPI mobileAutomationApi) throws IOException, ClassNotFoundException, NoSuchAlgorithmException{
		this.emulatedDevice = emulatedDevice;
		this.deviceBean = deviceBean;
		this.mobileAutomationApi = mobileAutomationApi;
		initDevice();
	}

	/**
	 * With a known fingerprint the stored record is fetched and replaces any deviceBean passed in;
	 * without one a new fingerprint is generated and the passed record is kept.
	 */
	private void initDevice() throws IOException, ClassNotFoundException, NoSuchAlgorithmException{
		deviceState = new DeviceState();
		deviceState.setAppId(emulatedDevice.getAppId());
		if (emulatedDevice != null && emulatedDevice.getDeviceFp() != null) {
			deviceState.setDeviceFP(emulatedDevice.getDeviceFp());
			deviceBean = mobileAutomationApi.getDevice(emulatedDevice.getAppId(),emulatedDevice.getDeviceFp());
		} else {
			deviceState.setDeviceFP(DeviceHelper.generateDeviceFingerPrint());
		}
	}

	public IgnoreStatusNotifier getIgnoreStatusNotifier() {
		return ignoreStatusNotifier;
	}
	public void setIgnoreStatusNotifier(IgnoreStatusNotifier ignoreStatusNotifier) {
		this.ignoreStatusNotifier = ignoreStatusNotifier;
	}
	public void setQuestioner(Questioner questioner) {
		this.questioner = questioner;
	}

	/**
	 * A new ClientPayload is built on every call, dropping pairing answers added to the previous
	 * one.
	 */
	public String generateNewPayload() throws NoSuchAlgorithmException, InvalidKeySpecException {
		clientPayload = new ClientPayload();
		regToken =null;

		clientPayload.setApplicationId(emulatedDevice.getAppId());
		clientPayload.setDeviceFingerprint(deviceState.getDeviceFP());
		clientPayload.setDeviceName(emulatedDevice.getDeviceName());
		clientPayload.setDeviceType(emulatedDevice.getDeviceType());
		// The random is stored in the state and sent as text, so 42 becomes "42".
		deviceState.setRandom(DeviceHelper.generateRandomNumber());
		clientPayload.setRandom(""+deviceState.getRandom());

		return convertPayloadToString();
	}


	/**
	 * Encodes whatever clientPayload holds now, including answers added by setAnswer.
	 */
	public String convertPayloadToString() throws NoSuchAlgorithmException, InvalidKeySpecException{
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(clientPayload); 
		String payload = null;
		// an unpaired device sends plain base64, a paired one signs the payload with its key
		if (deviceBean==null){
			payload = Base64.encodeBase64String(json.getBytes());
		}else{
			// The signing key comes from the current device record.
			PrivateKey privateKey = new DeviceHelper(deviceBean, null)
					.getPrivateKey();
			payload = JwtUtil.generateJwt(json, privateKey);
		}
		return payload;
	}

	/**
	 * regToken must be set before analysis, because the status checks there read it.
	 */
	public void setServerPayload(String serverPayloadAsStr) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, PIDCAssertionException {
		logger.debug("Set server payload init [payload= {} ]", serverPayloadAsStr);
		String jwtBody = getJwtBodyFromServerPayload(serverPayloadAsStr);
		ServerPayload serverPayload = convert2ServerPayload(jwtBody);
		regToken = serverPayload.getActivationCode();
		analyzeServerPayload(serverPayload);
	}

	private void analyzeServerPayload(ServerPayload serverPayload) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, PIDCAssertionException {
		int payloadStatus = serverPayload.getStatus();
		switch (payloadStatus) {
		case 0: 
			logger.info("Done!");
			break;
		// Status 2 is rejected if an activation code is present; otherwise it falls through to the
		// question handling of status 3, marked as also needing an OTP.
		case 2:
			if (!StringUtils.isBlank(regToken)) {
				throw new PIDCAssertionException(PIDCAssertionException.ErrorStatus.RegToken_Present,"RegToken exist, user expected to be paired with first device onLine");
			}
		case 3:  //ask questions
			String withOTP="ASK_QUESTIONS";
			if(serverPayload.getStatus() == 2){
				withOTP="ASK_QUESTIONS_AND_OTP";
			}
			// we extract the questions from the decoded data:
			setQuestions(serverPayload.getQuestions());
			logger.info("Ask user [questions= {}] [payloadStatus={}] [message={}]  ", serverPayload.getQuestions(), payloadStatus, withOTP);
			if (questioner != null) {
				// isOtpRequired is true only for status 2.
				questioner.ask(this, (payloadStatus == 2), serverPayload.getQuestions());
			}
			break;
		case 1: // pending pairing
			if (StringUtils.isBlank(regToken)) {
				throw new PIDCAssertionException(PIDCAssertionException.ErrorStatus.RegToken_Ansent,"RegToken does not exist, it's not possible to start pairing");
			}
			logger.info("Start pairing [Pending pairing response from server received]");
			// Pairing starts without asking the user; loading the new device record makes later
			// payloads signed.
			StartPairingResponse startPairingResponse = mobileAutomationApi.userStartPairing(regToken, emulatedDevice, deviceState, null);
			deviceBean = mobileAutomationApi.getDeviceByDeviceId(startPairingResponse.getDeviceId());
			deviceState.setDeviceId(startPairingResponse.getDeviceId());
			if (pairingStatusNotifier != null) {
				pairingStatusNotifier.onNotify(startPairingResponse);
			}
			break;
		// Any other status, for example 4 or -1, is logged and rejected.
		default:
			logger.error("Unexpected payload status [payloadStatus={}]",payloadStatus );
			throw new PIDCAssertionException(PIDCAssertionException.ErrorStatus.Unexpected_Status,"Unexpected payload status [payloadStatus=] " , payloadStatus);
		}
	}

	/**
	 * Requires exactly three dot-separated parts: "a.b.c" decodes "b", while "a.b" or "a.b.c.d"
	 * throw. The body is turned into text with the platform default charset.
	 */
	public String getJwtBodyFromServerPayload(String serverPayload) throws PIDCAssertionException {
		String[] parts = serverPayload.split("\\.");
		if (parts.length < 3 || parts.length > 3) {
			throw new PIDCAssertionException(PIDCAssertionException.ErrorStatus.Unexpected_Length,"Unexpected server payload string received" );
		}

		boolean isBase64 = Base64.isBase64(parts[1]);
		if(!isBase64) {
			throw new PIDCAssertionException(PIDCAssertionException.ErrorStatus.Not_Valid_String,"Not valid base64 String" );
		}
		return new String(Base64.decodeBase64(parts[1]));
	}

	/**
	 * Gson maps the JSON body's fields onto a ServerPayload.
	 */
	public ServerPayload convert2ServerPayload(String payload) {
		return  new Gson().fromJson(payload, ServerPayload.class);
	}

	/**
	 * Sends the answer as the only pairing answer, so TRUSTED gives ["IS_TRUSTED"]. IGNORED asks
	 * the server to ignore the device whether or not an activation code is present. PRIMARY and
	 * TRUSTED set their flag and start pairing only when a code exists. This method only ever sets
	 * the flags to true.
	 */
	public void setAnswer(DeviceTrustLevel answer, String ignoreTime) throws IOException {
		logger.info("User answer: {} {}",answer,ignoreTime);
		// A missing code is only logged here; processing continues.
		if (StringUtils.isBlank(regToken)) {
			logger.debug("reg token is absent");
		}
		
		List<String> pairingAnswers = new ArrayList<>();
		pairingAnswers.add(answer.getName());
		clientPayload.setPairingAnswers(pairingAnswers);
		if (answer == DeviceTrustLevel.IGNORED) {
			clientPayload.setIgnoreInterval(ignoreTime);
			deviceState.setIgnoreInterval(ignoreTime);
			IgnoreDeviceResponse ignoreDeviceResponse =  mobileAutomationApi.startIgnoreDevice(emulatedDevice ,regToken ,deviceState);
			if (ignoreStatusNotifier != null) {
				ignoreStatusNotifier.onNotify(ignoreDeviceResponse);
			}
		} else {
			if (answer == DeviceTrustLevel.PRIMARY) {
				deviceState.setPairAsPrimary(true);
			}
			if (answer == DeviceTrustLevel.TRUSTED) {
				deviceState.setPairAsTrusted(true);
			}
			logger.info("ActivationCode from Decoder: {}" , regToken);
			if (StringUtils.isBlank(regToken)) {
				logger.debug("reg token is absent");
			} else {
				logger.info("Start pairing: ");
				StartPairingResponse startPairingResponse = mobileAutomationApi.userStartPairing(regToken, emulatedDevice, deviceState, null);
				// The paired device's record makes later payloads signed and enables getOtp.
				deviceBean = mobileAutomationApi.getDeviceByDeviceId(startPairingResponse.getDeviceId());
				deviceState.setDeviceId(startPairingResponse.getDeviceId());

				logger.info("status: {}",startPairingResponse.getStatus() );
				if (pairingStatusNotifier != null) {
					pairingStatusNotifier.onNotify(startPairingResponse);
				}				
			}
		}
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}
	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
	}
	/**
	 * Needs a device record, from initialisation or from pairing.
	 */
	public String getOtp() {
		return mobileAutomationApi.userGetOTP(deviceBean.getDeviceId()).getOtp();
	}

	/**
	 * Re-encodes the existing payload without drawing a new random, unlike generateNewPayload.
	 */
	public String getCurrentPayload() throws InvalidKeySpecException, NoSuchAlgorithmException {
		return convertPayloadToString();
	}


	public ClientPayload getClientPayload() {
		return clientPayload;
	}
	
	/**
	 * Stores the current payload's random in the shared container, keyed by app id and
	 * fingerprint.
	 */
	public void submitUserDeviceBehaviourOfAuthenticationDevice(String rand){
		UserDeviceBehaviorContainer.getInstance().updateUserDeviceBehaviorRandom(emulatedDevice.getAppId(), deviceState.getDeviceFP(), clientPayload.getRandom());
	}

	/**
	 * Removes the entry stored under the same app id and fingerprint key.
	 */
	public void removeUserDeviceBehaviourOfAuthenticationDevice(){
		UserDeviceBehaviorContainer.getInstance().removeUserDeviceBehaviour(emulatedDevice.getAppId(), deviceState.getDeviceFP());
	}

	public DeviceBean getDeviceBean() {
		return deviceBean;
	}

}
