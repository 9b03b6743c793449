// Stand-in for VMware vCenter, over the govmomi simulator: what a vCenter computes from its
// inventory, kept in step after every call that may change it. A VM's guest (VMware Tools, host
// name, addresses) follows its power state; usage figures add up from the running VMs to their
// hosts, clusters and resource pools; storage figures add up from the VMs' disks to datastores and
// storage pods. Also the alarms the stand-in is told about at start.
package main

import (
	"context"
	"fmt"
	"hash/fnv"
	"os"
	"path/filepath"
	"sort"
	"strings"
	"sync"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

const toolsVersion = 10304 // VMware Tools 10.3.4 in a VM that has them

// hypervisor's own use of a host, before any VM
const hostBaseCPU, hostBaseMemMB = 67, 1404

// datastoreGB: each datastore's size; the local directory behind it holds only the VMs' files.
var datastoreGB = map[string]int64{"LocalDS_0": 500, "LocalDS_1": 1000, podDatastore: 2000, hostDatastore: 200}

var (
	refreshMu sync.Mutex
	// what a guest last reported, kept while it is off: addresses per NIC key, host name
	lastIPs   = map[types.ManagedObjectReference]map[int32][]string{}
	lastHost  = map[types.ManagedObjectReference]string{}
	wasOn     = map[types.ManagedObjectReference]bool{}
	dhcpLease = map[string]string{} // address -> vm/nic holding it
)

type vmFigures struct {
	on             bool
	host, pool     *types.ManagedObjectReference
	cpuMHz, memMB  int32
	cpuRes, memRes int64 // reservations: MHz, MB
	datastores     []types.ManagedObjectReference
	committed      map[types.ManagedObjectReference]int64
	uncommitted    map[types.ManagedObjectReference]int64
}

func refresh() {
	refreshMu.Lock()
	defer refreshMu.Unlock()

	dsByName := map[string]*simulator.Datastore{}
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		dsByName[ds.Name] = ds
	}
	hostMHz := map[types.ManagedObjectReference]int32{}
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		hostMHz[h.Self] = h.Summary.Hardware.CpuMhz
	}

	figures := map[types.ManagedObjectReference]*vmFigures{}
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Config == nil || vm.Runtime.Host == nil {
				return // still being created
			}
			syncGuest(vm)
			figures[vm.Self] = vmStats(vm, hostMHz[*vm.Runtime.Host], dsByName)
		})
	}

	// hosts: the hypervisor's share plus their running VMs
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		simulator.Map.WithLock(h, func() {
			cpu, mem := int32(hostBaseCPU), int32(hostBaseMemMB)
			for _, ref := range h.Vm {
				if f := figures[ref]; f != nil && f.on {
					cpu += f.cpuMHz
					mem += f.memMB
				}
			}
			hw := h.Summary.Hardware
			q := &h.Summary.QuickStats
			q.OverallCpuUsage = min32(cpu, hw.CpuMhz*int32(hw.NumCpuCores))
			q.OverallMemoryUsage = min32(mem, int32(hw.MemorySize>>20))
			if h.Runtime.BootTime != nil {
				q.Uptime = int32(now().Sub(*h.Runtime.BootTime).Seconds())
			}
		})
	}

	// compute resources: totals of their hosts
	var crs []*mo.ComputeResource
	for _, e := range simulator.Map.All("ClusterComputeResource") {
		crs = append(crs, &e.(*simulator.ClusterComputeResource).ComputeResource)
	}
	for _, e := range simulator.Map.All("ComputeResource") {
		crs = append(crs, e.(*mo.ComputeResource))
	}
	for _, cr := range crs {
		var s types.ComputeResourceSummary
		for _, ref := range cr.Host {
			h, ok := simulator.Map.Get(ref).(*simulator.HostSystem)
			if !ok {
				continue
			}
			hw := h.Summary.Hardware
			s.NumHosts++
			s.TotalCpu += hw.CpuMhz * int32(hw.NumCpuCores)
			s.TotalMemory += hw.MemorySize
			s.NumCpuCores += hw.NumCpuCores
			s.NumCpuThreads += hw.NumCpuThreads
			if h.Runtime.ConnectionState == types.HostSystemConnectionStateConnected {
				s.NumEffectiveHosts++
				s.EffectiveCpu += hw.CpuMhz * int32(hw.NumCpuCores)
				s.EffectiveMemory += hw.MemorySize >> 20
			}
		}
		s.OverallStatus = types.ManagedEntityStatusGreen
		if sum := cr.Summary; sum != nil {
			base := sum.GetComputeResourceSummary()
			s.DynamicData = base.DynamicData
			*base = s
		}
		if cr.ResourcePool != nil {
			pool := simulator.Map.Get(*cr.ResourcePool).(*simulator.ResourcePool)
			poolFigures(pool, nil, int64(s.EffectiveCpu), s.EffectiveMemory<<20, figures)
		}
	}

	// datastores: their size less what the VMs' files take
	for _, ds := range dsByName {
		var used, uncommitted int64
		for _, f := range figures {
			used += f.committed[ds.Self]
			uncommitted += f.uncommitted[ds.Self]
		}
		var vms []types.ManagedObjectReference
		for ref, f := range figures {
			if simulator.FindReference(f.datastores, ds.Self) != nil {
				vms = append(vms, ref)
			}
		}
		sort.Slice(vms, func(i, j int) bool { return vms[i].Value < vms[j].Value })
		simulator.Map.WithLock(ds, func() {
			ds.Vm = vms
			gb, ok := datastoreGB[ds.Name]
			if !ok {
				gb = 1000
			}
			t := now()
			ds.Summary.Capacity = gb << 30
			ds.Summary.FreeSpace = ds.Summary.Capacity - used
			ds.Summary.Uncommitted = uncommitted
			ds.Summary.Type = "VMFS"
			info := ds.Info.GetDatastoreInfo()
			info.FreeSpace, info.MaxFileSize, info.MaxMemoryFileSize = ds.Summary.FreeSpace, ds.Summary.FreeSpace, ds.Summary.FreeSpace
			info.Timestamp = &t
		})
	}
	// networks: the hosts and VMs on each
	nets := map[types.ManagedObjectReference]*mo.Network{}
	for _, e := range simulator.Map.All("Network") {
		nets[e.Reference()] = e.(*mo.Network)
	}
	for _, e := range simulator.Map.All("DistributedVirtualPortgroup") {
		nets[e.Reference()] = &e.(*simulator.DistributedVirtualPortgroup).Network
	}
	hosts, vms := map[types.ManagedObjectReference][]types.ManagedObjectReference{}, map[types.ManagedObjectReference][]types.ManagedObjectReference{}
	for _, e := range simulator.Map.All("HostSystem") {
		for _, n := range e.(*simulator.HostSystem).Network {
			hosts[n] = append(hosts[n], e.Reference())
		}
	}
	for _, e := range simulator.Map.All("VirtualMachine") {
		for _, n := range uniq(e.(*simulator.VirtualMachine).Network) {
			vms[n] = append(vms[n], e.Reference())
		}
	}
	for ref, n := range nets {
		n.Host, n.Vm = hosts[ref], vms[ref]
	}
	for _, e := range simulator.Map.All("StoragePod") {
		pod := e.(*simulator.StoragePod)
		s := &types.StoragePodSummary{Name: pod.Name}
		for _, ref := range pod.ChildEntity {
			if ds, ok := simulator.Map.Get(ref).(*simulator.Datastore); ok {
				s.Capacity += ds.Summary.Capacity
				s.FreeSpace += ds.Summary.FreeSpace
			}
		}
		simulator.Map.WithLock(pod, func() { pod.Summary = s })
	}
}

