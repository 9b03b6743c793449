package com.bralelor.plugin.vsphere.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A datacenter, named as the platform's region.
 */
@Data
@AllArgsConstructor
public class VsphereRegion {
    private String name;
}
