package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.model.F2CInstance;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.function.ThrowingRunnable;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Calls the provider as the platform does, against the vCenter stand-in that stubs/vcsim/start.sh
 * started (same VCSIM_* settings).
 */
abstract class StandInTest {
    static final Gson GSON = new Gson();
    static final String CREDENTIAL = credential(env("VCSIM_PASSWORD", "vcsim-pass"));
    static final String GUEST_PASSWORD = env("VCSIM_GUEST_PASSWORD", "guest-pass");
    static final VsphereCloudprovider provider = new VsphereCloudprovider();

    static String env(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    static String credential(String password) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("vCenterIp", "127.0.0.1:" + env("VCSIM_PORT", "18443"));
        map.put("vUserName", env("VCSIM_USER", "administrator"));
        map.put("vPassword", password);
        map.put("useCustomSpec", true);
        return GSON.toJson(map);
    }

    /** A request JSON: the credential and the given field, value pairs. */
    static String req(Object... fields) {
        JsonObject json = new JsonObject();
        json.addProperty("credential", CREDENTIAL);
        for (int i = 0; i < fields.length; i += 2) {
            json.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
        }
        return json.toString();
    }

    static <T> T sdk(Class<T> type, Object... fields) {
        return GSON.fromJson(req(fields), type);
    }

    /** A launch of tpl-centos7 onto DC0_C0_H1 and LocalDS_1 with a static address; pairs override. */
    static String launchRequest(String name, Object... overrides) {
        Map<String, Object> map = new LinkedHashMap<>();
        Object[] base = {"templateName", "tpl-centos7", "cluster", "DC0_C0", "location", "host", "hosts", new String[]{"DC0_C0_H1"},
                "datastoreNames", new String[]{"LocalDS_1"}, "cpuCount", 2, "memory", 2048, "diskSize", 20, "diskType", "THIN",
                "vmName", name, "hostname", name, "ip", "10.0.0.15", "mask", "255.255.255.0", "gateway", "10.0.0.1"};
        for (Object[] pairs : new Object[][]{base, overrides}) {
            for (int i = 0; i < pairs.length; i += 2) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return req(map.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray());
    }

    static F2CInstance launch(String name) throws PluginException {
        return provider.launchInstance(launchRequest(name));
    }

    static void terminate(F2CInstance instance) throws PluginException {
        if (instance != null) {
            provider.terminateInstance(sdk(com.bralelor.sdk.model.TerminateInstanceRequest.class, "instanceId", instance.getInstanceId()));
        }
    }

    /** Sessions open on the stand-in, not counting the one that asks. */
    static int openSessions() throws PluginException {
        com.bralelor.plugin.vsphere.utils.VsphereClient client = sdk(com.bralelor.plugin.vsphere.model.request.VsphereBaseRequest.class).getVsphereClient();
        try {
            return client.getSi().getSessionManager().getSessionList().length - 1;
        } finally {
            client.closeConnection();
        }
    }

    /** Fails unless the call logs out of every session that it opened. */
    static void assertClosesItsSessions(ThrowingRunnable call) throws Throwable {
        int before = openSessions();
        call.run();
        assertEquals(before, openSessions());
    }

    /** Fails unless the call fails with a PluginException whose message names the code. */
    static void assertFails(String code, ThrowingRunnable call) {
        PluginException e = assertThrows(PluginException.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(code));
    }
}
