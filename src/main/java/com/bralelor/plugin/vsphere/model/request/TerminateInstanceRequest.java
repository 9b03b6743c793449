package com.bralelor.plugin.vsphere.model.request;

/**
 * The SDK's TerminateInstanceRequest with a client for its credential.
 */
public class TerminateInstanceRequest extends GetInstanceRequest {
    public TerminateInstanceRequest(com.bralelor.sdk.model.TerminateInstanceRequest request) {
        super(request, request.getInstanceId());
    }
}
