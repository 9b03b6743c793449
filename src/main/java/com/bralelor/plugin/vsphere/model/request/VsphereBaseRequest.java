/*
 * Holds the credential JSON as the SDK delivers it, and turns it on demand into a credential
 * object and a logged-in vCenter client scoped by regionId.
 */
package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.plugin.vsphere.model.VsphereCredential;
import com.bralelor.plugin.vsphere.utils.VsphereClient;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.model.Request;
import com.google.gson.Gson;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Base of the plug-in's requests: the credential, and the datacenter (regionId) that look-ups
 * are scoped to when set.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class VsphereBaseRequest extends Request {
    /**
     * A datacenter name; left blank, the client searches every datacenter.
     */
    private String regionId;

    public VsphereBaseRequest(Request request) {
        // Only the credential is copied, so regionId starts null.
        setCredential(request.getCredential());
    }

    public VsphereCredential getVsphereCredential() {
        // Parsed afresh on each call; nothing is cached.
        return new Gson().fromJson(getCredential(), VsphereCredential.class);
    }

    public VsphereClient getVsphereClient() throws PluginException {
        // Each call logs in anew, and the caller must end that session with closeConnection.
        return new VsphereClient(getVsphereCredential(), regionId);
    }
}
