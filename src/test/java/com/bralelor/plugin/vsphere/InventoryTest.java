/*
 * Checks the read-only lookups that a launch form draws on: credential validation, version,
 * regions, clusters, hosts, resource pools, datastores, networks, templates, folders and fixed
 * option lists. Each test builds request JSON with req or sdk and checks names and order against
 * datacenter DC0 and its clusters DC0_C0 and DC0_C1. Several lists begin with a sentinel entry
 * (drs-flag, only-a-flag, FLAG_FOR_NULL_VALUE) ahead of the named objects, and LaunchTest feeds
 * these back as launch choices.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.plugin.vsphere.model.VsphereDatastore;
import com.bralelor.plugin.vsphere.model.VsphereHost;
import com.bralelor.plugin.vsphere.model.VsphereNetwork;
import com.bralelor.plugin.vsphere.model.VsphereTemplate;
import com.bralelor.plugin.vsphere.utils.VsphereClient;
import com.bralelor.sdk.model.F2CFolder;
import com.bralelor.sdk.model.F2CKeyPair;
import com.bralelor.sdk.model.Request;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Issues 2 and 3: the credential, the platform version, and the inventory a launch form offers. */
public class InventoryTest extends StandInTest {

    @Test
    public void validateCredential() throws Exception {
        assertTrue(provider.validateCredential(CREDENTIAL));
        // A wrong password raises a PluginException instead of returning false.
        assertFails("EI_14_E000329", () -> provider.validateCredential(credential("wrong")));
    }

    @Test
    public void platformVersionAndRegions() throws Exception {
        assertEquals("6.5.0", provider.getPlatformVersion(sdk(Request.class)));
        assertEquals("DC0", provider.getRegions(req()).get(0).getName());
        // An unknown region ID throws rather than giving an empty list.
        assertFails("EI_14_E000352", () -> provider.getRegions(req("regionId", "DC9")));
    }

