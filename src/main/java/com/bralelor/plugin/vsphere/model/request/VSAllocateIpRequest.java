package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The address values that allocateIp fills into its script.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSAllocateIpRequest extends VSExecuteScriptRequest {
    private String ip;
    private String mask;
    private String gateway;
    private String networkDevice;
    private String networkType;
    private String dns1;
    private String dns2;
}
