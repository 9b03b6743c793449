// Stand-in for the platform's SDK: a datastore as the platform lists it (sizes in GB).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CDataStore {
    private String dataCenterId;
    private String dataCenterName;
    private String clusterId;
    private String clusterName;
    private String dataStoreId;
    private String dataStoreName;
    private long capacity;
    private long freeSpace;
    private String type;
    private long lastUpdate;
}
