package com.bralelor.plugin.vsphere.model;

import com.vmware.vim25.mo.Datastore;
import lombok.Data;

/**
 * A disk to add (no diskId) or to grow (diskId of an existing disk), size in GB. datastore is set
 * from datastoreName; left null, a new disk goes into the VM's own folder.
 */
@Data
public class VsphereDisk {
    private String diskId;
    private long size;
    private String diskType;
    private String diskMode;
    private String datastoreName;
    private Datastore datastore;
}
