/*
 * Converts vCenter managed objects (VMs, hosts, disks, alarms and snapshot trees) into the
 * platform's model objects. It also resolves folders, resource pools and snapshots by walking the
 * inventory. Folder paths are measured from the datacenters' VM folders that getBaseFolderIds
 * returns, so toF2CInstance, toF2CDisk and findFolder all use the same "a/b" form. Snapshot calls
 * first list the instance's whole snapshot tree, then rebuild a reference from the matching id and
 * hand the vCenter task to VsphereClient.runTask. checkTemplateCompatibility expands the chosen
 * pools into the hosts of their owners, then checks those hosts, the datastores and the network
 * against the template.
 */
package com.bralelor.plugin.vsphere.utils;

import com.bralelor.plugin.vsphere.model.VsphereHost;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CFolder;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.SnapshotRequest;
import com.bralelor.sdk.model.VmDisksRequest;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversions of vCenter objects to the platform's, and the folder, snapshot and compatibility
 * rules that the provider's calls rest on.
 */
public class VsphereUtil {

    /** A hostname: dot-separated labels of letters, digits and inner hyphens, 63 characters at most each. */
    public static final String VALID_HOST_REGEX = "^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*$";

    /**
     * Bytes in a mebibyte. It turns host memory in bytes into MB, and disk capacity in KB into GB:
     * 16777216 KB / 1048576 = 16 GB. The integer division truncates.
     */
    private static final long MB = 1048576L;

    public static F2CInstance toF2CInstance(VirtualMachine vm, VsphereClient client) throws PluginException {
        // Fetches the base folder ids on every call. The three-argument overload lets a caller
        // that converts many VMs reuse one list.
        return toF2CInstance(vm, client, getBaseFolderIds(client));
    }

    /**
     * The platform's view of a VM; null for a template or a VM without config. folder is the path
     * below the datacenter's VM folder (one of baseFolderIds).
     */
    public static F2CInstance toF2CInstance(VirtualMachine vm, VsphereClient client, List<String> baseFolderIds) {
        VirtualMachineConfigInfo config = vm.getConfig();
        // Callers get null here, not an instance, so they have to skip nulls when building lists.
        if (config == null || config.isTemplate()) {
            return null;
        }
        F2CInstance instance = new F2CInstance();
        instance.setInstanceId(config.getInstanceUuid());
        instance.setName(vm.getName());
        // The power state's enum name, such as "poweredOn", "poweredOff" or "suspended".
        instance.setInstanceStatus(vm.getRuntime().getPowerState().name());
        instance.setCpu(config.getHardware().getNumCPU());
        instance.setMemory(config.getHardware().getMemoryMB());
        instance.setOs(config.getGuestFullName());
        GuestInfo guest = vm.getGuest();
        if (guest != null) {
            instance.setLocalIP(guest.getIpAddress());
            // Guest tools can report no NICs or no addresses. An empty array stands in for null,
            // so the loops simply do nothing.
            for (GuestNicInfo nic : guest.getNet() == null ? new GuestNicInfo[0] : guest.getNet()) {
                for (String ip : nic.getIpAddress() == null ? new String[0] : nic.getIpAddress()) {
                    if (ip.contains(".")) {
                        instance.getIpArray().add(ip);
                    }
                }
            }
        }
        Datacenter dc = client.getDataCenter(vm);
        instance.setRegion(dc == null ? null : dc.getName());
        // The runtime host is only a reference, so the HostSystem is built to read its name and
        // parent. hostId here is the host's name, while toF2CHost uses the MOR value.
        ManagedEntity host = vm.getRuntime().getHost() == null ? null
                : MorUtil.createExactManagedEntity(vm.getServerConnection(), vm.getRuntime().getHost());
        if (host != null) {
            instance.setHostId(host.getName());
            // Only a host inside a cluster gets a zone, the cluster's name; any other parent gives
            // null.
            instance.setZone(host.getParent() instanceof ClusterComputeResource ? host.getParent().getName() : null);
        }
        instance.setFolder(folderPath(vm, baseFolderIds));
        return instance;
    }

