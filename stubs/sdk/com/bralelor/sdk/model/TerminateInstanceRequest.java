// Stand-in for the platform's SDK: request to delete an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TerminateInstanceRequest extends Request {
    private String instanceId;
}
