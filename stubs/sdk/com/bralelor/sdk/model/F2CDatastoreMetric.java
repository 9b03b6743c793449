// Stand-in for the platform's SDK: usage sample of a datastore (sizes in GB).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CDatastoreMetric {
    private String dataStoreId;
    private String dataStoreName;
    private long capacity;
    private long used;
    private long free;
    private long timestamp;
}
