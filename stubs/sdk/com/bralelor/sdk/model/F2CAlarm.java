// Stand-in for the platform's SDK: a triggered alarm.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CAlarm {
    private String alarmName;
    private String entityType;
    private String entityName;
    private String status;
    private long time;
}
