// Stand-in for the platform's SDK: a snapshot of an instance.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CSnapshot {
    private String snapshotId;
    private String snapshotName;
    private String description;
    private String instanceId;
    private String parentId;
    private long createTime;
}
