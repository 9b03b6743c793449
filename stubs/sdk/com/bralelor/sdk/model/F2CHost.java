// Stand-in for the platform's SDK: a host (CPU in MHz, memory in MB).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CHost {
    private String hostId;
    private String hostName;
    private String dataCenterName;
    private String clusterName;
    private String status;
    private long cpuMHzTotal;
    private long cpuMHzUsed;
    private long memoryTotal;
    private long memoryUsed;
    private int vmCount;
}
