package com.bralelor.plugin.vsphere.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A network by display name and managed-object value. Equal networks collapse in a HashSet when
 * several hosts see the same one.
 */
@Data
@AllArgsConstructor
public class VsphereNetwork {
    private String name;
    private String id;
}
