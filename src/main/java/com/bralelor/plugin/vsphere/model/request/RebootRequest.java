package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.RebootOSRequest;

/**
 * The SDK's RebootOSRequest with a client for its credential.
 */
public class RebootRequest extends GetInstanceRequest {
    public RebootRequest(RebootOSRequest request) {
        super(request, request.getInstanceId());
    }
}
