/*
 * Drives validateLaunchInstanceConfiguration and launchInstance with requests from launchRequest,
 * which starts from a static-address launch of tpl-centos7 on DC0_C0_H1 and lets each test
 * override a few fields. Validation cases mostly change one field at a time, so each expected
 * error code is tied to that field. Launch tests terminate what they create, even when an
 * assertion fails, and further tests check init methods, size and capacity figures.
 * assertClosesItsSessions wraps calls whose session cleanup is checked, on success and on failure.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CInstanceSize;
import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;

/** Validating a launch request, launching from a template, init methods and capacity. */
public class LaunchTest extends StandInTest {

    @Test
    public void validateAcceptsAGoodRequestAndTheSentinels() throws Exception {
        // A folder given by path and a network given by name are accepted.
        provider.validateLaunchInstanceConfiguration(launchRequest("v-ok", "folderName", "Projects/Alpha", "network", "VM Network"));
        // The sentinel host drs-flag and the sentinel datastore flag_for_null_value pass
        // validation as choices.
        provider.validateLaunchInstanceConfiguration(launchRequest("v-ok", "hosts", new String[]{"drs-flag"}, "datastoreNames", new String[]{"flag_for_null_value"}));
        // Under location pool, hosts takes the sentinel only-a-flag, the datastore may be a pod,
        // and an empty diskType is accepted.
        provider.validateLaunchInstanceConfiguration(launchRequest("v-ok", "location", "pool", "hosts", new String[]{"only-a-flag"}, "datastoreNames", new String[]{"DC0_POD0"}, "diskType", ""));
    }

    @Test
    public void validateRejectsWhatItChecks() {
        // Each row holds the expected code followed by override pairs; only the THICK row has two
        // pairs, diskType THICK and diskSize 5000. Memory 514 fails, and disk sizes 4 and 10 fail
        // with different codes.
        Object[][] cases = {
                {"EI_14_W000330", "cpuCount", 0}, {"EI_14_W000331", "memory", 514}, {"EI_14_W000332", "diskSize", 4},
                {"EI_14_W000339", "diskSize", 10}, {"EI_14_W000336", "hostname", "bad_name"}, {"EI_14_W000338", "templateName", "tpl-none"},
                {"EI_14_W000340", "diskType", "SPARSE"}, {"EI_14_W000342", "cluster", "DC0_C9"}, {"EI_14_W000344", "hosts", new String[]{"DC0_C0_H9"}},
                {"EI_14_W000347", "datastoreNames", new String[]{"NoDS"}}, {"EI_14_W000348", "diskType", "THICK", "diskSize", 5000},
                {"EI_14_W000349", "folderName", "Projects/None"}, {"EI_14_W000350", "network", "no-such-network"},
        };
        for (Object[] c : cases) {
            // copyOfRange drops the code at index 0, so a row {code, "memory", 514} becomes the
            // overrides memory, 514.
            assertFails((String) c[0], () -> provider.validateLaunchInstanceConfiguration(launchRequest("v-bad", Arrays.copyOfRange(c, 1, c.length))));
        }
        // Under location pool, an unknown pool name fails with its own code, distinct from the one
        // for an unknown host under location host.
        assertFails("EI_14_W000345", () -> provider.validateLaunchInstanceConfiguration(launchRequest("v-bad", "location", "pool", "hosts", new String[]{"NoPool"})));
    }

    @Test
    public void launchClonesIntoARunningCustomizedVm() throws Exception {
        // network is given as a port-group ID here rather than a name, and THICK disks with 4 CPUs
        // and 4096 memory override the base request.
        F2CInstance instance = provider.launchInstance(launchRequest("l-static", "folderName", "Projects/Alpha", "network", "dvportgroup-14", "cpuCount", 4, "memory", 4096, "diskType", "THICK"));
        // The finally block terminates the VM even when an assertion fails, so later tests do not
        // meet a leftover l-static.
        try {
            assertEquals("l-static", instance.getName());
            assertEquals("poweredOn", instance.getInstanceStatus());
            assertEquals("DC0_C0_H1", instance.getHostId());
            assertEquals("Projects/Alpha", instance.getFolder());
            assertEquals(4, instance.getCpu());
            assertEquals(4096, instance.getMemory());
            // The static address from the base request is read back through a fresh getF2CInstance
            // call.
            assertEquals("10.0.0.15", provider.getF2CInstance(req("instanceId", instance.getInstanceId())).getLocalIP());
            List<F2CDisk> disks = provider.getVmF2CDisks(req("instanceId", instance.getInstanceId()));
            // Disk sizes summed across the VM equal the requested diskSize of 20, and every disk
            // has the requested THICK type.
            assertEquals(20, disks.stream().mapToLong(F2CDisk::getSize).sum());
            assertTrue(disks.stream().allMatch(d -> "THICK".equals(d.getDiskType())));
        } finally {
            terminate(instance);
        }
    }

