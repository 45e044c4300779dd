/*
 * Decodes a decrypted device authentication token. The constructor first checks that the trailing
 * SHA-1 digest matches the bytes before it. Only then does it parse a 4-byte little-endian
 * timestamp, a length-prefixed username and an optional count of length-prefixed key=value flags.
 * A checksum or parse failure is logged and leaves isValid false, and the username, timestamp and
 * flag accessors then throw IllegalStateException. Two static helpers build a dotted four-number
 * string from a value's hash and an uppercase hex SHA-512 of a name.
 */
package com.f5.rest.common;

import com.f5.rest.workers.authn.providers.mcpremote.McpRemoteProviderUserGroupsCollectionWorker;
import com.f5.rest.workers.authn.providers.mcpremote.McpRolesHelper;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a device authentication token.
 */
public class DeviceAuthToken {
  private final static RestLogger LOGGER = new RestLogger(DeviceAuthToken.class, "");
  private final static String SHA_512_DIGEST_NAME = "SHA-512";
  private final static String SHA_DIGEST_NAME = "SHA";
  private final static String EQUAL_SIGN = "=";
  /**
   * Each number field (timestamp, string length, flag count) takes four bytes.
   */
  private final static int BYTE_STEP = 4; // 4 bytes size;

  /**
   * Auxiliary class for processing a byte array.
   */
  static class BytePosition {
    /**
     * Index into decryptedBytes of the next byte to read; getNumericValue and getStringValue
     * advance it together with remaining.
     */
    public int current;
    /**
     * Bytes still allowed to be read; starts as the token length minus the digest.
     */
    public int remaining;
  }

  private final byte[] decryptedBytes;
  private HashMap<String, String> flags = null;
  private boolean isValid = false;
  private int shaLength = 0;
  private String username = null;
  private int timestamp = 0;

  public static String ipv4FromString(String value) {
    if (value == null || value.isEmpty()) {
      throw new InvalidParameterException("value");
    }
    int v = value.toLowerCase().hashCode();
    return String.format("%d.%d.%d.%d", v & 0xff, (v >> 8 & 0xff), (v >> 16 & 0xff), (v >> 24 & 0xff));
  }

