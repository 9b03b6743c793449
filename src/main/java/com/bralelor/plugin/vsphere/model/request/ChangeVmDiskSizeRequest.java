package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One disk of an instance and its new size in GB.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChangeVmDiskSizeRequest extends GetInstanceRequest {
    private String diskId;
    private long size;
}
