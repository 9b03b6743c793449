/*
 * Tests the provider's disk calls on one VM that is launched before the class and terminated after
 * it. The tests share that VM, so disks added or grown by one test stay for the others, whose
 * order is not fixed. find picks the boot disk by its file name, or any disk by id. The tests read
 * the boot disk as thin and persistent on LocalDS_1. Bad requests are checked through assertFails
 * against the error code each should raise.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.plugin.vsphere.model.VsphereDatastore;
import com.bralelor.plugin.vsphere.utils.VsphereClient;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.Request;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Listing, adding and growing disks, their types, modes and datastores. */
public class DiskTest extends StandInTest {
    private static F2CInstance vm;

    @BeforeClass
    public static void launchOne() throws Exception {
        // The name gives the boot disk a path ending in "/disk-1.vmdk", which find relies on.
        vm = launch("disk-1");
    }

    @AfterClass
    public static void terminateIt() throws Exception {
        terminate(vm);
    }

    private static String disks(Object... disks) {
        // Both resourceId and instanceId carry the instance id; disks is the array of field maps.
        return req("resourceId", vm.getInstanceId(), "instanceId", vm.getInstanceId(), "disks", disks);
    }

    private static Map<String, Object> disk(Object... fields) {
        Map<String, Object> map = new java.util.HashMap<>();
        // Fields alternate key and value; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return map;
    }

    /** The VM's disk with this id, or its boot disk (the template's) for null. */
    private static F2CDisk find(String diskId, boolean withFolder) throws Exception {
        return provider.getVmF2CDisks(req("instanceId", vm.getInstanceId()), withFolder).stream()
                .filter(d -> diskId == null ? d.getPath().endsWith("/disk-1.vmdk") : diskId.equals(d.getDiskId())).findFirst().get();
    }

    @Test
    public void getVmF2CDisksWithAndWithoutFolder() throws Exception {
        F2CDisk boot = find(null, true);
        // At least 16, since enlargeVolume or editDisk may already have grown the boot disk.
        assertTrue(boot.getSize() >= 16);
        assertEquals("LocalDS_1", boot.getDatastoreName());
        assertEquals("THIN", boot.getDiskType());
        assertEquals("persistent", boot.getDiskMode());
        // A VM directly in the datacenter's VM folder has folder "" with folders on, and null with
        // them off.
        assertEquals("", boot.getFolder());
        assertNull(find(null, false).getFolder());
        // The list over all VMs must include a disk of this VM.
        assertTrue(provider.getF2CDiskList(sdk(Request.class)).stream().anyMatch(d -> vm.getInstanceId().equals(d.getInstanceUuid())));
    }

    @Test
    public void createVolumeReturnsTheNewDisks() throws Exception {
        List<F2CDisk> added = provider.createVolume(disks(
                disk("size", 3, "diskType", "THICK", "diskMode", "independent_persistent", "datastoreName", "LocalDS_0"),
                disk("size", 2, "diskType", "THICK_LAZY_ZEROED", "datastoreName", VsphereClient.FLAG_FOR_NULL_VALUE)));
        assertEquals(2, added.size());
        assertEquals("LocalDS_0", added.get(0).getDatastoreName());
        assertEquals("THICK", added.get(0).getDiskType());
        assertEquals("independent_persistent", added.get(0).getDiskMode());
        assertEquals("LocalDS_1", added.get(1).getDatastoreName());
        assertEquals("THICK_LAZY_ZEROED", added.get(1).getDiskType());
        assertEquals(3, added.get(0).getSize());
        // For a given disk, the first entry is that disk's current mode.
        List<Map<String, String>> mode = provider.getDiskMode(req("instanceId", vm.getInstanceId(), "diskId", added.get(0).getDiskId()));
        assertEquals("independent_persistent", mode.get(0).get("value"));
        assertEquals("THICK", provider.getDiskType(req("instanceId", vm.getInstanceId(), "diskId", added.get(0).getDiskId())).get(0).get("value"));
    }

