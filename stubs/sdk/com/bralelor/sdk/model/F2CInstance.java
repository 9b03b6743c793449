// Stand-in for the platform's SDK: an instance (memory in MB).
package com.bralelor.sdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class F2CInstance {
    private String instanceId;
    private String name;
    private String instanceStatus;
    private String os;
    private String localIP;
    private String region;
    private String zone;
    private String hostId;
    private String folder;
    private int cpu;
    private long memory;
    private List<String> ipArray = new ArrayList<>();
}
