package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.GetEventsRequest;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The SDK's GetEventsRequest: the event levels (info, warning, error, user) and the time range.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSGetEventsRequest extends VsphereBaseRequest {
    private List<String> eventLevels;
    private long startTimeInMillis;
    private long endTimeInMillis;

    public VSGetEventsRequest(GetEventsRequest request) {
        super(request);
        this.eventLevels = request.getEventLevels();
        this.startTimeInMillis = request.getStartTimeInMillis();
        this.endTimeInMillis = request.getEndTimeInMillis();
    }
}
