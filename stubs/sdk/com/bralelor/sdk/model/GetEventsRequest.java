// Stand-in for the platform's SDK: request for the events of a time range.
package com.bralelor.sdk.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GetEventsRequest extends Request {
    private List<String> eventLevels;
    private long startTimeInMillis;
    private long endTimeInMillis;
}
