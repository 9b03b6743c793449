/*
 * Wraps the vSphere API for the plug-in's actions. The constructor logs in and then resolves the
 * optional datacenter, and the search and find helpers walk the inventory below scope(). Lifecycle
 * methods build clone, relocate and reconfigure specs and hand the resulting tasks to runTask,
 * which blocks until they end. Monitoring reads performance samples, events and datastore
 * capacity; getMetricCounters must run before getPerfMetricList. Guest methods upload a script
 * through a file-transfer URL, start it, poll the process until it ends and can read its output
 * file back. Each instance holds a login until closeConnection.
 */
package com.bralelor.plugin.vsphere.utils;

import com.bralelor.plugin.vsphere.model.VsphereCredential;
import com.bralelor.plugin.vsphere.model.request.AllocateResourceRequest;
import com.bralelor.plugin.vsphere.model.request.LaunchInstanceRequest;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.error.CloudPluginsError;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CInstance;
import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationDhcpIpGenerator;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationFixedName;
import com.vmware.vim25.CustomizationGlobalIPSettings;
import com.vmware.vim25.CustomizationGuiUnattended;
import com.vmware.vim25.CustomizationIPSettings;
import com.vmware.vim25.CustomizationIdentification;
import com.vmware.vim25.CustomizationIdentitySettings;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSysprep;
import com.vmware.vim25.CustomizationUserData;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * One logged-in session with a vCenter. Look-ups are scoped to the datacenter named by the
 * request's region when one is given, and reach every datacenter otherwise.
 */
public class VsphereClient {

    /** The choice that names no object: all datastores, the VM's own folder, the template's network. */
    public static final String FLAG_FOR_NULL_VALUE = "flag_for_null_value";
    /**
     * Kilobytes in a gigabyte (1024 × 1024). Disk capacities come in KB, so dividing by this gives
     * GB, and multiplying it by 1024 gives bytes per GB for datastore sizes.
     */
    private static final long GB_IN_KB = 1048576L;
    /** The counters getPerfMetricList reports, by "group.name.rollup". */
    private static final String[] METRICS = {"cpu.usage.average", "mem.usage.average", "disk.usage.average", "net.usage.average"};

    /**
     * The logged-in session; every query, task and guest operation goes through it.
     */
    private final ServiceInstance si;
    /**
     * The trimmed address from the credential, with any port kept; transfer puts it in place of a
     * "*" host.
     */
    private final String vCenterIp;
    /**
     * The datacenter named by regionId, or null, which makes scope() the root folder and lets
     * getVirtualMachineById search every datacenter.
     */
    private final Datacenter region;
    /**
     * Filled only by getMetricCounters; until then getPerfMetricList requests no counters and
     * returns an empty list.
     */
    private final Map<String, PerfCounterInfo> metricCounters = new HashMap<>();

    /**
     * A missing credential or blank address fails before any connection is tried; a blank regionId
     * leaves the client unscoped.
     */
    public VsphereClient(VsphereCredential credential, String regionId) throws PluginException {
        if (credential == null || StringUtils.isBlank(credential.getVCenterIp())) {
            throw new PluginException("云账号缺少vCenter地址");
        }
        vCenterIp = credential.getVCenterIp().trim();
        try {
            // Any failure to reach the server or to log in is wrapped with the address and the
            // cause's message.
            si = new ServiceInstance(new URL("https://" + vCenterIp + "/sdk"), credential.getVUserName(), credential.getVPassword(), true);
        } catch (Exception e) {
            throw new PluginException("连接vCenter " + vCenterIp + " 失败: " + messageOf(e), e);
        }
        // The region is resolved only after login, because the datacenter search needs the
        // session.
        region = StringUtils.isBlank(regionId) ? null : getDataCenter(regionId);
        // A region was named but not found: the session is logged out before the error, so no
        // login is left open.
        if (StringUtils.isNotBlank(regionId) && region == null) {
            closeConnection();
            throw new PluginException("数据中心不存在: " + regionId);
        }
    }

    /**
     * Falls back to the exception's simple class name, such as NullPointerException, when there is
     * no message, so error texts never end in "null".
     */
    static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    public void closeConnection() {
        // Logs the session out; the constructor leaves the login open, so every client a caller
        // creates should end here.
        si.getServerConnection().logout();
    }

    public ServiceInstance getSi() {
        return si;
    }

    /** The vCenter's host, without a port. */
    public String getvCenterIp() {
        // Cuts at the last colon: "name:443" gives "name", and an address with no colon is
        // returned as it is.
        return vCenterIp.contains(":") ? vCenterIp.substring(0, vCenterIp.lastIndexOf(':')) : vCenterIp;
    }

    public boolean isUseCustomSpec(VsphereCredential credential) {
        // Reads the flag from the credential passed in, not from any state held by this client.
        return credential.isUseCustomSpec();
    }

    /** The API version as a number: 600 for 6.0, 650 for 6.5. */
    public int version() {
        String[] parts = si.getAboutInfo().getApiVersion().split("\\.");
        // Only the first two parts count: "6.7" gives 6*100 + 7*10 = 670, "7.0.3" gives 700, and a
        // bare "7" gives 700.
        return Integer.parseInt(parts[0]) * 100 + (parts.length > 1 ? Integer.parseInt(parts[1]) * 10 : 0);
    }

    public String getVCenterVersion() {
        return si.getAboutInfo().getVersion();
    }

    // ---- look-ups ----

    private ManagedEntity scope() {
        // With no region this is the root folder, so look-ups then reach every datacenter.
        return region != null ? region : si.getRootFolder();
    }