func min32(a, b int32) int32 {
	if a < b {
		return a
	}
	return b
}

// poolFigures sets a pool's runtime usage (and its children's): what its running VMs reserve and
// use, what its child pools reserve, and what is left for VMs. Figures are MHz and bytes.
func poolFigures(pool *simulator.ResourcePool, parent *types.ResourcePoolRuntimeInfo, maxCPU, maxMem int64, figures map[types.ManagedObjectReference]*vmFigures) (cpuUsed, memUsed int64) {
	var rt types.ResourcePoolRuntimeInfo
	cfg := pool.Config
	if parent != nil {
		if l := cfg.CpuAllocation.Limit; l != nil && *l >= 0 {
			maxCPU = *l
		}
		if l := cfg.MemoryAllocation.Limit; l != nil && *l >= 0 {
			maxMem = *l << 20
		}
	}
	var vms []types.ManagedObjectReference
	for ref, f := range figures {
		if f.pool != nil && *f.pool == pool.Self {
			vms = append(vms, ref)
		}
	}
	sort.Slice(vms, func(i, j int) bool { return vms[i].Value < vms[j].Value })
	for _, ref := range vms {
		if f := figures[ref]; f != nil && f.on {
			rt.Cpu.ReservationUsedForVm += f.cpuRes
			rt.Memory.ReservationUsedForVm += f.memRes << 20
			rt.Cpu.OverallUsage += int64(f.cpuMHz)
			rt.Memory.OverallUsage += int64(f.memMB) << 20
		}
	}
	rt.Cpu.ReservationUsed, rt.Memory.ReservationUsed = rt.Cpu.ReservationUsedForVm, rt.Memory.ReservationUsedForVm
	rt.Cpu.MaxUsage, rt.Memory.MaxUsage = maxCPU, maxMem

	// what is unreserved here: the pool's own reservation (or, at the root, all of it) less
	// what is reserved in it, plus what an expandable pool may take from its parent
	free := func(u *types.ResourcePoolResourceUsage, alloc types.ResourceAllocationInfo, unit int64, parentFree int64) {
		own := u.MaxUsage
		if parent != nil {
			own = 0
			if alloc.Reservation != nil {
				own = *alloc.Reservation * unit
			}
			if alloc.ExpandableReservation != nil && *alloc.ExpandableReservation {
				own += parentFree
			}
		}
		if v := own - u.ReservationUsed; v > 0 {
			u.UnreservedForVm, u.UnreservedForPool = v, v
		} else {
			u.UnreservedForVm, u.UnreservedForPool = 0, 0
		}
	}
	var pCPU, pMem int64
	if parent != nil {
		pCPU, pMem = parent.Cpu.UnreservedForPool, parent.Memory.UnreservedForPool
	}
	// child pools reserve from this one
	for _, ref := range pool.ResourcePool.ResourcePool {
		if child, ok := simulator.Map.Get(ref).(*simulator.ResourcePool); ok {
			if r := child.Config.CpuAllocation.Reservation; r != nil {
				rt.Cpu.ReservationUsed += *r
			}
			if r := child.Config.MemoryAllocation.Reservation; r != nil {
				rt.Memory.ReservationUsed += *r << 20
			}
		}
	}
	free(&rt.Cpu, cfg.CpuAllocation, 1, pCPU)
	free(&rt.Memory, cfg.MemoryAllocation, 1<<20, pMem)
	for _, ref := range pool.ResourcePool.ResourcePool {
		if child, ok := simulator.Map.Get(ref).(*simulator.ResourcePool); ok {
			c, m := poolFigures(child, &rt, maxCPU, maxMem, figures)
			rt.Cpu.OverallUsage += c
			rt.Memory.OverallUsage += m
		}
	}
	rt.OverallStatus = types.ManagedEntityStatusGreen
	simulator.Map.WithLock(pool, func() {
		pool.Runtime, pool.Vm = rt, vms
		// each pool its own summary: the simulator's pools share one
		pool.Summary = &types.ResourcePoolSummary{Name: pool.Name, Config: pool.Config, Runtime: rt}
	})
	return rt.Cpu.OverallUsage, rt.Memory.OverallUsage
}

