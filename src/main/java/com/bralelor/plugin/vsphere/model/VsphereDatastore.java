package com.bralelor.plugin.vsphere.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A datastore or storage pod offered for a launch or a disk. Two entries for the same object (same
 * id and name) are equal, so repeats collapse in a HashSet.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "name"})
public class VsphereDatastore {
    private String id;
    private String name;
    private String description;
    private String info;
    private long freeDisk;
    private long totalDisk;

    public VsphereDatastore(String name) {
        this.name = name;
    }

    public VsphereDatastore(String name, String description, String info) {
        this.name = name;
        this.description = description;
        this.info = info;
    }

    public void updateDescription() {
        this.description = "可用空间: " + freeDisk + "GB / 总容量: " + totalDisk + "GB";
    }
}
