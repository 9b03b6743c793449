// Stand-in for the platform's SDK: request to reboot an instance's guest OS.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RebootOSRequest extends Request {
    private String instanceId;
}
