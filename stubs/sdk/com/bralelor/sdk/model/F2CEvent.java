// Stand-in for the platform's SDK: an event from the platform's event log.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CEvent {
    private long eventId;
    private String eventType;
    private String level;
    private String message;
    private String userName;
    private String resourceName;
    private long time;
}
