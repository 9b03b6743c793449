package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.ShutdownOSRequest;

/**
 * The SDK's ShutdownOSRequest with a client for its credential.
 */
public class ShutdownRequest extends GetInstanceRequest {
    public ShutdownRequest(ShutdownOSRequest request) {
        super(request, request.getInstanceId());
    }
}