  public static String hashAuthTokenName(String input) throws Exception {
    if (input == null) {
      throw new InvalidParameterException("input");
    }
    MessageDigest md = MessageDigest.getInstance(SHA_512_DIGEST_NAME);
    byte[] bytes = md.digest(input.getBytes());

    StringBuffer sb = new StringBuffer(bytes.length * 2);

    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      // Two hex digits per byte, so the 64-byte SHA-512 digest becomes 128 characters.
      sb.append(String.format("%02X", v));
    }
    return sb.toString().toUpperCase();
  }

  public DeviceAuthToken(byte[] decryptedBytes) {
    this.decryptedBytes = decryptedBytes;
    validateAuthToken(this.decryptedBytes);
  }

  public HashMap<String, String> getFlags() throws IllegalStateException {
    validateState();
    return this.flags;
  }

  public String getUsername() throws IllegalStateException {
    validateState();
    return this.username;
  }

  public String getRole() {
    String roleNumber;
    // getFlags checks validity, so an invalid token throws here; a valid token without flags has a
    // null map and returns null.
    if (getFlags() != null && getFlags().containsKey("role")) {
      roleNumber = getFlags().get("role");
      return McpRolesHelper.fromRoleIdToString(roleNumber);
    }
    return null;
  }

  public RestReference getUserReference() throws IllegalStateException {
    return new RestReference(RestHelper.buildPublicUri(RestHelper.buildUriPath(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, getUsername())));
  }

  public List<RestReference> getGroupReferences() throws IllegalStateException {
    ArrayList<RestReference> groupReferences = new ArrayList<>();
    String role = this.getRole();
    if (role == null) {
      return groupReferences;
    }

    groupReferences.add(McpRemoteProviderUserGroupsCollectionWorker.makeUserGroupReference(role));
    return groupReferences;
  }

  public int getTimestamp() throws IllegalStateException {
    validateState();
    return this.timestamp;
  }

  public boolean isValid() {
    return this.isValid;
  }

  private int getNumericValue(BytePosition bytePosition) throws IllegalStateException {
    if (bytePosition.remaining < BYTE_STEP) {
      throw new IllegalStateException("Not enough data in device authentication token");
    }

    // BigInteger reads the four bytes big-endian and reverseBytes turns them little-endian: bytes
    // 01 00 00 00 give 1.
    int value = new BigInteger(Arrays.copyOfRange(this.decryptedBytes, bytePosition.current, bytePosition.current + BYTE_STEP)).intValue();
    value = Integer.reverseBytes(value);

    bytePosition.remaining -= BYTE_STEP;
    bytePosition.current += BYTE_STEP;
    return value;
  }

  private String getStringValue(BytePosition bytePosition) throws IllegalStateException {
    // The 4-byte length comes first: 05 00 00 00 followed by "admin" returns "admin" and moves
    // nine bytes forward.
    int length = getNumericValue(bytePosition);
    if (bytePosition.remaining < length) {
      throw new IllegalStateException("Not enough data in device authentication token");
    }

    // Decoded with the platform default charset.
    String value = new String(Arrays.copyOfRange(this.decryptedBytes, bytePosition.current, bytePosition.current + length));
    bytePosition.remaining -= length;
    bytePosition.current += length;
    return value;
  }

  private void parseAuthTokenParts() {
    this.isValid = false;

    BytePosition bytePosition = new BytePosition();
    bytePosition.current = 0;
    bytePosition.remaining = this.decryptedBytes.length - this.shaLength; // the SHA digest is excluded from the data to parse

    try {
      this.timestamp = getNumericValue(bytePosition);
      this.username = getStringValue(bytePosition);
      // A token that ends right after the username has no flag section and is valid.
      if (bytePosition.remaining <= 0) {
        this.isValid = true;
        return; // does not have any flags
      }

      bytePosition.current += this.shaLength;
      int countFlags = getNumericValue(bytePosition);
      if (countFlags == 0) {
        this.isValid = true;
        return;
      }

      this.flags = new HashMap<>();
      for (int i = 0; i < countFlags; ++i) {
        String flag = getStringValue(bytePosition);
        // "role=2" gives key "role" and value "2"; "debug" gives that key with a null value;
        // "a=b=c" keeps only "b"; "=" splits into nothing and is skipped.
        String[] kvp = flag.split(EQUAL_SIGN);
        String key = null;
        String value = null;
        if (kvp.length > 1) {
          key = kvp[0];
          value = kvp[1];
        } else if (kvp.length == 1) {
          key = flag;
        } else {
          continue; // invalid format - skip it
        }
        this.flags.put(key, value);
      }
    } catch (Exception ex) {
      // Any shortage found while reading lands here and leaves isValid false, so every accessor
      // throws even if some flags were stored.
      LOGGER.severeFmt("Error parsing device token flags: %s", ex.toString());
      return;
    }

    this.isValid = true;
  }

  private void validateAuthToken(byte[] decryptedTokenBytes) {
    MessageDigest messageDigest;
    try {
      // "SHA" selects SHA-1, whose 20-byte digest length sets shaLength.
      messageDigest = MessageDigest.getInstance(SHA_DIGEST_NAME);
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.severeFmt("Failed to initialize SHA-1 digest. Error: %s", ex.toString());
      return;
    }

    this.shaLength = messageDigest.getDigestLength();
    int tokenLength = decryptedTokenBytes.length;

    // The last shaLength bytes are the stored checksum; everything before them is the data it
    // covers.
    byte[] shaBytes = Arrays.copyOfRange(decryptedTokenBytes, tokenLength - this.shaLength, tokenLength);
    byte[] dataBytes = Arrays.copyOfRange(decryptedTokenBytes, 0, tokenLength - this.shaLength);

    byte[] digestBytes = messageDigest.digest(dataBytes);
    // A mismatch returns before parsing, so isValid stays false and the accessors throw.
    if (!Arrays.equals(shaBytes, digestBytes)) {
      LOGGER.severe("Device authentication token checksum is not correct.");
      return;
    }

    parseAuthTokenParts();
  }

  private void validateState() throws IllegalStateException {
    if (!this.isValid) {
      throw new IllegalStateException("Invalid device authentication token");
    }
  }

}
