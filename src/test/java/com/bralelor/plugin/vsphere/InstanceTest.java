/*
 * Exercises instance reads and operations against one VM, which launchOne launches from the
 * default launch request before any test runs and terminateIt removes after all tests, shared
 * through the static vm field. Requests are JSON built by the inherited req and sdk helpers,
 * passed either as strings or parsed by GSON into the SDK request types. Tests change the shared
 * VM's power state, name and size, so each test leaves it powered on and named inst-1 for
 * whichever test JUnit runs next.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.model.EditInstanceRequest;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.ShutdownOSRequest;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Reading and operating instances. */
public class InstanceTest extends StandInTest {
    /**
     * Set once in launchOne; if that launch throws, it stays null and terminate skips it.
     */
    private static F2CInstance vm;

    @BeforeClass
    public static void launchOne() throws Exception {
        vm = launch("inst-1");
    }

    @AfterClass
    public static void terminateIt() throws Exception {
        terminate(vm);
    }

    private static String id() {
        // Every lookup below targets the shared VM through this JSON, which carries the credential
        // plus instanceId.
        return req("instanceId", vm.getInstanceId());
    }

    @Test
    public void getF2CInstance() throws Exception {
        F2CInstance instance = provider.getF2CInstance(id());
        assertEquals("inst-1", instance.getName());
        assertEquals("CentOS 7 (64-bit)", instance.getOs());
        assertEquals("DC0", instance.getRegion());
        assertEquals("DC0_C0", instance.getZone());
        // The default launch request names no folder, so this VM reports an empty folder string
        // rather than null.
        assertEquals("", instance.getFolder());
        // An unknown UUID yields null, not a PluginException.
        assertNull(provider.getF2CInstance(req("instanceId", "no-such-uuid")));
    }

    @Test
    public void getF2CInstancesLeavesOutTemplates() throws Exception {
        assertTrue(provider.getF2CInstances(req()).stream().anyMatch(i -> "inst-1".equals(i.getName())));
        // Names starting tpl- are the templates listed in InventoryTest, and none may appear among
        // instances.
        assertFalse(provider.getF2CInstances(req()).stream().anyMatch(i -> i.getName().startsWith("tpl-")));
    }

    @Test
    public void powerOffAndOnAndGuestReboot() throws Exception {
        assertTrue(provider.rebootInstance(GSON.fromJson(id(), RebootOSRequest.class)));
        assertTrue(provider.stopInstance(GSON.fromJson(id(), StopInstanceRequest.class)));
        assertEquals("poweredOff", provider.getF2CInstance(id()).getInstanceStatus());
        // A guest reboot is refused while the VM is powered off, so the order stop, reboot, start
        // matters here.
        assertFails("EI_14_E000325", () -> provider.rebootInstance(GSON.fromJson(id(), RebootOSRequest.class)));
        assertEquals("poweredOn", provider.startInstance(GSON.fromJson(id(), StartInstanceRequest.class)).getInstanceStatus());
        // Guest shutdown is checked only after a start; the final start leaves the VM powered on
        // for later tests.
        assertTrue(provider.shutdownInstance(GSON.fromJson(id(), ShutdownOSRequest.class)));
        assertEquals("poweredOn", provider.startInstance(GSON.fromJson(id(), StartInstanceRequest.class)).getInstanceStatus());
    }

    @Test
    public void editInstanceName() throws Exception {
        assertTrue(provider.editInstanceName(sdk(EditInstanceRequest.class, "instanceId", vm.getInstanceId(), "instanceName", "inst-renamed")));
        assertEquals("inst-renamed", provider.getF2CInstance(id()).getName());
        // Restores the name, because getF2CInstance and getF2CInstancesLeavesOutTemplates expect
        // inst-1 and JUnit sets no method order.
        provider.editInstanceName(sdk(EditInstanceRequest.class, "instanceId", vm.getInstanceId(), "instanceName", "inst-1"));
        assertFails("EI_14_E000323", () -> provider.editInstanceName(sdk(EditInstanceRequest.class, "instanceId", "no-such-uuid", "instanceName", "x")));
    }

    @Test
    public void allocateResource() throws Exception {
        // Type vm resizes CPU and memory; the returned instance shows 4 and 8192 and is still
        // powered on.
        F2CInstance changed = provider.allocateResource(req("instanceId", vm.getInstanceId(), "cpu", 4, "memory", 8192), "vm");
        assertEquals(4, changed.getCpu());
        assertEquals(8192, changed.getMemory());
        assertEquals("poweredOn", changed.getInstanceStatus());
        // With type disk, the call returns null.
        assertNull(provider.allocateResource(req("instanceId", vm.getInstanceId(), "cpu", 1), "disk"));
    }

    @Test
    public void terminateInstance() throws Exception {
        F2CInstance other = launch("inst-2");
        TerminateInstanceRequest request = sdk(TerminateInstanceRequest.class, "instanceId", other.getInstanceId());
        assertTrue(provider.terminateInstance(request));
        assertNull(provider.getF2CInstance(req("instanceId", other.getInstanceId())));
        // A second terminate of the VM that is already gone still returns true, so a terminate can
        // be repeated.
        assertTrue(provider.terminateInstance(request));
    }
}
