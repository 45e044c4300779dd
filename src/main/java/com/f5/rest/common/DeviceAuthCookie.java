/*
 * Models one deviceauth.cookie record: authentication state, client address, user, start time,
 * partition and remote role. toString writes these as newline-separated lines in a fixed order,
 * adding a hard-coded role id, a console path and blank lines. getUserReference and
 * getGroupReferences turn the user and role into REST references. validate checks a request value
 * against a SHA-1 of tmuiDubBuff followed by a timestamp.
 */
package com.f5.rest.common;

import com.f5.rest.workers.authn.providers.mcpremote.McpRemoteProviderUserGroupsCollectionWorker;
import com.f5.rest.workers.authn.providers.mcpremote.McpRolesHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Contains deviceauth.cookie file template
 */
public class DeviceAuthCookie {
  /**
   * authentication state
   */
  public static enum AuthState {
    /**
     * The numeric value, not the name, is what toString writes as the first line.
     */
    AUTH_STATE_ERROR(-1),
    AUTH_STATE_CLEAR(0),
    AUTH_STATE_IN_PROGRESS(1),
    AUTH_STATE_AUTHENTICATED(2),
    AUTH_STATE_REMOVE(3);

    int getValue() {
      return this.value;
    }

    private int value;

    private AuthState(int value) {
      this.value = value;
    }
  }

  // --- members ---
  public AuthState state;
  public String remoteIp;
  public String user;
  public Date startTime;
  public String partition;
  /**
   * This member keeps the remote role
   * don't mix role with group: group objects are remote objects
   */
  public String role;

  /**
   * This parameter passed with tmui dub buffer variable and used to admin calls in iControl REST calls authentication
   */
  public String tmuiDubBuff;

  // --- constants ---
  static public String DEFAULT_PARTITION = "[All]";
  /**
   * Written in the role-id slot whatever role holds.
   */
  private static String DEFAULT_REMOTE_ROLE_ID = "0"; //hard coded
  private static String DEFAULT_REMOTE_CONSOLE_PATH = "/sbin/nologin";

  public DeviceAuthCookie() {
    this.state = AuthState.AUTH_STATE_AUTHENTICATED;
    // New cookies start authenticated and in the "[All]" partition.
    this.partition = DEFAULT_PARTITION;
  }

  public RestReference getUserReference() {
    return new RestReference(RestHelper.buildPublicUri(RestHelper.buildUriPath(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, this.user)));
  }

  public List<RestReference> getGroupReferences() {
    ArrayList<RestReference> groupReferences = new ArrayList<>();
    // A null or unmapped role yields an empty list rather than a reference.
    String roleName = McpRolesHelper.properNameMap.get(this.role);
    if (roleName != null) {
      groupReferences.add(McpRemoteProviderUserGroupsCollectionWorker.makeUserGroupReference(roleName));
    }
    return groupReferences;
  }



  /**
   * Serialize the class into the deviceauth.cookie file format
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    // The line order is the file format: state number, IP, user, role id, console path, blank,
    // start time, partition, role, blank. Null fields print as "null", and startTime prints in
    // Date.toString form.
    builder.append(this.state.getValue())
           .append('\n');
    builder.append(this.remoteIp)
           .append('\n');
    builder.append(this.user)
           .append('\n');
    builder.append(DEFAULT_REMOTE_ROLE_ID)
           .append('\n');
    builder.append(DEFAULT_REMOTE_CONSOLE_PATH)
           .append('\n');
    builder.append('\n');
    builder.append(this.startTime)
           .append('\n');
    builder.append(this.partition)
           .append('\n');
    builder.append(this.role)
           .append('\n');
    builder.append('\n');

    return builder.toString();

  }

    /**
     *
     * @param inputBuff The dub buffer to validate against
     * @param timestring the timestamp come with request
     * @return is the request authorized or not
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
  public boolean validate(String inputBuff, String timestring) throws NoSuchAlgorithmException, UnsupportedEncodingException {

    if(this.tmuiDubBuff == null)
      return false;

    // Appending the timestamp means one stored buffer produces a different expected hash for every
    // timestamp.
    String dubInput = this.tmuiDubBuff + timestring;
    MessageDigest sha1;
    sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(dubInput.getBytes("UTF-8"));
    // The digest is Base64-encoded, so inputBuff must be the Base64 text of SHA-1(tmuiDubBuff +
    // timestring) as UTF-8.
    String hash = DatatypeConverter.printBase64Binary(sha1.digest());
    if (inputBuff == null)
      return false;
    // MessageDigest.isEqual compares the whole arrays rather than stopping at the first differing
    // byte.
    return MessageDigest.isEqual(hash.getBytes("UTF-8"), inputBuff.getBytes("UTF-8"));

  }


}