// syncGuest: the guest of vm (held locked) as VMware Tools would report it.
func syncGuest(vm *simulator.VirtualMachine) {
	installed := vm.Config.Tools != nil && vm.Config.Tools.ToolsVersion > 0
	running := installed && !vm.Config.Template && vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn
	old := vm.Guest
	if old == nil {
		old = &types.GuestInfo{}
	}
	g := &types.GuestInfo{
		GuestId:            vm.Config.GuestId,
		GuestFullName:      vm.Config.GuestFullName,
		GuestFamily:        guestFamily(vm.Config.GuestId),
		ToolsStatus:        types.VirtualMachineToolsStatusToolsNotInstalled,
		ToolsVersion:       "0",
		ToolsVersionStatus: string(types.VirtualMachineToolsVersionStatusGuestToolsNotInstalled),
		ToolsRunningStatus: string(types.VirtualMachineToolsRunningStatusGuestToolsNotRunning),
		GuestState:         "notRunning",
		Screen:             old.Screen,
	}
	if installed {
		g.ToolsVersion = fmt.Sprint(vm.Config.Tools.ToolsVersion)
		g.ToolsVersionStatus = string(types.VirtualMachineToolsVersionStatusGuestToolsCurrent)
		g.ToolsStatus = types.VirtualMachineToolsStatusToolsNotRunning
	}
	g.ToolsVersionStatus2 = g.ToolsVersionStatus
	if running {
		g.ToolsStatus = types.VirtualMachineToolsStatusToolsOk
		g.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsRunning)
		g.GuestState = "running"
	}
	// at power-on the devices marked "connect at power on" connect; at power-off all disconnect
	if on := vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn; wasOn[vm.Self] != on {
		wasOn[vm.Self] = on
		for _, d := range vm.Config.Hardware.Device {
			if c := d.GetVirtualDevice().Connectable; c != nil {
				cc := *c // unshared: the simulator's model VMs share one
				cc.Connected, cc.Status = on && c.StartConnected, "untried"
				if cc.Connected {
					cc.Status = "ok"
				}
				d.GetVirtualDevice().Connectable = &cc
			}
		}
	}
	if lastIPs[vm.Self] == nil {
		lastIPs[vm.Self] = map[int32][]string{}
	}
	if old.HostName != "" {
		lastHost[vm.Self] = old.HostName
	}
	for _, d := range vm.Config.Hardware.Device {
		card, ok := d.(types.BaseVirtualEthernetCard)
		if !ok {
			continue
		}
		nic := card.GetVirtualEthernetCard()
		var prev types.GuestNicInfo
		for _, n := range old.Net {
			if n.DeviceConfigId == nic.Key {
				prev = n
			}
		}
		if len(prev.IpAddress) > 0 { // reported by the guest, or set by a customization
			lastIPs[vm.Self][nic.Key] = prev.IpAddress
		}
		connected := nic.Connectable == nil || nic.Connectable.Connected
		n := types.GuestNicInfo{Network: nicNetwork(nic), MacAddress: nic.MacAddress, Connected: connected, DeviceConfigId: nic.Key}
		if running && connected {
			n.IpAddress = lastIPs[vm.Self][nic.Key]
			if len(n.IpAddress) == 0 {
				n.IpAddress = []string{dhcpAddress(vm, nic.Key)}
				lastIPs[vm.Self][nic.Key] = n.IpAddress
			}
			n.DnsConfig, n.IpConfig = prev.DnsConfig, prev.IpConfig
			if g.IpAddress == "" {
				g.IpAddress = n.IpAddress[0]
			}
		}
		g.Net = append(g.Net, n)
	}
	if running {
		g.HostName = lastHost[vm.Self]
		if g.HostName == "" {
			g.HostName = hostName(vm.Name)
		}
	}
	vm.Guest = g
	vm.Summary.Guest = &types.VirtualMachineGuestSummary{
		GuestId: g.GuestId, GuestFullName: g.GuestFullName, ToolsStatus: g.ToolsStatus,
		ToolsVersionStatus: g.ToolsVersionStatus, ToolsVersionStatus2: g.ToolsVersionStatus2,
		ToolsRunningStatus: g.ToolsRunningStatus, HostName: g.HostName, IpAddress: g.IpAddress,
	}
	vm.Summary.Config.GuestFullName = vm.Config.GuestFullName
	vm.Summary.Config.GuestId = vm.Config.GuestId
	vm.Summary.Config.Template = vm.Config.Template
	vm.Summary.Runtime.PowerState = vm.Runtime.PowerState
}

