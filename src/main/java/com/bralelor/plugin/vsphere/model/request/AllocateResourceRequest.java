package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * New CPU count and memory (MB) for an instance.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AllocateResourceRequest extends GetInstanceRequest {
    private int cpu;
    private long memory;
}
