// Stand-in for the platform's SDK: a disk of an instance (size in GB).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CDisk {
    private String diskId;
    private String diskName;
    private String instanceUuid;
    private String datastoreName;
    private String diskType;
    private String diskMode;
    private String path;
    private String folder;
    private long size;
}