func guestFamily(id string) string {
	switch {
	case strings.HasPrefix(id, "win"):
		return string(types.VirtualMachineGuestOsFamilyWindowsGuest)
	case id == "" || strings.HasPrefix(id, "other") && !strings.Contains(id, "Linux"):
		return string(types.VirtualMachineGuestOsFamilyOtherGuestFamily)
	}
	return string(types.VirtualMachineGuestOsFamilyLinuxGuest)
}

func hostName(vmName string) string {
	b := []byte(strings.ToLower(vmName))
	for i, ch := range b {
		if !(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '-') {
			b[i] = '-'
		}
	}
	return strings.Trim(string(b), "-")
}

func nicNetwork(nic *types.VirtualEthernetCard) string {
	switch b := nic.Backing.(type) {
	case *types.VirtualEthernetCardNetworkBackingInfo:
		return b.DeviceName
	case *types.VirtualEthernetCardDistributedVirtualPortBackingInfo:
		for _, e := range simulator.Map.All("DistributedVirtualPortgroup") {
			if pg := e.(*simulator.DistributedVirtualPortgroup); pg.Key == b.Port.PortgroupKey {
				return pg.Name
			}
		}
	}
	return ""
}

// dhcpAddress: the address a DHCP server on 192.168.0.0/16 would lease to this NIC, one per NIC.
func dhcpAddress(vm *simulator.VirtualMachine, key int32) string {
	holder := fmt.Sprintf("%s/%d", vm.Config.InstanceUuid, key)
	h := fnv.New32a()
	_, _ = h.Write([]byte(holder))
	n := h.Sum32()
	for {
		ip := fmt.Sprintf("192.168.%d.%d", 1+n%254, 2+(n/254)%252)
		if who, taken := dhcpLease[ip]; !taken || who == holder {
			dhcpLease[ip] = holder
			return ip
		}
		n++
	}
}

