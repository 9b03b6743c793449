// Stand-in for the platform's SDK: request naming an instance and, optionally, one of its disks.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class VmDisksRequest extends Request {
    private String instanceId;
    private String diskId;
}
