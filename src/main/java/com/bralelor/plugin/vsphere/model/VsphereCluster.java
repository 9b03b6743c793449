package com.bralelor.plugin.vsphere.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A cluster offered for a launch. getClusters uses the cluster name as id and name; the
 * description says whether DRS is on.
 */
@Data
@AllArgsConstructor
public class VsphereCluster {
    private String id;
    private String description;
    private String name;
}
