// Stand-in for the platform's SDK: request for performance metrics (the field name's spelling is the platform's).
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GetMetricsRequest extends Request {
    private String[] hosts;
    private int meticLimitOneRequest;
}
