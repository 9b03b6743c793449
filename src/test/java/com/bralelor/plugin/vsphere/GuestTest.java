/*
 * Tests the guest calls on one VM launched for the class; scripts write into a temporary file that
 * written() reads back. script() builds the shared request: /bin/sh as root with GUEST_PASSWORD, a
 * 30-second timeout and the Base64 script, followed by extra pairs. The cases cover exit codes,
 * login failures, password policies, placeholder filling, and the console URL and ticket. Each
 * test overwrites the same file, so a check reads only what its own script just wrote.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.model.F2CInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.*;

/** Scripts run in the guest (the stand-in runs them on this machine) and console tickets. */
public class GuestTest extends StandInTest {
    private static F2CInstance vm;
    private static File out;

    @BeforeClass
    public static void launchOne() throws Exception {
        vm = launch("guest-1");
        // Shared by all tests and deleted after the class.
        out = File.createTempFile("guest", ".txt");
    }

    @AfterClass
    public static void terminateIt() throws Exception {
        terminate(vm);
        out.delete();
    }

    /** A guest script request: the script (Base64) and the given pairs. */
    private static String script(String script, Object... fields) {
        Object[] base = {"resourceId", vm.getInstanceId(), "programPath", "/bin/sh", "loginUser", "root", "imageLoginPassword", GUEST_PASSWORD,
                "timeoutSeconds", 30, "script", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8))};
        Object[] all = new Object[base.length + fields.length];
        System.arraycopy(base, 0, all, 0, base.length);
        // Extra pairs follow the base ones in the same alternating key/value form.
        System.arraycopy(fields, 0, all, base.length, fields.length);
        return req(all);
    }

    private static String written() throws Exception {
        // trim drops the newline that echo adds.
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void executeScriptFailsOnExitCodeAndLogin() throws Exception {
        provider.executeScript(script("echo ran > " + out));
        assertEquals("ran", written());
        // A nonzero exit and a wrong image password raise the same code.
        assertFails("EI_14_E000395", () -> provider.executeScript(script("exit 3")));
        assertFails("EI_14_E000395", () -> provider.executeScript(script("true", "imageLoginPassword", "wrong")));
        // With the changeTemplateUserPwd policy, the run succeeds on loginPassword even though the
        // image password is wrong.
        provider.executeScript(script("echo policy > " + out, "imageLoginPassword", "wrong", "loginPassword", GUEST_PASSWORD, "changePasswordPolicy", "changeTemplateUserPwd"));
        assertEquals("policy", written());
    }

    @Test
    public void executeScriptWithResult() throws Exception {
        // Addressed by vmName rather than resourceId, and returns the output: $((6 * 7)) prints
        // 42.
        String result = provider.executeScriptWithResult(req("vmName", "guest-1", "programPath", "/bin/sh", "arguments", "echo $((6 * 7))",
                "vmUserName", "root", "vmPassword", GUEST_PASSWORD));
        assertEquals("42", result.trim());
    }

    @Test
    public void allocateIpFillsThePlaceholders() throws Exception {
        provider.allocateIp(script("echo @[NEW_IP] @[NET_MASK] @[NET_GATEWAY] @[NET_DEVICE] @[NET_TYPE] @[DNS1]/@[DNS2] > " + out,
                "ip", "10.1.1.5", "mask", "255.0.0.0", "gateway", "10.1.1.1", "networkDevice", "eth0", "networkType", "static", "dns1", "8.8.8.8"));
        assertEquals("10.1.1.5 255.0.0.0 10.1.1.1 eth0 static 8.8.8.8/", written());
        // A blank script is refused with its own code.
        assertFails("EI_14_W000396", () -> provider.allocateIp(req("resourceId", vm.getInstanceId(), "script", " ")));
    }

    @Test
    public void resetPassword() throws Exception {
        // Single quotes keep $ and the backslash literal. The placeholders fill as user root, new
        // loginPassword and old GUEST_PASSWORD.
        provider.resetPassword(script("printf '%s' '@[LOGIN_USER]:@[NEW_PASSWORD]:@[OLD_PASSWORD]' > " + out, "loginPassword", "n$w\\pw"));
        assertEquals("root:n$w\\pw:" + GUEST_PASSWORD, written());
        // With changGuestUserPwd (spelled as the code expects), @[LOGIN_USER] becomes the
        // guestUser.
        provider.resetPassword(script("echo @[LOGIN_USER] > " + out, "loginPassword", "x", "changePasswordPolicy", "changGuestUserPwd", "guestUser", "alice"));
        assertEquals("alice", written());
        // the run fails, but the new password already works: done
        provider.resetPassword(script("exit 1", "loginPassword", GUEST_PASSWORD));
        // Here the run fails and the new password does not work, so the call fails.
        assertFails("EI_14_E000401", () -> provider.resetPassword(script("exit 1", "loginPassword", "other")));
        // A missing loginPassword, and changGuestUserPwd without a guestUser, each raise their
        // code.
        assertFails("EI_14_W000398", () -> provider.resetPassword(script("true")));
        assertFails("EI_14_W000400", () -> provider.resetPassword(script("true", "loginPassword", "x", "changePasswordPolicy", "changGuestUserPwd")));
    }

    @Test
    public void resetHostnameAndAddDomain() throws Exception {
        provider.resetHostname(script("echo @[HOSTNAME] > " + out, "hostname", "host-9"));
        assertEquals("host-9", written());
        provider.addDomain(script("echo @[DOMAIN] @[DOMAIN_USER] @[OU_PATH] > " + out, "domainName", "corp.local", "domainUserName", "admin"));
        // @[OU_PATH] has no value in the request and stays as written.
        assertEquals("corp.local admin @[OU_PATH]", written());
    }

    @Test
    public void consoleUrlAndWebmksTicket() throws Throwable {
        String url = provider.getRemoteConsoleUrl(req("resourceId", vm.getInstanceId()));
        // The URL carries a ticket before "@", the port from VCSIM_PORT (18443 by default) and the
        // VM's moid.
        assertTrue(url, url.matches("vmrc://clone:[^@]+@127\\.0\\.0\\.1:" + env("VCSIM_PORT", "18443") + "/\\?moid=vm-\\d+"));
        // The ticket must be non-empty, and the call must close the sessions it opens.
        assertClosesItsSessions(() -> assertFalse(provider.getWebmksTicket(req("resourceId", vm.getInstanceId())).isEmpty()));
        // Unknown instances raise each call's own code.
        assertFails("EI_14_E000411", () -> provider.getRemoteConsoleUrl(req("resourceId", "no-such-uuid")));
        assertFails("EI_14_E000417", () -> provider.getWebmksTicket(req("resourceId", "no-such-uuid")));
    }
}
