/*
 * Public-field data holder for one boot volume's properties.
 */
package com.f5.rest.workers.autodeploy;

public class BootVolume {
    public String product;
    public String status;
    public String volume;
    public Boolean active;
    public String build;
    public String version;
}
