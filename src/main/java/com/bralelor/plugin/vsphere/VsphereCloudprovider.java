/*
 * Implements a vSphere cloud provider on top of AbstractCloudProvider. Most operations turn a JSON
 * string or SDK request into a Vsphere request type and obtain a VsphereClient from it. They then
 * call vCenter through that client and the vim25 managed-object API, convert the results into F2C
 * or Vsphere model objects, and close the client in a finally block. The class keeps no connection
 * between calls. Listing methods emit placeholders such as drs-flag, only-a-flag and
 * FLAG_FOR_NULL_VALUE, which launch validation and capacity checks later expand. Guest operations
 * decode a Base64 script, fill its @[...] placeholders and run it inside the guest.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.plugin.vsphere.model.VsphereCluster;
import com.bralelor.plugin.vsphere.model.VsphereDatastore;
import com.bralelor.plugin.vsphere.model.VsphereDisk;
import com.bralelor.plugin.vsphere.model.VsphereHost;
import com.bralelor.plugin.vsphere.model.VsphereNetwork;
import com.bralelor.plugin.vsphere.model.VsphereRegion;
import com.bralelor.plugin.vsphere.model.VsphereTemplate;
import com.bralelor.plugin.vsphere.model.request.AllocateResourceRequest;
import com.bralelor.plugin.vsphere.model.request.ChangeVmDiskSizeRequest;
import com.bralelor.plugin.vsphere.model.request.GetDatastoresRequest;
import com.bralelor.plugin.vsphere.model.request.GetHostsRequest;
import com.bralelor.plugin.vsphere.model.request.GetInstanceRequest;
import com.bralelor.plugin.vsphere.model.request.GetNetworksRequest;
import com.bralelor.plugin.vsphere.model.request.LaunchInstanceRequest;
import com.bralelor.plugin.vsphere.model.request.RebootRequest;
import com.bralelor.plugin.vsphere.model.request.ShutdownRequest;
import com.bralelor.plugin.vsphere.model.request.TemplateInfoRequest;
import com.bralelor.plugin.vsphere.model.request.VSAddDomainRequest;
import com.bralelor.plugin.vsphere.model.request.VSAllocateIpRequest;
import com.bralelor.plugin.vsphere.model.request.VSCreateImageRequest;
import com.bralelor.plugin.vsphere.model.request.VSDeleteImageRequest;
import com.bralelor.plugin.vsphere.model.request.VSExecuteScriptRequest;
import com.bralelor.plugin.vsphere.model.request.VSExecuteScriptWithResultRequest;
import com.bralelor.plugin.vsphere.model.request.VSGetDatastroeMetricRequest;
import com.bralelor.plugin.vsphere.model.request.VSGetEventsRequest;
import com.bralelor.plugin.vsphere.model.request.VSResetHostnameRequest;
import com.bralelor.plugin.vsphere.model.request.VSResetPwdRequest;
import com.bralelor.plugin.vsphere.model.request.VsphereBaseRequest;
import com.bralelor.plugin.vsphere.utils.VsphereClient;
import com.bralelor.plugin.vsphere.utils.VsphereDiskUtil;
import com.bralelor.plugin.vsphere.utils.VsphereUtil;
import com.bralelor.sdk.AbstractCloudProvider;
import com.bralelor.sdk.F2CPlugin;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.error.CloudPluginsError;
import com.bralelor.sdk.model.CreateImageRequest;
import com.bralelor.sdk.model.DeleteImageRequest;
import com.bralelor.sdk.model.DiskRequest;
import com.bralelor.sdk.model.EditInstanceRequest;
import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CFolder;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.sdk.model.F2CKeyPair;
import com.bralelor.sdk.model.F2CLoadBalancer;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.FolderRequest;
import com.bralelor.sdk.model.GetEventsRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.GetRemoteConsoleRequest;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.ShutdownOSRequest;
import com.bralelor.sdk.model.SnapshotRequest;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.sdk.model.UserData;
import com.bralelor.sdk.model.VmDisksRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterResourceUsageSummary;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ResourcePoolResourceUsage;
import com.vmware.vim25.ResourcePoolRuntimeInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineQuickStats;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@F2CPlugin
public class VsphereCloudprovider extends AbstractCloudProvider {

    /**
     * Bytes per mebibyte (1024 × 1024). getCapacity divides host memory bytes by it, so
     * 17179869184 bytes becomes 16384.
     */
    private static final long MB = 1048576L;
    /**
     * Bytes per gibibyte (1024³). Every division by it is integer division and truncates, so a
     * datastore with 1.9 GiB free is reported as 1.
     */
    private static final long GB = 1073741824L;
    private static Logger logger = LoggerFactory.getLogger(VsphereCloudprovider.class);
    private static final String name = "bralelor-vsphere-plugin";
    public String getName(){
        return name;
    }

    /**
     * Tells the caller which guest initialization steps to run after a launch. It returns null
     * when custom specifications are off for the credential or when no template name is given.
     * Otherwise the template's guest OS and the password and domain options decide the list.
     */
    @Override
    public List<InitMethod> getSupportedInitMethod(String request) throws PluginException {
        LaunchInstanceRequest launchInstanceRequest = new Gson().fromJson(request, LaunchInstanceRequest.class);
        VsphereBaseRequest baseRequest = new VsphereBaseRequest(launchInstanceRequest);
        VsphereClient client = baseRequest.getVsphereClient();
        try {
            // With isUseCustomSpec false for this credential, null is returned and no
            // initialization step is offered at all, whatever the template.
            boolean useCustomSpec = client.isUseCustomSpec(baseRequest.getVsphereCredential());
            if(!useCustomSpec){
                return null;
            }
            if(StringUtils.isNotBlank(launchInstanceRequest.getTemplateName())){
                //分配ip,设置hostName，设置域
                VirtualMachine templateVm = client.getTemplateFromAll(launchInstanceRequest.getTemplateName().trim());
                if (templateVm == null) {
                    throw new PluginException(CloudPluginsError.EI_14_W000338.toString());
                }
                // The OS is classified by a case-insensitive search for "win" in the template's
                // guest full name, so any name containing those letters takes the Windows branch.
                String os = templateVm.getConfig().getGuestFullName();
                if(os != null && os.toLowerCase().contains("win")){
                    // In the Windows case SET_PASSWORD is dropped only when no domain join is
                    // requested and the policy is changGuestUserPwd. For example, addDomain=false
                    // with that policy yields three methods, while addDomain=true with the same
                    // policy yields all four.
                    if(!launchInstanceRequest.isAddDomain() && StringUtils.equalsIgnoreCase("changGuestUserPwd",launchInstanceRequest.getChangePasswordPolicy())){
                        return Arrays.asList(InitMethod.ALLOCATE_IP,InitMethod.SET_HOSTNAME,InitMethod.ADD_DOMAIN);
                    }else {
                        return Arrays.asList(InitMethod.ALLOCATE_IP,InitMethod.SET_HOSTNAME,InitMethod.ADD_DOMAIN,InitMethod.SET_PASSWORD);
                    }
                }else {
                    // Other guests only get IP allocation and hostname setting; the password and
                    // domain steps are offered for Windows templates alone.
                    return Arrays.asList(InitMethod.ALLOCATE_IP,InitMethod.SET_HOSTNAME);
                }
            }
            return null;
        } finally {
            // The client is built before the try, so a failure inside getVsphereClient propagates
            // directly and there is nothing to close.
            client.closeConnection();
        }
    }

    @Override
    public boolean isSupportGetMetricByHost() {
        return true;
    }

    /**
     * Applies the disk changes in a DiskRequest to one VM. The VM is looked up by resourceId and
     * the disk list becomes VsphereDisk changes through getDiskChange. Each change gets its
     * Datastore resolved, and VsphereDiskUtil.createDiskForServer then applies them. The private
     * editDisk overload below follows the same steps with toVsphereDisk.
     */
    @Override
    public void editDisk(String request) throws PluginException {
        DiskRequest createDiskRequest = new Gson().fromJson(request, DiskRequest.class);
        VsphereBaseRequest req = new VsphereBaseRequest(createDiskRequest);
        VsphereClient client = req.getVsphereClient();

        try {
            VirtualMachine virtualMachine = null;
            try {
                virtualMachine = client.getVirtualMachineById(createDiskRequest.getResourceId());
            } catch (Exception e) {
                // Lookup errors and a missing VM are reported with different codes, so a caller
                // can tell a connection problem from an unknown id.
                throw new PluginException(CloudPluginsError.EI_14_E000306.toString(new String[]{e.getMessage()}),e);
            }

            if(virtualMachine == null){
                throw new PluginException(CloudPluginsError.EI_14_E000307.toString(new String[]{createDiskRequest.getResourceId()}));
            }

            List<F2CDisk> disks = createDiskRequest.getDisks();
            // A null or empty disk list is rejected before any datastore lookup.
            if(CollectionUtils.isEmpty(disks)){
                throw new PluginException(CloudPluginsError.EI_14_W000308.toString());
            }
            try {
                List<VsphereDisk> changeDisks = VsphereDiskUtil.getDiskChange(disks);
                // Caches Datastore objects by name for this request, so several disks placed on
                // the same datastore cause only one getDatastore lookup in the VM's datacenter.
                Map<String,Datastore> datastoreMap = new HashMap<>();
                for (VsphereDisk disk : changeDisks) {
                    // Each disk falls into one of three cases. A real name is resolved and
                    // attached. FLAG_FOR_NULL_VALUE is left without a datastore, matching the
                    // store-with-the-VM option that getDatastoresByVm offers. A null or empty name
                    // is rejected.
                    if(disk.getDatastoreName() != null && !"".equals(disk.getDatastoreName()) && !VsphereClient.FLAG_FOR_NULL_VALUE.equals(disk.getDatastoreName())){
                        //代表根据名字由插件传入的
                        Datastore datastore = datastoreMap.get(disk.getDatastoreName()) == null ? client.getDatastore(disk.getDatastoreName(),client.getDataCenter(virtualMachine)) : datastoreMap.get(disk.getDatastoreName());
                        if(datastore == null){
                            throw new PluginException(CloudPluginsError.EI_14_E000309.toString(new String[]{disk.getDatastoreName()}));
                        }
                        disk.setDatastore(datastore);
                        datastoreMap.put(disk.getDatastoreName(),datastore);
                    }else if(!VsphereClient.FLAG_FOR_NULL_VALUE.equals(disk.getDatastoreName())){
                        throw new PluginException(CloudPluginsError.EI_14_W000310.toString());
                    }
                }
                // All changes go to createDiskForServer in a single call, after every datastore
                // name has resolved, so one unknown name aborts before that call is made.
                VsphereDiskUtil.createDiskForServer(virtualMachine,changeDisks);
            } catch (Exception e) {
                throw new PluginException(CloudPluginsError.EI_14_E000311.toString(new String[]{createDiskRequest.getResourceId()}),e);
            }
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Returns null rather than throwing when no VM has the given instance id. JSON, connection and
     * conversion failures all become E000312.
     */
    @Override
    public F2CInstance getF2CInstance(String getInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            F2CInstance f2cInst = null;
            GetInstanceRequest req = new Gson().fromJson(getInstanceRequest, GetInstanceRequest.class);
            client = req.getVsphereClient();
            VirtualMachine vm = client.getVirtualMachineById(req.getInstanceId());
            if (vm != null) {
                f2cInst = VsphereUtil.toF2CInstance(vm, client);
            }
            return f2cInst;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000312.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Converts every VM the client lists into an F2CInstance and skips VMs for which toF2CInstance
     * returns null. Only JSON syntax errors are translated here; other runtime exceptions pass
     * through unchanged.
     */
    @Override
    public List<F2CInstance> getF2CInstances(String getInstancesRequest) throws PluginException {
        List<F2CInstance> list = new ArrayList<>();
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new Gson().fromJson(getInstancesRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<VirtualMachine> vmList = client.listVirtualMachines();
            if (vmList != null && vmList.size() > 0) {
                // Base folder ids are fetched once per listing and shared by every conversion; the
                // fetch is skipped entirely when the listing is empty.
                List<String> baseFolderIds = VsphereUtil.getBaseFolderIds(client);
                for (VirtualMachine vm : vmList) {
                    F2CInstance instance = VsphereUtil.toF2CInstance(vm, client, baseFolderIds);
                    if(instance != null) {
                        list.add(instance);
                    }
                }
            }
            return list;
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000313.toString(), e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Creates a VM and then waits for it to report network state. The steps run in this order:
     * naming, location split, field validation, createVm, NIC connection, then polling. The
     * polling only enriches the returned instance and never fails the launch.
     */
    @Override
    public F2CInstance launchInstance(String launchInstanceRequest) throws PluginException {
        F2CInstance f2cInstance = null;
        LaunchInstanceRequest req = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
        VsphereClient client = req.getVsphereClient();
        try {
            String userdata = req.getUserdata();
            //处理云主机名称
            UserData ud = null;
            // handleVmName returns the request object used from here on, and serverName is read
            // from that returned object, not from the parsed one.
            req = req.handleVmName();
            String serverName = req.getVmName();
            // Userdata, when present, is Base64 of a JSON UserData and overrides the VM name as
            // cluster_name--cluster_role_name--server_id; for example web, master and 12 give
            // web--master--12. Any decoding or parsing problem aborts the launch, including JSON
            // that yields no object.
            if(StringUtils.isNotBlank(userdata)){
                try {
                    String udStr = new String(Base64
                            .decodeBase64(userdata.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                    ud = new Gson().fromJson(udStr,UserData.class);
                    String clusterName = ud.getCluster_name();
                    String clusterRoleName = ud.getCluster_role_name();
                    long serverId = ud.getServer_id();
                    serverName = clusterName + "--"+ clusterRoleName +"--"+serverId;
                    req.setVmName(serverName);
                }catch (Exception e){
                    logger.error("处理云主机名称时出错!" + e.getMessage());
                    throw new PluginException(CloudPluginsError.EI_14_W000314.toString(), e);
                }
            }
            // Fallback name when neither handleVmName nor userdata produced one: "i-" plus the
            // first eight characters of a random UUID, for example i-3f2a9c1b.
            if (serverName == null || serverName.trim().length() == 0) {
                req.setVmName("i-" + UUID.randomUUID().toString().substring(0, 8));
            }

            String location = req.getLocation();
            List<String> locationValues = req.getHosts();
            List<String> hosts = new ArrayList<>();
            List<String> pools = new ArrayList<>();
            // Location "host" sends the selected values to the host list. Any other location,
            // including null, sends them to the pool list. With no values both lists stay empty
            // and createVm receives two empty lists.
            if (!CollectionUtils.isEmpty(locationValues)) {
                if ("host".equals(location)) {
                    hosts = locationValues;
                } else {
                    pools = locationValues;
                }
            }

            // IP and hostname are mandatory here, checked in that order before the hostname
            // pattern.
            if (StringUtils.isBlank(req.getIp())) {
                throw new PluginException(CloudPluginsError.EI_14_W000315.toString());
            }
            String hostname = req.getHostname();
            if (StringUtils.isBlank(hostname)) {
                throw new PluginException(CloudPluginsError.EI_14_W000316.toString());
            }
            // find() succeeds when VALID_HOST_REGEX matches anywhere in the hostname, so how
            // strict this check is depends on anchors inside the regex itself. The same test
            // appears in validateLaunchInstanceConfiguration.
            Pattern pattern = Pattern.compile(VsphereUtil.VALID_HOST_REGEX,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(hostname);
            if(!matcher.find()) {
                throw new PluginException(CloudPluginsError.EI_14_W000317.toString(new String[]{hostname}));
            }
            // Any IP value other than dhcp (compared without case) is taken as a static address
            // and then needs both a mask and a gateway.
            if (!StringUtils.equalsIgnoreCase("dhcp", req.getIp())) {
                if (StringUtils.isBlank(req.getMask())) {
                    throw new PluginException(CloudPluginsError.EI_14_W000318.toString());
                }
                if (StringUtils.isBlank(req.getGateway())) {
                    throw new PluginException(CloudPluginsError.EI_14_W000319.toString());
                }
            }

            // createVm receives the prepared request together with the host and pool lists. A null
            // result skips all post-processing, and the method then returns null.
            VirtualMachine vm = client.createVm(req, hosts, pools);
            if (vm != null) {
                // The instance is converted before the NIC is connected and before polling, so its
                // fields reflect the state right after creation. The DHCP branch below later adds
                // addresses to its IP list in place.
                f2cInstance = VsphereUtil.toF2CInstance(vm, client);
                client.connectVirtualEthernetCard(vm);
                if(f2cInstance != null) {
                    //每5秒尝试一次获取IP，最多尝试约5分钟
                    int count = 0;
                    // count++ <= 60 admits 61 passes of about 5 s each, roughly 305 s in total.
                    // When every pass is used, the final failed test leaves count at 62.
                    while (count++ <= 60) {
                        boolean flag = false;
                        //这里查询的时候有可能拿不到 要做个重试
                        try {
                            //固定sleep 5s 一直取虚拟机属性可能导致取不到最新的
                            Thread.sleep(5000);
                            // The VM is re-read by its config's instance UUID on each pass. Any
                            // failure, including an interrupted sleep, skips to the next pass, and
                            // that pass still counts toward the limit.
                            vm = client.getVirtualMachineById(vm.getConfig().getInstanceUuid());
                        } catch (Exception e) {
                            continue;
                        }
                        // With manual agent installation the loop stops after the first successful
                        // re-read, without waiting for an address or for the guest tools.
                        if(ud != null && "manual".equalsIgnoreCase(ud.getAgentInstallMethod())){
                           break;
                        }
                        GuestInfo guest = vm.getGuest();
                        // A guest that has no GuestInfo yet is simply retried on the next pass.
                        if(guest == null){
                            continue;
                        }
                        // In DHCP mode every address containing a dot that is not yet in the IP
                        // list is appended and becomes the local IP, so the last such address
                        // wins. A 169.254 address is link-local, which means DHCP has not answered
                        // yet. Seeing one stops this pass's scan and forces another pass.
                        if(StringUtils.equalsIgnoreCase("dhcp",req.getIp())) {
                            GuestNicInfo[] nets = guest.getNet();
                            if(nets != null && nets.length > 0){
                                //拿到分配的ip
                                List<String> ipArray = f2cInstance.getIpArray();
                                outer:
                                for (GuestNicInfo nicInfo : nets) {
                                    String[] ips = nicInfo.getIpAddress();
                                    if(ips != null && ips.length > 0){
                                        for (String ip : ips) {
                                            if(ip.startsWith("169.254")) {
                                                flag =true;
                                                break outer;
                                            }else if(ip.contains(".") && !ipArray.contains(ip)) {
                                                f2cInstance.setLocalIP(ip);
                                                ipArray.add(ip);
                                            }
                                        }
                                    }
                                }
                                // Polling ends when no link-local address was seen and the IP list
                                // is non-empty. Addresses already placed in the list by the first
                                // conversion count as well.
                                if(!flag && ipArray.size() > 0){
                                    break;
                                }
                            }
                        }else if("guestToolsRunning".equalsIgnoreCase(guest.getToolsRunningStatus())) {
                            break;
                        }
                    }
                    //循环超时仍未拿到ip
                    if(count > 60){
                        // A timeout is only logged; the instance is still returned with whatever
                        // addresses were collected.
                        logger.error("获取私有IP超时!");
                    }
                    return f2cInstance;
                }

            }
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
        // Reached only when createVm returned null or the conversion returned null, so the value
        // returned here is null.
        return f2cInstance;
    }

    /**
     * Starts the VM and then re-reads it, so the returned instance shows the state after the start
     * call. Any exception is logged with its stack trace and wrapped in E000320.
     */
    @Override
    public F2CInstance startInstance(StartInstanceRequest startInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            com.bralelor.plugin.vsphere.model.request.StartInstanceRequest req = new com.bralelor.plugin.vsphere.model.request.StartInstanceRequest(startInstanceRequest);
            client = req.getVsphereClient();
            client.startVm(req.getInstanceId());
            VirtualMachine vm = client.getVirtualMachineById(req.getInstanceId());
            return VsphereUtil.toF2CInstance(vm, client);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000320.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Returns stopVm's boolean result unchanged. Only JSON syntax errors are translated here;
     * other runtime failures pass through.
     */
    @Override
    public boolean stopInstance(StopInstanceRequest stopInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            com.bralelor.plugin.vsphere.model.request.StopInstanceRequest req = new com.bralelor.plugin.vsphere.model.request.StopInstanceRequest(stopInstanceRequest);
            client = req.getVsphereClient();
            return client.stopVm(req.getInstanceId());
        } catch (JsonSyntaxException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000321.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Renames a VM. The SDK request is serialised to JSON and read back as GetInstanceRequest,
     * which gives it getVsphereClient and getInstanceId; fields carry over by their JSON names.
     */
    @Override
    public boolean editInstanceName(EditInstanceRequest editInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            GetInstanceRequest req = new Gson().fromJson(new Gson().toJson(editInstanceRequest), GetInstanceRequest.class);
            client = req.getVsphereClient();
            VirtualMachine vm = client.getVirtualMachineById(req.getInstanceId());
            if(vm == null){
                throw new Exception(CloudPluginsError.EI_14_E000323.toString(new String[]{editInstanceRequest.getInstanceId()}));
            }
            // rename_Task is waited on synchronously. Any status other than Task.SUCCESS reads the
            // error from the task info, and that text is used for both the log line and the
            // exception.
            Task task = vm.rename_Task(editInstanceRequest.getInstanceName());
            String status = task.waitForTask();
            if (status.equals(Task.SUCCESS)) {
                return true;
            } else {
                logger.info("failed to edit Instance [id: " + req
                        .getInstanceId() + "] Name: " + editInstanceRequest.getInstanceName() + ", errorMsg : " + task.getTaskInfo().getError().getLocalizedMessage());
                throw new Exception(CloudPluginsError.EI_14_E000322.toString(new String[]{task.getTaskInfo().getError().getLocalizedMessage()}));
            }
        } catch (Exception e) {
            // Also receives the plain Exceptions thrown above for a missing VM or a failed task,
            // so their messages end up nested inside E000324.
            throw new PluginException(CloudPluginsError.EI_14_E000324.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Delegates to rebootGuest and returns its boolean result. Only JSON syntax errors are
     * translated; other runtime failures pass through.
     */
    @Override
    public boolean rebootInstance(RebootOSRequest rebootOSRequest) throws PluginException {
        VsphereClient client = null;
        try {
            RebootRequest req = new RebootRequest(rebootOSRequest);
            client = req.getVsphereClient();
            return client.rebootGuest(req.getInstanceId());
        } catch (JsonSyntaxException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000325.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Delegates to shutdownGuest and returns its boolean result, with the same limited error
     * translation as rebootInstance.
     */
    @Override
    public boolean shutdownInstance(ShutdownOSRequest shutdownOSRequest) throws PluginException {
        VsphereClient client = null;
        try {
            ShutdownRequest req = new ShutdownRequest(shutdownOSRequest);
            client = req.getVsphereClient();
            return client.shutdownGuest(req.getInstanceId());
        } catch (JsonSyntaxException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000326.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * A VM that cannot be found counts as already terminated and returns true, so repeating the
     * call after a successful delete still succeeds.
     */
    @Override
    public boolean terminateInstance(TerminateInstanceRequest terminateInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            com.bralelor.plugin.vsphere.model.request.TerminateInstanceRequest req = new com.bralelor.plugin.vsphere.model.request.TerminateInstanceRequest(terminateInstanceRequest);
            client = req.getVsphereClient();
            VirtualMachine vm = client.getVirtualMachineById(req.getInstanceId());
            if(vm==null){
                return true;
            }
            return client.terminateVm(req.getInstanceId());
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000327.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * A credential is accepted when building a client from it throws nothing; the client is closed
     * at once and true is returned. Every failure is logged and wrapped, so the method never
     * returns false.
     */
    @Override
    public boolean validateCredential(String credential) throws PluginException {
        VsphereClient client = null;
        try {
            Request request = new Request();
            request.setCredential(credential);
            VsphereBaseRequest req = new VsphereBaseRequest(request);
            client = req.getVsphereClient();
            return true;
        } catch (Exception e) {
            logger.error("验证账号发生错误！", e);
            throw new PluginException(CloudPluginsError.EI_14_E000329.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Checks a launch request against vCenter before anything is created and throws on the first
     * problem. The checks run in this order: sizes, password policy, hostname and template, disk
     * type, location, cluster, hosts or pools, datastores and free space, folder, and finally
     * template compatibility.
     */
    @Override
    public void validateLaunchInstanceConfiguration(String launchInstanceRequest) throws PluginException {
        VsphereClient client = null;
        try {
            LaunchInstanceRequest req = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
            client = req.getVsphereClient();
            int cpu = req.getCpuCount();
            long mem = req.getMemory();
            long diskSize = req.getDiskSize();
            // Role admin (any case) skips several checks: the minimum CPU, memory and disk checks,
            // the template disk size check and the free-space checks. Every other role, including
            // null, is treated as a user.
            boolean isUser = true;
            String cluster = req.getCluster();
            if("admin".equalsIgnoreCase(req.getRole())){
                isUser = false;
            }

            if(isUser){
                if(cpu <= 0){
                    throw new PluginException(CloudPluginsError.EI_14_W000330.toString());
                }

                // Memory must be at least 512 and divisible by 4. For example, 1024 passes, 1026
                // fails because 1026 % 4 = 2, and 508 fails the minimum.
                if(mem < 512 || mem % 4 != 0){
                    throw new PluginException(CloudPluginsError.EI_14_W000331.toString());
                }
                // A requested disk size below 5 is refused for users.
                if(diskSize < 5){
                    throw new PluginException(CloudPluginsError.EI_14_W000332.toString());
                }
            }

            // Under changGuestUserPwd a login user is required, and it must differ from the guest
            // user whose password gets changed.
            if("changGuestUserPwd".equals(req.getChangePasswordPolicy())){
                if(req.getLoginUser()==null||"".equals(req.getLoginUser())){
                    throw new PluginException(CloudPluginsError.EI_14_W000333.toString());
                }
                if(req.getLoginUser().equals(req.getGuestUser())){
                    throw new PluginException(CloudPluginsError.EI_14_W000334.toString());
                }
            }
            String template = req.getTemplateName();
            VirtualMachine templateVm = null;
            long realStorageSize = 0;
            // Stays empty unless the template's disks are inspected. An empty requested disk type
            // later inherits this value.
            String oldDiskType = "";
            // Hostname, template and template-size checks apply only to non-resource-pool
            // requests. For resource-pool requests templateVm stays null, which is why the
            // compatibility check at the end is skipped for them too.
            if (!req.isResourcePool()) {
                String hostname = req.getHostname();
                if (StringUtils.isBlank(hostname)) {
                    throw new PluginException(CloudPluginsError.EI_14_W000335.toString());
                }
                Pattern pattern = Pattern.compile(VsphereUtil.VALID_HOST_REGEX,Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(hostname);
                if(!matcher.find()) {
                    throw new PluginException(CloudPluginsError.EI_14_W000336.toString(new String[]{hostname}));
                }

                if (template == null || template.trim().length() == 0) {
                    throw new PluginException(CloudPluginsError.EI_14_W000337.toString());
                }

                templateVm = client.getTemplateFromAll(template.trim());
                if (templateVm == null) {
                    throw new PluginException(CloudPluginsError.EI_14_W000338.toString());
                }
                if(isUser) {
                    // Totals the template's disk capacity in GB, rounding each disk separately;
                    // for example 41943040 KB / 1048576.0 = 40. Each flat backing seen overwrites
                    // oldDiskType, so the last such disk decides it.
                    VirtualDevice[] devices = templateVm.getConfig().getHardware().getDevice();
                    long templateDiskSize = 0;
                    for (VirtualDevice device : devices) {
                        if (device instanceof VirtualDisk) {
                            VirtualDisk vd = (VirtualDisk) device;
                            templateDiskSize += Math.round(vd
                                    .getCapacityInKB() / 1048576.0);
                            VirtualDeviceBackingInfo backing = vd.getBacking();
                            if(backing instanceof VirtualDiskFlatVer2BackingInfo){
                                VirtualDiskFlatVer2BackingInfo virtualDiskFlatVer2BackingInfo = (VirtualDiskFlatVer2BackingInfo) backing;
                                // The mapping used here: thin provisioning gives THIN,
                                // eagerlyScrub true gives THICK, and anything else gives
                                // EAGER-ZEROED.
                                if(Boolean.TRUE.equals(virtualDiskFlatVer2BackingInfo.getThinProvisioned())){
                                    oldDiskType = "THIN";
                                }else if(Boolean.TRUE.equals(virtualDiskFlatVer2BackingInfo.getEagerlyScrub())){
                                    oldDiskType = "THICK";
                                }else{
                                    oldDiskType = "EAGER-ZEROED";
                                }
                            }
                        }
                    }
                    //由于瘦置备的时候 虚拟机的权限其实是总磁盘容量 这里改成实际磁盘容量
                    VirtualMachineStorageInfo storage =  templateVm.getStorage();
                    // realStorageSize adds the committed bytes of each datastore, each truncated
                    // to whole GB; for example 2.5 GB and 3.9 GB committed give 2 + 3 = 5. THIN
                    // targets are later checked against this figure instead of diskSize.
                    VirtualMachineUsageOnDatastore[] perDatastoreUsage = storage.getPerDatastoreUsage();
                    for (VirtualMachineUsageOnDatastore usageOnDatastore : perDatastoreUsage) {
                        realStorageSize += usageOnDatastore.getCommitted() / GB;
                    }
                    // A request smaller than the template's disks is refused. A 40 GB template
                    // with diskSize 30 fails, while diskSize 40 passes.
                    if(templateDiskSize > diskSize){
                        throw new PluginException(CloudPluginsError.EI_14_W000339.toString(new String[]{String.valueOf(templateDiskSize)}));
                    }
                }
            }

            // Accepted disk types, compared without case, are EAGER-ZEROED, THICK,
            // THICK_LAZY_ZEROED and THIN. Null and empty skip this check.
            String diskType = req.getDiskType();
            if(diskType != null && !"".equals(diskType)){
                if(!("EAGER-ZEROED".equalsIgnoreCase(diskType) || "THICK".equalsIgnoreCase(diskType) || "THICK_LAZY_ZEROED".equalsIgnoreCase(diskType) || "THIN".equalsIgnoreCase(diskType))){
                    throw new PluginException(CloudPluginsError.EI_14_W000340.toString());
                }
            }
            // Empty means keep the template's format, so diskType takes oldDiskType. That value is
            // itself empty when no template disk was inspected, as on the admin or resource-pool
            // paths.
            if("".equals(diskType)){
                diskType = oldDiskType;
            }
            //验证位置
            String location = req.getLocation();
            List<String> locationValues = req.getHosts();
            List<String> hosts = new ArrayList<>();
            List<String> poolNames = new ArrayList<>();
            // Any location other than host needs at least one selected value. Host may be left
            // empty, and then no host is collected or checked.
            if(!"host".equals(location) && CollectionUtils.isEmpty(locationValues)){
                throw new PluginException(CloudPluginsError.EI_14_W000341.toString());
            }
            List<HostSystem> hostSystems = new ArrayList<>();
            List<ResourcePool> resourcePools = new ArrayList<>();
            if(!CollectionUtils.isEmpty(locationValues)){
                if("host".equals(location)){
                    hosts = locationValues;
                }else{
                    poolNames = locationValues;
                }
            }

            // A cluster name is required and must resolve before hosts, pools or datastores are
            // checked, since all of them are expanded from or looked up against it.
            if(cluster == null || cluster.trim().length() <= 0){
                throw new PluginException(CloudPluginsError.EI_14_W000343.toString());
            }
            ClusterComputeResource clusterComputeResource = client.getCluster(cluster);
            if (clusterComputeResource == null) {
                throw new PluginException(CloudPluginsError.EI_14_W000342.toString());
            }

            if(!CollectionUtils.isEmpty(hosts)){
                //用户没有选择具体主机
                if(hosts.contains("drs-flag") || hosts.contains("only-a-flag")){
                    // The drs-flag and only-a-flag placeholders, which getHosts prepends, expand
                    // to every host of the cluster. Otherwise each named host must resolve through
                    // getHost, and the first unknown one aborts validation.
                    hostSystems.addAll(Arrays.asList(clusterComputeResource.getHosts()));
                }else{
                    for (String host : hosts) {
                        HostSystem h = client.getHost(host);
                        if(h == null){
                            throw new PluginException(CloudPluginsError.EI_14_W000344.toString());
                        }
                        hostSystems.add(h);
                    }
                }
            }else if(!CollectionUtils.isEmpty(poolNames)){
                //用户没有选择具体资源池
                if(poolNames.contains("drs-flag") || poolNames.contains("only-a-flag")){
                    // Pool placeholders expand to the direct child pools of the cluster's root
                    // pool, or to the root pool itself when it has no children.
                    ResourcePool basePool = clusterComputeResource.getResourcePool();
                    ResourcePool[] pools = basePool.getResourcePools();
                    if (pools != null && pools.length > 0) {
                        resourcePools.addAll(Arrays.asList(pools));
                    }else{
                        resourcePools.add(basePool);
                    }
                }else{
                    // Named pools must each resolve through getResourcePool; the first unknown
                    // name aborts validation.
                    for (String poolName : poolNames) {
                        ResourcePool pool = client.getResourcePool(poolName);
                        if(pool == null){
                            throw new PluginException(CloudPluginsError.EI_14_W000345.toString());
                        }
                        resourcePools.add(pool);
                    }
                }
            }

            // At least one datastore entry is required. FLAG_FOR_NULL_VALUE, the all-datastores
            // entry from getDatastores, only requires the cluster to own some datastore and
            // performs no free-space check.
            List<String> datastoreNames = req.getDatastoreNames();
            if(CollectionUtils.isEmpty(datastoreNames)){
                throw new PluginException(CloudPluginsError.EI_14_W000346.toString());
            }

            if(datastoreNames.contains(VsphereClient.FLAG_FOR_NULL_VALUE)) {
                //用户选择所有flag
                Datastore[] resourceDatastores = clusterComputeResource.getDatastores();
                if (resourceDatastores == null || resourceDatastores.length == 0) {
                    throw new PluginException(CloudPluginsError.EI_14_W000347.toString());
                }
            }else{
                // Each name is tried first as a datastore in the cluster's datacenter and then as
                // a storage pod; a name matching neither fails. Both kinds compare free space in
                // whole GB.
                for (String datastoreName : datastoreNames) {
                    Datastore ds = client.getDatastore(datastoreName,client.getDataCenter(clusterComputeResource));
                    if(ds == null){
                        StoragePod storagePod = client.getStoragePod(datastoreName);
                        if(storagePod == null){
                            throw new PluginException(CloudPluginsError.EI_14_W000347.toString());
                        }else{
                            //代表是存储集群
                            long freeSpace =storagePod.getSummary().getFreeSpace() / GB;
                            // THIN targets need room for the template's committed size, other
                            // types for the full requested size. For example, with 10 GB free,
                            // THIN with 5 GB committed passes even when diskSize is 100, while
                            // THICK with diskSize 20 fails.
                            if(isUser){
                                if("THIN".equals(diskType)){
                                    if(freeSpace < realStorageSize){
                                        throw new PluginException(CloudPluginsError.EI_14_W000348.toString());
                                    }
                                }else{
                                    if(freeSpace < diskSize){
                                        throw new PluginException(CloudPluginsError.EI_14_W000348.toString());
                                    }
                                }
                            }
                        }
                    }else{
                        long freeSpace = ds.getSummary().getFreeSpace() / GB;
                        if(isUser){
                            if("THIN".equals(diskType)){
                                if(freeSpace < realStorageSize){
                                    throw new PluginException(CloudPluginsError.EI_14_W000348.toString());
                                }
                            }else{
                                if(freeSpace < diskSize){
                                    throw new PluginException(CloudPluginsError.EI_14_W000348.toString());
                                }
                            }
                        }
                    }
                }
            }

            String folderName = req.getFolderName();
            // A blank folder name, or the root entry that getF2CFolders and getFolders add, skips
            // folder validation.
            if(StringUtils.isNotBlank(folderName) && !"根目录".equals(folderName)) {
                    boolean result = VsphereUtil.validateFolder(client, folderName);
                    if(!result){
                        throw new PluginException(CloudPluginsError.EI_14_W000349.toString());
                    }
            }

            //校验模板与所选主机、资源池、存储、网络的兼容性
            try {
                // templateVm is non-null here, because this branch matches the one that loaded and
                // null-checked the template.
                if(!req.isResourcePool()){
                    // Hosts and pools arrive here already expanded from any placeholder into real
                    // objects, while datastore names are passed as given, including
                    // FLAG_FOR_NULL_VALUE.
                    VsphereUtil.checkTemplateCompatibility(client, templateVm, hostSystems, resourcePools, datastoreNames,req.getNetwork());
                }
            } catch (Exception e) {
                throw new PluginException(CloudPluginsError.EI_14_W000350.toString(), e);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000351.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Each datacenter becomes one region named after it, in the order listDataCenters returns
     * them.
     */
    @Override
    public List<VsphereRegion> getRegions(String getRegionsRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new Gson().fromJson(getRegionsRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<Datacenter> list = client.listDataCenters();
            List<VsphereRegion> regions = new ArrayList<>();
            for (Datacenter dc : list) {
                regions.add(new VsphereRegion(dc.getName()));
            }
            return regions;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000352.toString(new String[]{e.getMessage()}), e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Collects the descendant folders of each top folder through getF2CChildFolders with an empty
     * prefix and sorts them by name. The root entry is appended last; its name and uuid are both
     * the root label, which validateLaunchInstanceConfiguration treats as no folder.
     */
    @Override
    public List<F2CFolder> getF2CFolders(String getFoldersRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new Gson().fromJson(getFoldersRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<Folder> folders = client.listFolders();
            List<F2CFolder> folderList = new ArrayList<>();
            if (folders != null && folders.size() > 0) {
                for (Folder folder : folders) {
                    System.out.println(folder.getName());
                    List<F2CFolder> childFolders = VsphereUtil.getF2CChildFolders(client, folder, "");
                    folderList.addAll(childFolders);
                }
            }
            folderList.sort(Comparator.comparing(m -> m.getName()));
            F2CFolder rootFoder = new F2CFolder();
            rootFoder.setName("根目录");
            rootFoder.setUuid("根目录");
            folderList.add(rootFoder);
            return folderList;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000355.toString(new String[]{e.getMessage()}), e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * The same listing as getF2CFolders, but as name maps. The root entry carries only a name and
     * is inserted at index 0 after sorting, so it stays first.
     */
    @Override
    public List<Map<String, String>> getFolders(String getFoldersRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new Gson().fromJson(getFoldersRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<Folder> folders = client.listFolders();
            List<Map<String, String>> list = new ArrayList<>();
            if (folders != null && folders.size() > 0) {
                for (Folder folder : folders) {
                    List<Map<String, String>> childFolders = VsphereUtil.getChildFolders(client, folder, "");
                    list.addAll(childFolders);
                }
            }
            list.sort(Comparator.comparing(m -> m.get("name")));
            Map<String, String> rootFoder = new HashMap<>();
            rootFoder.put("name", "根目录");
            list.add(0, rootFoder);
            return list;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000355.toString(), e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Searches the folders at any depth below each folder from listFolders, comparing MOR values
     * without regard to case. Returns null when nothing matches.
     */
    private Folder getFolderById(VsphereClient client, String id) throws Exception{
        List<Folder> folders = client.listFolders();
        if (folders != null && folders.size() > 0) {
            for (Folder folder : folders) {
                Folder[] subFolders = client.getChildResource(Folder.class, folder);
                for (Folder subFolder : subFolders) {
                    if(StringUtils.equalsIgnoreCase(id,subFolder.getMOR().getVal())){
                        return subFolder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates a workspace folder under the folder whose MOR value equals preFolderUuid. The
     * returned uuid is the new folder's MOR value, the same kind of id that getFolderById matches,
     * so deleteWorkspaceFolder can find the folder later.
     */
    @Override
    public F2CFolder createWorkspaceFolder(String request) throws PluginException {
        FolderRequest folderRequest = new Gson().fromJson(request, FolderRequest.class);
        // Only the credential is copied from the FolderRequest into a fresh VsphereBaseRequest
        // before the client is built.
        VsphereBaseRequest req = new VsphereBaseRequest();
        req.setCredential(folderRequest.getCredential());
        // The client is built outside the try, so connection errors propagate without the E000357
        // wrapping.
        VsphereClient client = req.getVsphereClient();
        F2CFolder f2CFolder = new F2CFolder();
        try {
            Folder parentFolder = getFolderById(client,folderRequest.getPreFolderUuid());
            if(parentFolder == null){
                // A missing parent is raised as a plain Exception, which the catch below rewraps
                // into E000357.
                throw new Exception(CloudPluginsError.EI_14_E000356.toString());
            }
            Folder workspaceFolder = parentFolder.createFolder(folderRequest.getWorkspaceName());
            f2CFolder.setName(workspaceFolder.getName());
            f2CFolder.setUuid(workspaceFolder.getMOR().getVal());
            return f2CFolder;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000357.toString(new String[]{e.getMessage()}),e);
        } finally {
            client.closeConnection();
        }
    }

    /**
     * Deletes a workspace folder found by MOR value through getFolderById. An unknown id returns
     * quietly, so the call can be repeated.
     */
    @Override
    public void deleteWorkspaceFolder(String request) throws PluginException {
        FolderRequest folderRequest = new Gson().fromJson(request, FolderRequest.class);
        VsphereBaseRequest req = new VsphereBaseRequest();
        req.setCredential(folderRequest.getCredential());
        VsphereClient client = req.getVsphereClient();
        String uuid = folderRequest.getFolderUuid();
        try {
            Folder folder = getFolderById(client,uuid);
            if(folder == null){
                return;
            }
            // unregisterAndDestroy_Task is waited on synchronously. A failed task's error text
            // goes into both the log and E000358, which the catch then rewraps in E000357.
            Task task = folder.unregisterAndDestroy_Task();
            String status = task.waitForTask();
            if(status.equals(Task.SUCCESS)) {
                return;
            } else {
                logger.info("failed to delete workspaceFolder mor: " + uuid + ", errorMsg : " + task.getTaskInfo().getError().getLocalizedMessage());
                throw new Exception(CloudPluginsError.EI_14_E000358.toString(new String[]{uuid, task.getTaskInfo().getError().getLocalizedMessage()}));
            }
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000357.toString(new String[]{e.getMessage()}),e);
        } finally {
            client.closeConnection();
        }
    }

    /**
     * Builds one VsphereCluster per cluster, passing the cluster name as both the first and the
     * third argument and a DRS description as the second. The description is the enabled label
     * plus a bracketed mode label for partiallyAutomated, fullyAutomated or manual, or else the
     * disabled label.
     */
    @Override
    public List<VsphereCluster> getClusters(String getClustersRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new Gson().fromJson(getClustersRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<ClusterComputeResource> list = client.listClusters();
            List<VsphereCluster> clusters = new ArrayList<>();
            for (ClusterComputeResource ccr : list) {
                ClusterDrsConfigInfo drsCfg = ccr.getConfiguration().getDrsConfig();
                StringBuffer sb = new StringBuffer();
                if (drsCfg.getEnabled()) {
                    sb.append("DRS已开启 ");
                    String defaultVmBehavior = drsCfg.getDefaultVmBehavior().name();
                    switch (defaultVmBehavior) {
                        case "partiallyAutomated": {
                            sb.append("[半自动]");
                            break;
                        }
                        case "fullyAutomated": {
                            sb.append("[全自动]");
                            break;
                        }
                        case "manual": {
                            sb.append("[手动]");
                            break;
                        }
                        // An unrecognised default behaviour leaves only the enabled label, with
                        // its trailing space.
                        default:
                            break;
                    }
                } else {
                    sb.append("DRS已关闭");
                }
                clusters.add(new VsphereCluster(ccr.getName(), sb.toString(), ccr.getName()));
            }
            return clusters;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000360.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Lists customization specification names as name maps; a null or empty info array gives an
     * empty list.
     */
    @Override
    public List<Map<String, String>> getCustomizationSpecs(String getCustomizationSpecRequest) throws PluginException {
        VsphereClient client = null;
        List<Map<String, String>> list = new ArrayList<>();
        try {
            VsphereBaseRequest req = new Gson().fromJson(getCustomizationSpecRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            ServiceInstance si = client.getSi();
            CustomizationSpecManager manager = si.getCustomizationSpecManager();
            CustomizationSpecInfo[] infos = manager.getInfo();
            if (infos != null && infos.length > 0) {
                for (CustomizationSpecInfo info : infos) {
                    Map<String, String> map = new HashMap<>();
                    map.put("name", info.getName());
                    list.add(map);
                }
            }
            return list;
        }catch (Exception e){
            // PluginExceptions get E000361 and all other failures E000362; both keep the original
            // exception as the cause.
            if(e instanceof PluginException){
                throw new PluginException(CloudPluginsError.EI_14_E000361.toString(new String[]{e.getMessage()}), e);
            }
            throw new PluginException(CloudPluginsError.EI_14_E000362.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }


    }

    /**
     * Lists location choices for the launch form. Host location without a cluster lists every
     * host; with a cluster it lists that cluster's hosts and notes whether DRS is on. Other
     * locations list the cluster's child resource pools recursively, or nothing when no cluster is
     * given. A non-empty result is sorted and gets a placeholder prepended.
     */
    @Override
    public List<VsphereHost> getHosts(String getHostsRequest) throws PluginException {
        VsphereClient client = null;
        try {
            List<VsphereHost> hosts = new ArrayList<>();
            GetHostsRequest req = new Gson().fromJson(getHostsRequest, GetHostsRequest.class);
            client = req.getVsphereClient();
            String cluster = req.getCluster();
            boolean drsSupported = false;
            String location = req.getLocation();
            if ("host".equals(location)) {
                if (cluster == null || cluster.trim().length() == 0) {
                    //查询所有主机
                    List<HostSystem> list = client.listHosts();
                    for (HostSystem hs : list) {
                        hosts.add(new VsphereHost(hs.getName(), hs.getName(),hs.getName()));
                    }
                } else {
                    ClusterComputeResource c = client.getCluster(cluster.trim());
                    if (c != null) {
                        ClusterDrsConfigInfo drsCfg = c.getConfiguration().getDrsConfig();
                        // drsSupported can only become true in this branch, so pool listings
                        // always get only-a-flag.
                        if (drsCfg.getEnabled()) {
                            drsSupported = true;
                        }
                        HostSystem[] list = c.getHosts();
                        if (list != null && list.length > 0) {
                            for (HostSystem hs : list) {
                                hosts.add(new VsphereHost(hs.getName(), hs.getName(),hs.getName()));
                            }
                        }
                    }
                }
            } else {
                if (cluster != null && cluster.trim().length() > 0) {
                    ClusterComputeResource c = client.getCluster(cluster.trim());
                    if (c != null) {
                        ResourcePool basePool = c.getResourcePool();
                        ResourcePool[] pools = basePool.getResourcePools();
                        if (pools != null && pools.length > 0) {
                            for (ResourcePool p : pools) {
                                List<VsphereHost> childResourcePools = VsphereUtil.getChildResourcePools(p, "");
                                hosts.addAll(childResourcePools);
                            }
                        }
                        // Pool results are sorted by name here and then again below by the shared
                        // comparator.
                        hosts.sort(Comparator.comparing(VsphereHost::getName));
                    }
                }
            }
            // An empty result is returned without any placeholder.
            if(hosts.size()==0){
                return hosts;
            }
            // Null entries sort first. Non-null entries compare by name in natural String order,
            // so uppercase names come before lowercase ones.
            hosts.sort((o1, o2) -> {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            });
            if(drsSupported) {
                // Placeholders carry a null second argument and a display text.
                // validateLaunchInstanceConfiguration, getNetworks and getCapacity expand both
                // flags to the whole cluster.
                hosts.add(0, new VsphereHost("drs-flag", null,"自动选择(vSphere DRS群集自动分配)"));
            }else{
                hosts.add(0, new VsphereHost("only-a-flag", null,"所有的计算资源"));
            }
            return hosts;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000364.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * 生成host维度主机对象
     * @param hs 主机
     * @throws RemoteException
     */
    private VsphereHost generateVsphereHostObject(HostSystem hs) throws RemoteException {
        HostHardwareSummary hostHw = hs.getSummary().getHardware();
        // Total memory in whole GB, truncated.
        long totalMemory = hostHw.getMemorySize()/ GB;
        // Total CPU in MHz is the per-core speed times the core count; for example 2400 MHz × 16
        // cores = 38400.
        long totalCpu = hostHw.getCpuMhz() * hostHw.getNumCpuCores();

        // 开机虚拟机个数
        VirtualMachine[] vms = hs.getVms();
        long totalUsedMemory = 0;
        long totalUsedCpu = 0;

        int runningVmNum = 0;
        if(vms!=null)
            for(VirtualMachine vm:vms){
                // Counts non-template VMs that are powered on. A VM missing config information
                // passes the template part of the test, and one missing runtime information passes
                // the power-state part.
                if ((vm.getConfig() == null || !vm.getConfig().isTemplate())
                        && (vm.getRuntime() == null || vm.getRuntime().getPowerState().name().equals("poweredOn"))) {
                    VirtualMachineQuickStats qs = vm.getSummary().getQuickStats();

                    // Quick-stats host memory is divided by 1024 so it can be subtracted from the
                    // whole-GB total; for example 3072 becomes 3.
                    totalUsedMemory += qs
                                .getHostMemoryUsage().intValue() / 1024;
                    totalUsedCpu += qs.getOverallCpuUsage().intValue();
                    runningVmNum++;
                }
            }
        VsphereHost vsHost = new VsphereHost(hs.getName(), hs.getName(),hs.getName());
        vsHost.setTotalMemory(totalMemory);
        vsHost.setFreeMemory(totalMemory - totalUsedMemory);
        // Free CPU percent is 100 minus the used share. For example, 9600 of 38400 MHz used gives
        // 25, so 75 is reported as free.
        vsHost.setFreeCpu(100-(int)Math.round(totalUsedCpu*100.0/totalCpu));
        vsHost.setVmNum(runningVmNum);
        vsHost.updateDescription();
        return vsHost;
    }

    /**
     * Builds the same kind of VsphereHost for a resource pool, using the pool's runtime usage
     * instead of host hardware figures.
     */
    private VsphereHost generateVsphereHostObject(ResourcePool pool) throws RemoteException {
        ResourcePoolRuntimeInfo runtime = pool.getSummary().getRuntime();
        VsphereHost host = new VsphereHost(pool.getName(),pool.getName(),pool.getName());
        ResourcePoolResourceUsage cpu = runtime.getCpu();
        long freeCpu = cpu.getUnreservedForVm();
        long totalCpu = cpu.getReservationUsedForVm() + freeCpu;
        // Free CPU percent is the unreserved amount as a share of reserved-used plus unreserved;
        // for example 3000 unreserved and 1000 used give 75.
        host.setFreeCpu((int)Math.round(freeCpu * 100.0/totalCpu));
        VirtualMachine[] vms = pool.getVMs();
        int runningVmNum = 0;
        if(vms!=null)
            for (VirtualMachine vm : vms) {
                VirtualMachineConfigInfo cfg = vm.getConfig();
                if ((cfg == null || !cfg.isTemplate())
                        && (vm.getRuntime() == null || vm.getRuntime().getPowerState().name().equals("poweredOn"))) {
                    runningVmNum++;
                }
            }
        ResourcePoolResourceUsage memory = runtime.getMemory();
        // Memory values are bytes divided by GB, truncated to whole GB.
        host.setFreeMemory(memory.getUnreservedForVm() / GB);
        host.setTotalMemory((memory.getReservationUsedForVm() + memory.getUnreservedForVm()) / GB);
        host.setVmNum(runningVmNum);
        host.updateDescription();
        return host;
    }


    /**
     * Lists the datastores a disk of one VM may use. The first entry is always
     * FLAG_FOR_NULL_VALUE, the option to store with the VM. With a diskId, only that disk's
     * datastore follows; without one, every datastore the VM uses follows.
     */
    @Override
    public List<VsphereDatastore> getDatastoresByVm(String request) throws PluginException {
        VmDisksRequest disksRequest = new Gson().fromJson(request, VmDisksRequest.class);
        VsphereBaseRequest baseRequest = new VsphereBaseRequest(disksRequest);
        VsphereClient client = baseRequest.getVsphereClient();

        try {
            VirtualMachine virtualMachine = null;
            try {
                virtualMachine = client.getVirtualMachineById(disksRequest.getInstanceId());
            } catch (Exception e) {
                throw new PluginException(CloudPluginsError.EI_14_E000365.toString(new String[]{e.getMessage()}),e);
            }

            if(virtualMachine == null){
                throw new PluginException(CloudPluginsError.EI_14_E000366.toString(new String[]{disksRequest.getInstanceId()}));
            }

            List<VsphereDatastore> result = new ArrayList<>();
            //指定与虚拟机的相同目录
            VsphereDatastore vsphereDatastore = new VsphereDatastore(VsphereClient.FLAG_FOR_NULL_VALUE);
            vsphereDatastore.setInfo("与云主机存储在同一目录中");
            result.add(vsphereDatastore);

            try {
                if (disksRequest.getDiskId() != null) {
                    Datastore datastore = null;
                    VirtualDisk virtualMachineDisk = VsphereDiskUtil.getVirtualMachineDisk(virtualMachine, disksRequest.getDiskId());
                    if (virtualMachineDisk == null) {
                        throw new PluginException(CloudPluginsError.EI_14_E000367.toString(new String[]{disksRequest.getInstanceId(),disksRequest.getDiskId()}));
                    }
                    VirtualDeviceBackingInfo backing = virtualMachineDisk.getBacking();
                    // Only flat and sparse version-2 backings reveal a datastore. Other backings
                    // leave datastore null and fail below.
                    if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                        datastore = client.getDatastoreByMor(((VirtualDiskFlatVer2BackingInfo) backing).getDatastore().getVal());
                    } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                        datastore = client.getDatastoreByMor(((VirtualDiskSparseVer2BackingInfo) backing).getDatastore().getVal());

                    }
                    if (null == datastore) {
                        throw new PluginException(CloudPluginsError.EI_14_E000368.toString(new String[]{disksRequest.getDiskId()}));
                    }
                    result.add(convertToVsphereDatastore(datastore));
                } else {
                    Datastore[] datastores = virtualMachine.getDatastores();
                    if (datastores != null) {
                        for (Datastore ds : datastores) {
                            result.add(convertToVsphereDatastore(ds));
                        }
                    }
                }
            } catch (Exception e) {
                // The inner PluginExceptions for an unknown disk or datastore are rewrapped here
                // in E000369.
                throw new PluginException(CloudPluginsError.EI_14_E000369.toString(new String[]{disksRequest.getInstanceId()}),e);
            }
            return result;
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Without both an instance id and a disk id, returns the three fixed provisioning choices
     * THIN, THICK and THICK_LAZY_ZEROED. With both, returns one entry describing that disk's
     * current provisioning.
     */
    @Override
    public List<Map<String, String>> getDiskType(String request) throws PluginException {
        VmDisksRequest disksRequest = new Gson().fromJson(request, VmDisksRequest.class);
        List<Map<String, String>> result = new ArrayList<>();
        if(disksRequest.getDiskId() == null || disksRequest.getInstanceId() == null) {
            Map<String, String> map = new HashMap<>();
            map.put("info", "精简置备");
            map.put("value", "THIN");
            result.add(map);
            map = new HashMap<>();
            map.put("info", "厚置备置零");
            map.put("value", "THICK");
            result.add(map);
            map = new HashMap<>();
            map.put("info", "厚置备延迟置零");
            map.put("value", "THICK_LAZY_ZEROED");
            result.add(map);
        }else{
            VsphereBaseRequest baseRequest = new VsphereBaseRequest(disksRequest);
            VsphereClient client = baseRequest.getVsphereClient();
            try {
                Map<String, String> map = new HashMap<>();
                VirtualMachine virtualMachine = null;
                try {
                    virtualMachine = client.getVirtualMachineById(disksRequest.getInstanceId());
                } catch (Exception e) {
                    throw new PluginException(CloudPluginsError.EI_14_E000370.toString(new String[]{e.getMessage()}),e);
                }

                if (virtualMachine == null) {
                    throw new PluginException(CloudPluginsError.EI_14_E000371.toString(new String[]{disksRequest.getInstanceId()}));
                }
                VirtualDisk virtualMachineDisk = VsphereDiskUtil.getVirtualMachineDisk(virtualMachine, disksRequest.getDiskId());
                if (virtualMachineDisk == null) {
                    throw new PluginException(CloudPluginsError.EI_14_E000371.toString(new String[]{disksRequest.getInstanceId(),disksRequest.getDiskId()}));
                }
                VirtualDeviceBackingInfo backing = virtualMachineDisk.backing;
                // For flat backings, thin gives THIN. Otherwise eagerlyScrub true gives THICK, and
                // false or unset gives THICK_LAZY_ZEROED.
                if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                    if (((VirtualDiskFlatVer2BackingInfo) backing).getThinProvisioned()) {
                        map.put("info", "精简置备");
                        map.put("value", "THIN");
                    } else {
                        if (Boolean.TRUE.equals(((VirtualDiskFlatVer2BackingInfo) backing).getEagerlyScrub())) {
                            map.put("info", "厚置备置零");
                            map.put("value", "THICK");
                        } else {
                            map.put("info", "厚置备延迟置零");
                            map.put("value", "THICK_LAZY_ZEROED");
                        }
                    }
                }
                // Non-flat backings fall back to the THIN entry.
                if(map.isEmpty()){
                    map.put("info", "精简置备");
                    map.put("value", "THIN");
                }
                result.add(map);
            } finally {
                if(client != null){
                    client.closeConnection();
                }
            }
        }
        return result;
    }

    /**
     * The same shape as getDiskType, but for disk modes. Without ids it returns the three fixed
     * choices independent_persistent, independent_nonpersistent and persistent; with both ids it
     * returns the actual mode of one disk.
     */
    @Override
    public List<Map<String, String>> getDiskMode(String request) throws PluginException {
        VmDisksRequest disksRequest = new Gson().fromJson(request, VmDisksRequest.class);
        List<Map<String, String>> result = new ArrayList<>();
        if(disksRequest.getDiskId() == null || disksRequest.getInstanceId() == null) {
            Map<String, String> map = new HashMap<>();
            map.put("info", "独立持久");
            map.put("value", VirtualDiskMode.independent_persistent.name());
            result.add(map);
            map = new HashMap<>();
            map.put("info", "独立非持久");
            map.put("value", VirtualDiskMode.independent_nonpersistent.name());
            result.add(map);
            map = new HashMap<>();
            map.put("info", "从属");
            map.put("value", VirtualDiskMode.persistent.name());
            result.add(map);
        }else{
            VsphereBaseRequest baseRequest = new VsphereBaseRequest(disksRequest);
            VsphereClient client = baseRequest.getVsphereClient();
            try {
                Map<String, String> map = new HashMap<>();
                VirtualMachine virtualMachine = null;
                try {
                    virtualMachine = client.getVirtualMachineById(disksRequest.getInstanceId());
                } catch (Exception e) {
                    throw new PluginException(CloudPluginsError.EI_14_E000372.toString(new String[]{e.getMessage()}),e);
                }

                if (virtualMachine == null) {
                    throw new PluginException(CloudPluginsError.EI_14_E000373.toString(new String[]{disksRequest.getInstanceId()}));
                }
                //独立非持久 (independent_nonpersistent)   独立持久 (independent_persistent)   从属 (persistent)
                VirtualDisk virtualMachineDisk = VsphereDiskUtil.getVirtualMachineDisk(virtualMachine, disksRequest.getDiskId());
                if (virtualMachineDisk == null) {
                    throw new PluginException(CloudPluginsError.EI_14_E000373.toString(new String[]{disksRequest.getInstanceId(),disksRequest.getDiskId()}));
                }
                VirtualDeviceBackingInfo backing = virtualMachineDisk.backing;
                // Mode strings are matched without case against the VirtualDiskMode names, and
                // only flat backings are inspected.
                if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                    if(VirtualDiskMode.independent_persistent.name().equalsIgnoreCase(((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode())) {
                        map.put("info", "独立持久");
                        map.put("value", "independent_persistent");
                    }else if(VirtualDiskMode.independent_nonpersistent.name().equalsIgnoreCase(((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode())){
                        map.put("info", "独立非持久");
                        map.put("value", "independent_nonpersistent");
                    }else if(VirtualDiskMode.persistent.name().equalsIgnoreCase(((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode())){
                        map.put("info", "从属");
                        map.put("value", "persistent");
                    }
                }
                // An unmatched mode, or a non-flat backing, is an error naming the disk id
                // together with either the raw mode or the backing's class name.
                if(map.isEmpty()){
                    throw new PluginException(CloudPluginsError.EI_14_E000374.toString(new String[]{disksRequest.getDiskId(),backing instanceof VirtualDiskFlatVer2BackingInfo ? ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode() : backing.getClass().getSimpleName()}));
                }
                result.add(map);
            } finally {
                if(client != null){
                    client.closeConnection();
                }
            }
        }
        return result;
    }

    /**
     * Lists datastores for the launch form. With a cluster in host mode, each resolvable host adds
     * its datastores and each other value adds the cluster's; otherwise the cluster's datastores
     * are used. Without a cluster, the datacenter named by regionId supplies its child datastores.
     * Datastores inside a storage pod are represented by the pod.
     */
    @Override
    public List<VsphereDatastore> getDatastores(String getDatastoresRequest) throws PluginException {
        VsphereClient client = null;
        try {
            List<VsphereDatastore> datastores = new ArrayList<>();
            GetDatastoresRequest req = new Gson().fromJson(getDatastoresRequest, GetDatastoresRequest.class);
            client = req.getVsphereClient();
            String location = req.getLocation();
            List<String> locationValues = req.getHosts();
            String cluster = req.getCluster();
            String dataCenterName = req.getRegionId();
            Datastore[] datastoreOfHost = null;
            if (cluster != null && cluster.trim().length() > 0) {
                //这里分为两种 一种是根据主机拉取，另外一种是根据集群拉取 这里首先查询出跟主机的datastore 然后下面做交集 再对集群的进行处理
                if (!CollectionUtils.isEmpty(locationValues) && "host".equals(location)) {
                    for (String value : locationValues) {
                        HostSystem h = client.getHost(value);
                        // A fresh map for each value, so a storage pod reached through two hosts
                        // is added twice and relies on the HashSet below to merge the copies.
                        Map<String, Object> hasAddStorage = new HashMap<>();
                        if(h!=null){
                            // datastoreOfHost keeps only the list of the last host that resolved.
                            datastoreOfHost = h.getDatastores();
                            if (datastoreOfHost != null && datastoreOfHost.length > 0) {
                                for (Datastore ds : datastoreOfHost) {
                                    ManagedEntity parent = ds.getParent();
                                    handleDataStoreCluster(datastores, hasAddStorage, ds, parent);
                                }
                            }
                            continue;
                        }
                        //不是主机时 再尝试当作集群处理
                        ComputeResource cr = client.getComputeResource(cluster);
                        if (cr instanceof ClusterComputeResource) {
                            Datastore[] list = cr.getDatastores();
                            if (list != null && list.length > 0) {
                                for (Datastore ds : list) {
                                    ManagedEntity parent = ds.getParent();
                                    handleDataStoreCluster(datastores, hasAddStorage, ds, parent);
                                }
                            }
                        }
                    }
                }else {
                    ComputeResource cr = client.getComputeResource(cluster);
                    if (cr instanceof ClusterComputeResource) {
                        Datastore[] list = cr.getDatastores();
                        Map<String, Object> hasAddStorage = new HashMap<>();
                        if (list != null && list.length > 0) {
                            for (Datastore ds : list) {
                                ManagedEntity parent = ds.getParent();
                                handleDataStoreCluster(datastores, hasAddStorage, ds, parent);
                            }
                        }
                    }
                }
            }

            // The datacenter path runs only when no cluster is given, and it uses regionId as the
            // datacenter name.
            if (dataCenterName != null && dataCenterName.trim().length() > 0 && (cluster == null
                    || cluster.trim().length() == 0)) {
                Map<String, Object> hasAddStorage = new HashMap<>();
                Datacenter datacenter = client.getDataCenter(dataCenterName);
                Datastore[] childDatastores = client.getChildResource(Datastore.class, datacenter);
                if (childDatastores != null && childDatastores.length > 0) {
                    for (Datastore childDatastore : childDatastores) {
                        //如果是根据集群或者主机查datastore的 要做下交集
                        if(datastoreOfHost!=null && datastoreOfHost.length!=0){
                            boolean contain = false;
                            for (Datastore datastore : datastoreOfHost) {
                                if(datastore.getMOR().getVal().equalsIgnoreCase(childDatastore.getMOR().getVal())){
                                    contain = true;
                                }
                            }
                            if(contain){
                                ManagedEntity parent = childDatastore.getParent();
                                if (parent instanceof StoragePod) {
                                    //代表是存储集群
                                    if(hasAddStorage.get(parent.getMOR().getVal()) == null){
                                        StoragePod storagePod = (StoragePod) parent;
                                        datastores.add(0,convertToVsphereDatastore(storagePod));
                                        hasAddStorage.put(storagePod.getMOR().getVal(),new Object());
                                    }
                                }
                            }
                        }else{
                            ManagedEntity parent = childDatastore.getParent();
                            handleDataStoreCluster(datastores, hasAddStorage, childDatastore, parent);
                        }
                    }
                }
            }

            // The HashSet merges entries that VsphereDatastore's equals and hashCode treat as
            // equal, and it discards the order that handleDataStoreCluster produced.
            Set<VsphereDatastore> datastoreHashSet = new HashSet<>(datastores);
            ArrayList<VsphereDatastore> vsphereDatastores = new ArrayList<>(datastoreHashSet);
            if(vsphereDatastores.size() > 0){
                // Sorts by free GB, largest first. For example, comparing a 200 entry as o1 with a
                // 500 entry as o2 gives 300, which places the 500 entry first.
                vsphereDatastores.sort((o1, o2) -> (int)(o2.getFreeDisk()-o1.getFreeDisk()));
                // The all-datastores entry is added only to a non-empty result, so an empty list
                // stays empty.
                vsphereDatastores.add(0,new VsphereDatastore(VsphereClient.FLAG_FOR_NULL_VALUE,null,"所有的数据存储"));
                return vsphereDatastores;
            }else{
                return vsphereDatastores;
            }
        }catch (Exception e){
            // PluginExceptions get E000375 and other failures E000376; both carry the original
            // exception as the cause.
            if(e instanceof PluginException){
                throw new PluginException(CloudPluginsError.EI_14_E000375.toString(new String[]{e.getMessage()}), e);
            }
            throw new PluginException(CloudPluginsError.EI_14_E000376.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * A datastore that belongs to a StoragePod is replaced by one entry for the pod. That entry is
     * inserted at the front and recorded by MOR value in hasAddStorage, so later datastores of the
     * same pod add nothing. Other datastores are appended at the end.
     */
    private void handleDataStoreCluster(List<VsphereDatastore> datastores, Map<String, Object> hasAddStorage, Datastore ds, ManagedEntity parent) {
        if (parent instanceof StoragePod) {
            //代表是存储集群
            if(hasAddStorage.get(parent.getMOR().getVal()) == null){
                StoragePod storagePod = (StoragePod) parent;
                datastores.add(0,convertToVsphereDatastore(storagePod));
                hasAddStorage.put(storagePod.getMOR().getVal(),new Object());
            }
        }else{
            datastores.add(convertToVsphereDatastore(ds));
        }
    }

    /**
     * The id is the MOR value, free and total space are whole GB (truncated), and info is the
     * plain name.
     */
    public VsphereDatastore convertToVsphereDatastore(Datastore datastore){
        VsphereDatastore vsphereDatastore = new VsphereDatastore(datastore.getName());
        vsphereDatastore.setId(datastore.getMOR().getVal());
        long freeSpace = datastore.getSummary().getFreeSpace() / GB;
        long totalSpace = datastore.getSummary().getCapacity() / GB;
        vsphereDatastore.setFreeDisk(freeSpace);
        vsphereDatastore.setTotalDisk(totalSpace);
        vsphereDatastore.updateDescription();
        vsphereDatastore.setInfo(datastore.getName());
        return vsphereDatastore;
    }

    /**
     * Storage pod variant: the id is the pod's MOR value, and info prefixes the pod name with a
     * storage-cluster label.
     */
    public VsphereDatastore convertToVsphereDatastore(StoragePod storagePod){
        VsphereDatastore vsphereDatastore = new VsphereDatastore(storagePod.getName());
        vsphereDatastore.setId(storagePod.getMOR().getVal());
        long freeSpace = storagePod.getSummary().getFreeSpace() / GB;
        long totalSpace = storagePod.getSummary().getCapacity() / GB;
        vsphereDatastore.setFreeDisk(freeSpace);
        vsphereDatastore.setTotalDisk(totalSpace);
        vsphereDatastore.updateDescription();
        vsphereDatastore.setInfo("存储群集:"+storagePod.getName());
        return vsphereDatastore;
    }

    /**
     * Lists templates with their name, the hasVmtools result and the total disk size in GB, sorted
     * by name with nulls first. regionId is cleared before the client is built, so the request's
     * region does not reach client creation.
     */
    @Override
    public List<VsphereTemplate> getTemplates(String getTemplatesRequest) throws PluginException {
        VsphereClient client = null;
        try {
            List<VsphereTemplate> templates = new ArrayList<>();
            VsphereBaseRequest req = new Gson().fromJson(getTemplatesRequest, VsphereBaseRequest.class);
            req.setRegionId(null);
            client = req.getVsphereClient();
            List<VirtualMachine> list = client.listTemplates();
            for (VirtualMachine vm : list) {
                int templateDiskSize = 0;
                VirtualMachineConfigInfo conf = vm.getConfig();
                if(conf != null) {
                    VirtualDevice[] devices = conf.getHardware().getDevice();
                    for (VirtualDevice device : devices) {
                        if (device instanceof VirtualDisk) {
                            VirtualDisk vd = (VirtualDisk) device;
                            // Each disk is rounded separately; for example 20.4 GB and 20.6 GB
                            // give 20 + 21 = 41. A template without config reports 0.
                            templateDiskSize += Math.round(vd
                                    .getCapacityInKB() / 1048576.0);
                        }
                    }
                }
                templates.add(new VsphereTemplate(vm.getName(), client.hasVmtools(vm),templateDiskSize));
            }
            templates.sort((o1, o2) -> {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            });
            return templates;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000377.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }

    }

    /**
     * Collects the networks of every host returned by listHostsFromAll and removes duplicates
     * through a HashSet, so the order of the result is not defined.
     */
    @Override
    public List<VsphereNetwork> getAllNetworks(String vsphereBaseRequest) throws PluginException {
        VsphereClient client = null;
        try {
            List<VsphereNetwork> networks = new ArrayList<>();
            VsphereBaseRequest req = new Gson().fromJson(vsphereBaseRequest, VsphereBaseRequest.class);
            client = req.getVsphereClient();
            List<HostSystem> hosts = client.listHostsFromAll();
            for (HostSystem host : hosts) {
                networks.addAll(convertToVsphereNetworks(host));
            }
            return new ArrayList<>(new HashSet<>(networks));
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000378.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Lists networks for the launch form, always including the template-default
     * FLAG_FOR_NULL_VALUE entry. The cluster's hosts supply the networks when no value is
     * selected, when a host placeholder is selected, or when the location is not host. Named hosts
     * supply their own networks, and unknown names are skipped. A blank cluster, or a null from
     * getCluster, yields no cluster networks.
     */
    @Override
    public List<VsphereNetwork> getNetworks(String getNetworksRequest) throws PluginException {
        VsphereClient client = null;
        try {
            List<VsphereNetwork> networks = new ArrayList<>();
            networks.add(new VsphereNetwork("模板默认设置",VsphereClient.FLAG_FOR_NULL_VALUE));
            GetNetworksRequest req = new Gson().fromJson(getNetworksRequest, GetNetworksRequest.class);
            client = req.getVsphereClient();
            String location = req.getLocation();
            List<String> locationValues = req.getHosts();
            String cluster = req.getCluster();
            ClusterComputeResource clusterComputeResource = null;
            if(cluster != null && cluster.trim().length()>0){
                clusterComputeResource = client.getCluster(cluster);
            }
            if(CollectionUtils.isEmpty(locationValues)){
                networks.addAll(getClusterNetworks(clusterComputeResource));
            }else if(StringUtils.equals("host",location)){
                if(locationValues.contains("drs-flag") || locationValues.contains("only-a-flag")){
                    networks.addAll(getClusterNetworks(clusterComputeResource));
                }else{
                    for (String host : locationValues) {
                        HostSystem hostSystem = client.getHost(host);
                        if(hostSystem != null){
                            networks.addAll(convertToVsphereNetworks(hostSystem));
                        }
                    }
                }
            }else{
               networks.addAll(getClusterNetworks(clusterComputeResource));
            }
            // The HashSet removes duplicates from hosts that share networks and leaves the order
            // undefined, so the template-default entry is not guaranteed to stay first.
            return new ArrayList<>(new HashSet<>(networks));
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000378.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Lists a host's networks, leaving out the uplink port groups of distributed switches. The
     * port-group list comes from the config target that the host's parent compute resource reports
     * for this host; uplinks are recognised by port-group name. The parent is cast to
     * ComputeResource. Networks whose MOR type is not Network get a (dvSwitch) suffix, and each
     * entry's value is the MOR value.
     */
    private List<VsphereNetwork> convertToVsphereNetworks(HostSystem hostSystem) throws Exception {
        Network[] hostSystemNetworks = hostSystem.getNetworks();
        ComputeResource cr = (ComputeResource) hostSystem.getParent();
        ConfigTarget configTarget = cr.getEnvironmentBrowser().queryConfigTarget(hostSystem);
        DistributedVirtualPortgroupInfo[] distributedVirtualPortgroups = configTarget.getDistributedVirtualPortgroup();
        List<VsphereNetwork> networks = new ArrayList<>();
        for (Network network : hostSystemNetworks) {
            String desc ="";
            //判断是不是上行端口
            boolean uplinkPortgroup = false;
            if(distributedVirtualPortgroups != null){
                for (DistributedVirtualPortgroupInfo info : distributedVirtualPortgroups) {
                    if(info.uplinkPortgroup && StringUtils.equals(info.getPortgroupName(),network.getName())){
                        uplinkPortgroup = true;
                        break;
                    }
                }
            }
            if (!network.getMOR().getType().toLowerCase().equals("network")) {
                desc = "(dvSwitch)";
            }
            if(!uplinkPortgroup){
                networks.add(new VsphereNetwork(network.getName() + desc,network.getMOR().getVal()));
            }
        }
        return networks;
    }

    /**
     * A null cluster yields an empty list. Otherwise every host's networks are concatenated,
     * duplicates included.
     */
    private List<VsphereNetwork> getClusterNetworks(ClusterComputeResource clusterComputeResource) throws Exception {
        List<VsphereNetwork> networks = new ArrayList<>();
        if (clusterComputeResource != null) {
            HostSystem[] hosts = clusterComputeResource.getHosts();
            if (hosts != null) {
                for (HostSystem host : hosts) {
                    networks.addAll(convertToVsphereNetworks(host));
                }
            }
        }
        return networks;
    }


    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<F2CLoadBalancer> getF2CLoadBalancers(String request) throws PluginException {
        return null;
    }

    /**
     * Turns a VM into a template named imageName, passing instanceId to createTemplate as the VM
     * name. A false result, or a template that cannot be read back, returns null. The image id and
     * name are both the template name, which deleteImage later passes to terminateVm.
     */
    @Override
    public F2CImage createImage(CreateImageRequest createImageRequest) throws PluginException {
        VSCreateImageRequest req = new VSCreateImageRequest(createImageRequest);
        VsphereClient client = req.getVsphereClient();
        try {
            String vmName = req.getInstanceId();
            if (vmName == null || vmName.trim().length() == 0) {
                // Both the VM name and the template name must be non-blank before anything is sent
                // to vCenter.
                throw new PluginException(CloudPluginsError.EI_14_W000381.toString());
            }

            String templateName = req.getImageName();
            if(templateName == null || templateName.trim().length() == 0){
                throw new PluginException(CloudPluginsError.EI_14_W000382.toString());
            }
            String description = req.getImageDescription();

            boolean result = client.createTemplate(vmName,templateName,description);
            if(!result){
                return null;
            }

            VirtualMachine template = client.getTemplate(templateName);
            if(template == null){
                return null;
            }
            String os = template.getConfig().getGuestFullName();
            String desc = template.getConfig().getAnnotation();
            String name = template.getName();
            String id = template.getName();
            // The template's datacenter name fills the region field.
            return new F2CImage(id, name, desc, os, client.getDataCenter(template).getName(), null);
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Lists templates as images. A template without config defaults to os linux and an empty
     * description, and a missing datacenter gives a null region. The result is sorted by name with
     * nulls first.
     */
    @Override
    public List<F2CImage> getF2CImages(Request cloudCredential) throws PluginException {
        VsphereClient client = null;
        try {
            List<F2CImage> templates = new ArrayList<>();
            VsphereBaseRequest req = new VsphereBaseRequest(cloudCredential);
            client = req.getVsphereClient();
            List<VirtualMachine> list = client.listTemplates();
            for (VirtualMachine vm : list) {
                VirtualMachineConfigInfo config = vm.getConfig();
                String os = config != null ? config.getGuestFullName() : "linux";
                String desc = config != null ? config.getAnnotation() : "";
                String name = vm.getName();
                String id = vm.getName();
                Datacenter dataCenter = client.getDataCenter(vm);
                String dataCenterName = dataCenter == null ? null :dataCenter.getName();
                templates.add(new F2CImage(id, name, desc, os, dataCenterName, null));
            }
            templates.sort((o1, o2) -> {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            });
            return templates;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000383.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * The image id is a template name, as produced by getF2CImages and createImage, and it is
     * removed through the same terminateVm call used for instances. Failures pass through without
     * translation.
     */
    @Override
    public boolean deleteImage(DeleteImageRequest deleteImageRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VSDeleteImageRequest req = new VSDeleteImageRequest(deleteImageRequest);
            client = req.getVsphereClient();
            return client.terminateVm(req.getImageId());
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }


    /**
     * Converts every host from listHostsFromAll with toF2CHost; any failure is logged and wrapped
     * in E000384.
     */
    @Override
    public List<F2CHost> getF2CHosts(Request getHostsRequest) throws PluginException {
        VsphereBaseRequest req = new VsphereBaseRequest(getHostsRequest);
        VsphereClient client = req.getVsphereClient();
        try {
            List<HostSystem> hosts = client.listHostsFromAll();
            List<F2CHost> list = new ArrayList<>();
            for (HostSystem hs : hosts) {
                list.add(VsphereUtil.toF2CHost(hs, client));
            }
            return list;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new PluginException(CloudPluginsError.EI_14_E000384.toString(new String[]{e.getMessage()}),e);
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Works in two passes. First, every datastore of every cluster is added and tagged with its
     * cluster. Then every datastore from listDatastores whose name was not already seen is added
     * without a cluster but with its last update time. A datastore shared by two clusters appears
     * once per cluster. Sizes are whole GB.
     */
    @Override
    public List<F2CDataStore> getF2CDataStores(Request getF2CDataStoresRequest) throws PluginException {
        List<F2CDataStore> datastores = new ArrayList<>();
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new VsphereBaseRequest(getF2CDataStoresRequest);
            client = req.getVsphereClient();
            List<ClusterComputeResource> clusterList = client.listClusters();
            for (ClusterComputeResource cluster : clusterList) {
                // The cluster is looked up again by name through getComputeResource, and only a
                // ClusterComputeResource result contributes datastores.
                ComputeResource cr = client.getComputeResource(cluster.getName());
                if (cr instanceof ClusterComputeResource) {
                    Datastore[] list = cr.getDatastores();
                    if (list != null && list.length > 0) {
                        for (Datastore ds : list) {
                            Datacenter dc = client.getDataCenter(ds);
                            F2CDataStore f2cDs = new F2CDataStore();
                            f2cDs.setDataCenterId(dc.getName());
                            f2cDs.setDataCenterName(dc.getName());
                            f2cDs.setClusterId(cluster.getName());
                            f2cDs.setClusterName(cluster.getName());
                            f2cDs.setCapacity(ds.getSummary().getCapacity() / GB);
                            f2cDs.setDataStoreId(ds.getName());
                            f2cDs.setDataStoreName(ds.getName());
                            f2cDs.setFreeSpace(ds.getSummary().getFreeSpace() / GB);
                            f2cDs.setType(ds.getSummary().getType());
                            datastores.add(f2cDs);
                        }
                    }
                }
            }
            List<Datastore> list = client.listDatastores();
            for (Datastore ds : list) {
                boolean exist = false;
                for (F2CDataStore f2CDataStore : datastores) {
                    // Whether a datastore was already seen is decided by its name, which also
                    // serves as the datastore id.
                    if (StringUtils.equals(f2CDataStore.getDataStoreId(), ds.getName())) {
                        exist=true;
                        break;
                    }
                }
                if (!exist) {
                    Datacenter dc = client.getDataCenter(ds);
                    DatastoreSummary summary = ds.getSummary();
                    DatastoreInfo info = ds.getInfo();
                    F2CDataStore f2cDs = new F2CDataStore();
                    f2cDs.setDataCenterId(dc.getName());
                    f2cDs.setDataCenterName(dc.getName());
                    f2cDs.setCapacity(summary.getCapacity() / GB);
                    f2cDs.setDataStoreId(ds.getName());
                    f2cDs.setDataStoreName(ds.getName());
                    f2cDs.setFreeSpace(summary.getFreeSpace() / GB);
                    f2cDs.setType(summary.getType());
                    Calendar updated = info.getTimestamp();
                    if (updated != null) {
                        // The timestamp is stored in whole seconds; for example 12345 ms becomes
                        // 12.
                        f2cDs.setLastUpdate(updated.getTimeInMillis() / 1000);
                    }
                    datastores.add(f2cDs);
                }
            }
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000385.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
        return datastores;
    }

    /**
     * The two location choices. launchInstance, validation, getHosts, getNetworks and getCapacity
     * compare only against host, so the pool value reaches every non-host branch.
     */
    @Override
    public List<Map<String, String>> getLocations(String request) {
        List<Map<String, String>> locations = new ArrayList<>();
        Map<String, String> hostMap = new HashMap<>();
        hostMap.put("name", "主机");
        hostMap.put("value", "host");
        locations.add(hostMap);
        Map<String, String> poolMap = new HashMap<>();
        poolMap.put("name", "资源池");
        poolMap.put("value", "pool");
        locations.add(poolMap);
        return locations;
    }

    /**
     * Disk type choices offered at launch. The empty value means same as the source, which
     * validation replaces by the template's own format.
     */
    @Override
    public List<Map<String, String>> getDiskTypes(String request) {
        List<Map<String, String>> diskTypes = new ArrayList<>();
        Map<String, String> defaultMap = new HashMap<>();
        defaultMap.put("info", "与源格式相同");
        defaultMap.put("value", "");
        diskTypes.add(defaultMap);

        Map<String, String> thinMap = new HashMap<>();
        thinMap.put("info", "精简置备");
        thinMap.put("value", "THIN");
        diskTypes.add(thinMap);

        Map<String, String> eagerZeroedMap = new HashMap<>();
        eagerZeroedMap.put("info", "厚置备置零");
        eagerZeroedMap.put("value", "EAGER-ZEROED");
        diskTypes.add(eagerZeroedMap);

        return diskTypes;
    }

    /**
     * Returns null when no host is given. Metric counters are loaded on this client through
     * getMetricIdCounters before getPerfMetricList queries the hosts over the same connection,
     * with metricLimitOneRequest passed along.
     */
    @Override
    public List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest perfMetricsRequest) throws PluginException {
        VsphereClient client = null;
        try {
            String[] hosts = perfMetricsRequest.getHosts();
            if(hosts==null || hosts.length == 0)
                return null;
            int metricLimitOneRequest = perfMetricsRequest.getMeticLimitOneRequest();
            VsphereBaseRequest req = new VsphereBaseRequest(perfMetricsRequest);
            client = req.getVsphereClient();
            getMetricIdCounters(client);

            return client.getPerfMetricList(hosts,metricLimitOneRequest);
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000387.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Sets the session locale to zh_CN before querying, so texts that vCenter localizes come back
     * in that locale. The event levels and the millisecond time window come from
     * VSGetEventsRequest.
     */
    @Override
    public List<F2CEvent> getF2CEventList(GetEventsRequest eventRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VSGetEventsRequest request = new VSGetEventsRequest(eventRequest);
            client = request.getVsphereClient();
            ServiceInstance serviceInstance = client.getSi();
            /**添加本地化返回*/
            serviceInstance.getSessionManager().setLocale("zh_CN");
            return client.getEventList(request.getEventLevels(),request.getStartTimeInMillis(),request.getEndTimeInMillis());
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000388.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Reads the alarms triggered on the root folder after the same locale change as
     * getF2CEventList. A null array gives an empty list, and each state is converted together with
     * the server connection.
     */
    @Override
    public List<F2CAlarm> getF2CAlarmList(Request request) throws PluginException {
        List<F2CAlarm> f2CAlarms = new ArrayList<>();
        VsphereClient client = null;
        try {
            VsphereBaseRequest baseRequest = new VsphereBaseRequest(request);
            client = baseRequest.getVsphereClient();
            ServiceInstance serviceInstance = client.getSi();
            /**添加本地化返回*/
            serviceInstance.getSessionManager().setLocale("zh_CN");
            AlarmState[] triggeredAlarmState = serviceInstance.getRootFolder().getTriggeredAlarmState();
            ServerConnection serverConnection = serviceInstance.getServerConnection();
            if(triggeredAlarmState == null){
                return f2CAlarms;
            }
            for (AlarmState alarmState : triggeredAlarmState) {
                f2CAlarms.add(VsphereUtil.toF2CAlarm(alarmState, serverConnection));
            }
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000390.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
        return f2CAlarms;
    }


    /**
     * Lists every disk of every VM. folderIds stays null and is passed as null to each toF2CDisk
     * call.
     */
    @Override
    public List<F2CDisk> getF2CDiskList(Request disksRequest) throws PluginException {
        List<F2CDisk> list = new ArrayList<>();
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new VsphereBaseRequest(disksRequest);
            client = req.getVsphereClient();
            List<VirtualMachine> vmList = client.listVirtualMachines();
            List<String> folderIds = null;
            if (vmList != null && vmList.size() > 0) {
                for (VirtualMachine vm : vmList) {
                    List<VirtualDisk> diskList = client.getVirtualDisks(vm);
                    if (diskList != null && diskList.size() > 0) {
                        for (VirtualDisk disk : diskList) {
                            list.add(VsphereUtil.toF2CDisk(client, vm, disk, folderIds));
                        }
                    }
                }
            }
            return list;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000391.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Loads metric counters on the client before asking for datastore metrics, in the same order
     * as getF2CPerfMetricList. The request wrapper is used only to build the client.
     */
    @Override
    public List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException {
        VsphereClient client = null;
        try {
            VSGetDatastroeMetricRequest metricRequest = new VSGetDatastroeMetricRequest(request);
            client = metricRequest.getVsphereClient();
            getMetricIdCounters(client);
            return client.getDatastoreMetricList();
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000392.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    @Override
    public String getF2CPricePolicy(){
        return "resourceConfiguration";
    }

    /**
     * Returns the client's getVCenterVersion string; failures are wrapped in E000394.
     */
    @Override
    public String getPlatformVersion(Request request) throws PluginException {
        VsphereClient client = null;
        try {
            VsphereBaseRequest req = new VsphereBaseRequest(request);
            client = req.getVsphereClient();
            return client.getVCenterVersion();
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000394.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Runs a guest script once. On InvalidState it waits 3 s and tries exactly once more on the
     * same client. A second failure reports its own message but keeps the first InvalidState as
     * the cause.
     */
    @Override
    public void executeScript(String executeScriptRequest) throws PluginException {
        VsphereClient client = null;
        VSExecuteScriptRequest req = null;
        try {

            req = new Gson().fromJson(executeScriptRequest, VSExecuteScriptRequest.class);
            VsphereBaseRequest vsphereReq = new VsphereBaseRequest(req);
            client = vsphereReq.getVsphereClient();
            executeScript(req,client);
        } catch (InvalidState e) {
            try {
                Thread.sleep(3000);
                executeScript(req,client);
            } catch (Exception e1) {
                logger.error("执行脚本出错: ",e1);
                throw new PluginException(CloudPluginsError.EI_14_E000395.toString(new String[]{e1.getMessage()}),e);
            }
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000395.toString(new String[]{e.getMessage()}), e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Decodes the Base64 script as UTF-8 and runs it as the login user. The password is the
     * template's image login password unless the policy is changeTemplateUserPwd, in which case
     * the new login password is used. resetHostname and addDomain choose the password the same
     * way.
     */
    private void executeScript(VSExecuteScriptRequest req, VsphereClient client) throws Exception {
        String script = req.getScript();
        script = new String(Base64.decodeBase64(script), Charset.forName("UTF-8"));
        String password=req.getImageLoginPassword();
        if(req.getChangePasswordPolicy() != null && "changeTemplateUserPwd".equals(req.getChangePasswordPolicy())){
            password = req.getLoginPassword();
        }
        client.startProgramInGuest(req.getResourceId(), req.getProgramPath(),script,req
                .getLoginUser(), password,req.getTimeoutSeconds());
    }

    /**
     * Fills an IP configuration script and runs it in the guest. Parse errors get W000396 before
     * any client exists.
     */
    @Override
    public void allocateIp(String allocateIpRequest) throws PluginException {
        VSAllocateIpRequest req;
        try {
            req = new Gson().fromJson(allocateIpRequest, VSAllocateIpRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();

            // A null or blank script is refused before decoding.
            String script = req.getScript();
            if(script == null || script.trim().length() == 0){
                throw new PluginException(CloudPluginsError.EI_14_W000396.toString());
            }
            script = new String(Base64.decodeBase64(script), StandardCharsets.UTF_8);
            // Replaces the @[NEW_IP], @[NET_DEVICE], @[NET_GATEWAY], @[NET_TYPE] and @[NET_MASK]
            // placeholders. The brackets are escaped because replaceAll takes a regular
            // expression.
            script = script.replaceAll("@\\[NEW_IP\\]",req.getIp())
                    .replaceAll("@\\[NET_DEVICE\\]",req.getNetworkDevice())
                    .replaceAll("@\\[NET_GATEWAY\\]",req.getGateway())
                    .replaceAll("@\\[NET_TYPE\\]",req.getNetworkType())
                    .replaceAll("@\\[NET_MASK\\]",req.getMask());
            // A missing DNS value removes its placeholder instead of leaving it in the script.
            if(req.getDns1()!=null) {
                script=script.replaceAll("@\\[DNS1\\]", req.getDns1());
            }else{
                script=script.replaceAll("@\\[DNS1\\]", "");
            }
            if(req.getDns2()!=null){
                script=script.replaceAll("@\\[DNS2\\]",req.getDns2());
            }else{
                script=script.replaceAll("@\\[DNS2\\]","");
            }
            // Unlike the other guest operations, this one always uses the image login password,
            // whatever the password policy.
            String password=req.getImageLoginPassword();
            client.startProgramInGuest(req.getResourceId(), req.getProgramPath(),script,req.getLoginUser(), password,req.getTimeoutSeconds());
        }catch (PluginException e){
            // Both catches wrap into E000397, so PluginExceptions are not passed through
            // unchanged.
            throw new PluginException(CloudPluginsError.EI_14_E000397.toString(new String[]{e.getMessage()}),e);
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000397.toString(new String[]{e.getMessage()}),e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }


    /**
     * Changes a guest account's password by running a script with the template credentials. On a
     * PluginException it checks whether the new password already works and, if so, treats the call
     * as successful. An InvalidGuestLogin also returns without error.
     */
    @Override
    public void resetPassword(String resetPasswordRequest) throws PluginException {
        VSResetPwdRequest req;
        try {
            req = new Gson().fromJson(resetPasswordRequest, VSResetPwdRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }
        VsphereClient client = null;
        // user starts as the login user and may be switched below, so the recovery check in the
        // catch tests the same account the script targets.
        String user=req.getLoginUser();
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();

            String script = req.getScript();
            // The script, the new login password and the old image password are all required,
            // checked in that order.
            if(StringUtils.isEmpty(script)){
                throw new PluginException(CloudPluginsError.EI_14_W000396.toString());
            }
            if(StringUtils.isEmpty(req.getLoginPassword())){
                throw new PluginException(CloudPluginsError.EI_14_W000398.toString());
            }
            if(StringUtils.isEmpty(req.getImageLoginPassword())){
                throw new PluginException(CloudPluginsError.EI_14_W000399.toString());
            }
            // Under changGuestUserPwd the script targets the guest user, which must then be set.
            // Otherwise the login user's own password is changed.
            if(req.getChangePasswordPolicy()!=null && "changGuestUserPwd".equals(req.getChangePasswordPolicy())){
                user=req.getGuestUser();
                if(StringUtils.isBlank(user)){
                    throw new PluginException(CloudPluginsError.EI_14_W000400.toString());
                }
            }
            script = new String(Base64.decodeBase64(script), StandardCharsets.UTF_8);
            // Uses literal replacement through String.replace, so characters such as $ or
            // backslashes in the values are inserted as they are.
            script=script.replace("@[NEW_PASSWORD]",req.getLoginPassword());
            script = script.replace("@[OLD_PASSWORD]",req.getImageLoginPassword());
            script = script.replace("@[LOGIN_USER]",user);
            // The script always runs as the login user with the old image password and a fixed 300
            // s timeout.
            client.startProgramInGuest(req.getResourceId(), req.getProgramPath(),script,req.getLoginUser(), req
                    .getImageLoginPassword(),300);
        } catch (PluginException e) {
            // Any PluginException from the block leads here, including the validation failures
            // above. If logging in as user with the new password succeeds, the error is dropped
            // and the method returns normally.
            boolean valid = false;
            try {
                if(client!=null){
                    valid = client.validateOsUserAndPassword(client.getVirtualMachineById(req.getResourceId()),user,req.getLoginPassword());
                }
            } catch (Exception e1) {
                valid=false;
            }
            if(!valid)
                throw new PluginException(CloudPluginsError.EI_14_E000401.toString(new String[]{e.getMessage()}),e);

        } catch (Exception e) {
            // InvalidGuestLogin returns without error; every other failure is wrapped in E000401.
            if(e instanceof InvalidGuestLogin){
                return;
            }
            throw new PluginException(CloudPluginsError.EI_14_E000401.toString(new String[]{e.getMessage()}), e);
        }finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Fills @[HOSTNAME] in the guest script and runs it. Windows guests, detected by "win" in the
     * guest full name, are then rebooted through rebootGuest.
     */
    @Override
    public void resetHostname(String resetHostnameRequest) throws PluginException {
        VSResetHostnameRequest req;
        try {
            req = new Gson().fromJson(resetHostnameRequest, VSResetHostnameRequest.class);

        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }
        VsphereClient client = null;
        try {

            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();

            String script = req.getScript();
            if(script == null || script.trim().length() == 0){
                throw new PluginException(CloudPluginsError.EI_14_W000396.toString());
            }
            script = new String(Base64.decodeBase64(script), StandardCharsets.UTF_8);
            script = script.replaceAll("@\\[HOSTNAME\\]",req.getHostname());
            String password=req.getImageLoginPassword();
            if(req.getChangePasswordPolicy() != null && "changeTemplateUserPwd".equals(req.getChangePasswordPolicy())){
                password = req.getLoginPassword();
            }
            client.startProgramInGuest(req.getResourceId(), req.getProgramPath(),script,req.getLoginUser(),
                    password, req
                    .getTimeoutSeconds());
            // The VM is looked up only after the script call has returned, so the reboot follows a
            // completed script call.
            VirtualMachine vm = client.getVirtualMachineById(req.getResourceId());
            String os = vm.getConfig().getGuestFullName();
            if(os != null && os.toLowerCase().contains("win")) {
                client.rebootGuest(req.getResourceId());
            }
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000403.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000403.toString(new String[]{e.getMessage()}),e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Fills the domain, OU path, domain user and domain password placeholders and runs the script
     * in the guest. Windows guests are then rebooted, as in resetHostname.
     */
    @Override
    public void addDomain(String addDomainRequest) throws PluginException {
        VSAddDomainRequest req;
        try {
            req = new Gson().fromJson(addDomainRequest, VSAddDomainRequest.class);

        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }
        VsphereClient client = null;
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();
            String script = req.getScript();
            if(script == null || script.trim().length() == 0){
                throw new PluginException(CloudPluginsError.EI_14_W000396.toString());
            }
            script = new String(Base64.decodeBase64(script), StandardCharsets.UTF_8);
            // StringUtils.replace leaves the text unchanged when the replacement is null, so a
            // missing OU name keeps @[OU_PATH] literally in the script.
            script = StringUtils.replace(script,"@[DOMAIN]",req.getDomainName());
            script = StringUtils.replace(script,"@[OU_PATH]",req.getOuName());
            script = StringUtils.replace(script,"@[DOMAIN_USER]",req.getDomainUserName());
            script = StringUtils.replace(script,"@[DOMAIN_PASSWORD]",req.getDomainUserPasswd());
            String password=req.getImageLoginPassword();
            if(req.getChangePasswordPolicy() != null && "changeTemplateUserPwd".equals(req.getChangePasswordPolicy())){
                    password = req.getLoginPassword();
            }
            client.startProgramInGuest(req.getResourceId(), req.getProgramPath(),script,req.getLoginUser(),
                    password, req
                            .getTimeoutSeconds());
            VirtualMachine vm = client.getVirtualMachineById(req.getResourceId());
            String os = vm.getConfig().getGuestFullName();
            if(os != null && os.toLowerCase().contains("win")) {
                client.rebootGuest(req.getResourceId());
            }
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000404.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000404.toString(new String[]{e.getMessage()}),e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Calls getMetricCounters on the client and ignores any result. Both metric methods call it
     * before they query.
     */
    private void getMetricIdCounters(VsphereClient client){
        client.getMetricCounters();
    }

    /**
     * Only type vm is handled, through changeVmConfig. Any other type returns null after the
     * client is already built, and the finally block still closes it.
     */
    @Override
    public F2CInstance allocateResource(String allocateResourceRequest, String type) throws PluginException {
        AllocateResourceRequest req;
        try {
            req = new Gson().fromJson(allocateResourceRequest, AllocateResourceRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            client = req.getVsphereClient();
            if(!"vm".equals(type)){
                return null;
            }
            return client.changeVmConfig(req);
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000405.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000405.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Lists a VM's disks without folder information.
     */
    @Override
    public List<F2CDisk> getVmF2CDisks(String vmDisksRequest) throws PluginException {
        return getVmF2CDisks(vmDisksRequest, false);
    }


    /**
     * withFolder is passed through to VsphereUtil.getVmDisks. JSON errors get W000396 and all
     * other failures E000406.
     */
    @Override
    public List<F2CDisk> getVmF2CDisks(String vmDisksRequest, boolean withFolder) throws PluginException {
        VmDisksRequest req;
        try {
            req = new Gson().fromJson(vmDisksRequest, VmDisksRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            VsphereBaseRequest baseRequest = new VsphereBaseRequest(req);
            client = baseRequest.getVsphereClient();
            return VsphereUtil.getVmDisks(client,req,withFolder);
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000406.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000406.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Lists a VM's snapshots through VsphereUtil. The three snapshot methods below share this
     * parse, build, delegate and close sequence, each with its own error codes.
     */
    @Override
    public List<F2CSnapshot> getVmF2CSnapshots(String snapshotRequest) throws PluginException {
        SnapshotRequest req;
        try {
            req = new Gson().fromJson(snapshotRequest, SnapshotRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }
        VsphereClient client = null;
        try {
            VsphereBaseRequest baseRequest = new VsphereBaseRequest(req);
            client = baseRequest.getVsphereClient();
            return VsphereUtil.getVmF2CSnapshots(client, req);
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000407.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000407.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }


    /**
     * Delegates creation to VsphereUtil.createSnapshot and returns its boolean result.
     */
    @Override
    public boolean createSnapshot(String snapshotRequest) throws PluginException {
        SnapshotRequest req;
        try {
            req = new Gson().fromJson(snapshotRequest, SnapshotRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();
            return VsphereUtil.createSnapshot(client, req);
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000408.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000408.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Delegates to VsphereUtil.revertToSnapshot and returns its boolean result.
     */
    @Override
    public boolean revertToSnapshot(String snapshotRequest) throws PluginException {
        SnapshotRequest req;
        try {
            req = new Gson().fromJson(snapshotRequest, SnapshotRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();
            return VsphereUtil.revertToSnapshot(client, req);
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000409.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000409.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Delegates to VsphereUtil.deleteSnapshot and returns its boolean result.
     */
    @Override
    public boolean deleteSnapshot(String snapshotRequest) throws PluginException {
        SnapshotRequest req;
        try {
            req = new Gson().fromJson(snapshotRequest, SnapshotRequest.class);
        } catch (JsonSyntaxException e) {
            throw new PluginException(CloudPluginsError.EI_14_W000396.toString(), e);
        }

        VsphereClient client = null;
        try {
            VsphereBaseRequest baseReq = new VsphereBaseRequest(req);
            client = baseReq.getVsphereClient();
            return VsphereUtil.deleteSnapshot(client, req);
        }catch (PluginException e){
            throw new PluginException(CloudPluginsError.EI_14_E000410.toString(new String[]{e.getMessage()}),e);
        }catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000410.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Builds a vmrc console link for one VM. It combines a clone ticket from the session manager,
     * a host name from the VirtualCenter.FQDN setting or else getvCenterIp, a port from
     * WebService.Ports.https or else 443, and the VM's MOR value as moid.
     */
    @Override
    public String getRemoteConsoleUrl(String getRemoteConsoleRequest) throws PluginException {
        try {
            GetRemoteConsoleRequest greq = new Gson().fromJson(getRemoteConsoleRequest, GetRemoteConsoleRequest.class);
            VsphereBaseRequest req = new VsphereBaseRequest(greq);
            VsphereClient client = req.getVsphereClient();
            VirtualMachine virtualMachine = client.getVirtualMachineById(greq.getResourceId());
            if (virtualMachine == null) {
                throw new PluginException(CloudPluginsError.EI_14_E000411.toString(new String[]{greq.getResourceId()}));
            }
            String moid = virtualMachine.getMOR().getVal();
            ServiceInstance serviceInstance = client.getSi();
            String cloneTicket = serviceInstance.getSessionManager().acquireCloneTicket();
            ManagedObjectReference reference = serviceInstance.getServiceContent().getSetting();
            // An OptionManager is constructed directly from the setting reference in the
            // ServiceContent to read the server's settings.
            OptionManager optionManager = new OptionManager(serviceInstance.getServerConnection(),reference);
            OptionValue[] setting = optionManager.getSetting();
            String vcenterName = "";
            String port = "";
            if(setting != null){
                for (OptionValue optionValue : setting) {
                    if("VirtualCenter.FQDN".equals(optionValue.getKey())){
                        vcenterName = optionValue.getValue().toString();
                    }
                    if("WebService.Ports.https".equals(optionValue.getKey())){
                        port = optionValue.getValue().toString();
                    }
                }
            }
            if(vcenterName == null || vcenterName.length() == 0){
                vcenterName = client.getvCenterIp();
            }
            if(port == null || port.length() == 0){
                port = "443";
            }
            // The parts are joined in this order: scheme with the clone ticket, host, port, then
            // the moid query.
            return "vmrc://clone:"+cloneTicket+"@"+vcenterName+":"+port+"/?moid="+moid;
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000412.toString(new String[]{e.getMessage()}),e);
        }
    }

    /**
     * Runs the request's arguments inside a guest and returns the output. The arguments are
     * Base64-encoded from bytes in the platform default charset before being passed to the client,
     * and the result is logged with the VM name.
     */
    @Override
    public String executeScriptWithResult(String executeScriptRequest) throws PluginException {
        VsphereClient client = null;
        try {
            VSExecuteScriptWithResultRequest req = new Gson().fromJson(executeScriptRequest, VSExecuteScriptWithResultRequest.class);
            VsphereBaseRequest vsphereReq = new VsphereBaseRequest(req);
            client = vsphereReq.getVsphereClient();
            String script = req.getArguments();
            String vmName = req.getVmName();
            String programPath = req.getProgramPath();
            String vmUserName = req.getVmUserName();
            String vmPassword = req.getVmPassword();
            String result = client.executeScriptWithResult(vmName,programPath, Base64.encodeBase64String(script.getBytes()),vmUserName,vmPassword);
            logger.info("executeScript vmName: " + vmName +"\n" + result + "\n");
            return result;
        } catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000413.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000413.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * The IP policy choices offered to the caller: dhcp and auto_from_ippool.
     */
    @Override
    public List<F2CKeyPair> getIpPolicies(String obj){
        List<F2CKeyPair> list = new ArrayList<>();
        list.add(new F2CKeyPair("DHCP自动分配", "dhcp"));
        list.add(new F2CKeyPair("从IP池自动分配", "auto_from_ippool"));
        return list;
    }

    /**
     * Reports the requested size without contacting vCenter. Disk is baseDisk + diskSize, and
     * memory is divided by 1024; for example 4096 gives 4. Parse errors are only logged, and the
     * partly filled result is returned.
     */
    @Override
    public F2CInstanceSize getInstanceSizeInfo(String launchInstanceRequest) throws PluginException {
        F2CInstanceSize result = new F2CInstanceSize();
        try {
            LaunchInstanceRequest req = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
            result.setDisk(req.getBaseDisk()+req.getDiskSize());
            result.setCpu(req.getCpuCount());
            result.setMem(req.getMemory()/1024);
        }catch (Exception e){
            logger.error(ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Computes CPU, memory and storage totals and usage for the selected cluster, hosts and
     * datastores, then derives the unused amounts and percentages. CPU and memory stay unset when
     * no location value was selected.
     */
    @Override
    public F2CCapacity getCapacity(String launchInstanceRequest) throws PluginException {
        F2CCapacity f2CCapacity = new F2CCapacity();
        VsphereClient client = null;

        try {
            LaunchInstanceRequest req = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
            client = req.getVsphereClient();
            String location = req.getLocation();
            String cluster = req.getCluster();
            List<String> locationValues = req.getHosts();
            if(cluster == null || cluster.trim().length()<=0){
                throw new PluginException(CloudPluginsError.EI_14_W000415.toString());
            }
            ClusterComputeResource clusterComputeResource = client.getCluster(cluster);
            if (clusterComputeResource == null) {
                throw new PluginException(CloudPluginsError.EI_14_W000414.toString());
            }
            int cpuMHzOneCore = 0;  //cpu频率
            int numCpuCores = 0;    //cpu核数
            long totalMemory = 0;
            long totalCpu = 0;
            long totalUsedCpu = 0;
            long totalUsedMemory = 0;
            if(!CollectionUtils.isEmpty(locationValues)){
                // Named hosts are summed directly in MHz and MB. Placeholder selections and pool
                // locations use cluster-wide figures instead.
                if ("host".equals(location) && !locationValues.contains("drs-flag") && !locationValues.contains("only-a-flag") ) {
                    for (String host : locationValues) {
                        HostSystem h = client.getHost(host);
                        HostListSummary summary = h.getSummary();
                        HostHardwareSummary hostHw = summary.getHardware();
                        // Bytes / MB gives megabytes, the same unit as the overall memory usage
                        // from quick stats.
                        totalMemory += hostHw.getMemorySize() / MB;
                        numCpuCores = hostHw.getNumCpuCores();
                        cpuMHzOneCore = hostHw.getCpuMhz();
                        // The CPU total is the per-core MHz times the core count, cast to long
                        // first; for example 2400 × 32 = 76800 MHz per host.
                        totalCpu += (long) cpuMHzOneCore * numCpuCores;
                        totalUsedCpu += summary.getQuickStats().getOverallCpuUsage();
                        totalUsedMemory += summary.getQuickStats().getOverallMemoryUsage();
                    }
                    f2CCapacity.setCpuTotal(totalCpu);
                    f2CCapacity.setCpuUnit("MHz");
                    f2CCapacity.setCpuUsed(totalUsedCpu);
                    f2CCapacity.setMemTotal(totalMemory);
                    f2CCapacity.setMemUsed(totalUsedMemory);
                    f2CCapacity.setMemUnit("MB");
                } else if (client.version() >= 600){
                    ClusterResourceUsageSummary resourceUsage = clusterComputeResource.getResourceUsage();
                    f2CCapacity.setCpuTotal(resourceUsage.getCpuCapacityMHz()/1024);
                    f2CCapacity.setCpuUsed(resourceUsage.getCpuUsedMHz()/1024);
                    f2CCapacity.setCpuUnit("GHz");
                    f2CCapacity.setMemTotal(resourceUsage.getMemCapacityMB()/1024);
                    f2CCapacity.setMemUsed(resourceUsage.getMemUsedMB()/1024);
                    f2CCapacity.setMemUnit("GB");

                }else{
                    // Otherwise every host of the cluster is summed as in the named-host branch. A
                    // cluster without hosts leaves all CPU and memory figures unset.
                    HostSystem[] hosts = clusterComputeResource.getHosts();
                    if (ArrayUtils.isNotEmpty(hosts)){
                        for (HostSystem hostSystem : hosts) {
                            HostListSummary summary = hostSystem.getSummary();
                            HostHardwareSummary hostHw = summary.getHardware();
                            totalMemory+=hostHw.getMemorySize()/MB;     //mb
                            cpuMHzOneCore=hostHw.getCpuMhz();
                            numCpuCores=hostHw.getNumCpuCores();   //core
                            totalCpu+=(long) cpuMHzOneCore*numCpuCores;  //计算cpu总值
                            totalUsedCpu +=summary.getQuickStats().getOverallCpuUsage();   //已使用cpu
                            totalUsedMemory +=summary.getQuickStats().getOverallMemoryUsage();
                        }
                        f2CCapacity.setCpuTotal(totalCpu);
                        f2CCapacity.setCpuUsed(totalUsedCpu);
                        f2CCapacity.setCpuUnit("MHz");
                        f2CCapacity.setMemTotal(totalMemory);
                        f2CCapacity.setMemUsed(totalUsedMemory);
                        f2CCapacity.setMemUnit("MB");
                    }
                }
            }

            List<String> datastoreNames = req.getDatastoreNames();
            long storageFreeSpace = 0,storageTotalSpace = 0;
            if (!CollectionUtils.isEmpty(datastoreNames)) {
                // FLAG_FOR_NULL_VALUE sums every datastore of the cluster. Named entries resolve
                // as a datastore and then as a storage pod, and names that match neither are
                // skipped rather than failing as they do in validation.
                if (datastoreNames.contains(VsphereClient.FLAG_FOR_NULL_VALUE)) {
                    Datastore[] datastores = clusterComputeResource.getDatastores();
                    for (Datastore datastore : datastores) {
                        storageFreeSpace += datastore.getSummary().getFreeSpace() / GB;
                        storageTotalSpace += datastore.getSummary().getCapacity() / GB;
                    }
                } else {
                    for (String datastoreName : datastoreNames) {
                        Datastore ds = client.getDatastore(datastoreName, client.getDataCenter(clusterComputeResource));
                        if (ds == null) {
                            StoragePod storagePod = client.getStoragePod(datastoreName);
                            if (storagePod != null) {
                                storageFreeSpace += storagePod.getSummary().getFreeSpace() / GB;
                                storageTotalSpace += storagePod.getSummary().getCapacity() / GB;
                            }
                        } else {
                            storageFreeSpace += ds.getSummary().getFreeSpace() / GB;
                            storageTotalSpace += ds.getSummary().getCapacity() / GB;
                        }
                    }
                }
            }
            // Storage used is total minus free, both summed from whole-GB values per datastore.
            f2CCapacity.setStorageTotal(storageTotalSpace);
            f2CCapacity.setStorageUsed(storageTotalSpace-storageFreeSpace);
            f2CCapacity.setStorageUnit("GB");

            f2CCapacity.setCpuUnUsed(f2CCapacity.getCpuTotal() - f2CCapacity.getCpuUsed());
            // Each percentage divides by one hundredth of the total and rounds; for example 30
            // used of 120 gives 30 / 1.2 = 25.
            f2CCapacity.setCpuUsedPercentage(Math.round(f2CCapacity.getCpuUsed()/(f2CCapacity.getCpuTotal()/100.0)));
            f2CCapacity.setCpuUnUsedPercentage(Math.round(f2CCapacity.getCpuUnUsed()/(f2CCapacity.getCpuTotal()/100.0)));
            f2CCapacity.setMemUnUsed(f2CCapacity.getMemTotal() - f2CCapacity.getMemUsed());
            f2CCapacity.setMemUsedPercentage(Math.round(f2CCapacity.getMemUsed()/(f2CCapacity.getMemTotal()/100.0)));
            f2CCapacity.setMemUnUsedPercentage(Math.round(f2CCapacity.getMemUnUsed()/(f2CCapacity.getMemTotal()/100.0)));
            f2CCapacity.setStorageUnUsed(f2CCapacity.getStorageTotal() - f2CCapacity.getStorageUsed());
            f2CCapacity.setStorageUsedPercentage(Math.round(f2CCapacity.getStorageUsed()/(f2CCapacity.getStorageTotal()/100.0)));
            f2CCapacity.setStorageUnUsedPercentage(Math.round(f2CCapacity.getStorageUnUsed()/(f2CCapacity.getStorageTotal()/100.0)));
        }catch(Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000416.toString(new String[]{e.getMessage()}),e);
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
        return f2CCapacity;
    }

    /**
     * Returns the spec whose name matches customizationName without regard to case, or null. The
     * spec is fetched with the name as given, and fetch errors are only logged, so a failed fetch
     * also yields null.
     */
    public CustomizationSpec getCustomizationSpec(VsphereClient client, String customizationName) throws PluginException {
        ServiceInstance instance = client.getSi();
        CustomizationSpec customizationSpec = null;
        CustomizationSpecManager manager = instance.getCustomizationSpecManager();
        CustomizationSpecInfo[] infos = manager.getInfo();
        if (infos != null && infos.length > 0) {
            for (CustomizationSpecInfo info : infos) {
                if(info.getName().equalsIgnoreCase(customizationName)){
                    try {
                        CustomizationSpecItem customizationSpecItem = manager.getCustomizationSpec(customizationName);
                        customizationSpec = customizationSpecItem.getSpec();
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
        }
        return customizationSpec;
    }

    /**
     * Returns the webmks ticket string from acquireTicket on the VM. A missing VM is raised and
     * then wrapped in E000418.
     */
    @Override
    public String getWebmksTicket(String getRemoteConsoleRequest) throws PluginException {
        VsphereClient client = null;
        try {
            GetRemoteConsoleRequest greq = new Gson().fromJson(getRemoteConsoleRequest, GetRemoteConsoleRequest.class);
            VsphereBaseRequest req = new VsphereBaseRequest(greq);
            client = req.getVsphereClient();
            VirtualMachine virtualMachine = client.getVirtualMachineById(greq.getResourceId());
            if (virtualMachine == null) {
                throw new PluginException(CloudPluginsError.EI_14_E000417.toString());
            }
            return virtualMachine.acquireTicket("webmks").getTicket();
        } catch (Exception e) {
            throw new PluginException(CloudPluginsError.EI_14_E000418.toString(new String[]{e.getMessage()}),e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    /**
     * Finds the disks a request created by comparing disk ids before and after editDisk. Each
     * getVmF2CDisks call builds and closes its own client, while the client built here is closed
     * by the private editDisk.
     */
    @Override
    public List<F2CDisk> createVolume(String request) throws PluginException {
        List<F2CDisk> createF2cDisks = new ArrayList<>();
        try{
            List<String> f2CDiskIds = getVmF2CDisks(request, false).stream().map(F2CDisk::getDiskId).collect(Collectors.toList());
            DiskRequest createDiskRequest = new Gson().fromJson(request, DiskRequest.class);
            VsphereBaseRequest req = new VsphereBaseRequest(createDiskRequest);
            VsphereClient client = req.getVsphereClient();
            editDisk(createDiskRequest, client);
            List<F2CDisk> afterf2CDisks = getVmF2CDisks(request, false);
            for (F2CDisk afterf2CDisk : afterf2CDisks) {
                if(!f2CDiskIds.contains(afterf2CDisk.getDiskId())){
                    createF2cDisks.add(afterf2CDisk);
                }
            }
            return createF2cDisks;
        }catch (PluginException e) {
            throw new PluginException(CloudPluginsError.EI_14_E000419.toString(new String[]{e.getMessage()}),e);
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000419.toString(new String[]{e.getMessage()}),e);
        }
    }

    /**
     * Grows one disk. The disk whose id matches diskId without case gets the requested size and is
     * sent through the private editDisk. Shrinking is refused, while an equal size passes. If no
     * id matches, the disk list is empty and editDisk rejects it.
     */
    @Override
    public boolean enlargeVolume(String enlargeVolumeRequest) throws PluginException {
        try {
            ChangeVmDiskSizeRequest request = new Gson().fromJson(enlargeVolumeRequest, ChangeVmDiskSizeRequest.class);
            List<F2CDisk> f2CDisks = getVmF2CDisks(enlargeVolumeRequest, false);
            List<F2CDisk> toEnlargeDisks = new ArrayList<>();
            for (F2CDisk f2CDisk : f2CDisks) {
                if (request.getDiskId().equalsIgnoreCase(f2CDisk.getDiskId())) {
                    if (f2CDisk.getSize() > request.getSize()) {
                        throw new PluginException(CloudPluginsError.EI_14_E000420.toString());
                    }
                    f2CDisk.setSize(request.getSize());
                    toEnlargeDisks.add(f2CDisk);
                }
            }
            DiskRequest createDiskRequest = new Gson().fromJson(enlargeVolumeRequest, DiskRequest.class);
            createDiskRequest.setDisks(toEnlargeDisks);
            VsphereBaseRequest req = new VsphereBaseRequest(createDiskRequest);
            VsphereClient client = req.getVsphereClient();
            editDisk(createDiskRequest, client);
            return true;
        } catch (PluginException e) {
            e.printStackTrace();
            throw new PluginException(CloudPluginsError.EI_14_E000421.toString(new String[]{e.getMessage()}),e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginException(CloudPluginsError.EI_14_E000421.toString(new String[]{e.getMessage()}),e);
        }
    }

    /**
     * Follows the steps of the public editDisk but converts with VsphereDiskUtil.toVsphereDisk and
     * works on a client supplied by the caller. Its finally block closes that client, so the
     * caller must not use it afterwards.
     */
    private void editDisk(DiskRequest createDiskRequest, VsphereClient client) throws PluginException {
        try {
            VirtualMachine virtualMachine = null;
            try {
                virtualMachine = client.getVirtualMachineById(createDiskRequest.getResourceId());
            } catch (Exception e) {
                throw new PluginException(CloudPluginsError.EI_14_E000422.toString(new String[]{e.getMessage()}),e);
            }

            if(virtualMachine == null){
                throw new PluginException(CloudPluginsError.EI_14_E000423.toString());
            }

            List<F2CDisk> disks = createDiskRequest.getDisks();
            if(CollectionUtils.isEmpty(disks)){
                throw new PluginException(CloudPluginsError.EI_14_W000424.toString());
            }
            try {
                List<VsphereDisk> vsphereDisks = VsphereDiskUtil.toVsphereDisk(disks);
                Map<String,Datastore> datastoreMap = new HashMap<>();
                for (VsphereDisk disk : vsphereDisks) {
                    if(disk.getDatastoreName() != null && !"".equals(disk.getDatastoreName()) && !VsphereClient.FLAG_FOR_NULL_VALUE.equals(disk.getDatastoreName())){
                        //代表根据名字由插件传入的
                        Datastore datastore = datastoreMap.get(disk.getDatastoreName()) == null ? client.getDatastore(disk.getDatastoreName(),client.getDataCenter(virtualMachine)) : datastoreMap.get(disk.getDatastoreName());
                        if(datastore == null){
                            throw new PluginException(CloudPluginsError.EI_14_E000425.toString());
                        }
                        disk.setDatastore(datastore);
                        datastoreMap.put(disk.getDatastoreName(),datastore);
                    }else if(!VsphereClient.FLAG_FOR_NULL_VALUE.equals(disk.getDatastoreName())){
                        throw new PluginException(CloudPluginsError.EI_14_W000426.toString());
                    }
                }
                VsphereDiskUtil.createDiskForServer(virtualMachine,vsphereDisks);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PluginException(CloudPluginsError.EI_14_E000427.toString(new String[]{e.getMessage()}),e);
            }
        }catch (PluginException e){
            // Every failure, including the inner wrappers, is wrapped once more in E000428, so
            // messages nest two or three levels deep.
            e.printStackTrace();
            throw new PluginException(CloudPluginsError.EI_14_E000428.toString(new String[]{e.getMessage()}),e);
        }catch (Exception e){
            e.printStackTrace();
            throw new PluginException(CloudPluginsError.EI_14_E000428.toString(new String[]{e.getMessage()}),e);
        } finally {
            if(client != null){
                client.closeConnection();
            }
        }
    }

    /**
     * Splits a template's disk capacity into the first disk, reported as baseDisk, and the sum of
     * the remaining disks, reported as diskSize, both in whole GB. For example, disks of 41943040
     * KB and 104857600 KB give 40 and 100.
     */
    @Override
    public Map<String,Long> getTempLateSizeInfo(String getTemplatesRequest) throws PluginException {
        VsphereClient client = null;
        Map<String,Long> map = new HashMap<>();
        try {
            TemplateInfoRequest req = new Gson().fromJson(getTemplatesRequest, TemplateInfoRequest.class);
            client = req.getVsphereClient();
            VirtualMachine template = client.getTemplateFromAll(req.getTemplateName());
            // If getTemplateFromAll returns null, the getConfig call fails and the failure is
            // reported as E000429.
            VirtualMachineConfigInfo templateConfig = template.getConfig();
            VirtualDevice[] devices = templateConfig.getHardware().getDevice();
            long bootDisk = 0;
            long diskSum = 0;
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualDisk) {
                    VirtualDisk vd = (VirtualDisk) device;
                    long capacityInKB = vd.getCapacityInKB();
                    // bootDisk is taken from the first disk whose size truncates to at least 1 GB.
                    // A smaller first disk leaves it at 0, and the next disk becomes the base.
                    if(bootDisk==0){
                        bootDisk= capacityInKB/ 1024 / 1024;
                    }
                    diskSum += capacityInKB / 1024 / 1024;
                }
            }
            map.put("baseDisk",bootDisk);
            map.put("diskSize",diskSum - bootDisk);
            return map;
        }catch (Exception e){
            throw new PluginException(CloudPluginsError.EI_14_E000429.toString(new String[]{e.getMessage()}), e);
        }finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }
}
