/*
 * Generates a self-signed RSA certificate with its private key, both as PEM text, and checks that
 * PEM certificate text parses and lies within its validity window at the current time.
 * createNewKeyCert builds a 2048-bit key pair, signs a certificate whose issuer and subject are
 * the same random-UUID common name, writes both to PEM, and then runs checkValidity on its own
 * output before returning. The static initializer registers the Bouncy Castle provider if absent,
 * which the signing call names explicitly.
 */
package com.f5.rest.workers.device;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

class IdentifyUtil {
    // 1 day in ms.
    private static final long NOT_BEFORE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);
    // 10 years in ms.
    private static final long NOT_AFTER_PERIOD_MILLS = TimeUnit.DAYS.toMillis(365*10);
    /**
     * Shared by all calls to draw certificate serial numbers.
     */
    private static SecureRandom secureRandom = new SecureRandom();

    static {
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    // Create self-signed cert.
    static KeyCertPair createNewKeyCert() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        // nextInt may be negative, so the magnitude is taken; -5 gives 5, and Integer.MIN_VALUE,
        // whose Math.abs would stay negative, maps to Integer.MAX_VALUE, so the serial is never
        // negative.
        BigInteger serialNumber = BigInteger.valueOf(mathAbsSafe(secureRandom.nextInt()));
        certificateGenerator.setSerialNumber(serialNumber);
        long now = System.currentTimeMillis();
        // Backdating by one day and extending 3650 days ahead gives a window that already contains
        // the current time.
        certificateGenerator.setNotBefore(new Date(now - NOT_BEFORE_PERIOD_MILLIS));
        certificateGenerator.setNotAfter(new Date(now + NOT_AFTER_PERIOD_MILLS));
        X500Principal dnName = new X500Principal("CN=" + UUID.randomUUID());
        certificateGenerator.setIssuerDN(dnName);
        certificateGenerator.setSubjectDN(dnName);
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA1withRSA");
        X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), BouncyCastleProvider.PROVIDER_NAME);
        StringWriter certificateWriter = new StringWriter();
        // The same variable is reused for the key writer below, each writer closed in its own
        // finally.
        PEMWriter pemWriter = null;
        try {
            pemWriter = new PEMWriter(certificateWriter);
            pemWriter.writeObject(certificate);
        } finally {
            if (null != pemWriter) {
                pemWriter.close();
            }
        }
        StringWriter keyWriter = new StringWriter();
        try {
            pemWriter = new PEMWriter(keyWriter);
            pemWriter.writeObject(keyPair.getPrivate());
        } finally {
            if (null != pemWriter) {
                pemWriter.close();
            }
        }
        KeyCertPair keyCertPair = new KeyCertPair(keyWriter.toString(), certificateWriter.toString());
        // Parses the generated certificate back; an unreadable or out-of-window certificate throws
        // and aborts the creation.
        checkValidity(certificateWriter.toString());
        return keyCertPair;
    }

    /**
     * Math.abs(Integer.MIN_VALUE) overflows back to Integer.MIN_VALUE, which is why that one value
     * is special-cased.
     */
    private static int mathAbsSafe(int value) {
        return Integer.MIN_VALUE == value ? Integer.MAX_VALUE : Math.abs(value);
    }

    /**
     * Check the validity of the supplied cert.
     *
     * @param certificateReader Reader for the cert.
     * @return true if the cert is valid; false if the contents are not a certificate.
     * @throws Exception if the cert cannot be read or is expired or not yet valid.
     */
    static boolean checkValidity(Reader certificateReader) throws Exception {
        boolean validCert = false;
        PEMReader pemReader = null;
        try {
            pemReader = new PEMReader(certificateReader);
            Object readObject = pemReader.readObject();
            // Any other PEM object, or none, leaves the result false without throwing.
            if (null != readObject && readObject instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) readObject;
                // Throws if the current time falls outside the certificate's not-before/not-after
                // range.
                x509Cert.checkValidity();
                validCert = true;
            }
        } finally {
            try {
                if (null != pemReader) {
                    pemReader.close();
                }
            } catch (Exception ignore) {
            }
        }
        return validCert;
    }

    static boolean checkValidity(String certificateContents) throws Exception {
        return checkValidity(new StringReader(certificateContents));
    }

    /**
     * In createNewKeyCert, key carries the private key PEM and value the certificate PEM.
     */
    public static class KeyCertPair {
        String key;
        String value;

        public KeyCertPair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }
    }

}
