// Stand-in for the platform's SDK: request to shut down an instance's guest OS.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ShutdownOSRequest extends Request {
    private String instanceId;
}
