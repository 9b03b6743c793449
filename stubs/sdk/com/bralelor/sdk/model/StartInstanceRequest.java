// Stand-in for the platform's SDK: request to start an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StartInstanceRequest extends Request {
    private String instanceId;
}
