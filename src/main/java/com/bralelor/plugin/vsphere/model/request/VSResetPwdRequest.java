package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The guest user whose password changes under the changGuestUserPwd policy.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSResetPwdRequest extends VSExecuteScriptRequest {
    private String guestUser;
}
