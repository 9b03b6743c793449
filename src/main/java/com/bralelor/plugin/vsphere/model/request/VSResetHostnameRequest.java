package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The hostname that resetHostname fills into its script.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSResetHostnameRequest extends VSExecuteScriptRequest {
    private String hostname;
}
