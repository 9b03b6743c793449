// Stand-in for the platform's SDK: request to add or change the disks of an instance.
package com.bralelor.sdk.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DiskRequest extends Request {
    private String resourceId;
    private List<F2CDisk> disks;
}