    private <T extends ManagedEntity> List<T> search(ManagedEntity root, Class<T> type) throws PluginException {
        try {
            // The search is by the type's simple name, so the class must carry the managed-object
            // type's name, such as HostSystem.
            ManagedEntity[] found = new InventoryNavigator(root).searchManagedEntities(type.getSimpleName());
            List<T> list = new ArrayList<>();
            // The navigator returns null when nothing matches; that becomes an empty list.
            if (found != null) {
                for (ManagedEntity e : found) {
                    list.add(type.cast(e));
                }
            }
            return list;
        } catch (RemoteException e) {
            throw new PluginException("查询vCenter资源失败: " + messageOf(e), e);
        }
    }

    private <T extends ManagedEntity> T find(ManagedEntity root, Class<T> type, String name) throws PluginException {
        // A null name returns null without querying the server.
        if (name == null) {
            return null;
        }
        for (T e : search(root, type)) {
            // The requested name is trimmed but matched exactly and case-sensitively; the first
            // match in search order wins when several entities share a name.
            if (name.trim().equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    public List<Datacenter> listDataCenters() throws PluginException {
        // Always searched from the root folder, whatever the region.
        return search(si.getRootFolder(), Datacenter.class);
    }

    public Datacenter getDataCenter(String name) throws PluginException {
        // Also unscoped, because the constructor calls it to resolve the region before region is
        // set.
        return find(si.getRootFolder(), Datacenter.class, name);
    }

    /** The datacenter above an entity, or null. */
    public Datacenter getDataCenter(ManagedEntity entity) {
        ManagedEntity e = entity;
        // Walks up the parents to the first Datacenter; an entity outside any datacenter, or null,
        // gives null.
        while (e != null && !(e instanceof Datacenter)) {
            e = e.getParent();
        }
        return (Datacenter) e;
    }

    public List<ClusterComputeResource> listClusters() throws PluginException {
        return search(scope(), ClusterComputeResource.class);
    }

    public ClusterComputeResource getCluster(String name) throws PluginException {
        return find(scope(), ClusterComputeResource.class, name);
    }

    public ComputeResource getComputeResource(String name) throws PluginException {
        return find(scope(), ComputeResource.class, name);
    }

    public List<HostSystem> listHosts() throws PluginException {
        return search(scope(), HostSystem.class);
    }

    public List<HostSystem> listHostsFromAll() throws PluginException {
        // Ignores the region and lists the hosts of every datacenter.
        return search(si.getRootFolder(), HostSystem.class);
    }

    public HostSystem getHost(String name) throws PluginException {
        return find(scope(), HostSystem.class, name);
    }

    public ResourcePool getResourcePool(String name) throws PluginException {
        return find(scope(), ResourcePool.class, name);
    }

    public StoragePod getStoragePod(String name) throws PluginException {
        return find(scope(), StoragePod.class, name);
    }

    public Datastore getDatastore(String name, Datacenter datacenter) throws PluginException {
        // Searches the given datacenter when one is passed, and the client's scope otherwise.
        return find(datacenter != null ? datacenter : scope(), Datastore.class, name);
    }

    public Datastore getDatastoreByMor(String value) {
        // Builds the entity straight from a managed-object value without searching, so the region
        // does not limit it.
        return (Datastore) MorUtil.createExactManagedEntity(si.getServerConnection(), MorUtil.createMOR("Datastore", value));
    }

    public List<Datastore> listDatastores() throws PluginException {
        return search(scope(), Datastore.class);
    }

    /** The VM folder of each datacenter in scope: the roots of the folder trees. */
    public List<Folder> listFolders() throws PluginException {
        List<Folder> folders = new ArrayList<>();
        try {
            // Each datacenter found under the scope contributes its VM folder; a RemoteException
            // while reading one fails the whole list.
            for (Datacenter dc : search(scope(), Datacenter.class)) {
                folders.add(dc.getVmFolder());
            }
        } catch (RemoteException e) {
            throw new PluginException("查询文件夹失败: " + messageOf(e), e);
        }
        return folders;
    }

    /** The entities of a type found under an entity, at any depth. */
    @SuppressWarnings("unchecked")
    public <T extends ManagedEntity> T[] getChildResource(Class<T> type, ManagedEntity parent) throws PluginException {
        List<T> list = search(parent, type);
        // Array.newInstance gives the array the runtime type T[], so a caller can hold it as, for
        // example, Datastore[].
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    private List<VirtualMachine> listVms(ManagedEntity root, boolean templates) throws PluginException {
        List<VirtualMachine> list = new ArrayList<>();
        for (VirtualMachine vm : search(root, VirtualMachine.class)) {
            VirtualMachineConfigInfo config = vm.getConfig();
            // VMs with no config are left out of both lists; templates and VMs are told apart by
            // config.isTemplate.
            if (config != null && config.isTemplate() == templates) {
                list.add(vm);
            }
        }
        return list;
    }

    private VirtualMachine findVm(ManagedEntity root, String name, boolean template) throws PluginException {
        if (name != null) {
            for (VirtualMachine vm : listVms(root, template)) {
                // Trimmed name, exact match, first one wins; a null name finds nothing.
                if (name.trim().equals(vm.getName())) {
                    return vm;
                }
            }
        }
        return null;
    }

    public List<VirtualMachine> listTemplates() throws PluginException {
        return listVms(scope(), true);
    }

    public VirtualMachine getTemplate(String name) throws PluginException {
        return findVm(scope(), name, true);
    }

    public VirtualMachine getTemplateFromAll(String name) throws PluginException {
        // Searches every datacenter, so createVm can clone a template kept outside the request's
        // region.
        return findVm(si.getRootFolder(), name, true);
    }

    public boolean hasVmtools(VirtualMachine vm) {
        GuestInfo guest = vm.getGuest();
        // A missing guest info or tools status counts as no tools, the same as toolsNotInstalled;
        // any other status, such as toolsNotRunning, counts as installed.
        return guest != null && guest.getToolsStatus() != null && guest.getToolsStatus() != VirtualMachineToolsStatus.toolsNotInstalled;
    }

    /** Every VM in scope, templates left out. */
    public List<VirtualMachine> listVirtualMachines() throws PluginException {
        return listVms(scope(), false);
    }

    /** The VM with this instance UUID, or null. */
    public VirtualMachine getVirtualMachineById(String instanceUuid) throws PluginException {
        // A blank id returns null without querying.
        if (StringUtils.isBlank(instanceUuid)) {
            return null;
        }
        try {
            // With region null the index searches every datacenter; the two true flags ask for VMs
            // only and for a match on the instance UUID rather than the BIOS UUID.
            return (VirtualMachine) si.getSearchIndex().findByUuid(region, instanceUuid, true, true);
        } catch (RemoteException e) {
            throw new PluginException("查询云主机失败: " + messageOf(e), e);
        }
    }

    VirtualMachine requireVm(String instanceUuid) throws PluginException {
        // Used by the actions that cannot go on without a VM: a missing one becomes an error
        // naming the id.
        VirtualMachine vm = getVirtualMachineById(instanceUuid);
        if (vm == null) {
            throw new PluginException("云主机不存在: " + instanceUuid);
        }
        return vm;
    }

    // ---- lifecycle ----

    static VirtualDeviceConfigSpec editSpec(VirtualDevice device) {
        // An edit spec carries the device object itself, so fields already changed on it are what
        // gets applied.
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.edit);
        spec.setDevice(device);
        return spec;
    }

    /** Applies device changes to a VM; with none, nothing is done. */
    static void reconfigure(VirtualMachine vm, List<VirtualDeviceConfigSpec> changes) throws Exception {
        // With no changes, no reconfigure task is sent.
        if (!changes.isEmpty()) {
            VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
            config.setDeviceChange(changes.toArray(new VirtualDeviceConfigSpec[0]));
            runTask(vm.reconfigVM_Task(config));
        }
    }

    /** Waits for a task and fails with its error when it does not succeed. */
    static void runTask(Task task) throws Exception {
        // Blocks until the task ends; any result other than success throws with the text of the
        // task's error.
        if (!Task.SUCCESS.equals(task.waitForTask())) {
            throw new PluginException(task.getTaskInfo().getError().getLocalizedMessage());
        }
    }

    /**
     * Clones the request's template into a running VM. Hosts or pools name where it runs; a
     * sentinel (drs-flag, only-a-flag) or no choice leaves the pick to DRS, or to the cluster host
     * with the most free memory when DRS is off. The datastore is the named one, the freest member
     * of a named storage pod, or for the "all" entry the cluster's freest datastore.
     */
    public VirtualMachine createVm(LaunchInstanceRequest req, List<String> hosts, List<String> pools) throws PluginException {
        // The template is searched in every datacenter, while the cluster, hosts, pools and
        // datastores are searched in scope.
        VirtualMachine template = getTemplateFromAll(req.getTemplateName());
        if (template == null) {
            throw new PluginException(CloudPluginsError.EI_14_W000338.toString());
        }
        ClusterComputeResource cluster = getCluster(req.getCluster());
        if (cluster == null) {
            throw new PluginException(CloudPluginsError.EI_14_W000342.toString());
        }
        try {
            VirtualMachineRelocateSpec relocate = new VirtualMachineRelocateSpec();
            // The default is the cluster's root resource pool, kept unless a pool is chosen below.
            relocate.setPool(cluster.getResourcePool().getMOR());
            List<String> chosenPools = withoutSentinels(pools);
            List<String> chosenHosts = withoutSentinels(hosts);
            if (!chosenPools.isEmpty()) {
                // Only the first chosen pool is used, and with a pool no host is pinned, so the
                // hosts list is then ignored.
                ResourcePool pool = getResourcePool(chosenPools.get(0));
                if (pool == null) {
                    throw new PluginException(CloudPluginsError.EI_14_W000345.toString());
                }
                relocate.setPool(pool.getMOR());
            } else if (!chosenHosts.isEmpty() || !Boolean.TRUE.equals(cluster.getConfiguration().getDrsConfig().getEnabled())) {
                List<HostSystem> candidates = new ArrayList<>();
                for (String name : chosenHosts) {
                    HostSystem host = getHost(name);
                    // A host name that is not found fails the launch rather than being skipped.
                    if (host == null) {
                        throw new PluginException(CloudPluginsError.EI_14_W000344.toString());
                    }
                    candidates.add(host);
                }
                if (candidates.isEmpty()) {
                    // With no host named, every host of the cluster is a candidate.
                    candidates.addAll(Arrays.asList(cluster.getHosts()));
                }
                // Most free memory first: given hosts with 45536 MB and 12000 MB free, the first
                // one is pinned.
                candidates.sort(Comparator.comparingLong(VsphereClient::freeMemory).reversed());
                relocate.setHost(candidates.get(0).getMOR());
            }
            // Chosen before the disks are walked, because each disk locator points at this
            // datastore.
            Datastore datastore = chooseDatastore(cluster, req.getDatastoreNames());
            relocate.setDatastore(datastore.getMOR());

            VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
            // A count of zero or less keeps the template's CPU count; memory below follows the
            // same rule.
            if (req.getCpuCount() > 0) {
                config.setNumCPUs(req.getCpuCount());
            }
            if (req.getMemory() > 0) {
                config.setMemoryMB(req.getMemory());
            }
            List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
            VirtualDevice[] devices = template.getConfig().getHardware().getDevice();
            long templateDiskGb = 0;
            List<VirtualMachineRelocateSpecDiskLocator> locators = new ArrayList<>();
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualDisk) {
                    // Each disk is rounded to whole GB before summing: 41943040 KB is 40 GB, and
                    // 21495808 KB (20.5 GB) rounds to 21.
                    templateDiskGb += Math.round(((VirtualDisk) device).getCapacityInKB() / (double) GB_IN_KB);
                    // With a disk type set, every template disk is placed on the chosen datastore
                    // with a backing of that type; without one, no per-disk locator is set.
                    if (StringUtils.isNotBlank(req.getDiskType())) {
                        VirtualMachineRelocateSpecDiskLocator locator = new VirtualMachineRelocateSpecDiskLocator();
                        locator.setDiskId(device.getKey());
                        locator.setDatastore(datastore.getMOR());
                        locator.setDiskBackingInfo(VsphereDiskUtil.flatBacking(req.getDiskType(), null, ""));
                        locators.add(locator);
                    }
                }
            }
            if (!locators.isEmpty()) {
                relocate.setDisk(locators.toArray(new VirtualMachineRelocateSpecDiskLocator[0]));
            }
            // diskSize is the whole disk the instance gets, as validateLaunchInstanceConfiguration
            // checks it against the template's disks: what the template lacks comes as one new disk.
            if (req.getDiskSize() > templateDiskGb) {
                // For example, a diskSize of 100 against template disks totalling 40 GB adds one
                // 60 GB disk, while 40 or less adds nothing. The device list is passed as a
                // modifiable copy.
                changes.add(VsphereDiskUtil.newDiskSpec(new ArrayList<>(Arrays.asList(devices)), req.getDiskSize() - templateDiskGb, req.getDiskType(), null, null));
            }
            // A blank value or the flag keeps the template's network; any other value that the
            // cluster lacks makes findNetwork throw before a clone starts.
            Network network = StringUtils.isBlank(req.getNetwork()) || FLAG_FOR_NULL_VALUE.equals(req.getNetwork()) ? null : findNetwork(cluster, req.getNetwork());
            for (VirtualDevice device : devices) {
                // Only the first network card gets the new backing; any others keep the
                // template's.
                if (network != null && device instanceof VirtualEthernetCard) {
                    device.setBacking(nicBacking(network));
                    changes.add(editSpec(device));
                    break;
                }
            }
            config.setDeviceChange(changes.toArray(new VirtualDeviceConfigSpec[0]));

            VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
            cloneSpec.setLocation(relocate);
            cloneSpec.setConfig(config);
            cloneSpec.setPowerOn(true);
            cloneSpec.setTemplate(false);
            // The guest is customized only when the credential's useCustomSpec is set; otherwise
            // the clone keeps the template's hostname and addresses.
            if (isUseCustomSpec(req.getVsphereCredential())) {
                cloneSpec.setCustomization(customization(req, template.getConfig().getGuestFullName()));
            }
            Datacenter dc = getDataCenter(cluster);
            // A blank name or "根目录" selects the VM folder of the cluster's datacenter; any other
            // name goes to VsphereUtil.findFolder.
            Folder folder = StringUtils.isBlank(req.getFolderName()) || "根目录".equals(req.getFolderName()) ? dc.getVmFolder() : VsphereUtil.findFolder(this, req.getFolderName());
            if (folder == null) {
                throw new PluginException(CloudPluginsError.EI_14_W000349.toString());
            }
            Task task = template.cloneVM_Task(folder, req.getVmName(), cloneSpec);
            runTask(task);
            // The result of a successful clone task is the new VM's reference, turned here into a
            // VirtualMachine.
            return (VirtualMachine) MorUtil.createExactManagedEntity(si.getServerConnection(), (ManagedObjectReference) task.getTaskInfo().getResult());
        } catch (PluginException e) {
            // PluginExceptions, including those carrying error codes, pass through unchanged; any
            // other failure gets the create-failure prefix and the cause's message.
            throw e;
        } catch (Exception e) {
            throw new PluginException("创建云主机失败: " + messageOf(e), e);
        }
    }

    private static List<String> withoutSentinels(List<String> values) {
        // Works on a copy, so the caller's list keeps its sentinels; removeAll drops every
        // occurrence, so ["drs-flag", "h1", "drs-flag"] gives ["h1"].
        List<String> list = new ArrayList<>(values);
        list.removeAll(Arrays.asList("drs-flag", "only-a-flag"));
        return list;
    }

    private static long freeMemory(HostSystem host) {
        HostListSummary summary = host.getSummary();
        // The memory size in bytes becomes MB and the used MB is subtracted: 68719476736 bytes is
        // 65536 MB, and with 20000 MB in use, 45536 MB is free.
        return summary.getHardware().getMemorySize() / 1048576L - summary.getQuickStats().getOverallMemoryUsage();
    }

    private Datastore chooseDatastore(ClusterComputeResource cluster, List<String> names) throws PluginException {
        List<Datastore> candidates = new ArrayList<>();
        // With no names, or the flag anywhere among them, all of the cluster's datastores compete
        // and any named datastores are ignored.
        if (names == null || names.isEmpty() || names.contains(FLAG_FOR_NULL_VALUE)) {
            candidates.addAll(Arrays.asList(cluster.getDatastores()));
        } else {
            for (String name : names) {
                // Names are resolved within the cluster's datacenter, each one to a single
                // datastore or to every member of a storage pod; unknown names add nothing.
                candidates.addAll(getDatastoresNamed(name, getDataCenter(cluster)));
            }
        }
        if (candidates.isEmpty()) {
            throw new PluginException(CloudPluginsError.EI_14_W000347.toString());
        }
        // Most free space first: with pod members at 100 GB and 300 GB free, the 300 GB one is
        // returned.
        candidates.sort(Comparator.comparingLong((Datastore ds) -> ds.getSummary().getFreeSpace()).reversed());
        return candidates.get(0);
    }

    /** The datastore of this name in the datacenter, or else the members of the storage pod of this name. */
    List<Datastore> getDatastoresNamed(String name, Datacenter datacenter) throws PluginException {
        Datastore ds = getDatastore(name, datacenter);
        // The pod is looked up only when no datastore has the name, and in the client's scope
        // rather than in the datacenter passed in.
        StoragePod pod = ds == null ? getStoragePod(name) : null;
        return ds != null ? Arrays.asList(ds) : pod != null ? Arrays.asList(getChildResource(Datastore.class, pod)) : new ArrayList<>();
    }

    /** A network of the cluster's hosts by managed-object value or by name. */
    private Network findNetwork(ClusterComputeResource cluster, String network) throws PluginException {
        for (Network n : cluster.getNetworks()) {
            // Matches either the managed-object value or the display name; the first match wins.
            if (network.equals(n.getMOR().getVal()) || network.equals(n.getName())) {
                return n;
            }
        }
        throw new PluginException("网络不存在: " + network);
    }

    private static VirtualDeviceBackingInfo nicBacking(Network network) {
        // A distributed port group is joined through a port connection that names the switch's
        // UUID and the group's key.
        if (network instanceof DistributedVirtualPortgroup) {
            DistributedVirtualPortgroup pg = (DistributedVirtualPortgroup) network;
            DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) MorUtil.createExactManagedEntity(pg.getServerConnection(), pg.getConfig().getDistributedVirtualSwitch());
            DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
            port.setSwitchUuid(dvs.getUuid());
            port.setPortgroupKey(pg.getKey());
            VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
            backing.setPort(port);
            return backing;
        }
        // A standard network is joined by its name and reference.
        VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        backing.setDeviceName(network.getName());
        backing.setNetwork(network.getMOR());
        return backing;
    }