// vmStats: a running VM's usage (a light load: 2 to 12 % of its vCPUs, by VM; its memory all
// backed by the host, a quarter of it active) and its disks' use of each datastore.
func vmStats(vm *simulator.VirtualMachine, hostMHz int32, dsByName map[string]*simulator.Datastore) *vmFigures {
	f := &vmFigures{on: vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn, host: vm.Runtime.Host, pool: vm.ResourcePool,
		committed: map[types.ManagedObjectReference]int64{}, uncommitted: map[types.ManagedObjectReference]int64{}}
	q := &vm.Summary.QuickStats
	*q = types.VirtualMachineQuickStats{GuestHeartbeatStatus: types.ManagedEntityStatusGray}
	if f.on {
		h := fnv.New32a()
		_, _ = h.Write([]byte(vm.Config.InstanceUuid))
		load := int32(2 + h.Sum32()%11)
		f.cpuMHz = vm.Config.Hardware.NumCPU * hostMHz * load / 100
		f.memMB = vm.Config.Hardware.MemoryMB
		q.OverallCpuUsage, q.OverallCpuDemand = f.cpuMHz, f.cpuMHz
		q.HostMemoryUsage, q.GuestMemoryUsage = f.memMB, f.memMB/4
		q.PrivateMemory, q.ConsumedOverheadMemory = f.memMB, 30
		q.StaticCpuEntitlement, q.StaticMemoryEntitlement = vm.Config.Hardware.NumCPU*hostMHz, f.memMB
		if vm.Runtime.BootTime != nil {
			q.UptimeSeconds = int32(now().Sub(*vm.Runtime.BootTime).Seconds())
		}
		if vm.Guest.ToolsRunningStatus == string(types.VirtualMachineToolsRunningStatusGuestToolsRunning) {
			q.GuestHeartbeatStatus = types.ManagedEntityStatusGreen
		}
		if a := vm.Config.CpuAllocation; a != nil && a.Reservation != nil {
			f.cpuRes = *a.Reservation
		}
		if a := vm.Config.MemoryAllocation; a != nil && a.Reservation != nil {
			f.memRes = *a.Reservation
		}
	}
	// disks: thick ones take their size, thin ones what their file holds
	var usage []types.VirtualMachineUsageOnDatastore
	for _, d := range vm.Config.Hardware.Device {
		disk, ok := d.(*types.VirtualDisk)
		if !ok {
			continue
		}
		b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo)
		if !ok {
			continue
		}
		var p object.DatastorePath
		if !p.FromString(b.FileName) || dsByName[p.Datastore] == nil {
			continue
		}
		ds := dsByName[p.Datastore]
		size := diskBytes(disk)
		used := size
		if b.ThinProvisioned != nil && *b.ThinProvisioned {
			used = 0
			if fi, err := os.Stat(filepath.Join(ds.Info.GetDatastoreInfo().Url, p.Path)); err == nil {
				used = fi.Size()
			}
		}
		f.committed[ds.Self] += used
		f.uncommitted[ds.Self] += size - used
	}
	// its datastores: the one of its files, and those of its disks
	var home object.DatastorePath
	var dss []types.ManagedObjectReference
	if home.FromString(vm.Config.Files.VmPathName) && dsByName[home.Datastore] != nil {
		dss = append(dss, dsByName[home.Datastore].Self)
	}
	for ref := range f.committed {
		dss = append(dss, ref)
	}
	if len(dss) > 2 {
		rest := dss[1:]
		sort.Slice(rest, func(i, j int) bool { return rest[i].Value < rest[j].Value })
	}
	vm.Datastore = uniq(dss)
	f.datastores = vm.Datastore
	var total types.VirtualMachineStorageSummary
	for _, ref := range vm.Datastore {
		u := types.VirtualMachineUsageOnDatastore{Datastore: ref, Committed: f.committed[ref], Uncommitted: f.uncommitted[ref], Unshared: f.committed[ref]}
		usage = append(usage, u)
		total.Committed += u.Committed
		total.Uncommitted += u.Uncommitted
		total.Unshared += u.Unshared
	}
	t := now()
	total.Timestamp = t
	vm.Storage = &types.VirtualMachineStorageInfo{PerDatastoreUsage: usage, Timestamp: t}
	vm.Summary.Storage = &total
	return f
}

