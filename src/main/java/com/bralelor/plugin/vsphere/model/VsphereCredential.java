package com.bralelor.plugin.vsphere.model;

import lombok.Data;

/**
 * The credential JSON: the vCenter address (host or host:port), its login, and whether launches
 * customize the guest (hostname and IP) through a customization spec.
 */
@Data
public class VsphereCredential {
    private String vCenterIp;
    private String vUserName;
    private String vPassword;
    private boolean useCustomSpec;
}
