package com.bralelor.plugin.vsphere.model.request;

/**
 * A cluster, a location and its selected hosts, or only a region (datacenter name).
 */
public class GetDatastoresRequest extends GetNetworksRequest {
}
