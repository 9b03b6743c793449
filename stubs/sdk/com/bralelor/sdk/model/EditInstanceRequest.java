// Stand-in for the platform's SDK: request to rename an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class EditInstanceRequest extends Request {
    private String instanceId;
    private String instanceName;
}