    /** The path of folder names from a base folder down to the entity's folder. */
    private static String folderPath(ManagedEntity entity, List<String> baseFolderIds) {
        if (baseFolderIds == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        ManagedEntity parent = entity.getParent();
        // Climbs while the parent is a Folder that is not a base folder, prepending each name so
        // the path reads top-down. A VM in vm/prod/web yields "prod/web". A VM directly in the
        // base folder, or one whose parent is not a Folder, yields "".
        while (parent instanceof Folder && !baseFolderIds.contains(parent.getMOR().getVal())) {
            names.add(0, parent.getName());
            parent = parent.getParent();
        }
        return String.join("/", names);
    }

    /** The VM folder of each datacenter in the client's scope, by managed-object value. */
    public static List<String> getBaseFolderIds(VsphereClient client) throws PluginException {
        List<String> ids = new ArrayList<>();
        for (Folder folder : client.listFolders()) {
            // Each id is a MOR value, the same form that folderPath compares
            // parent.getMOR().getVal() against.
            ids.add(folder.getMOR().getVal());
        }
        return ids;
    }

    /** The VM folder at this path (names joined with "/") below a datacenter's VM folder, or null. */
    static Folder findFolder(VsphereClient client, String path) throws PluginException, RemoteException {
        // Searches each datacenter's tree in listFolders order, and the first match wins. A path
        // present in two datacenters therefore resolves to the first one listed.
        for (Folder root : client.listFolders()) {
            // An empty prefix gives paths in the same form as folderPath, so "prod/web" matches.
            for (F2CFolder folder : getF2CChildFolders(client, root, "")) {
                if (folder.getName().equals(path)) {
                    // The F2CFolder's uuid holds the folder's MOR value, so the Folder is rebuilt
                    // from it on the root's connection.
                    return (Folder) MorUtil.createExactManagedEntity(root.getServerConnection(), MorUtil.createMOR("Folder", folder.getUuid()));
                }
            }
        }
        return null;
    }

    public static boolean validateFolder(VsphereClient client, String name) throws PluginException, RemoteException {
        // Walks every datacenter's full folder tree on each call.
        return findFolder(client, name) != null;
    }

    /** The folders below a folder, at any depth, named by their path after the prefix. */
    public static List<F2CFolder> getF2CChildFolders(VsphereClient client, Folder folder, String prefix) throws RemoteException {
        List<F2CFolder> list = new ArrayList<>();
        // Depth-first, with each folder listed before its children; only Folder children are
        // taken. The prefix grows with "/": a child "a" of the root gives "a", and its child "b"
        // gives "a/b".
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof Folder) {
                F2CFolder f2cFolder = new F2CFolder();
                f2cFolder.setName(prefix + child.getName());
                f2cFolder.setUuid(child.getMOR().getVal());
                list.add(f2cFolder);
                list.addAll(getF2CChildFolders(client, (Folder) child, f2cFolder.getName() + "/"));
            }
        }
        return list;
    }

    public static List<Map<String, String>> getChildFolders(VsphereClient client, Folder folder, String prefix) throws RemoteException {
        List<Map<String, String>> list = new ArrayList<>();
        // Keeps only the path, under the single key "name"; the MOR value is dropped.
        for (F2CFolder f2cFolder : getF2CChildFolders(client, folder, prefix)) {
            Map<String, String> map = new HashMap<>();
            map.put("name", f2cFolder.getName());
            list.add(map);
        }
        return list;
    }

    /** The pool and the pools below it; id the pool's name, name and description its path. */
    public static List<VsphereHost> getChildResourcePools(ResourcePool pool, String prefix) throws RemoteException {
        List<VsphereHost> list = new ArrayList<>();
        // Pre-order. A pool "Resources" with a child "dev" gives ids "Resources" and "dev", with
        // names "Resources" and "Resources/dev".
        String path = prefix + pool.getName();
        list.add(new VsphereHost(pool.getName(), path, path));
        for (ResourcePool child : pool.getResourcePools()) {
            list.addAll(getChildResourcePools(child, path + "/"));
        }
        return list;
    }

    /**
     * Fails with what the template needs that a chosen target cannot give: a host (or a host of a
     * chosen pool) that is not connected or has fewer CPUs or less memory than the template, a
     * datastore or storage pod that no chosen host mounts, or a network that no chosen host has.
     */
    public static void checkTemplateCompatibility(VsphereClient client, VirtualMachine template, List<HostSystem> hosts,
                                                  List<ResourcePool> pools, List<String> datastoreNames, String network) throws PluginException, RemoteException {
        // A copy, so the caller's list stays unchanged. A pool contributes every host of its
        // owning compute resource, so the same host can appear twice, which the all/any checks
        // below tolerate.
        List<HostSystem> targets = new ArrayList<>(hosts);
        for (ResourcePool pool : pools) {
            targets.addAll(Arrays.asList(pool.getOwner().getHosts()));
        }
        VirtualMachineConfigInfo config = template.getConfig();
        for (HostSystem host : targets) {
            HostHardwareSummary hw = host.getSummary().getHardware();
            // Any one target that is not "connected" fails the whole check.
            if (!"connected".equals(host.getRuntime().getConnectionState().name())) {
                throw new PluginException("主机 " + host.getName() + " 未连接");
            }
            // Compares host CPU threads with the template's vCPUs, and host bytes/MB with its MB.
            // A host with 8 threads and 34359738368 bytes (32768 MB) fits 4 vCPU and 16384 MB, but
            // not 16 vCPU.
            if (hw.getNumCpuThreads() < config.getHardware().getNumCPU() || hw.getMemorySize() / MB < config.getHardware().getMemoryMB()) {
                throw new PluginException("主机 " + host.getName() + " 的CPU或内存少于模板 " + template.getName() + " 所需");
            }
        }
        // With no target there is no host to mount anything, and targets.get(0) below would throw.
        if (targets.isEmpty()) {
            return;
        }
        for (String name : datastoreNames) {
            // FLAG_FOR_NULL_VALUE means no datastore was chosen, so there is nothing to check.
            if (VsphereClient.FLAG_FOR_NULL_VALUE.equals(name)) {
                continue;
            }
            // The name is resolved in the first target's datacenter and may yield several
            // datastores. It counts as mounted if any target mounts any of them, compared by MOR
            // value.
            List<Datastore> members = client.getDatastoresNamed(name, client.getDataCenter(targets.get(0)));
            boolean mounted = false;
            for (HostSystem host : targets) {
                for (Datastore hostDs : host.getDatastores()) {
                    mounted |= members.stream().anyMatch(m -> m.getMOR().getVal().equals(hostDs.getMOR().getVal()));
                }
            }
            if (!mounted) {
                throw new PluginException("所选主机都无法访问数据存储 " + name);
            }
        }
        // Matches the network by MOR value or by name; one host having it is enough.
        if (StringUtils.isNotBlank(network) && !VsphereClient.FLAG_FOR_NULL_VALUE.equals(network)) {
            boolean found = false;
            for (HostSystem host : targets) {
                for (Network n : host.getNetworks()) {
                    found |= network.equals(n.getMOR().getVal()) || network.equals(n.getName());
                }
            }
            if (!found) {
                throw new PluginException("所选主机都没有网络 " + network);
            }
        }
    }

    /** An ESXi host with its CPU (MHz) and memory (MB) totals and use, VM count and connection state. */
    public static F2CHost toF2CHost(HostSystem host, VsphereClient client) throws RemoteException {
        HostHardwareSummary hw = host.getSummary().getHardware();
        F2CHost f2cHost = new F2CHost();
        // The MOR value, not the name as in toF2CInstance.
        f2cHost.setHostId(host.getMOR().getVal());
        f2cHost.setHostName(host.getName());
        Datacenter dc = client.getDataCenter(host);
        f2cHost.setDataCenterName(dc == null ? null : dc.getName());
        f2cHost.setClusterName(host.getParent() instanceof ClusterComputeResource ? host.getParent().getName() : null);
        f2cHost.setStatus(host.getRuntime().getConnectionState().name());
        // Clock MHz per core times physical cores: 2400 × 16 = 38400. The cast to long keeps the
        // product from overflowing int.
        f2cHost.setCpuMHzTotal((long) hw.getCpuMhz() * hw.getNumCpuCores());
        f2cHost.setCpuMHzUsed(host.getSummary().getQuickStats().getOverallCpuUsage());
        // Bytes to MB, in line with the quick stats' memory use, which is already in MB.
        f2cHost.setMemoryTotal(hw.getMemorySize() / MB);
        f2cHost.setMemoryUsed(host.getSummary().getQuickStats().getOverallMemoryUsage());
        f2cHost.setVmCount(host.getVms().length);
        return f2cHost;
    }

    public static F2CAlarm toF2CAlarm(AlarmState alarmState, ServerConnection serverConnection) {
        F2CAlarm alarm = new F2CAlarm();
        // An AlarmState holds only references, so the alarm and the entity are built to read their
        // names; each build is a remote read.
        alarm.setAlarmName(new Alarm(serverConnection, alarmState.getAlarm()).getAlarmInfo().getName());
        ManagedEntity entity = MorUtil.createExactManagedEntity(serverConnection, alarmState.getEntity());
        // The MOR type, such as "VirtualMachine".
        alarm.setEntityType(alarmState.getEntity().getType());
        alarm.setEntityName(entity.getName());
        alarm.setStatus(alarmState.getOverallStatus().name());
        alarm.setTime(alarmState.getTime().getTimeInMillis());
        return alarm;
    }

    /** A disk with its size in GB, datastore, type and mode; folder only when folderIds are given. */
    public static F2CDisk toF2CDisk(VsphereClient client, VirtualMachine vm, VirtualDisk disk, List<String> folderIds) {
        F2CDisk f2cDisk = new F2CDisk();
        f2cDisk.setDiskId(VsphereDiskUtil.getDiskId(disk));
        f2cDisk.setDiskName(disk.getDeviceInfo() == null ? null : disk.getDeviceInfo().getLabel());
        f2cDisk.setInstanceUuid(vm.getConfig().getInstanceUuid());
        // KB divided by 1048576 gives GB, truncated, so a 1.5 GB disk reports 1.
        f2cDisk.setSize(disk.getCapacityInKB() / MB);
        // Any other backing leaves path, mode, type and datastore null.
        if (disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
            VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) disk.getBacking();
            f2cDisk.setPath(backing.getFileName());
            f2cDisk.setDiskMode(backing.getDiskMode());
            // Thin gives THIN; otherwise eagerlyScrub true gives THICK, and anything else gives
            // THICK_LAZY_ZEROED. A null flag counts as false.
            f2cDisk.setDiskType(Boolean.TRUE.equals(backing.getThinProvisioned()) ? "THIN"
                    : Boolean.TRUE.equals(backing.getEagerlyScrub()) ? "THICK" : "THICK_LAZY_ZEROED");
            if (backing.getDatastore() != null) {
                f2cDisk.setDatastoreName(client.getDatastoreByMor(backing.getDatastore().getVal()).getName());
            }
        }
        // The folder stays null when folderIds is null, as with withFolder false.
        f2cDisk.setFolder(folderPath(vm, folderIds));
        return f2cDisk;
    }

    public static List<F2CDisk> getVmDisks(VsphereClient client, VmDisksRequest request, boolean withFolder) throws PluginException {
        VirtualMachine vm = client.requireVm(request.getInstanceId());
        // Fetched once for all the VM's disks, and only when withFolder is set.
        List<String> folderIds = withFolder ? getBaseFolderIds(client) : null;
        List<F2CDisk> list = new ArrayList<>();
        for (VirtualDisk disk : client.getVirtualDisks(vm)) {
            list.add(toF2CDisk(client, vm, disk, folderIds));
        }
        return list;
    }

    /** Every snapshot of the instance, the whole tree, each with its parent's id. */
    public static List<F2CSnapshot> getVmF2CSnapshots(VsphereClient client, SnapshotRequest request) throws PluginException {
        VirtualMachine vm = client.requireVm(request.getInstanceId());
        List<F2CSnapshot> list = new ArrayList<>();
        // A VM without snapshots has no snapshot info, which leaves the list empty.
        if (vm.getSnapshot() != null) {
            addSnapshots(list, vm.getSnapshot().getRootSnapshotList(), null, request.getInstanceId());
        }
        return list;
    }

    private static void addSnapshots(List<F2CSnapshot> list, VirtualMachineSnapshotTree[] trees, String parentId, String instanceId) {
        // Pre-order: a root A with a child B gives [A with parent null, B with parent A].
        for (VirtualMachineSnapshotTree tree : trees == null ? new VirtualMachineSnapshotTree[0] : trees) {
            F2CSnapshot snapshot = new F2CSnapshot();
            // The MOR value, which getSnapshot matches a request's snapshotId against.
            snapshot.setSnapshotId(tree.getSnapshot().getVal());
            snapshot.setSnapshotName(tree.getName());
            snapshot.setDescription(tree.getDescription());
            snapshot.setInstanceId(instanceId);
            snapshot.setParentId(parentId);
            snapshot.setCreateTime(tree.getCreateTime().getTimeInMillis());
            list.add(snapshot);
            addSnapshots(list, tree.getChildSnapshotList(), snapshot.getSnapshotId(), instanceId);
        }
    }

    public static boolean createSnapshot(VsphereClient client, SnapshotRequest request) throws Exception {
        VirtualMachine vm = client.requireVm(request.getInstanceId());
        // The false arguments are memory and quiesce, so no memory state is saved and the guest is
        // not quiesced. Failures surface as exceptions, so true is the only result.
        VsphereClient.runTask(vm.createSnapshot_Task(request.getSnapshotName(), request.getDescription(), false, false));
        return true;
    }

    /** The instance's snapshot with the request's snapshotId; fails when there is none. */
    private static VirtualMachineSnapshot getSnapshot(VsphereClient client, SnapshotRequest request) throws PluginException {
        // The id must belong to this instance's tree, so a snapshot id of another VM is rejected,
        // not acted on.
        for (F2CSnapshot snapshot : getVmF2CSnapshots(client, request)) {
            if (snapshot.getSnapshotId().equals(request.getSnapshotId())) {
                return new VirtualMachineSnapshot(client.getSi().getServerConnection(), MorUtil.createMOR("VirtualMachineSnapshot", snapshot.getSnapshotId()));
            }
        }
        throw new PluginException("快照不存在: " + request.getSnapshotId());
    }

    public static boolean revertToSnapshot(VsphereClient client, SnapshotRequest request) throws Exception {
        // A null host reverts the VM where it currently runs.
        VsphereClient.runTask(getSnapshot(client, request).revertToSnapshot_Task(null));
        return true;
    }

    public static boolean deleteSnapshot(VsphereClient client, SnapshotRequest request) throws Exception {
        // removeChildren false removes only this snapshot and keeps its children.
        VsphereClient.runTask(getSnapshot(client, request).removeSnapshot_Task(false));
        return true;
    }
}
