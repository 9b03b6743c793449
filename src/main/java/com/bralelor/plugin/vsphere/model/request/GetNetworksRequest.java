package com.bralelor.plugin.vsphere.model.request;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A cluster, a location and the hosts or pools selected there.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetNetworksRequest extends GetHostsRequest {
    private List<String> hosts;
}
