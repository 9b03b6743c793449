package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The domain values that addDomain fills into its script.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSAddDomainRequest extends VSExecuteScriptRequest {
    private String domainName;
    private String ouName;
    private String domainUserName;
    private String domainUserPasswd;
}
