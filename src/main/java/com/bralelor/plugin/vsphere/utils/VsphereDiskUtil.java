package com.bralelor.plugin.vsphere.utils;

import com.bralelor.plugin.vsphere.model.VsphereDisk;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.model.F2CDisk;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Disk changes on a VM: new disks are added with their type, mode and datastore, existing disks
 * (named by diskId) are grown.
 */
public class VsphereDiskUtil {

    private static final long GB_IN_KB = 1048576L;

    /** The disk's id: its backing's UUID, or its device key when the backing has none. */
    public static String getDiskId(VirtualDisk disk) {
        if (disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
            String uuid = ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getUuid();
            if (StringUtils.isNotBlank(uuid)) {
                return uuid;
            }
        }
        return String.valueOf(disk.getKey());
    }

    /** The disks of the request that change something: new ones, and existing ones with a size. */
    public static List<VsphereDisk> getDiskChange(List<F2CDisk> disks) {
        List<VsphereDisk> changes = new ArrayList<>();
        for (VsphereDisk disk : toVsphereDisk(disks)) {
            if (StringUtils.isBlank(disk.getDiskId()) || disk.getSize() > 0) {
                changes.add(disk);
            }
        }
        return changes;
    }

    public static List<VsphereDisk> toVsphereDisk(List<F2CDisk> disks) {
        List<VsphereDisk> list = new ArrayList<>();
        for (F2CDisk f2cDisk : disks) {
            VsphereDisk disk = new VsphereDisk();
            disk.setDiskId(f2cDisk.getDiskId());
            disk.setSize(f2cDisk.getSize());
            disk.setDiskType(f2cDisk.getDiskType());
            disk.setDiskMode(f2cDisk.getDiskMode());
            disk.setDatastoreName(f2cDisk.getDatastoreName());
            list.add(disk);
        }
        return list;
    }

    /**
     * A flat disk backing of a type: THIN, THICK or EAGER-ZEROED (eagerly zeroed), or
     * THICK_LAZY_ZEROED; null or empty keeps the server's default.
     */
    static VirtualDiskFlatVer2BackingInfo flatBacking(String diskType, String diskMode, String fileName) {
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setFileName(fileName);
        backing.setDiskMode(StringUtils.isBlank(diskMode) ? VirtualDiskMode.persistent.name() : diskMode);
        if (StringUtils.isNotBlank(diskType)) {
            backing.setThinProvisioned("THIN".equalsIgnoreCase(diskType));
            backing.setEagerlyScrub("THICK".equalsIgnoreCase(diskType) || "EAGER-ZEROED".equalsIgnoreCase(diskType));
        }
        return backing;
    }

    /**
     * Adds a new disk to the list of devices and returns the spec that creates it: on the
     * controller of the existing disks (or the first SCSI controller), at its next free unit,
     * in the datastore given or, with none, in the VM's own folder.
     */
    static VirtualDeviceConfigSpec newDiskSpec(List<VirtualDevice> devices, long sizeGb, String diskType, String diskMode, Datastore datastore) throws PluginException {
        VirtualController controller = null;
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk && controller == null) {
                for (VirtualDevice c : devices) {
                    if (c.getKey() == device.getControllerKey() && c instanceof VirtualController) {
                        controller = (VirtualController) c;
                    }
                }
            }
        }
        for (VirtualDevice device : devices) {
            if (controller == null && device instanceof VirtualSCSIController) {
                controller = (VirtualController) device;
            }
        }
        if (controller == null) {
            throw new PluginException("云主机没有可以挂载磁盘的控制器");
        }
        List<Integer> used = new ArrayList<>();
        int newKeys = 0;
        for (VirtualDevice device : devices) {
            if (device.getControllerKey() != null && device.getControllerKey() == controller.getKey() && device.getUnitNumber() != null) {
                used.add(device.getUnitNumber());
            }
            newKeys += device.getKey() < 0 ? 1 : 0;
        }
        int unit = 0;
        // Unit 7 of a SCSI controller is the controller itself.
        while (used.contains(unit) || (unit == 7 && controller instanceof VirtualSCSIController)) {
            unit++;
        }
        VirtualDisk disk = new VirtualDisk();
        disk.setKey(-1 - newKeys);
        disk.setControllerKey(controller.getKey());
        disk.setUnitNumber(unit);
        disk.setCapacityInKB(sizeGb * GB_IN_KB);
        disk.setBacking(flatBacking(diskType, diskMode, datastore == null ? "" : "[" + datastore.getName() + "]"));
        devices.add(disk);
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.add);
        spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
        spec.setDevice(disk);
        return spec;
    }

    /** Adds the disks without an id and grows the named ones to their new size, in one reconfigure. */
    public static void createDiskForServer(VirtualMachine vm, List<VsphereDisk> disks) throws Exception {
        List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(vm.getConfig().getHardware().getDevice()));
        List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
        for (VsphereDisk disk : disks) {
            if (StringUtils.isBlank(disk.getDiskId())) {
                changes.add(newDiskSpec(devices, disk.getSize(), disk.getDiskType(), disk.getDiskMode(), disk.getDatastore()));
                continue;
            }
            VirtualDisk existing = getVirtualMachineDisk(vm, disk.getDiskId());
            if (existing == null) {
                throw new PluginException("磁盘不存在: " + disk.getDiskId());
            }
            if (disk.getSize() * GB_IN_KB > existing.getCapacityInKB()) {
                existing.setCapacityInKB(disk.getSize() * GB_IN_KB);
                existing.setCapacityInBytes(null);
                changes.add(VsphereClient.editSpec(existing));
            }
        }
        VsphereClient.reconfigure(vm, changes);
    }

    /** The VM's disk with this id, or null. */
    public static VirtualDisk getVirtualMachineDisk(VirtualMachine vm, String diskId) {
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && getDiskId((VirtualDisk) device).equalsIgnoreCase(diskId)) {
                return (VirtualDisk) device;
            }
        }
        return null;
    }
}
