package com.bralelor.plugin.vsphere.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A template with whether VMware Tools is installed in it and its disks' total size in GB.
 */
@Data
@AllArgsConstructor
public class VsphereTemplate {
    private String name;
    private boolean hasVmtools;
    private int diskSize;
}
