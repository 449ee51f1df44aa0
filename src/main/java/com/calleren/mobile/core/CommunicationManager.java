/*
 * Sends JSON requests for an emulated mobile device to a server over HTTP POST and returns the
 * HTTP status code together with the parsed JSON body. sendSyncRequest can first check the server
 * heartbeat, making up to three attempts. It then stamps the request with a meta header and,
 * unless that is turned off, a security header built from DeviceHelper data, and posts it to the
 * phone_access endpoint. The private sendRequest wraps the body and may sign it as a JWT. It
 * unzips the reply, verifies or decodes it, and unwraps a top-level "body" member. Each call
 * builds its own HttpClient and shuts down its connection manager afterwards, so no connection
 * outlives a call.
 */
package com.calleren.mobile.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pidc.communication.beans.BaseRequest;
import com.pidc.communication.beans.CommonRequest;
import com.pidc.communication.beans.LocationHeader;
import com.pidc.communication.beans.MetaHeader;
import com.pidc.communication.beans.PingRequest;
import com.pidc.communication.beans.PingResponse;
import com.pidc.communication.beans.ProvisionRequest;
import com.pidc.communication.beans.Request;
import com.pidc.communication.beans.SecurityHeader;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.utils.JwtUtil;
import com.calleren.utils.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.accells.util.constants.AccellsParams;
import org.accells.util.encryption.AccellsSecurityUtil;
import org.accells.util.exception.AccellsSecurityException;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the canceled and pingCheck accessors are synchronized; includeSecurityHeader and
 * connectionReadTimeout are read and written without locking.
 */
public class CommunicationManager {

	private static final Logger logger = LoggerFactory.getLogger(CommunicationManager.class);

	public static final String API_VERSION = "13.0";

	public static final String APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE = APPLICATION_JSON + "; charset=utf-8";
	/**
	 * This counts total heartbeat attempts, not extra retries, so sendPingRequest makes at most
	 * three requests.
	 */
	private static final int PING_MAX_RETRIES = 3;

	private String baseConnectionUrl;
	/**
	 * The ping timeouts apply only to the heartbeat call, and the default timeouts apply to every
	 * other sync request. All values are in milliseconds, as HttpConnectionParams expects.
	 */
	private int pingConnectionTimeout;
	private int pingReadTimeout;
	private int defaultConnectionTimeout;
	private int defaultReadTimeout;

	private boolean includeSecurityHeader = true;
	/**
	 * When non-null, this replaces defaultReadTimeout for non-ping sync requests, and setting it
	 * back to null restores the default. The connection timeout is never affected.
	 */
	private Integer connectionReadTimeout = null;

	private boolean canceled = false;
	/**
	 * When true, each sendSyncRequest sends a heartbeat first and returns early, without sending
	 * the request, if the heartbeat does not end with status 200.
	 */
	private boolean pingCheck = true;

	private DeviceHelper deviceHelper;

	public CommunicationManager(DeviceHelper deviceHelper, String baseConnectionUrl, int defaultConnectionTimeout,
			int defaultReadTimeout, int pingConnectionTimeout, int pingReadTimeout) {
		super();
		this.deviceHelper = deviceHelper;
		this.baseConnectionUrl = baseConnectionUrl;
		this.defaultConnectionTimeout = defaultConnectionTimeout;
		this.defaultReadTimeout = defaultReadTimeout;
		this.pingConnectionTimeout = pingConnectionTimeout;
		this.pingReadTimeout = pingReadTimeout;
		logger.info(toString());
	}

	public CommunicationManager(String baseConnectionUrl, int defaultConnectionTimeout, int defaultReadTimeout,
			int pingConnectionTimeout, int pingReadTimeout) {
		// Passes a null DeviceHelper. Of the sending methods, sendSimpleRequest is the only one
		// that does not read deviceHelper.
		this(null, baseConnectionUrl, defaultConnectionTimeout, defaultReadTimeout, pingConnectionTimeout,
				pingReadTimeout);
	}

	public boolean isIncludeSecurityHeader() {
		return includeSecurityHeader;
	}

