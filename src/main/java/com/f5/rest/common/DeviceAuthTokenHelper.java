/*
 * Verifies signed device authentication tokens and reads web UI session cookies from their records
 * on disk, all as static methods with no shared state. decryptAuthToken decodes the token and
 * checks its header. It then loads the signing certificate and verifies the signature over header,
 * payload and certificate id, and finally builds a DeviceAuthToken and checks its timestamp
 * against the current time. parseAuthCookie turns a cookie value into a DeviceAuthCookie.
 * validateCookie then checks a cookie parsed that way against the request's digest and time.
 */
package com.f5.rest.common;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Reads what a device is given to authenticate a request: the signed device authentication token
 * of a managing or peer device, and the web UI's authentication cookie.
 *
 * <p>A token (URL-safe base64) is: byte 1 (format version), int32 big-endian payload length, the
 * payload that {@link DeviceAuthToken} parses, and a SHA256withRSA signature over the version,
 * length, payload and the UTF-8 certificate id given as em_server_ip. The signature is checked
 * with the certificate /shared/em/ssl.crt/&lt;certificate id&gt;.crt that device-group discovery
 * installs, or, for a device trust (CMI) token, with the trust domain's CA certificate
 * /config/ssl/ssl.crt/dtca.crt.
 *
 * <p>A cookie names a session record of the web UI: the file of that name in the directory given
 * by the system property device.auth.cookie.dir (default /var/run/deviceauth), holding the lines
 * {@link DeviceAuthCookie#toString()} writes followed by one line with the session's dub buffer.
 */
public class DeviceAuthTokenHelper {

    public static final String COOKIE_DIRECTORY_PROPERTY = "device.auth.cookie.dir";
    private static final String DEFAULT_COOKIE_DIRECTORY = "/var/run/deviceauth";

    private static final String DEVICE_GROUP_CERT_PATH_FORMAT = "/shared/em/ssl.crt/%s.crt";
    private static final String CMI_CERT_NAME = "dtca";
    /**
     * Certificate ids may hold only word characters, dashes and dots; since no slash is allowed,
     * the formatted path names a file directly inside the certificate directory.
     */
    private static final String CERT_ID_PATTERN = "[-\\w.]+";
    /**
     * Cookie values may hold only word characters and dashes, so with no dot or slash the value
     * resolves to a single file inside the cookie directory.
     */
    private static final String COOKIE_PATTERN = "[-\\w]+";

    private static final byte FORMAT_VERSION = 1;
    /**
     * One version byte plus the four-byte payload length.
     */
    private static final int HEADER_LENGTH = 5;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Tokens are reused by their senders for up to MAX_TOKEN_AGE_SECONDS; twice that allows for
     * clocks that differ.
     */
    private static final long MAX_TOKEN_SKEW_SECONDS = 2L * DeviceAuthTokenCache.MAX_TOKEN_AGE_SECONDS;

    /**
     * The last record line read is at index 10, so a record needs at least 11 lines.
     */
    private static final int COOKIE_LINE_COUNT = 11;
    /**
     * The start time line is parsed with the US locale so that day and month names are read in
     * English.
     */
    private static final String COOKIE_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private DeviceAuthTokenHelper() {
    }

    /**
     * Checks the token's signature and age and returns the token it carries. The result may be
     * invalid (see {@link DeviceAuthToken#isValid()}) when its payload does not parse.
     *
     * @param token the em_server_auth_token parameter
     * @param ip the em_server_ip parameter: the id of the certificate the token was signed for
     * @param isCmiKey the em_cmi_key parameter: the token was signed with the device trust key
     * @throws Exception if the token is malformed, not signed by the expected key, or too old
     */
    public static DeviceAuthToken decryptAuthToken(String token, String ip, boolean isCmiKey) throws Exception {
        if (token == null) {
            throw new IllegalArgumentException("token");
        }
        // The id is checked before anything else because it becomes part of a file path and of the
        // signed data.
        if (ip == null || !ip.matches(CERT_ID_PATTERN)) {
            throw new SecurityException("Invalid device authentication certificate id");
        }

        // The URL-safe decoder throws IllegalArgumentException on characters outside its alphabet.
        byte[] bytes = Base64.getUrlDecoder().decode(token);
        if (bytes.length < HEADER_LENGTH || bytes[0] != FORMAT_VERSION) {
            throw new SecurityException("Unknown device authentication token format");
        }
        // Bytes 1 to 4 hold the payload length. For example, a token of 1, 0,0,0,10, ten payload
        // bytes and a 256-byte signature gives payloadLength 10 and signedLength 15, so the
        // signature is bytes 15 to 270.
        int payloadLength = ByteBuffer.wrap(bytes, 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        // The strict comparison rejects a negative length and any length that leaves no byte after
        // the payload, so at least one signature byte always remains.
        if (payloadLength < 0 || payloadLength >= bytes.length - HEADER_LENGTH) {
            throw new SecurityException("Truncated device authentication token");
        }
        int signedLength = HEADER_LENGTH + payloadLength;

        // Device trust tokens are always checked against the trust domain CA certificate, whatever
        // the id; other tokens use the certificate the id names. A missing file fails with the I/O
        // exception from Files.newInputStream.
        Path certPath = isCmiKey
                ? Paths.get(WellKnownPorts.TRAFFIC_SSL_CERT_DIRECTORY, CMI_CERT_NAME + WellKnownPorts.SSL_CERT_SUFFIX)
                : Paths.get(String.format(DEVICE_GROUP_CERT_PATH_FORMAT, ip));
        X509Certificate certificate;
        try (InputStream in = Files.newInputStream(certPath)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(certificate.getPublicKey());
        // The signature covers version, length and payload and then the UTF-8 id, so a token
        // verifies only with the same em_server_ip it was signed for.
        verifier.update(bytes, 0, signedLength);
        verifier.update(ip.getBytes(StandardCharsets.UTF_8));
        // Everything after the signed bytes is taken as the signature.
        if (!verifier.verify(Arrays.copyOfRange(bytes, signedLength, bytes.length))) {
            throw new SecurityException("Device authentication token signature does not match " + certPath);
        }

        // Only the payload bytes are parsed, without the header or the signature.
        DeviceAuthToken authToken = new DeviceAuthToken(Arrays.copyOfRange(bytes, HEADER_LENGTH, signedLength));
        // An unparsable payload skips the age check and is returned as it is, so the caller has to
        // test isValid.
        if (authToken.isValid()) {
            // Only the low 32 bits of the timestamp are used, read as unsigned seconds and
            // compared with the current time in seconds.
            long age = RestHelper.getCurrentTimeInMillis() / 1000 - (authToken.getTimestamp() & 0xFFFFFFFFL);
            // The absolute value rejects timestamps too far in the future as well as too far in
            // the past.
            if (Math.abs(age) > MAX_TOKEN_SKEW_SECONDS) {
                throw new SecurityException("Device authentication token has expired");
            }
        }
        return authToken;
    }

    /**
     * Reads the session record the cookie names. A cookie with no readable record gives a cookie
     * in the {@link DeviceAuthCookie.AuthState#AUTH_STATE_ERROR} state, which never validates.
     */
    public static DeviceAuthCookie parseAuthCookie(String cookieValue) {
        DeviceAuthCookie cookie = new DeviceAuthCookie();
        // The cookie starts in the error state and only the final assignment changes it, so every
        // early return below yields a cookie that cannot validate.
        cookie.state = DeviceAuthCookie.AuthState.AUTH_STATE_ERROR;
        if (cookieValue == null || !cookieValue.matches(COOKIE_PATTERN)) {
            return cookie;
        }

        List<String> lines;
        try {
            // Any read failure, such as a missing record or bytes that are not UTF-8, yields the
            // error cookie. The directory property is read again on every call.
            Path directory = Paths.get(System.getProperty(COOKIE_DIRECTORY_PROPERTY, DEFAULT_COOKIE_DIRECTORY));
            lines = Files.readAllLines(directory.resolve(cookieValue), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cookie;
        }
        if (lines.size() < COOKIE_LINE_COUNT) {
            return cookie;
        }

        DeviceAuthCookie.AuthState state = null;
        for (DeviceAuthCookie.AuthState value : DeviceAuthCookie.AuthState.values()) {
            // The first record line holds the state as the decimal text of its value; surrounding
            // spaces are ignored.
            if (Integer.toString(value.getValue()).equals(lines.get(0).trim())) {
                state = value;
            }
        }
        // An unknown state value gives the error cookie.
        if (state == null) {
            return cookie;
        }

        // Record lines by index: 1 remote address, 2 user, 6 start time, 7 partition, 8 role, 10
        // dub buffer.
        cookie.remoteIp = lines.get(1);
        cookie.user = lines.get(2);
        try {
            // A start time that does not parse leaves startTime null without failing the cookie.
            cookie.startTime = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US).parse(lines.get(6));
        } catch (ParseException e) {
            cookie.startTime = null;
        }
        cookie.partition = lines.get(7);
        cookie.role = lines.get(8);
        cookie.tmuiDubBuff = lines.get(10);
        cookie.state = state;
        return cookie;
    }

    /**
     * Checks that the cookie names an authenticated session and that the digest is the one the
     * session's dub buffer gives for timeNow.
     *
     * @throws UnsupportedEncodingException if the cookie does not validate
     */
    public static void validateCookie(DeviceAuthCookie cookie, String digest, String timeNow)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The conditions short-circuit, so cookie.validate runs only for an authenticated cookie
        // with a non-empty user and a non-null time.
        if (cookie == null || cookie.state != DeviceAuthCookie.AuthState.AUTH_STATE_AUTHENTICATED
                || cookie.user == null || cookie.user.isEmpty() || timeNow == null
                || !cookie.validate(digest, timeNow)) {
            throw new UnsupportedEncodingException("Invalid device authentication cookie");
        }
    }
}
