/*
 * Request body whose single command field names the action the POST asks for.
 */
package com.f5.rest.icrd;

/**
 * Body of a POST to IcrdConstants.CONFIG_SAVE_URI_PATH, e.g. command "save".
 */
public class SaveSysConfigState {
    public String command;
}
