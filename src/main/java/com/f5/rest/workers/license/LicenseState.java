/*
 * A plain data holder with public fields and no behavior; the active modules are kept as a list of
 * names.
 */
package com.f5.rest.workers.license;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

/**
 * The device's license registration as served at tm/shared/licensing/registration. The end date
 * is kept as the text the device reports.
 */
public class LicenseState extends RestWorkerState {
    public String registrationKey;
    public String licenseEndDateTime;
    public List<String> activeModules;
}
