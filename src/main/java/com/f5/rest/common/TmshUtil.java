package com.f5.rest.common;

/**
 * Represents basic tmsh operations over rest
 *
 */
public class TmshUtil {

    /**
     * Tmsh actions
     */
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_MODIFY = "modify";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_LIST = "list";
    public static final String ACTION_SHOW = "show";

    public static final String KEYWORD_JSON_BODY = "json-body";
    /**
     * Error messages
     */
    public static final String ERROR_INVALID_ACTION_FMT = "Unsupported action %s in the command";
    public static final String ERROR_INVALID_COMMAND = "Command cannot be null or empty";
    public static final String ERROR_INVALID_BODY = "Body is supported only in create/modify/delete commands";
    public static final String ERROR_INVALID_STATE_FMT = "JSON posted couldn't be de-serialized to %s";

    /**
     * Maps action to method
     *
     * @param action
     *            tmsh action
     * @return the matching REST method, or null for an unsupported action
     */
    public static RestOperation.RestMethod getMethod(String action) {

        // Switching on a String calls its hashCode, so a null action throws NullPointerException
        // instead of returning null.
        switch (action) {
        // list and show both map to GET. Keep this switch in step with isSupportedAction, because
        // an action accepted there but missing here would yield a null method.
        case ACTION_LIST:
        case ACTION_SHOW:
            return RestOperation.RestMethod.GET;
        case ACTION_CREATE:
            return RestOperation.RestMethod.POST;
        case ACTION_MODIFY:
            return RestOperation.RestMethod.PATCH;
        case ACTION_DELETE:
            return RestOperation.RestMethod.DELETE;
        default:
            return null;
        }
    }

    /**
     * Checks the validity of the action
     *
     * @param action
     *            tmsh action
     * @return true if the action is supported
     */
    public static boolean isSupportedAction(String action) {
        boolean res = false;
        // A null action throws NullPointerException here too. Any other unknown string falls
        // through and leaves false.
        switch (action) {
        case ACTION_LIST:
        case ACTION_SHOW:
        case ACTION_CREATE:
        case ACTION_MODIFY:
        case ACTION_DELETE:
            res = true;
            break;
        }
        return res;
    }

}
