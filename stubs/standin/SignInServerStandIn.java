// A STAND-IN for the sign-in service's server, for tests and tries: it is not that server. It keeps
// its state in memory and answers what the library sends, with a push queue and a plain control.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.accells.util.encryption.AccellsSecurityUtil;
import org.accells.util.otp.OtpMgr;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.calleren.mobile.core.CommunicationManager;
import com.calleren.utils.JwtUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInServerStandIn {

    public static final int INVALID_ACTIVATION_CODE = 1001;
    public static final int UNKNOWN_DEVICE = 1002;
    public static final int WRONG_OTP = 1003;
    public static final int UNKNOWN_SESSION = 1004;
    public static final int BAD_SIGNATURE = 1005;
    public static final int UNKNOWN_REQUEST = 1006;

    private static final int OTP_WINDOW = 10;
    private static final long COUNTER_MASK = 0xFFFFFFFFFFFFFFL;

    private static class Device {
        String id;
        String fp;
        String sid;
        String registrationId;
        long counter;
        PublicKey key;
        boolean paired;
        String pairedAs;
    }

    private static class Session {
        final String id = UUID.randomUUID().toString();
        Device device;
        String formData;
        volatile String answer;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> activationCodes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> ignoreIntervals = new ConcurrentHashMap<>();
    private final Queue<JsonObject> pushQueue = new ConcurrentLinkedQueue<>();

    /** Listens on 127.0.0.1 at the port, or a free one for 0. */
    public SignInServerStandIn(int port) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public SignInServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // control, for runs and tests

    public String issueActivationCode(String appId) {
        String code = String.format("%012d", Math.abs(random.nextLong() % 1000000000000L));
        activationCodes.put(code, appId);
        return code;
    }

    /** Starts an authentication session and queues its push when the device has a registration id. */
    public String startAuthentication(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null || !device.paired) {
            throw new IllegalArgumentException("No paired device " + deviceId);
        }
        Session session = newSession(device);
        session.formData = "{\"title\":\"Sign in\",\"actions\":[\"approve\",\"deny\",\"block\"]}";
        if (device.registrationId != null) {
            JsonObject notification = new JsonObject();
            notification.addProperty("registrationId", device.registrationId);
            notification.addProperty("sessionId", session.id);
            pushQueue.add(notification);
        }
        return session.id;
    }

    /** The action the device answered the session with, or null. */
    public String answerOf(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.answer;
    }

    /** Checks an offline OTP of the device, 6 digits as userGetOTP makes them. */
    public boolean checkOfflineOtp(String deviceId, String otp) throws Exception {
        Device device = devices.get(deviceId);
        return device != null && acceptOtp(device, otp, 6);
    }

    /** "primary", "trusted" or "other", as the device asked when it paired. */
    public String pairedAs(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.pairedAs;
    }

    public String ignoreIntervalOf(String deviceFp) {
        return ignoreIntervals.get(deviceFp);
    }

    /** At most count queued notifications, as the push service answers a pull. */
    public JsonObject pullNotifications(int count) {
        JsonArray notifications = new JsonArray();
        JsonObject notification;
        while (notifications.size() < count && (notification = pushQueue.poll()) != null) {
            notifications.add(notification);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", notifications.size());
        answer.add("notifications", notifications);
        return answer;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange);
            String answer;
            if (path.endsWith("/apiHeartbeat")) {
                answer = "{\"timestamp\":" + System.currentTimeMillis() + "}";
            } else if (path.endsWith("/phone_access")) {
                String body = CommunicationManager.readAll(exchange.getRequestBody(), true);
                answer = JwtUtil.generateJwt(phoneAccess(body, "true".equals(exchange.getRequestHeaders().getFirst(JwtUtil.JWT_HEADER))).toString(), keyPair.getPrivate());
            } else if (path.endsWith("/push")) {
                answer = pullNotifications(Integer.parseInt(query.get("count"))).toString();
            } else if (path.endsWith("/control/activationCode")) {
                answer = issueActivationCode(query.get("appId"));
            } else if (path.endsWith("/control/startAuthentication")) {
                answer = startAuthentication(query.get("deviceId"));
            } else if (path.endsWith("/control/answer")) {
                answer = String.valueOf(answerOf(query.get("sessionId")));
            } else if (path.endsWith("/control/checkOtp")) {
                answer = String.valueOf(checkOfflineOtp(query.get("deviceId"), query.get("otp")));
            } else {
                respond(exchange, 404, "not found");
                return;
            }
            respond(exchange, 200, answer);
        } catch (Exception e) {
            respond(exchange, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // the phone API

    private JsonObject phoneAccess(String body, boolean signed) throws Exception {
        String common = signed ? JwtUtil.decodeUnsignedJwtBody(JwtUtil.getBodyFromJwt(body)) : body;
        JsonObject request = JsonParser.parseString(
                JsonParser.parseString(common).getAsJsonObject().get("body").getAsString()).getAsJsonObject();
        String type = text(request, "requestType");
        JsonObject securityHeader = request.has("securityHeader") ? request.getAsJsonObject("securityHeader") : null;
        Device device = devices.get(String.valueOf(securityHeader != null ? text(securityHeader, "deviceId") : text(request, "deviceId")));
        JsonObject answer = new JsonObject();
        int status;
        if (signed && !signatureMatches(body, "ProvisionRequest".equals(type) ? publicKey(text(request, "publicKey")) : device == null ? null : device.key)) {
            status = BAD_SIGNATURE;
        } else if (securityHeader != null && device == null) {
            status = UNKNOWN_DEVICE;
        } else if (securityHeader != null && !acceptOtp(device, text(securityHeader, "otp"), 8)) {
            status = WRONG_OTP;
        } else {
            status = answer(type, request, securityHeader != null ? device : null, answer);
        }
        answer.addProperty("responseStatus", status);
        return answer;
    }

    private int answer(String type, JsonObject request, Device device, JsonObject answer) throws Exception {
        switch (type) {
            case "VerifyActivationCodeRequest": {
                String appId = activationCodes.remove(String.valueOf(text(request, "activationCode")));
                if (appId == null || !appId.equals(text(request, "applicationId"))) {
                    return INVALID_ACTIVATION_CODE;
                }
                if (device == null) {
                    device = new Device();
                    device.id = UUID.randomUUID().toString();
                    device.fp = text(request, "deviceFp");
                    device.pairedAs = request.get("isPrimary").getAsBoolean() ? "primary"
                            : request.get("trusted").getAsBoolean() ? "trusted" : "other";
                    devices.put(device.id, device);
                }
                answer.addProperty("sessionId", newSession(device).id);
                answer.addProperty("deviceId", device.id);
                answer.addProperty("publicKey", AccellsSecurityUtil.toBase64(keyPair.getPublic()));
                return 0;
            }
            case "ProvisionRequest": {
                Session session = sessions.get(String.valueOf(text(request, "sessionId")));
                if (session == null || !session.device.id.equals(text(request, "deviceId"))) {
                    return UNKNOWN_SESSION;
                }
                device = session.device;
                String counterAndRegId = decrypt(text(request, "encryptedCounterAndRegId"));
                String sid = UUID.randomUUID().toString().replace("-", "");
                PublicKey deviceKey = publicKey(text(request, "publicKey"));
                Cipher cipher = Cipher.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
                cipher.init(Cipher.ENCRYPT_MODE, deviceKey);
                synchronized (device) {
                    device.fp = text(request, "deviceFp");
                    device.counter = Long.parseUnsignedLong(counterAndRegId.substring(0, 16), 16);
                    device.registrationId = counterAndRegId.length() > 16 ? counterAndRegId.substring(16) : null;
                    device.key = deviceKey;
                    device.sid = sid;
                }
                answer.addProperty("encryptedSid", Base64.encodeBase64String(cipher.doFinal(sid.getBytes(StandardCharsets.UTF_8))));
                return 0;
            }
            case "TestOtpRequest":
                return 0;
            case "FinalizeOnboardingRequest":
                device.paired = true;
                return 0;
            case "UpdateRegistrationIdRequest":
                device.registrationId = decrypt(text(request, "encryptedRegistrationId"));
                return 0;
            case "IgnoreDeviceRequest":
                ignoreIntervals.put(String.valueOf(text(request, "deviceFp")), String.valueOf(text(request, "interval")));
                return 0;
            case "GetSessionInfoRequest":
            case "ValidateUserInputRequest": {
                Session session = sessions.get(String.valueOf(text(request, "sessionId")));
                if (session == null || session.device != device || session.formData == null) {
                    return UNKNOWN_SESSION;
                }
                if ("GetSessionInfoRequest".equals(type)) {
                    answer.addProperty("formData", session.formData);
                } else {
                    session.answer = text(request, "actionType");
                }
                return 0;
            }
            case "UserInfoRequest":
                return devices.containsKey(String.valueOf(text(request, "deviceId"))) ? 0 : UNKNOWN_DEVICE;
            default:
                return UNKNOWN_REQUEST;
        }
    }

    private Session newSession(Device device) {
        Session session = new Session();
        session.device = device;
        sessions.put(session.id, session);
        return session;
    }

    /** Accepts the OTP of the device's counter or of one of the next few, and moves past it. */
    private static boolean acceptOtp(Device device, String otp, int digits) throws Exception {
        synchronized (device) {
            if (device.sid == null || otp == null) {
                return false;
            }
            String key = AccellsSecurityUtil.generateSid(device.fp, device.sid);
            long counter = device.counter;
            for (int i = 0; i < OTP_WINDOW; i++) {
                long next = OtpMgr.get().getIncreasedOtpCounter(counter, COUNTER_MASK);
                if (OtpMgr.get().createOtp(key, counter, digits).equals(otp)) {
                    device.counter = next;
                    return true;
                }
                counter = next;
            }
            return false;
        }
    }

    private static boolean signatureMatches(String jwt, PublicKey key) {
        try {
            return key != null && JwtUtil.jwtVerify(jwt, key) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(cipher.doFinal(Base64.decodeBase64(base64)), StandardCharsets.UTF_8);
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return AccellsSecurityUtil.getPublicKeyFromBytes(Base64.decodeBase64(base64));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new SignInServerStandIn(port).start();
        System.out.println("Sign-in server stand-in listening on http://127.0.0.1:" + port);
    }
}