// --- alarms ---

var alarms []*mo.Alarm

// addAlarms: each "NAME:ENTITY:STATUS" defines an alarm NAME on the root folder, triggered on the
// entity of that inventory name; its state shows on the entity and on each entity above it.
func addAlarms(ctx context.Context, c *vim25.Client, specs []string) error {
	content := c.ServiceContent
	root := content.RootFolder
	simulator.Map.Put(&mo.AlarmManager{Self: *content.AlarmManager})
	byName := map[string]*mo.Alarm{}
	alarms = nil
	for _, spec := range specs {
		parts := strings.Split(spec, ":")
		if len(parts) < 3 {
			return fmt.Errorf("alarm %q: want NAME:ENTITY:red|yellow|green", spec)
		}
		n := len(parts)
		name, entityName, status := strings.Join(parts[:n-2], ":"), parts[n-2], types.ManagedEntityStatus(parts[n-1])
		switch status {
		case types.ManagedEntityStatusRed, types.ManagedEntityStatusYellow, types.ManagedEntityStatusGreen:
		default:
			return fmt.Errorf("alarm %q: status must be red, yellow or green", spec)
		}
		var entity mo.Entity
		for _, e := range simulator.Map.All("") {
			if e.Entity().Name == entityName {
				entity = e
				break
			}
		}
		if entity == nil {
			return fmt.Errorf("alarm %q: no entity named %q", spec, entityName)
		}
		alarm := byName[name]
		if alarm == nil {
			alarm = &mo.Alarm{}
			alarm.Self = types.ManagedObjectReference{Type: "Alarm", Value: fmt.Sprintf("alarm-%d", len(alarms)+1)}
			t := now()
			alarm.Info = types.AlarmInfo{
				AlarmSpec: types.AlarmSpec{Name: name, Description: "Alarm " + name + ", given to the vCenter stand-in at start",
					Enabled: true, Expression: &types.OrAlarmExpression{}},
				Key: alarm.Self.Value, Alarm: alarm.Self, Entity: root, LastModifiedTime: t, LastModifiedUser: "VSPHERE.LOCAL\\Administrator",
			}
			simulator.Map.Put(alarm)
			byName[name] = alarm
			alarms = append(alarms, alarm)
		}
		ref := entity.Reference()
		state := types.AlarmState{Key: alarm.Self.Value + "." + ref.Value, Entity: ref, Alarm: alarm.Self,
			OverallStatus: status, Time: now(), Acknowledged: types.NewBool(false)}
		for e := entity; e != nil; {
			me := e.Entity()
			me.TriggeredAlarmState = append(me.TriggeredAlarmState, state)
			if worse(status, me.OverallStatus) {
				me.OverallStatus = status
			}
			if me.Parent == nil {
				break
			}
			e, _ = simulator.Map.Get(*me.Parent).(mo.Entity)
		}
		postAlarmEvent(ctx, c, alarm, entity, status)
	}
	return nil
}

