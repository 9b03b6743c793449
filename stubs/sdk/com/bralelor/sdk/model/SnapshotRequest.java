// Stand-in for the platform's SDK: request to list, create, revert to or delete snapshots.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SnapshotRequest extends Request {
    private String instanceId;
    private String snapshotName;
    private String description;
    private String snapshotId;
}
