package com.bralelor.plugin.vsphere.model.request;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * What the platform's launch form sends: the template, placement (cluster, location and its
 * hosts or pools, datastores or storage pods, folder, network), size (CPU count, memory in MB,
 * disk sizes in GB, disk type) and the guest's name and address. ip is "dhcp" or a static address.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LaunchInstanceRequest extends GetNetworksRequest {
    private String templateName;
    private String vmName;
    private String userdata;
    private String hostname;
    private String ip;
    private String mask;
    private String gateway;
    private String dns1;
    private String dns2;
    private int cpuCount;
    private long memory;
    private long diskSize;
    private long baseDisk;
    private String diskType;
    private List<String> datastoreNames;
    private String folderName;
    private String network;
    private boolean resourcePool;
    private String role;
    private boolean addDomain;
    private String changePasswordPolicy;
    private String loginUser;
    private String guestUser;

    /**
     * Trims the requested VM name; a blank one becomes null so that the caller's fallback applies.
     */
    public LaunchInstanceRequest handleVmName() {
        vmName = vmName == null || vmName.trim().isEmpty() ? null : vmName.trim();
        return this;
    }
}
