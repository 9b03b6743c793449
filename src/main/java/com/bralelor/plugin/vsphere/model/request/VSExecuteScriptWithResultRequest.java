package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A script (arguments) to run with programPath in the guest of the VM named vmName, whose output
 * is returned.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSExecuteScriptWithResultRequest extends VsphereBaseRequest {
    private String vmName;
    private String programPath;
    private String arguments;
    private String vmUserName;
    private String vmPassword;
}