	public void setIncludeSecurityHeader(boolean includeSecurityHeader) {
		this.includeSecurityHeader = includeSecurityHeader;
	}

	public void setReadTimeout(Integer readTimeout) {
		connectionReadTimeout = readTimeout;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	public synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public synchronized boolean isPingCheck() {
		return pingCheck;
	}

	public synchronized void setPingCheck(boolean pingCheck) {
		this.pingCheck = pingCheck;
	}

	public Pair<Integer, JsonObject> sendSyncRequest(BaseRequest baseRequest) throws Throwable {
		// Defaults to including an OTP and to a null location variant, which createLocationHeader
		// maps to the in-geofence coordinates.
		return sendSyncRequest(baseRequest, true, null);
	}

	public Pair<Integer, JsonObject> sendSyncRequest(BaseRequest baseRequest, boolean includeOTP,
			MobileAutomationAPI.LocationVariant locationVariant) throws Throwable {
		if (isPingCheck()) {
			// If all heartbeat attempts throw, the exception from the third one propagates out of
			// this method. A non-200 status is instead returned with a null body.
			int httpStatusCode = sendPingRequest();
			if (HttpStatus.SC_OK != httpStatusCode) {
				return new Pair<Integer, JsonObject>(httpStatusCode, null);
			}
		} else {
			logger.debug("Ping check is ignore");
		}
		MetaHeader metaHeader = createMetaHeader();
		// A fresh meta header is built per call and replaces any header already on the request.
		baseRequest.setMetaHeader(metaHeader);
		if (includeSecurityHeader) {
			// Location is always included on this path, and generating the OTP advances the OTP
			// counter stored on the device bean, so each call uses a new counter value.
			SecurityHeader securityHeader = createSecurityHeader(true, includeOTP, locationVariant);
			baseRequest.setSecurityHeader(securityHeader);
		}
		// When the device has no stored public key, the key is null and sendRequest decodes the
		// reply without verifying its signature.
		return sendRequest(getConnectionUrl(), baseRequest, getPublicKey());
	}

	private int sendPingRequest() throws Throwable {
		// A value of -1 means no HTTP status was obtained, which keeps the loop retrying after an
		// exception. With retries starting at 1, a failing attempt bumps it to 2, then 3, then 4,
		// and 4 ends the loop after three attempts.
		int httpStatusCode = -1;
		int retries = 1;
		PingResponse pingResponse = null;
		logger.info("Checking Heartbeat");

		do {
			try {
				Pair<Integer, JsonObject> response = sendRequest(getPingConnectionUrl(), new PingRequest(), null,
						pingConnectionTimeout, pingReadTimeout, false);
				// The parsed PingResponse is used only to log the server timestamp on success.
				pingResponse = new Gson().fromJson(response.second, PingResponse.class);
				httpStatusCode = response.first;
			} catch (Throwable e) {
				// only the last attempt propagates the failure
				if (retries + 1 > PING_MAX_RETRIES) {
					throw e;
				}
			} finally {
				// The finally block also runs on the rethrow path, so "Heartbeat FAILED" is logged
				// before the third attempt's exception leaves the method.
				if (HttpStatus.SC_OK == httpStatusCode) {
					logger.info(String.format("Heartbeat OK. Timestamp=%s", new Date(pingResponse.getTimestamp())));
				} else if (++retries > PING_MAX_RETRIES) {
					logger.info("Heartbeat FAILED");
				} else {
					logger.info(String.format("Heartbeat. Retry #%d", retries));
				}
			}
		} while (httpStatusCode != HttpStatus.SC_OK && retries <= PING_MAX_RETRIES);

		// This can be a non-200 status when all three attempts got an HTTP response but none got
		// 200.
		return httpStatusCode;
	}

	private Pair<Integer, JsonObject> sendRequest(String urlAsString, Request baseRequest, PublicKey publicKey)
			throws Throwable {
		int readTimeout = defaultReadTimeout;
		if (null != connectionReadTimeout) {
			readTimeout = connectionReadTimeout;
		}
		// Non-ping requests always go out with signature wrapping enabled.
		return sendRequest(urlAsString, baseRequest, publicKey, defaultConnectionTimeout, readTimeout, true);
	}

	private Pair<Integer, JsonObject> sendRequest(String urlAsString, Request baseRequest, PublicKey publicKey,
			int connectionTimeout, int readTimeout, boolean signatureEnabled) throws Throwable {
		// The field starts empty so the catch block still has something to log if
		// toFilteredJsonString itself throws.
		String filteredJsonString = "";
		int httpStatusCode = -1;
		JsonObject jsonBody = null;
		HttpClient httpClient = null;
		try {
			// The filtered form is used only in log lines. The body actually sent comes from
			// toJsonString.
			filteredJsonString = baseRequest.toFilteredJsonString();
			logger.info(String.format("Server Call. Request: %s", filteredJsonString));

			String requestBody = baseRequest.toJsonString();
			String requestSignature = null;
			// The private key is read even when signing is disabled, because the JWT header below
			// also reports whether a key exists.
			PrivateKey privateKey = deviceHelper.getPrivateKey();

			if (signatureEnabled) {
				// The request JSON becomes the body field of a CommonRequest. Without a private
				// key, that wrapped JSON is sent as is, without a JWT.
				CommonRequest commonRequest = new CommonRequest();
				commonRequest.setBody(requestBody);
				requestBody = commonRequest.toJsonString();

				if (privateKey != null) {
					requestBody = JwtUtil.generateJwt(requestBody, privateKey);
				}
			}

			HttpPost httpPost = new HttpPost(urlAsString);
			httpPost.setHeader("Accept-Encoding", "gzip");
			httpPost.setHeader("Accept", APPLICATION_JSON);
			httpPost.setHeader("Content-type", CONTENT_TYPE);
			// The header value is "true" or "false", depending only on whether the device has a
			// private key.
			httpPost.setHeader(JwtUtil.JWT_HEADER, Boolean.toString(privateKey != null));
			httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));

			// A new client is built per request with the timeouts given. It is shut down in the
			// outer finally block.
			httpClient = getHttpClient(connectionTimeout, readTimeout);

			logger.info("b4 httpClient.execute");
			HttpResponse response = null;
			try {
				response = httpClient.execute(httpPost);
			} catch (Throwable t) {
				logger.error("failed to send request to " + urlAsString);
				throw t;
			}
			logger.info("after httpClient.execute");

			// A null status line leaves the status at -1, which is then treated like any other
			// non-200 status.
			if (response.getStatusLine() != null) {
				httpStatusCode = response.getStatusLine().getStatusCode();
			}

			if (HttpStatus.SC_OK == httpStatusCode) {
				InputStream inputStream = null;
				try {
					// The reply may be gzip-compressed because the request advertised gzip in
					// Accept-Encoding.
					inputStream = getUngzippedContent(response.getEntity());
					// With ignoreCRLF false, a line separator follows each line; a JSON parser
					// ignores this whitespace.
					String responseAsString = readAll(inputStream, false);
					// in ping response no security. so no need to verify signature
					if (!(baseRequest instanceof PingRequest)) {

						// Replies are signature-checked only when a public key exists and the
						// request is not a ProvisionRequest. Otherwise the JWT body is extracted
						// and decoded without verification.
						if (publicKey != null && !(baseRequest instanceof ProvisionRequest)) {
							responseAsString = JwtUtil.verifyAndParseJwtMessage(responseAsString, publicKey);
						} else {
							responseAsString = JwtUtil.getBodyFromJwt(responseAsString);
							responseAsString = JwtUtil.decodeUnsignedJwtBody(responseAsString);
						}

					}
					logger.info(String.format("Server Call. Got response for the request body=%s", filteredJsonString));

					// If the reply is not a JSON object, this throws, and the outer catch logs the
					// failure and rethrows it.
					JsonObject jsonObject = new JsonParser().parse(responseAsString).getAsJsonObject();
					// A top-level "body" member is unwrapped. A reply without one is returned
					// whole.
					if (jsonObject.has("body")) {
						jsonBody = jsonObject.getAsJsonObject("body");
					} else {
						jsonBody = jsonObject;
					}
				} finally {
					closeStream(inputStream);
				}
			} else {
				// A non-200 status is not an error here: the caller receives the status with a
				// null body.
				logger.error(String.format(
						"Server Call. Response did not receive. statusCode=%d, url=%s, requestBody=%s",
						httpStatusCode, urlAsString, filteredJsonString));
			}
		} catch (Throwable e) {
			logger.error(String.format("Server Call. Request failed. Request: %s", filteredJsonString), e);
			throw e;
		} finally {
			if (null != httpClient) {
				// This runs on success and on failure, releasing the connections of the client
				// built for this call.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return new Pair<Integer, JsonObject>(httpStatusCode, jsonBody);
	}

	/**
	 * Posts the body as given, without meta or security headers, signing or JWT handling. Returns
	 * the raw reply text on 200, or null on any other status. Exceptions are logged and rethrown.
	 */
	public String sendSimpleRequest(String urlAsString, String requestBody, int connectionTimeout, int readTimeout)
			throws Throwable {
		String responseAsString = null;
		int httpStatusCode = -1;
		HttpClient httpClient = null;
		try {
			HttpPost httpPost = new HttpPost(urlAsString);
			// Asks for an uncompressed reply, which is why the content is read directly without
			// getUngzippedContent.
			httpPost.setHeader("Accept-Encoding", "identity");
			httpPost.setHeader("Accept", APPLICATION_JSON);
			httpPost.setHeader("Content-type", CONTENT_TYPE);
			httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));

			httpClient = getHttpClient(connectionTimeout, readTimeout);
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine() != null) {
				httpStatusCode = response.getStatusLine().getStatusCode();
			}

