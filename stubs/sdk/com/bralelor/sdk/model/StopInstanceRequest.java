// Stand-in for the platform's SDK: request to stop an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StopInstanceRequest extends Request {
    private String instanceId;
}
