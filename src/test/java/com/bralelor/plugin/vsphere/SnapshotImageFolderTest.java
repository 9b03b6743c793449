/*
 * Exercises snapshots, images made from a VM, and workspace folders, using a VM snap-1 that is
 * launched before the tests and terminated after them. The snapshot helper puts that VM's
 * instanceId in front of every snapshot request, so snapshot() alone lists its snapshots. The
 * folder test creates a two-level workspace under Projects and deletes it, checking paths and
 * session cleanup.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.model.CreateImageRequest;
import com.bralelor.sdk.model.DeleteImageRequest;
import com.bralelor.sdk.model.F2CFolder;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.Request;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Snapshots, templates made from instances, and workspace folders. */
public class SnapshotImageFolderTest extends StandInTest {
    private static F2CInstance vm;

    @BeforeClass
    public static void launchOne() throws Exception {
        vm = launch("snap-1");
    }

    @AfterClass
    public static void terminateIt() throws Exception {
        terminate(vm);
    }

    /**
     * Copies the pairs after the two instanceId slots, so snapshot("snapshotName", "s2") becomes
     * instanceId, the VM's ID, snapshotName, s2: four elements.
     */
    private static String snapshot(Object... fields) {
        Object[] all = new Object[fields.length + 2];
        all[0] = "instanceId";
        all[1] = vm.getInstanceId();
        System.arraycopy(fields, 0, all, 2, fields.length);
        return req(all);
    }

    @Test
    public void snapshotTreeRevertAndDelete() throws Exception {
        assertTrue(provider.createSnapshot(snapshot("snapshotName", "s1", "description", "first")));
        // s2 is taken while s1 is current and becomes s1's child, as the parent check below shows.
        assertTrue(provider.createSnapshot(snapshot("snapshotName", "s2")));
        List<F2CSnapshot> snapshots = provider.getVmF2CSnapshots(snapshot());
        assertEquals(2, snapshots.size());
        // The list puts the parent first, so index 0 is s1 and index 1 is s2.
        assertEquals("first", snapshots.get(0).getDescription());
        assertEquals(snapshots.get(0).getSnapshotId(), snapshots.get(1).getParentId());
        // Reverting to the parent and then deleting the child leaves one snapshot.
        assertTrue(provider.revertToSnapshot(snapshot("snapshotId", snapshots.get(0).getSnapshotId())));
        assertTrue(provider.deleteSnapshot(snapshot("snapshotId", snapshots.get(1).getSnapshotId())));
        assertEquals(1, provider.getVmF2CSnapshots(snapshot()).size());
        // An unknown snapshot ID and an unknown VM each throw with their own code.
        assertFails("EI_14_E000409", () -> provider.revertToSnapshot(snapshot("snapshotId", "snapshot-0")));
        assertFails("EI_14_E000407", () -> provider.getVmF2CSnapshots(req("instanceId", "no-such-uuid")));
    }

    @Test
    public void createListAndDeleteImage() throws Exception {
        F2CImage image = provider.createImage(sdk(CreateImageRequest.class, "instanceId", vm.getInstanceId(), "imageName", "img-snap", "imageDescription", "made in a test"));
        // The image ID is its name, and deleteImage below takes that name as imageId.
        assertEquals("img-snap", image.getId());
        assertEquals("made in a test", image.getDescription());
        assertEquals("CentOS 7 (64-bit)", image.getOs());
        assertEquals("DC0", image.getRegion());
        List<String> names = provider.getF2CImages(sdk(Request.class)).stream().map(F2CImage::getName).collect(Collectors.toList());
        // getF2CImages returns images sorted by name.
        assertEquals(names.stream().sorted().collect(Collectors.toList()), names);
        assertTrue(names.contains("img-snap"));
        assertTrue(provider.deleteImage(sdk(DeleteImageRequest.class, "imageId", "img-snap")));
        assertFalse(provider.getF2CImages(sdk(Request.class)).stream().anyMatch(i -> "img-snap".equals(i.getName())));
        // A blank name of a single space is rejected, and so is a request with no instanceId.
        assertFails("EI_14_W000382", () -> provider.createImage(sdk(CreateImageRequest.class, "instanceId", vm.getInstanceId(), "imageName", " ")));
        assertFails("EI_14_W000381", () -> provider.createImage(sdk(CreateImageRequest.class, "imageName", "x")));
    }

    @Test
    public void createAndDeleteWorkspaceFolders() throws Throwable {
        // The UUID of Projects comes from getF2CFolders, and the new workspace is made under it.
        String projects = provider.getF2CFolders(req()).stream().filter(f -> f.getName().equals("Projects")).findFirst().get().getUuid();
        F2CFolder ws = provider.createWorkspaceFolder(req("preFolderUuid", projects, "workspaceName", "ws"));
        F2CFolder nested = provider.createWorkspaceFolder(req("preFolderUuid", ws.getUuid(), "workspaceName", "team"));
        // Nested folders show as full paths from the root, and the listed UUID matches the one
        // returned at creation.
        assertTrue(provider.getF2CFolders(req()).stream().anyMatch(f -> f.getName().equals("Projects/ws/team") && f.getUuid().equals(nested.getUuid())));
        // Deleting ws removes team with it.
        provider.deleteWorkspaceFolder(req("folderUuid", ws.getUuid()));
        assertFalse(provider.getF2CFolders(req()).stream().anyMatch(f -> f.getName().startsWith("Projects/ws")));
        // Deleting a folder that is already gone does not throw and still closes its sessions.
        assertClosesItsSessions(() -> provider.deleteWorkspaceFolder(req("folderUuid", ws.getUuid())));
        // Creating under an unknown parent throws and still closes its sessions.
        assertClosesItsSessions(() -> assertFails("EI_14_E000357", () -> provider.createWorkspaceFolder(req("preFolderUuid", "folder-0", "workspaceName", "x"))));
    }
}
