/*
 * Holds what is known about one RPM package and renders it as an indented, multi-line report whose
 * lines depend on the installation status.
 */
package com.f5.rest.workers;

public class RpmPackageInformation {
    public enum InstallationStatus {
        INSTALLED,
        NOT_INSTALLED
    }
    public String name;
    public String version;
    public String release;
    public String arch;
    public InstallationStatus installationStatus;
    public String message;

    /**
     * Output data in human readable report
     *
     * @return string to print
     */
    @Override
    public String toString() {
        // For name foo, NOT_INSTALLED and message missing, the result is a newline followed by
        // three lines each prefixed by three spaces: name: foo, installationStatus: NOT_INSTALLED,
        // message: missing.
        final String spacing = "   ";
        StringBuilder result = new StringBuilder();
        result.append('\n');
        result.append(spacing + String.format("name: %s\n", this.name));
        // installationStatus must be set before calling toString, since it is dereferenced here
        // and switched on below.
        result.append(spacing + String.format("installationStatus: %s\n", this.installationStatus.toString()));

        // Installed packages print version, release and arch, plus message only when it is
        // non-null; not-installed packages print only the message, which shows as null if unset.
        switch (this.installationStatus) {
            case INSTALLED:
                result.append(spacing + String.format("version: %s\n", this.version));
                result.append(spacing + String.format("release: %s\n", this.release));
                result.append(spacing + String.format("arch: %s\n", this.arch));
                if (this.message != null) {
                    result.append(spacing + String.format("message: %s\n", this.message));
                }
                break;
            case NOT_INSTALLED:
                result.append(spacing + String.format("message: %s\n", this.message));
                break;
            default:
                break;
        }
        return result.toString();
    }
}