    /** The hostname and the static address (or DHCP) for the guest; Sysprep for Windows guests. */
    private static CustomizationSpec customization(LaunchInstanceRequest req, String guestFullName) {
        CustomizationFixedName name = new CustomizationFixedName();
        name.setName(req.getHostname());
        CustomizationIdentitySettings identity;
        // A Windows guest is recognized by "win" in the lower-cased guest name and gets Sysprep;
        // every other guest gets Linux prep.
        if (guestFullName != null && guestFullName.toLowerCase().contains("win")) {
            CustomizationSysprep sysprep = new CustomizationSysprep();
            CustomizationUserData userData = new CustomizationUserData();
            userData.setComputerName(name);
            // The hostname serves as the computer name, the full name and the organization.
            userData.setFullName(req.getHostname());
            userData.setOrgName(req.getHostname());
            userData.setProductId("");
            sysprep.setUserData(userData);
            CustomizationGuiUnattended gui = new CustomizationGuiUnattended();
            gui.setAutoLogon(false);
            gui.setAutoLogonCount(0);
            gui.setTimeZone(210);
            sysprep.setGuiUnattended(gui);
            CustomizationIdentification identification = new CustomizationIdentification();
            // The guest joins the workgroup "WORKGROUP" rather than a domain.
            identification.setJoinWorkgroup("WORKGROUP");
            sysprep.setIdentification(identification);
            identity = sysprep;
        } else {
            CustomizationLinuxPrep linux = new CustomizationLinuxPrep();
            linux.setHostName(name);
            // The Linux domain is always "localdomain".
            linux.setDomain("localdomain");
            identity = linux;
        }
        CustomizationIPSettings ip = new CustomizationIPSettings();
        // "dhcp" in any case selects DHCP; anything else is taken as a static address, with the
        // mask and a single gateway.
        if (StringUtils.equalsIgnoreCase("dhcp", req.getIp())) {
            ip.setIp(new CustomizationDhcpIpGenerator());
        } else {
            CustomizationFixedIp fixed = new CustomizationFixedIp();
            fixed.setIpAddress(req.getIp());
            ip.setIp(fixed);
            ip.setSubnetMask(req.getMask());
            ip.setGateway(new String[]{req.getGateway()});
        }
        CustomizationAdapterMapping mapping = new CustomizationAdapterMapping();
        mapping.setAdapter(ip);
        CustomizationGlobalIPSettings global = new CustomizationGlobalIPSettings();
        List<String> dns = new ArrayList<>();
        // Blank DNS entries are dropped, and with neither one set no DNS list is given.
        for (String server : new String[]{req.getDns1(), req.getDns2()}) {
            if (StringUtils.isNotBlank(server)) {
                dns.add(server);
            }
        }
        if (!dns.isEmpty()) {
            global.setDnsServerList(dns.toArray(new String[0]));
        }
        CustomizationSpec spec = new CustomizationSpec();
        spec.setIdentity(identity);
        spec.setGlobalIPSettings(global);
        // A single adapter mapping carries the address settings.
        spec.setNicSettingMap(new CustomizationAdapterMapping[]{mapping});
        return spec;
    }

