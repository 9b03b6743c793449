package com.bralelor.plugin.vsphere.model;

import lombok.Data;

/**
 * A host, or a resource pool, offered as a launch location. Memory is in GB, free CPU in percent.
 */
@Data
public class VsphereHost {
    private String id;
    private String description;
    private String name;
    private long totalMemory;
    private long freeMemory;
    private int freeCpu;
    private int vmNum;

    public VsphereHost(String id, String description, String name) {
        this.id = id;
        this.description = description;
        this.name = name;
    }

    public void updateDescription() {
        this.description = name + " (CPU可用: " + freeCpu + "%, 内存可用: " + freeMemory + "GB / " + totalMemory
                + "GB, 运行中的云主机: " + vmNum + ")";
    }
}
