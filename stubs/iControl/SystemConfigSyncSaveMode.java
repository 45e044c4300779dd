// Stand-in for the device SOAP API's configuration save mode enumeration.
package iControl;

/**
 * Only one of the library's save modes.
 */
public enum SystemConfigSyncSaveMode {
    SAVE_HIGH_LEVEL_CONFIG
}
