package com.bralelor.plugin.vsphere.model.request;

/**
 * The SDK's StopInstanceRequest with a client for its credential.
 */
public class StopInstanceRequest extends GetInstanceRequest {
    public StopInstanceRequest(com.bralelor.sdk.model.StopInstanceRequest request) {
        super(request, request.getInstanceId());
    }
}
