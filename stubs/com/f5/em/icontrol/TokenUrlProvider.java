// Stand-in for the device API client's token URL maker: it signs a device authentication token
// with a device-group private key and puts it in the query of a URL for the target device.
//
// Token (em_server_auth_token, URL-safe base64 without padding):
//   byte 1 (format version) | int32 big-endian payload length | payload | signature
// The signature is SHA256withRSA over version, length, payload and the UTF-8 certificate id (the
// em_server_ip parameter), so the token is bound to the certificate that verifies it.
// The payload is the layout com.f5.rest.common.DeviceAuthToken parses, with int32 little-endian:
//   timestamp (epoch seconds + clock skew) | user length | user | SHA-1 of the target address |
//   flag count | (length | "key=value") per flag | SHA-1 of everything before it
package com.f5.em.icontrol;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

public class TokenUrlProvider {

    private static final byte FORMAT_VERSION = 1;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String IP_PARAM = "em_server_ip";
    private static final String TOKEN_PARAM = "em_server_auth_token";

    static {
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final String privateKeyPem;
    private final String address;
    private final String certId;
    private final String user;
    private Map<String, String> flags = new LinkedHashMap<String, String>();
    private int clockSkewSeconds;

    public TokenUrlProvider(String privateKeyPem, String address, String certId, String user) {
        if (privateKeyPem == null) {
            throw new IllegalArgumentException("privateKey");
        }
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("address");
        }
        if (certId == null || certId.isEmpty()) {
            throw new IllegalArgumentException("certId");
        }
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("user");
        }
        this.privateKeyPem = privateKeyPem;
        this.address = address;
        this.certId = certId;
        this.user = user;
    }

    public void setFlags(Map<String, String> flags) {
        this.flags = flags == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(flags);
    }

    /** Seconds added to this host's clock to give the target device's time. */
    void setClockSkew(int clockSkewSeconds) {
        this.clockSkewSeconds = clockSkewSeconds;
    }

    /**
     * A URL of the target device whose query carries the certificate id and the signed token.
     */
    public URL getUrl() throws Exception {
        byte[] payload = makePayload();

        ByteBuffer header = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        header.put(FORMAT_VERSION).putInt(payload.length);

        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign(readPrivateKey());
        signer.update(header.array());
        signer.update(payload);
        signer.update(certId.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();

        ByteArrayOutputStream token = new ByteArrayOutputStream();
        token.write(header.array());
        token.write(payload);
        token.write(signature);

        String query = IP_PARAM + "=" + URLEncoder.encode(certId, "UTF-8") + "&" + TOKEN_PARAM + "="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(token.toByteArray());
        return new URL("https", address, "/?" + query);
    }

    private byte[] makePayload() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long now = System.currentTimeMillis() / 1000 + clockSkewSeconds;
        writeInt(out, (int) now);
        writeString(out, user);
        out.write(MessageDigest.getInstance("SHA-1").digest(address.getBytes(StandardCharsets.UTF_8)));
        writeInt(out, flags.size());
        for (Map.Entry<String, String> flag : flags.entrySet()) {
            writeString(out, flag.getValue() == null ? flag.getKey() : flag.getKey() + "=" + flag.getValue());
        }
        out.write(MessageDigest.getInstance("SHA-1").digest(out.toByteArray()));
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private PrivateKey readPrivateKey() throws Exception {
        PEMReader reader = new PEMReader(new StringReader(privateKeyPem));
        try {
            Object object = reader.readObject();
            if (object instanceof KeyPair) {
                return ((KeyPair) object).getPrivate();
            }
            if (object instanceof PrivateKey) {
                return (PrivateKey) object;
            }
            throw new IllegalArgumentException("privateKey is not a PEM private key");
        } finally {
            reader.close();
        }
    }
}
