/*
 * Carries one instance's UUID together with the inherited credential, for the per-instance actions
 * built from SDK requests.
 */
package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.Request;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A request naming one instance by its instance UUID.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class GetInstanceRequest extends VsphereBaseRequest {
    /**
     * The instance UUID, the id that getVirtualMachineById searches by.
     */
    private String instanceId;

    public GetInstanceRequest(Request request, String instanceId) {
        // Only the credential is taken from the SDK request, so regionId stays unset.
        super(request);
        this.instanceId = instanceId;
    }
}
