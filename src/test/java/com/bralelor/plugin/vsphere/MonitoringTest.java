/*
 * Checks the reporting calls: host and datastore summaries, datastore metrics, performance
 * metrics, events and alarms. One VM, mon-1, is launched before the tests and terminated after
 * them; it gives a host a running VM, a target for perf metrics, and launch events to find.
 * launchedAt is read just before that launch and marks the start of the window the event test
 * queries.
 */
package com.bralelor.plugin.vsphere;

import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.GetEventsRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.Request;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Host, datastore, performance, event and alarm reports. */
public class MonitoringTest extends StandInTest {
    private static F2CInstance vm;
    private static long launchedAt;

    @BeforeClass
    public static void launchOne() throws Exception {
        // Read before the launch, so every launch event falls at or after it.
        launchedAt = System.currentTimeMillis();
        vm = launch("mon-1");
    }

    @AfterClass
    public static void terminateIt() throws Exception {
        terminate(vm);
    }

    @Test
    public void getF2CHosts() throws Exception {
        List<F2CHost> hosts = provider.getF2CHosts(sdk(Request.class));
        assertEquals(7, hosts.size());
        // DC0_C0_H1 is where the default launch request places mon-1, so it counts at least one VM
        // and some memory in use.
        F2CHost host = hosts.stream().filter(h -> "DC0_C0_H1".equals(h.getHostName())).findFirst().get();
        assertEquals("DC0", host.getDataCenterName());
        assertEquals("DC0_C0", host.getClusterName());
        assertEquals("connected", host.getStatus());
        // The CPU total is 16 * 2294 = 36704 MHz.
        assertEquals(16 * 2294, host.getCpuMHzTotal());
        assertTrue(host.getVmCount() >= 1 && host.getMemoryUsed() > 0 && host.getMemoryUsed() < host.getMemoryTotal());
        // DC0_H0, a host outside any cluster, reports a null cluster name.
        assertNull(hosts.stream().filter(h -> "DC0_H0".equals(h.getHostName())).findFirst().get().getClusterName());
    }

    @Test
    public void getF2CDataStoresByClusterThenTheRest() throws Exception {
        List<F2CDataStore> datastores = provider.getF2CDataStores(sdk(Request.class));
        // Datastores listed under clusters come first, and those with no cluster come last.
        assertEquals("DC0_C0", datastores.get(0).getClusterName());
        // LocalDS_0 appears twice, so entries are not deduplicated by name.
        assertEquals(2, datastores.stream().filter(d -> "LocalDS_0".equals(d.getDataStoreName())).count());
        F2CDataStore rest = datastores.get(datastores.size() - 1);
        assertEquals("HostDS_0", rest.getDataStoreName());
        assertNull(rest.getClusterName());
        // lastUpdate holds a positive timestamp.
        assertTrue(rest.getLastUpdate() > 0);
        assertEquals(7, datastores.size());
        F2CDatastoreMetric metric = provider.getF2CDatastoreMetrics(sdk(GetMetricsRequest.class)).stream()
                .filter(m -> "LocalDS_1".equals(m.getDataStoreName())).findFirst().get();
        assertEquals(1000, metric.getCapacity());
        // A capacity of 1000 splits exactly into used plus free.
        assertEquals(metric.getCapacity(), metric.getUsed() + metric.getFree());
    }

    @Test
    public void getF2CPerfMetricList() throws Exception {
        // The same VM ID is passed twice with a limit of 1; eight metrics come back, and the first
        // is cpu.usage for that VM.
        GetMetricsRequest request = sdk(GetMetricsRequest.class, "hosts", new String[]{vm.getInstanceId(), vm.getInstanceId()}, "meticLimitOneRequest", 1);
        List<F2CEntityPerfMetric> metrics = provider.getF2CPerfMetricList(request);
        assertEquals(8, metrics.size());
        assertEquals(vm.getInstanceId(), metrics.get(0).getEntityId());
        assertEquals("cpu.usage", metrics.get(0).getMetricName());
        // cpu.usage is a percentage from 0 to 100.
        assertTrue(metrics.get(0).getMetricValue() >= 0 && metrics.get(0).getMetricValue() <= 100);
        // With no hosts given, the call returns null instead of an empty list.
        assertNull(provider.getF2CPerfMetricList(sdk(GetMetricsRequest.class)));
    }

    @Test
    public void getF2CEventListByLevelAndTime() throws Exception {
        GetEventsRequest request = sdk(GetEventsRequest.class, "eventLevels", Arrays.asList("info"),
                "startTimeInMillis", launchedAt, "endTimeInMillis", System.currentTimeMillis() + 60000);
        List<F2CEvent> events = provider.getF2CEventList(request);
        assertTrue(events.stream().anyMatch(e -> "mon-1".equals(e.getResourceName()) && e.getMessage() != null));
        // Every event must be at info level and no earlier than launchedAt, with 1000 ms of slack.
        assertTrue(events.stream().allMatch(e -> "info".equals(e.getLevel()) && e.getTime() >= launchedAt - 1000));
        // Moves the window to one to two hours before the launch, where no event may be found.
        request.setEndTimeInMillis(launchedAt - 3600000);
        request.setStartTimeInMillis(launchedAt - 7200000);
        assertTrue(provider.getF2CEventList(request).isEmpty());
    }

    @Test
    public void getF2CAlarmListNamesTheTriggeredAlarm() throws Exception {
        List<F2CAlarm> alarms = provider.getF2CAlarmList(sdk(Request.class));
        // Exactly one alarm is triggered: High CPU on host DC0_C0_H0, in red.
        assertEquals(1, alarms.size());
        assertEquals("High CPU", alarms.get(0).getAlarmName());
        assertEquals("DC0_C0_H0", alarms.get(0).getEntityName());
        assertEquals("red", alarms.get(0).getStatus());
    }
}
