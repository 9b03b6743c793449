package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.GetMetricsRequest;

/**
 * The SDK's GetMetricsRequest for datastore figures: only its credential is used.
 */
public class VSGetDatastroeMetricRequest extends VsphereBaseRequest {
    public VSGetDatastroeMetricRequest(GetMetricsRequest request) {
        super(request);
    }
}
