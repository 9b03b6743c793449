package com.bralelor.plugin.vsphere.model.request;

/**
 * The SDK's StartInstanceRequest with a client for its credential.
 */
public class StartInstanceRequest extends GetInstanceRequest {
    public StartInstanceRequest(com.bralelor.sdk.model.StartInstanceRequest request) {
        super(request, request.getInstanceId());
    }
}
