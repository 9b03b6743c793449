// Stand-in for the platform's SDK: CPU, memory and storage capacity of a launch target.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CCapacity {
    private long cpuTotal;
    private long cpuUsed;
    private long cpuUnUsed;
    private long cpuUsedPercentage;
    private long cpuUnUsedPercentage;
    private long memTotal;
    private long memUsed;
    private long memUnUsed;
    private long memUsedPercentage;
    private long memUnUsedPercentage;
    private long storageTotal;
    private long storageUsed;
    private long storageUnUsed;
    private long storageUsedPercentage;
    private long storageUnUsedPercentage;
    private String cpuUnit;
    private String memUnit;
    private String storageUnit;
}
