// Stand-in for the platform's SDK: one performance sample of an entity.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CEntityPerfMetric {
    private String entityId;
    private String metricName;
    private String unit;
    private double metricValue;
    private long timestamp;
}