    @Test
    public void getClusters() throws Exception {
        // Keyed by cluster name; Collectors.toMap would throw if two clusters shared a name.
        Map<String, String> descriptions = provider.getClusters(req()).stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getDescription()));
        // The description text reports DRS state, which differs between DC0_C0 and DC0_C1.
        assertEquals("DRS已开启 [全自动]", descriptions.get("DC0_C0"));
        assertEquals("DRS已关闭", descriptions.get("DC0_C1"));
    }

    @Test
    public void getHostsByLocation() throws Exception {
        List<VsphereHost> hosts = provider.getHosts(req("cluster", "DC0_C0", "location", "host"));
        // With a cluster given, the list leads with the drs-flag entry and holds four entries in
        // all.
        assertEquals("drs-flag", hosts.get(0).getId());
        assertEquals(4, hosts.size());
        List<VsphereHost> all = provider.getHosts(req("location", "host"));
        // Without a cluster, the first entry is only-a-flag instead, and the list holds eight
        // entries.
        assertEquals("only-a-flag", all.get(0).getId());
        assertEquals(8, all.size());
        // Location pool lists resource pools by name after a fixed first entry, with nested pools
        // as parent/child paths such as DC0_C0_RP1/DC0_C0_RP1_A.
        List<String> pools = provider.getHosts(req("cluster", "DC0_C0", "location", "pool")).stream().map(VsphereHost::getName).collect(Collectors.toList());
        assertEquals("所有的计算资源", pools.get(0));
        assertTrue(pools.toString(), pools.contains("DC0_C0_RP1/DC0_C0_RP1_A"));
        // An unknown cluster gives an empty list, not an error.
        assertTrue(provider.getHosts(req("cluster", "DC0_C9", "location", "pool")).isEmpty());
        // getLocations needs no request, so null is passed; host is its first value.
        assertEquals("host", provider.getLocations(null).get(0).get("value"));
    }

    @Test
    public void getDatastoresShowsPodsAndSortsByFreeSpace() throws Exception {
        // The same expectations hold when filtering by cluster, by one host of the cluster, or by
        // region.
        for (String request : new String[]{req("cluster", "DC0_C0"), req("cluster", "DC0_C0", "location", "host", "hosts", new String[]{"DC0_C0_H0"}), req("regionId", "DC0")}) {
            List<VsphereDatastore> list = provider.getDatastores(request);
            List<String> names = list.stream().map(VsphereDatastore::getName).collect(Collectors.toList());
            assertEquals(VsphereClient.FLAG_FOR_NULL_VALUE, names.get(0));
            // The pod DC0_POD0 must appear while PodDS_0 must not; LocalDS_0 is listed plainly.
            assertTrue(names.toString(), names.contains("DC0_POD0") && names.contains("LocalDS_0") && !names.contains("PodDS_0"));
            // Starts at 2 so that the sentinel at index 0 is left out of the check; from index 1
            // on, free space must not grow, so 900 then 800 passes and 800 then 900 fails.
            for (int i = 2; i < list.size(); i++) {
                assertTrue(list.get(i - 1).getFreeDisk() >= list.get(i).getFreeDisk());
            }
        }
        // An unknown cluster gives an empty list.
        assertTrue(provider.getDatastores(req("cluster", "DC0_C9")).isEmpty());
    }

    @Test
    public void getNetworksLeavesOutUplinks() throws Exception {
        List<String> names = provider.getNetworks(req("cluster", "DC0_C0", "location", "host", "hosts", new String[]{"DC0_C0_H0"}))
                .stream().map(VsphereNetwork::getName).collect(Collectors.toList());
        assertTrue(names.toString(), names.contains("模板默认设置") && names.contains("VM Network") && names.contains("DC0_DVPG0(dvSwitch)"));
        // No uplink port group may be listed.
        assertFalse(names.toString(), names.stream().anyMatch(n -> n.contains("Uplinks")));
        // An empty cluster name still gives exactly one entry.
        assertEquals(1, provider.getNetworks(req("cluster", "")).size());
        List<VsphereNetwork> all = provider.getAllNetworks(req());
        // With only a credential in the request, two networks come back.
        assertEquals(2, all.size());
    }

    @Test
    public void getTemplatesAndSize() throws Exception {
        List<VsphereTemplate> templates = provider.getTemplates(req("regionId", "DC0"));
        assertEquals("tpl-centos7", templates.get(0).getName());
        // tpl-centos7 is listed first and reports VMware Tools installed and a disk size of 16.
        assertTrue(templates.get(0).isHasVmtools());
        assertEquals(16, templates.get(0).getDiskSize());
        assertFalse(templates.stream().filter(t -> t.getName().equals("tpl-notools")).findFirst().get().isHasVmtools());
        Map<String, Long> size = provider.getTempLateSizeInfo(req("templateName", "tpl-win2016"));
        // For tpl-win2016 the base disk is 40 while diskSize is 0.
        assertEquals(40L, (long) size.get("baseDisk"));
        assertEquals(0L, (long) size.get("diskSize"));
    }

    @Test
    public void getFoldersWithPaths() throws Exception {
        List<Map<String, String>> folders = provider.getFolders(req());
        // In getFolders, index 0 is the root entry and index 2 is a nested folder shown by its
        // full path.
        assertEquals("根目录", folders.get(0).get("name"));
        assertEquals("Projects/Alpha", folders.get(2).get("name"));
        List<F2CFolder> f2cFolders = provider.getF2CFolders(req());
        assertEquals("Projects/Alpha", f2cFolders.get(1).getName());
        assertTrue(f2cFolders.get(1).getUuid().startsWith("folder-"));
        // In getF2CFolders the root comes third and uses its display name as its uuid, while other
        // folders carry IDs starting folder-.
        assertEquals("根目录", f2cFolders.get(2).getUuid());
    }

    @Test
    public void customizationSpecsAndFixedLists() throws Exception {
        assertTrue(provider.getCustomizationSpecs(req()).stream().anyMatch(m -> "vcsim-linux".equals(m.get("name"))));
        // The IP policy list puts dhcp first.
        assertEquals("dhcp", provider.getIpPolicies(null).stream().map(F2CKeyPair::getValue).findFirst().get());
        // THIN is the second disk type offered.
        assertEquals("THIN", provider.getDiskTypes(null).get(1).get("value"));
        assertEquals("resourceConfiguration", provider.getF2CPricePolicy());
    }
}
