// Stand-in for the platform's SDK: request for a remote console of an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GetRemoteConsoleRequest extends Request {
    private String resourceId;
}
