// Stand-in for the platform's SDK: the base class a cloud-provider plug-in extends.
package com.bralelor.sdk;

import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.CreateImageRequest;
import com.bralelor.sdk.model.DeleteImageRequest;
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
import com.bralelor.sdk.model.GetEventsRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.ShutdownOSRequest;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;

import java.util.List;
import java.util.Map;

/**
 * Methods returning {@code List<? extends Object>} let a plug-in return lists of its own model types.
 */
public abstract class AbstractCloudProvider {

    // Instances
    public abstract List<InitMethod> getSupportedInitMethod(String request) throws PluginException;

    public abstract F2CInstance getF2CInstance(String getInstanceRequest) throws PluginException;

    public abstract List<F2CInstance> getF2CInstances(String getInstancesRequest) throws PluginException;

    public abstract F2CInstance launchInstance(String launchInstanceRequest) throws PluginException;

    public abstract F2CInstance startInstance(StartInstanceRequest startInstanceRequest) throws PluginException;

    public abstract boolean stopInstance(StopInstanceRequest stopInstanceRequest) throws PluginException;

    public abstract boolean editInstanceName(EditInstanceRequest editInstanceRequest) throws PluginException;

    public abstract boolean rebootInstance(RebootOSRequest rebootOSRequest) throws PluginException;

    public abstract boolean shutdownInstance(ShutdownOSRequest shutdownOSRequest) throws PluginException;

    public abstract boolean terminateInstance(TerminateInstanceRequest terminateInstanceRequest) throws PluginException;

    public abstract boolean validateCredential(String credential) throws PluginException;

    public abstract void validateLaunchInstanceConfiguration(String launchInstanceRequest) throws PluginException;

    public abstract F2CInstance allocateResource(String allocateResourceRequest, String type) throws PluginException;

    public abstract F2CInstanceSize getInstanceSizeInfo(String launchInstanceRequest) throws PluginException;

    public abstract F2CCapacity getCapacity(String launchInstanceRequest) throws PluginException;

    // Launch choices
    public abstract List<? extends Object> getRegions(String getRegionsRequest) throws PluginException;

    public abstract List<F2CFolder> getF2CFolders(String getFoldersRequest) throws PluginException;

    public abstract List<Map<String, String>> getFolders(String getFoldersRequest) throws PluginException;

    public abstract F2CFolder createWorkspaceFolder(String request) throws PluginException;

    public abstract void deleteWorkspaceFolder(String request) throws PluginException;

    public abstract List<? extends Object> getClusters(String getClustersRequest) throws PluginException;

    public abstract List<Map<String, String>> getCustomizationSpecs(String getCustomizationSpecRequest) throws PluginException;

    public abstract List<? extends Object> getHosts(String getHostsRequest) throws PluginException;

    public abstract List<? extends Object> getDatastores(String getDatastoresRequest) throws PluginException;

    public abstract List<? extends Object> getTemplates(String getTemplatesRequest) throws PluginException;

    public abstract Map<String, Long> getTempLateSizeInfo(String getTemplatesRequest) throws PluginException;

    public abstract List<? extends Object> getAllNetworks(String vsphereBaseRequest) throws PluginException;

    public abstract List<? extends Object> getNetworks(String getNetworksRequest) throws PluginException;

    public abstract List<Map<String, String>> getLocations(String request);

    public abstract List<Map<String, String>> getDiskTypes(String request);

    public abstract List<F2CKeyPair> getIpPolicies(String obj);

    public abstract String getF2CPricePolicy();

    // Disks
    public abstract void editDisk(String request) throws PluginException;

    public abstract List<? extends Object> getDatastoresByVm(String request) throws PluginException;

    public abstract List<Map<String, String>> getDiskType(String request) throws PluginException;

    public abstract List<Map<String, String>> getDiskMode(String request) throws PluginException;

    public abstract List<F2CDisk> getVmF2CDisks(String vmDisksRequest) throws PluginException;

    public abstract List<F2CDisk> getVmF2CDisks(String vmDisksRequest, boolean withFolder) throws PluginException;

    public abstract List<F2CDisk> createVolume(String request) throws PluginException;

    public abstract boolean enlargeVolume(String enlargeVolumeRequest) throws PluginException;

    // Images
    public abstract F2CImage createImage(CreateImageRequest createImageRequest) throws PluginException;

    public abstract List<F2CImage> getF2CImages(Request cloudCredential) throws PluginException;

    public abstract boolean deleteImage(DeleteImageRequest deleteImageRequest) throws PluginException;

    // Snapshots
    public abstract List<F2CSnapshot> getVmF2CSnapshots(String snapshotRequest) throws PluginException;

    public abstract boolean createSnapshot(String snapshotRequest) throws PluginException;

    public abstract boolean revertToSnapshot(String snapshotRequest) throws PluginException;

    public abstract boolean deleteSnapshot(String snapshotRequest) throws PluginException;

    // Inventory and monitoring
    public abstract List<F2CLoadBalancer> getF2CLoadBalancers(String request) throws PluginException;

    public abstract List<F2CHost> getF2CHosts(Request getHostsRequest) throws PluginException;

    public abstract List<F2CDataStore> getF2CDataStores(Request getF2CDataStoresRequest) throws PluginException;

    public abstract boolean isSupportGetMetricByHost();

    public abstract List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest perfMetricsRequest) throws PluginException;

    public abstract List<F2CEvent> getF2CEventList(GetEventsRequest eventRequest) throws PluginException;

    public abstract List<F2CAlarm> getF2CAlarmList(Request request) throws PluginException;

    public abstract List<F2CDisk> getF2CDiskList(Request disksRequest) throws PluginException;

    public abstract List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException;

    public abstract String getPlatformVersion(Request request) throws PluginException;

    // Guest operations
    public abstract void executeScript(String executeScriptRequest) throws PluginException;

    public abstract String executeScriptWithResult(String executeScriptRequest) throws PluginException;

    public abstract void allocateIp(String allocateIpRequest) throws PluginException;

    public abstract void resetPassword(String resetPasswordRequest) throws PluginException;

    public abstract void resetHostname(String resetHostnameRequest) throws PluginException;

    public abstract void addDomain(String addDomainRequest) throws PluginException;

    // Consoles
    public abstract String getRemoteConsoleUrl(String getRemoteConsoleRequest) throws PluginException;

    public abstract String getWebmksTicket(String getRemoteConsoleRequest) throws PluginException;
}