			if (HttpStatus.SC_OK == httpStatusCode) {
				InputStream inputStream = null;
				try {
					inputStream = response.getEntity().getContent();
					responseAsString = readAll(inputStream, false);
					logger.debug(String.format(
							"Server Call. Got response: %s for the request: %s", responseAsString, requestBody));
				} finally {
					closeStream(inputStream);
				}
			} else {
				logger.error(String.format("Server Call. Response did not receive. statusCode=%d, url=%s", httpStatusCode,
						urlAsString));
			}
		} catch (Throwable e) {
			logger.error(String.format("Server Call. Request failed. Request: %s", urlAsString), e);
			throw e;
		} finally {
			if (null != httpClient) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return responseAsString;
	}

	/**
	 * Returns the raw stream unless the Content-Encoding header contains "gzip", in which case it
	 * wraps the stream in a GZIPInputStream. The contains check also matches values such as
	 * "x-gzip".
	 */
	private InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		if (responseStream == null)
			return responseStream;
		Header header = entity.getContentEncoding();
		if (header == null)
			return responseStream;
		String contentEncoding = header.getValue();
		if (contentEncoding == null)
			return responseStream;
		if (contentEncoding.contains("gzip"))
			responseStream = new GZIPInputStream(responseStream);
		return responseStream;
	}

	public String getBaseConnectionUrl() {
		// A trailing slash is always appended, so a base of "X" gives "X/phone_access" and
		// "X/apiHeartbeat". A base already ending in "/" gives a double slash.
		return baseConnectionUrl + "/";
	}

	private String getConnectionUrl() {
		return getBaseConnectionUrl() + "phone_access";
	}

	private String getPingConnectionUrl() {
		return getBaseConnectionUrl() + "apiHeartbeat";
	}

	/**
	 * Returns null when the device bean has no public key. Otherwise the Base64 text is decoded to
	 * bytes before being turned into a key.
	 */
	private PublicKey getPublicKey() throws AccellsSecurityException {
		String pubKeyBase64Str = deviceHelper.getPublicKey();
		if (null == pubKeyBase64Str) {
			return null;
		}
		byte[] decode = Base64.decodeBase64(pubKeyBase64Str);
		return AccellsSecurityUtil.getPublicKeyFromBytes(decode);
	}

	private MetaHeader createMetaHeader() {
		MetaHeader metaHeader = new MetaHeader();
		// Every meta header is marked as a mockup and sends the fixed locale "en-US", whatever the
		// emulated device reports.
		metaHeader.setMockup(true);
		metaHeader.setApiVersion(API_VERSION);
		metaHeader.setAppVersion(deviceHelper.getAppVersionName());
		metaHeader.setOsVersion(deviceHelper.getOsVersion());
		metaHeader.setDeviceType(deviceHelper.getDeviceType());
		metaHeader.setVendor(deviceHelper.getVendor());
		metaHeader.setModel(deviceHelper.getModel());
		metaHeader.setLocale("en-US");
		metaHeader.setRooted(deviceHelper.isRooted());
		metaHeader.setDeviceLocked(deviceHelper.isDeviceLocked());
		metaHeader.setAppId(deviceHelper.getAppId());

		// With the shown DeviceHelper, the network type is always NETWORK_OTHER and the networks
		// info is an empty string.
		AccellsParams.NetworkType networkType = DeviceHelper.getNetworkType();
		if (networkType != null) {
			metaHeader.setNetworkType(networkType.getName());
			metaHeader.setNetworksInfo(DeviceHelper.getNetworksInfo());
		}
		return metaHeader;
	}

	private SecurityHeader createSecurityHeader(boolean includeLocation, boolean includeOTP,
			MobileAutomationAPI.LocationVariant locationVariant) throws Throwable {
		String deviceFp = deviceHelper.getDeviceFingerPrint();
		String deviceId = deviceHelper.getDeviceID();
		Date date = new Date();

		SecurityHeader securityHeader = new SecurityHeader();
		securityHeader.setDeviceFp(deviceFp);
		securityHeader.setDeviceId(deviceId);
		if (includeOTP) {
			securityHeader.setOtp(deviceHelper.generateOtpStr());
		}
		// Both strings come from the same Date object, so the timestamp and timezone agree. The
		// timezone is an offset such as "+0200", and the timestamp is local time to the
		// millisecond.
		securityHeader.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date));
		securityHeader.setTimezone(new SimpleDateFormat("Z", Locale.getDefault()).format(date));

		if (includeLocation) {
			LocationHeader locationHeader = deviceHelper.createLocationHeader(locationVariant);
			securityHeader.setLocationHeader(locationHeader);
		}

		return securityHeader;
	}

	private HttpClient getHttpClient(int connectionTimeout, int readTimeout)
			throws KeyStoreException, CertificateException, NoSuchProviderException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		// The socket timeout bounds the wait for data after connecting, which is the read timeout.
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return httpClient;
	}

	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Example: a stream holding lines "a" and "b" yields "a" + sep + "b" + sep, where sep is the
	 * system line separator, or "ab" when ignoreCRLF is true. An empty stream yields "". The
	 * stream is decoded as UTF-8.
	 */
	public static String readAll(InputStream in, boolean ignoreCRLF) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")),
				DEFAULT_BUFFER_SIZE);
		StringBuilder builder = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");
		String line = null;
		do {
			line = reader.readLine();
			if (line != null) {
				builder.append(line);
				if (!ignoreCRLF) {
					builder.append(lineSeparator);
				}
			}
		} while (line != null);
		return builder.toString();
	}

	/**
	 * A null stream is ignored, and a failure to close is logged rather than thrown.
	 */
	public static void closeStream(Closeable inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			logger.error("Can not close input stream", e);
		}
	}

	@Override
	public String toString() {
		return "CommunicationManager [baseConnectionUrl=" + baseConnectionUrl + ", pingConnectionTimeout="
				+ pingConnectionTimeout + ", pingReadTimeout=" + pingReadTimeout + ", defaultConnectionTimeout="
				+ defaultConnectionTimeout + ", defaultReadTimeout=" + defaultReadTimeout + ", includeSecurityHeader="
				+ includeSecurityHeader + ", connectionReadTimeout=" + connectionReadTimeout + ", canceled=" + canceled
				+ ", pingCheck=" + pingCheck + ", deviceHelper=" + deviceHelper + "]";
	}

}