func worse(a, b types.ManagedEntityStatus) bool {
	rank := map[types.ManagedEntityStatus]int{types.ManagedEntityStatusGray: 0, types.ManagedEntityStatusGreen: 1,
		types.ManagedEntityStatusYellow: 2, types.ManagedEntityStatusRed: 3}
	return rank[a] > rank[b]
}

func postAlarmEvent(ctx context.Context, c *vim25.Client, alarm *mo.Alarm, entity mo.Entity, status types.ManagedEntityStatus) {
	arg := types.ManagedEntityEventArgument{EntityEventArgument: types.EntityEventArgument{Name: entity.Entity().Name}, Entity: entity.Reference()}
	ev := &types.AlarmStatusChangedEvent{
		AlarmEvent: types.AlarmEvent{Alarm: types.AlarmEventArgument{EntityEventArgument: types.EntityEventArgument{Name: alarm.Info.Name}, Alarm: alarm.Self}},
		Source:     types.ManagedEntityEventArgument{EntityEventArgument: types.EntityEventArgument{Name: "Datacenters"}, Entity: alarm.Info.Entity},
		Entity:     arg, From: string(types.ManagedEntityStatusGreen), To: string(status),
	}
	if dc := datacenterOf(entity.Reference()); dc != nil {
		ev.Datacenter = &types.DatacenterEventArgument{EntityEventArgument: types.EntityEventArgument{Name: dc.Name}, Datacenter: dc.Self}
	}
	ev.FullFormattedMessage = fmt.Sprintf("Alarm '%s' on %s changed from Green to %s", alarm.Info.Name, entity.Entity().Name, strings.Title(string(status)))
	_, _ = methods.PostEvent(ctx, c, &types.PostEvent{This: *c.ServiceContent.EventManager, EventToPost: ev})
}
