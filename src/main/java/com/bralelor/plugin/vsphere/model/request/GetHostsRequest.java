package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A cluster and a location: "host" for hosts, anything else for resource pools.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetHostsRequest extends VsphereBaseRequest {
    private String cluster;
    private String location;
}