    @Test
    public void editDiskAddsAndGrows() throws Exception {
        F2CDisk boot = find(null, false);
        int before = provider.getVmF2CDisks(req("instanceId", vm.getInstanceId())).size();
        // The first entry only grows the boot disk to 30; the second adds a 1 GB disk, so exactly
        // one disk is new.
        provider.editDisk(disks(disk("diskId", boot.getDiskId(), "size", 30, "datastoreName", VsphereClient.FLAG_FOR_NULL_VALUE),
                disk("size", 1, "datastoreName", "LocalDS_1")));
        List<F2CDisk> after = provider.getVmF2CDisks(req("instanceId", vm.getInstanceId()));
        assertEquals(30, find(boot.getDiskId(), false).getSize());
        assertEquals(before + 1, after.size());
    }

    @Test
    public void editDiskRejectsBadRequests() {
        // An empty disk list, an unknown resource, an unknown datastore and a missing datastore
        // each raise their code. The last two share one code.
        assertFails("EI_14_W000308", () -> provider.editDisk(disks()));
        assertFails("EI_14_E000307", () -> provider.editDisk(req("resourceId", "no-such-uuid", "disks", new Object[]{disk("size", 1)})));
        assertFails("EI_14_E000311", () -> provider.editDisk(disks(disk("size", 1, "datastoreName", "NoDS"))));
        assertFails("EI_14_E000311", () -> provider.editDisk(disks(disk("size", 1))));
    }

    @Test
    public void enlargeVolume() throws Exception {
        F2CDisk disk = find(null, false);
        // Asks for 2 GB more than the current size, for example 16 to 18.
        String request = req("resourceId", vm.getInstanceId(), "instanceId", vm.getInstanceId(), "diskId", disk.getDiskId(), "size", disk.getSize() + 2);
        assertTrue(provider.enlargeVolume(request));
        assertEquals(disk.getSize() + 2, find(disk.getDiskId(), false).getSize());
        // A size below the current one is refused.
        assertFails("EI_14_E000420", () -> provider.enlargeVolume(req("resourceId", vm.getInstanceId(), "instanceId", vm.getInstanceId(), "diskId", disk.getDiskId(), "size", 1)));
    }

    @Test
    public void diskTypeAndModeChoices() throws Exception {
        // Without a disk, all three types are offered, and independent_persistent comes first
        // among the modes.
        assertEquals(3, provider.getDiskType(req()).size());
        assertEquals("independent_persistent", provider.getDiskMode(req()).get(0).get("value"));
        String bootId = find(null, false).getDiskId();
        // With a disk, its current type comes first; an unknown disk id and an unknown instance
        // raise their codes.
        assertEquals("THIN", provider.getDiskType(req("instanceId", vm.getInstanceId(), "diskId", bootId)).get(0).get("value"));
        assertFails("EI_14_E000371", () -> provider.getDiskType(req("instanceId", vm.getInstanceId(), "diskId", "999")));
        assertFails("EI_14_E000373", () -> provider.getDiskMode(req("instanceId", "no-such-uuid", "diskId", bootId)));
    }

    @Test
    public void getDatastoresByVm() throws Exception {
        String bootId = find(null, false).getDiskId();
        List<VsphereDatastore> forDisk = provider.getDatastoresByVm(req("instanceId", vm.getInstanceId(), "diskId", bootId));
        // For a disk, the list is the FLAG_FOR_NULL_VALUE choice followed by that disk's
        // datastore.
        assertEquals(VsphereClient.FLAG_FOR_NULL_VALUE, forDisk.get(0).getName());
        assertEquals("LocalDS_1", forDisk.get(1).getName());
        assertEquals(2, forDisk.size());
        assertTrue(provider.getDatastoresByVm(req("instanceId", vm.getInstanceId())).size() >= 2);
        assertFails("EI_14_E000366", () -> provider.getDatastoresByVm(req("instanceId", "no-such-uuid")));
    }
}