    @Test
    public void launchNamesFromUserdataAndWaitsForDhcp() throws Exception {
        // The userdata is Base64-encoded JSON; the VM name joins cluster_name, cluster_role_name
        // and server_id with two hyphens, giving web--app--17.
        String userdata = Base64.getEncoder().encodeToString("{\"cluster_name\":\"web\",\"cluster_role_name\":\"app\",\"server_id\":17}".getBytes());
        // vmName is null, so the name must come from userdata; ip is set to dhcp instead of a
        // static address.
        F2CInstance instance = provider.launchInstance(launchRequest(null, "hostname", "app-1", "ip", "dhcp", "userdata", userdata,
                "location", "pool", "hosts", new String[]{"DC0_C0_RP1_A"}, "datastoreNames", new String[]{"DC0_POD0"}));
        try {
            assertEquals("web--app--17", instance.getName());
            // The address must lie in 192.168 and be the only entry in the address list.
            assertTrue(instance.getLocalIP(), instance.getLocalIP().startsWith("192.168."));
            assertEquals(Arrays.asList(instance.getLocalIP()), instance.getIpArray());
        } finally {
            terminate(instance);
        }
        // With no vmName and no userdata, the name falls back to i- plus eight hex digits.
        F2CInstance unnamed = provider.launchInstance(launchRequest(null, "hostname", "app-2", "hosts", new String[]{"drs-flag"}, "datastoreNames", new String[]{"flag_for_null_value"}));
        // Terminated before the assertion, so a failed match does not leave the VM behind.
        terminate(unnamed);
        assertTrue(unnamed.getName(), unnamed.getName().matches("i-[0-9a-f]{8}"));
    }

    @Test
    public void launchRejectsMissingInputs() {
        // Each row holds a code, a field and its value: a blank ip, a blank or badly formed
        // hostname, and a blank mask or gateway each make launchInstance itself fail.
        Object[][] cases = {{"EI_14_W000315", "ip", ""}, {"EI_14_W000316", "hostname", ""}, {"EI_14_W000317", "hostname", "-bad-"},
                {"EI_14_W000318", "mask", ""}, {"EI_14_W000319", "gateway", ""}};
        for (Object[] c : cases) {
            assertFails((String) c[0], () -> provider.launchInstance(launchRequest("l-bad", c[1], c[2])));
        }
    }

    @Test
    public void supportedInitMethodsFollowTheGuestOs() throws Throwable {
        // A Linux template supports two init methods, address allocation and hostname, and the
        // call must log out of every session it opened.
        assertClosesItsSessions(() -> assertEquals(Arrays.asList(InitMethod.ALLOCATE_IP, InitMethod.SET_HOSTNAME), provider.getSupportedInitMethod(req("templateName", "tpl-centos7"))));
        // A Windows template offers four methods, and one fewer when changePasswordPolicy is
        // changGuestUserPwd.
        assertEquals(4, provider.getSupportedInitMethod(req("templateName", "tpl-win2016")).size());
        assertEquals(3, provider.getSupportedInitMethod(req("templateName", "tpl-win2016", "changePasswordPolicy", "changGuestUserPwd")).size());
        String noSpecs = CREDENTIAL.replace("\"useCustomSpec\":true", "\"useCustomSpec\":false");
        // With useCustomSpec false, the request carries only the rebuilt credential, and the
        // answer is null rather than an empty list.
        assertNull(provider.getSupportedInitMethod(GSON.toJson(java.util.Collections.singletonMap("credential", noSpecs))));
    }

    @Test
    public void instanceSizeAndCapacity() throws Throwable {
        // disk is diskSize plus baseDisk, 20 + 16 = 36, and mem is memory divided by 1024, 4096 /
        // 1024 = 4.
        F2CInstanceSize size = provider.getInstanceSizeInfo(req("cpuCount", 2, "memory", 4096, "diskSize", 20, "baseDisk", 16));
        assertEquals(36, size.getDisk());
        assertEquals(4, size.getMem());
        // With the sentinel host drs-flag, capacity spans more than one host and is reported in
        // GHz.
        F2CCapacity cluster = provider.getCapacity(req("cluster", "DC0_C0", "location", "host", "hosts", new String[]{"drs-flag"}, "datastoreNames", new String[]{"flag_for_null_value"}));
        assertEquals("GHz", cluster.getCpuUnit());
        // Three times one host's 16 * 2294 MHz, in integer GHz: 110112 / 1024 = 107, with the
        // fraction dropped.
        assertEquals(3 * 16 * 2294 / 1024, cluster.getCpuTotal());
        assertEquals(3500, cluster.getStorageTotal());
        // The used and unused storage percentages sum to 100.
        assertEquals(100 - cluster.getStorageUsedPercentage(), cluster.getStorageUnUsedPercentage());
        // A single named host reports CPU in MHz and storage of 2000 for the pod, against 3500 in
        // the sentinel case.
        F2CCapacity host = provider.getCapacity(req("cluster", "DC0_C0", "location", "host", "hosts", new String[]{"DC0_C0_H0"}, "datastoreNames", new String[]{"DC0_POD0"}));
        assertEquals("MHz", host.getCpuUnit());
        assertEquals(16 * 2294, host.getCpuTotal());
        assertEquals(2000, host.getStorageTotal());
        // An unknown cluster throws, and every session opened before the throw must still be
        // closed.
        assertClosesItsSessions(() -> assertFails("EI_14_W000414", () -> provider.getCapacity(req("cluster", "DC0_C9"))));
    }
}
