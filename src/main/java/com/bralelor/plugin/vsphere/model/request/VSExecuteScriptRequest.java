package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A Base64 script to run in an instance's guest with programPath, and the guest logins that the
 * password policy chooses between.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSExecuteScriptRequest extends VsphereBaseRequest {
    private String script;
    private String programPath;
    private String resourceId;
    private String loginUser;
    private String loginPassword;
    private String imageLoginPassword;
    private String changePasswordPolicy;
    private int timeoutSeconds;
}