    /** Connects every network card of the VM, now and at power-on. */
    public void connectVirtualEthernetCard(VirtualMachine vm) throws PluginException {
        List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualEthernetCard) {
                VirtualDeviceConnectInfo connectable = new VirtualDeviceConnectInfo();
                connectable.setConnected(true);
                // Connected now and at each power-on, and the guest may switch it.
                connectable.setStartConnected(true);
                connectable.setAllowGuestControl(true);
                device.setConnectable(connectable);
                changes.add(editSpec(device));
            }
        }
        try {
            // A VM without network cards sends no task, since reconfigure skips an empty change
            // list.
            reconfigure(vm, changes);
        } catch (Exception e) {
            throw new PluginException("连接网卡失败: " + messageOf(e), e);
        }
    }

    private static boolean isPoweredOn(VirtualMachine vm) {
        return vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn;
    }

    public void startVm(String instanceUuid) throws Exception {
        VirtualMachine vm = requireVm(instanceUuid);
        // An instance that is already on gets no task and the call succeeds.
        if (!isPoweredOn(vm)) {
            runTask(vm.powerOnVM_Task(null));
        }
    }

    public boolean stopVm(String instanceUuid) throws PluginException {
        VirtualMachine vm = requireVm(instanceUuid);
        try {
            // A hard power-off rather than a guest shutdown; an instance that is already off still
            // returns true.
            if (isPoweredOn(vm)) {
                runTask(vm.powerOffVM_Task());
            }
            return true;
        } catch (Exception e) {
            // The platform error code is filled with the cause's message.
            throw new PluginException(CloudPluginsError.EI_14_E000321.toString(new String[]{messageOf(e)}), e);
        }
    }

    public boolean rebootGuest(String instanceUuid) throws PluginException {
        try {
            // Asks VMware Tools in the guest and returns without waiting for the reboot; a missing
            // VM's PluginException passes through, since only RemoteException is caught.
            requireVm(instanceUuid).rebootGuest();
            return true;
        } catch (RemoteException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000325.toString(new String[]{messageOf(e)}), e);
        }
    }

    public boolean shutdownGuest(String instanceUuid) throws PluginException {
        try {
            // Like rebootGuest: a request to the guest through VMware Tools that returns before
            // the guest is down.
            requireVm(instanceUuid).shutdownGuest();
            return true;
        } catch (RemoteException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000326.toString(new String[]{messageOf(e)}), e);
        }
    }

    /** Powers off and destroys the VM with this instance UUID, or else the template of this name. */
    public boolean terminateVm(String id) throws PluginException {
        VirtualMachine vm = getVirtualMachineById(id);
        if (vm == null) {
            // An id that matches no instance UUID is tried as a template name in scope, so one
            // path removes both instances and templates.
            vm = getTemplate(id);
        }
        if (vm == null) {
            throw new PluginException("云主机或模板不存在: " + id);
        }
        try {
            // A powered-on VM cannot be destroyed, so it is powered off first.
            if (isPoweredOn(vm)) {
                runTask(vm.powerOffVM_Task());
            }
            runTask(vm.destroy_Task());
            return true;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000327.toString(new String[]{messageOf(e)}), e);
        }
    }

    /** Clones the instance into a template beside it, with the description as its annotation. */
    public boolean createTemplate(String instanceUuid, String templateName, String description) throws PluginException {
        VirtualMachine vm = requireVm(instanceUuid);
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        config.setAnnotation(description);
        VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
        // An empty relocate spec keeps the source's host, pool and datastore.
        spec.setLocation(new VirtualMachineRelocateSpec());
        spec.setConfig(config);
        spec.setTemplate(true);
        spec.setPowerOn(false);
        try {
            // The template goes into the VM's parent folder, is marked as a template and stays
            // powered off.
            runTask(vm.cloneVM_Task((Folder) vm.getParent(), templateName, spec));
            return true;
        } catch (Exception e) {
            throw new PluginException("创建模板失败: " + messageOf(e), e);
        }
    }

    /**
     * Sets the instance's CPU count and memory. Without hot add the VM is powered off for it and
     * back on after.
     */
    public F2CInstance changeVmConfig(AllocateResourceRequest req) throws Exception {
        VirtualMachine vm = requireVm(req.getInstanceId());
        VirtualMachineConfigInfo info = vm.getConfig();
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        // Zero or less keeps the current CPU count; memory follows the same rule.
        if (req.getCpu() > 0) {
            config.setNumCPUs(req.getCpu());
        }
        if (req.getMemory() > 0) {
            config.setMemoryMB(req.getMemory());
        }
        // A restart is needed only when the VM is on and CPU and memory hot add are not both
        // enabled. For example, with the VM on and CPU hot add on but memory hot add off, it is
        // powered off, reconfigured and powered on; a VM that is off is only reconfigured.
        boolean restart = isPoweredOn(vm) && !(Boolean.TRUE.equals(info.getCpuHotAddEnabled()) && Boolean.TRUE.equals(info.getMemoryHotAddEnabled()));
        if (restart) {
            runTask(vm.powerOffVM_Task());
        }
        runTask(vm.reconfigVM_Task(config));
        if (restart) {
            runTask(vm.powerOnVM_Task(null));
        }
        // The VM is fetched again so the result shows its state after the tasks.
        return VsphereUtil.toF2CInstance(requireVm(req.getInstanceId()), this);
    }

    public List<VirtualDisk> getVirtualDisks(VirtualMachine vm) {
        List<VirtualDisk> disks = new ArrayList<>();
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk) {
                disks.add((VirtualDisk) device);
            }
        }
        return disks;
    }

    // ---- monitoring ----

    /** Loads the performance counters, by "group.name.rollup", for getPerfMetricList. */
    public void getMetricCounters() {
        // A null counter list from the performance manager leaves the map unchanged.
        PerfCounterInfo[] counters = si.getPerformanceManager().getPerfCounter();
        if (counters != null) {
            for (PerfCounterInfo c : counters) {
                // The key has the form "group.name.rollup", for example "cpu.usage.average", the
                // same form as METRICS; a repeated key keeps the last counter.
                metricCounters.put(c.getGroupInfo().getKey() + "." + c.getNameInfo().getKey() + "." + c.getRollupType(), c);
            }
        }
    }

    /**
     * The latest real-time CPU, memory, disk and network figures of the instances with these
     * UUIDs, queried `limit` instances at a time (all at once when limit is 0 or less).
     */
    public List<F2CEntityPerfMetric> getPerfMetricList(String[] instanceUuids, int limit) throws PluginException {
        List<PerfMetricId> ids = new ArrayList<>();
        for (String metric : METRICS) {
            PerfCounterInfo counter = metricCounters.get(metric);
            // A metric whose counter is not loaded is not requested.
            if (counter != null) {
                PerfMetricId id = new PerfMetricId();
                id.setCounterId(counter.getKey());
                id.setInstance("");
                ids.add(id);
            }
        }
        Map<String, String> uuidByMor = new HashMap<>();
        List<PerfQuerySpec> specs = new ArrayList<>();
        for (String uuid : instanceUuids) {
            VirtualMachine vm = getVirtualMachineById(uuid);
            // UUIDs that match no VM are skipped and do not appear in the result.
            if (vm != null) {
                // Maps each VM's managed-object value back to the platform's UUID, so returned
                // metrics carry the id the caller passed in.
                uuidByMor.put(vm.getMOR().getVal(), uuid);
                PerfQuerySpec spec = new PerfQuerySpec();
                spec.setEntity(vm.getMOR());
                spec.setMetricId(ids.toArray(new PerfMetricId[0]));
                spec.setIntervalId(20);
                // Only the newest sample of each counter is asked for.
                spec.setMaxSample(1);
                specs.add(spec);
            }
        }
        Map<Integer, PerfCounterInfo> counterById = new HashMap<>();
        // Counter key to counter, to name each series that comes back.
        metricCounters.values().forEach(c -> counterById.put(c.getKey(), c));
        List<F2CEntityPerfMetric> result = new ArrayList<>();
        // The batch size: a limit of 2 with 5 specs gives queries of 2, 2 and 1; a limit of 0 with
        // 5 specs gives one query of 5; with no specs the step is 1 and the loop does not run.
        int step = limit > 0 ? limit : Math.max(specs.size(), 1);
        PerformanceManager manager = si.getPerformanceManager();
        try {
            for (int from = 0; from < specs.size(); from += step) {
                PerfEntityMetricBase[] metrics = manager.queryPerf(specs.subList(from, Math.min(from + step, specs.size())).toArray(new PerfQuerySpec[0]));
                for (PerfEntityMetricBase base : metrics == null ? new PerfEntityMetricBase[0] : metrics) {
                    PerfEntityMetric metric = (PerfEntityMetric) base;
                    // An entity with no values or no sample info is skipped.
                    if (metric.getValue() == null || metric.getSampleInfo() == null) {
                        continue;
                    }
                    // Index of the newest sample, whose timestamp is reported.
                    int last = metric.getSampleInfo().length - 1;
                    for (PerfMetricSeries series : metric.getValue()) {
                        PerfCounterInfo counter = counterById.get(series.getId().getCounterId());
                        long[] values = ((PerfMetricIntSeries) series).getValue();
                        // Series of unknown counters, or with no values, are skipped.
                        if (counter == null || values == null || values.length == 0) {
                            continue;
                        }
                        F2CEntityPerfMetric item = new F2CEntityPerfMetric();
                        item.setEntityId(uuidByMor.get(metric.getEntity().getVal()));
                        // The rollup is dropped from the name: "cpu.usage.average" is reported as
                        // "cpu.usage".
                        item.setMetricName(counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey());
                        String unit = counter.getUnitInfo().getKey();
                        // Percentages come in hundredths of a percent.
                        item.setMetricValue("percent".equals(unit) ? values[values.length - 1] / 100.0 : values[values.length - 1]);
                        item.setUnit(unit);
                        item.setTimestamp(metric.getSampleInfo()[last].getTimestamp().getTimeInMillis());
                        result.add(item);
                    }
                }
            }
        } catch (RemoteException e) {
            throw new PluginException("查询性能数据失败: " + messageOf(e), e);
        }
        return result;
    }

    /** The events of each level (info, warning, error, user) between the two times. */
    public List<F2CEvent> getEventList(List<String> levels, long startMillis, long endMillis) throws PluginException {
        List<F2CEvent> list = new ArrayList<>();
        EventFilterSpecByTime time = new EventFilterSpecByTime();
        time.setBeginTime(calendar(startMillis));
        time.setEndTime(calendar(endMillis));
        try {
            // One query per level, with the level as the event category; an empty level list
            // returns an empty list.
            for (String level : levels) {
                EventFilterSpec filter = new EventFilterSpec();
                // Every query shares the same time window.
                filter.setTime(time);
                filter.setCategory(new String[]{level});
                Event[] events = si.getEventManager().queryEvents(filter);
                for (Event event : events == null ? new Event[0] : events) {
                    F2CEvent item = new F2CEvent();
                    item.setEventId(event.getKey());
                    item.setEventType(event.getClass().getSimpleName());
                    item.setLevel(level);
                    item.setMessage(event.getFullFormattedMessage());
                    item.setUserName(event.getUserName());
                    item.setResourceName(event.getVm() != null ? event.getVm().getName()
                            : event.getHost() != null ? event.getHost().getName() : event.getDatacenter() != null ? event.getDatacenter().getName() : null);
                    item.setTime(event.getCreatedTime().getTimeInMillis());
                    list.add(item);
                }
            }
        } catch (RemoteException e) {
            throw new PluginException("查询事件失败: " + messageOf(e), e);
        }
        return list;
    }

    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance();
        // Uses the default time zone; the instant is fixed by the milliseconds either way.
        c.setTimeInMillis(millis);
        return c;
    }

    /** Capacity, used and free GB of each datastore in scope. */
    public List<F2CDatastoreMetric> getDatastoreMetricList() throws PluginException {
        List<F2CDatastoreMetric> list = new ArrayList<>();
        for (Datastore ds : listDatastores()) {
            DatastoreSummary summary = ds.getSummary();
            F2CDatastoreMetric metric = new F2CDatastoreMetric();
            metric.setDataStoreId(ds.getMOR().getVal());
            metric.setDataStoreName(ds.getName());
            // Bytes are turned into whole GB by truncating division: 536870912000 bytes is 500.
            metric.setCapacity(summary.getCapacity() / (GB_IN_KB * 1024));
            metric.setFree(summary.getFreeSpace() / (GB_IN_KB * 1024));
            // Used is derived from the already truncated GB values rather than read from the
            // server.
            metric.setUsed(metric.getCapacity() - metric.getFree());
            // The time of reading, not a timestamp from vCenter.
            metric.setTimestamp(System.currentTimeMillis());
            list.add(metric);
        }
        return list;
    }

    // ---- guest ----

    private static NamePasswordAuthentication auth(String user, String password) {
        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(user);
        auth.setPassword(password);
        // The login is used for non-interactive guest operations.
        auth.setInteractiveSession(false);
        return auth;
    }

    /**
     * Copies the script into the guest, runs it with programPath and waits up to timeoutSeconds for
     * it to end. A non-zero exit code fails. With an output file, the program's output is written
     * there and returned.
     */
    private String runInGuest(VirtualMachine vm, String programPath, String script, String user, String password,
                              int timeoutSeconds, boolean withOutput) throws Exception {
        GuestOperationsManager gom = si.getGuestOperationsManager();
        NamePasswordAuthentication auth = auth(user, password);
        // The "win" test picks the temp folder and the script's extension.
        boolean windows = StringUtils.containsIgnoreCase(vm.getConfig().getGuestFullName(), "win");
        // A random UUID keeps the files of concurrent runs apart.
        String base = (windows ? "C:\\Windows\\Temp\\" : "/tmp/") + "f2c-" + UUID.randomUUID();
        String scriptFile = base + (windows ? ".ps1" : ".sh");
        String outFile = base + ".out";
        byte[] content = script.getBytes(StandardCharsets.UTF_8);
        // The true flag overwrites any existing file of that name; the returned URL is where
        // transfer sends the script.
        String url = gom.getFileManager(vm).initiateFileTransferToGuest(auth, scriptFile, new GuestFileAttributes(), content.length, true);
        transfer(url, "PUT", content);
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.setProgramPath(programPath);
        // The arguments are the script path, plus a redirect of output and errors into outFile
        // when output is wanted, so programPath must be a program that runs that file.
        spec.setArguments(scriptFile + (withOutput ? " > " + outFile + " 2>&1" : ""));
        long pid = gom.getProcessManager(vm).startProgramInGuest(auth, spec);
        // A timeout of zero or less becomes 300 seconds.
        long deadline = System.currentTimeMillis() + (timeoutSeconds > 0 ? timeoutSeconds : 300) * 1000L;
        while (true) {
            GuestProcessInfo[] infos = gom.getProcessManager(vm).listProcessesInGuest(auth, new long[]{pid});
            // The process has finished once its end time is set.
            if (infos != null && infos.length > 0 && infos[0].getEndTime() != null) {
                Integer exitCode = infos[0].getExitCode();
                // The output is read before the exit code is checked, so a failure message can
                // include it.
                String output = withOutput ? new String(transfer(gom.getFileManager(vm).initiateFileTransferFromGuest(auth, outFile).getUrl(), "GET", null), StandardCharsets.UTF_8) : null;
                // A null exit code is treated as success.
                if (exitCode != null && exitCode != 0) {
                    throw new PluginException("脚本执行失败, 退出码: " + exitCode + (output != null ? ", 输出: " + output : ""));
                }
                return output;
            }
            // Checked after each poll, so the process is always polled at least once; polls are
            // one second apart.
            if (System.currentTimeMillis() > deadline) {
                throw new PluginException("脚本执行超时(" + timeoutSeconds + "秒)");
            }
            Thread.sleep(1000);
        }
    }

    /** Sends or fetches a guest file at a transfer URL; a "*" host stands for the vCenter's. */
    private byte[] transfer(String url, String method, byte[] body) throws Exception {
        // The transfer URL may name its host as "*", which is replaced by vCenterIp, port
        // included.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url.replace("://*", "://" + vCenterIp)).openConnection();
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setHostnameVerifier((host, session) -> true);
        conn.setRequestMethod(method);
        // Only a request with a body, the upload, sends one, with its length fixed beforehand.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // Any status other than 200 fails the transfer.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new PluginException("传输客户机文件失败: HTTP " + conn.getResponseCode());
        }
        // Reads the whole response body; for an upload, whatever comes back is returned and
        // runInGuest ignores it.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    public void startProgramInGuest(String instanceUuid, String programPath, String script, String user, String password, int timeoutSeconds) throws Exception {
        // No output is captured; the call fails on a non-zero exit code or a timeout.
        runInGuest(requireVm(instanceUuid), programPath, script, user, password, timeoutSeconds, false);
    }

    /** Whether the guest accepts this login. */
    public boolean validateOsUserAndPassword(VirtualMachine vm, String user, String password) throws RemoteException {
        try {
            // A rejected login throws InvalidGuestLogin and gives false; other remote errors
            // propagate.
            si.getGuestOperationsManager().getAuthManager(vm).ValidateCredentialsInGuest(auth(user, password));
            return true;
        } catch (InvalidGuestLogin e) {
            return false;
        }
    }

    /** Runs the Base64 script in the guest of the VM with this name and returns its output. */
    public String executeScriptWithResult(String vmName, String programPath, String base64Script, String user, String password) throws Exception {
        // The VM is found by trimmed name among the non-template VMs in scope, and the first match
        // is used.
        VirtualMachine vm = findVm(scope(), vmName, false);
        if (vm == null) {
            throw new PluginException("云主机不存在: " + vmName);
        }
        // The Base64 text is decoded as UTF-8 before it is uploaded.
        String script = new String(Base64.decodeBase64(base64Script), StandardCharsets.UTF_8);
        // Runs with a fixed 300-second timeout and captures the output.
        return runInGuest(vm, programPath, script, user, password, 300, true);
    }
}
