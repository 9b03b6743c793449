// Stand-in for the platform's SDK: the size of an instance to launch (disk in GB, memory in GB).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CInstanceSize {
    private long disk;
    private int cpu;
    private long mem;
}
