// Stand-in for VMware vCenter, over the govmomi simulator (Debian's golang-github-vmware-govmomi-dev).
// The plug-in's tests and example talk to it through yavijava 6.0.05; a real vCenter cannot be had here.
// This file: settings, the inventory, the mends that let yavijava 6.0 read the simulator, and the
// HTTPS server on loopback. soap.go adds the SOAP methods the simulator lacks, model.go keeps guests,
// usage and storage figures in step, guest.go plays each VM's guest.
package main

import (
	"bytes"
	"context"
	"crypto/tls"
	"flag"
	"fmt"
	"io"
	"log"
	"net"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/signal"
	"reflect"
	"regexp"
	"sort"
	"strconv"
	"strings"
	"syscall"
	"time"

	"github.com/vmware/govmomi/find"
	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

// settings, from flags or the environment
var (
	listenHost = "127.0.0.1"
	port       = envOr("VCSIM_PORT", "18443")
	user       = envOr("VCSIM_USER", "administrator")
	password   = envOr("VCSIM_PASSWORD", "vcsim-pass")
	guestUser  = envOr("VCSIM_GUEST_USER", "root")
	guestPass  = envOr("VCSIM_GUEST_PASSWORD", "guest-pass")
	alarmSpecs []string
)

func envOr(key, def string) string {
	if v := os.Getenv(key); v != "" {
		return v
	}
	return def
}

type listFlag []string

func (l *listFlag) String() string     { return strings.Join(*l, ";") }
func (l *listFlag) Set(v string) error { *l = append(*l, v); return nil }

func main() {
	var alarms listFlag
	flag.StringVar(&port, "port", port, "HTTPS port on 127.0.0.1 (env VCSIM_PORT)")
	flag.StringVar(&user, "user", user, "login user (env VCSIM_USER)")
	flag.StringVar(&password, "password", password, "login password (env VCSIM_PASSWORD)")
	flag.StringVar(&guestUser, "guest-user", guestUser, "guest account user (env VCSIM_GUEST_USER)")
	flag.StringVar(&guestPass, "guest-password", guestPass, "guest account password (env VCSIM_GUEST_PASSWORD)")
	flag.Var(&alarms, "alarm", `triggered alarm "NAME:ENTITY:red|yellow|green", repeatable (env VCSIM_ALARMS, ';'-separated)`)
	flag.Parse()
	for _, a := range strings.Split(os.Getenv("VCSIM_ALARMS"), ";") {
		if strings.TrimSpace(a) != "" {
			alarmSpecs = append(alarmSpecs, strings.TrimSpace(a))
		}
	}
	alarmSpecs = append(alarmSpecs, alarms...)
	httpsPort := mustAtoi(port)
	if l, err := net.Listen("tcp", net.JoinHostPort(listenHost, port)); err != nil {
		log.Fatal(err) // before the simulator makes its datastore directories
	} else {
		l.Close()
	}

	// yavijava 6.0 knows none of the 6.5 managers: leave them out of the service content.
	content := vpxContent()
	model := simulator.VPX()
	model.ServiceContent = content
	model.Datacenter = 1
	model.Cluster = 2     // DC0_C0 (DRS on), DC0_C1 (DRS off)
	model.ClusterHost = 3 // DC0_Cn_H0..H2
	model.Host = 1        // standalone DC0_H0
	model.Pool = 1        // DC0_Cn_RP1 under each cluster's root pool
	model.Datastore = 2   // LocalDS_0, LocalDS_1 on every host
	model.Pod = 1         // DC0_POD0
	model.Portgroup = 1   // DVS0 with DC0_DVPG0 and its uplink port group
	model.Machine = 2     // two powered-on VMs per standalone host and cluster
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()
	fail := func(what string, err error) { // the simulator's directories go too
		model.Remove()
		removeDirs()
		log.Fatal(what, err)
	}

	ctx := context.Background()
	c, err := vim25.NewClient(ctx, model.Service)
	if err != nil {
		fail("client: ", err)
	}
	if err := buildInventory(ctx, c); err != nil {
		fail("inventory: ", err)
	}
	if err := addAlarms(ctx, c, alarmSpecs); err != nil {
		fail("alarms: ", err)
	}

	model.Service.TLS = new(tls.Config)
	model.Service.Listen = &url.URL{Host: listenHost + ":" + port, User: url.UserPassword(user, password)}
	server := model.Service.NewServer()
	defer server.Close()
	// the server runs already; no client knows of it before start.sh sees /sdk answer
	standin := &standIn{inner: server.Config.Handler}
	server.Config.Handler = standin

	om := simulator.Map.OptionManager()
	om.Setting = append(om.Setting,
		&types.OptionValue{Key: "VirtualCenter.FQDN", Value: listenHost},
		&types.OptionValue{Key: "WebService.Ports.https", Value: int32(httpsPort)},
	)
	refresh()

	log.Printf("vCenter stand-in serving https://%s:%s/sdk (user %s)", listenHost, port, user)
	stop := make(chan os.Signal, 1)
	signal.Notify(stop, syscall.SIGINT, syscall.SIGTERM)
	<-stop
	log.Print("stopping")
	removeDirs() // the deferred calls remove the rest
}

func mustAtoi(s string) int {
	n, err := strconv.Atoi(s)
	if err != nil {
		log.Fatalf("bad port %q", s)
	}
	return n
}

// vpxContent is the simulator's vCenter 6.5 service content without what vSphere 6.0 lacks.
func vpxContent() types.ServiceContent {
	sc := simulator.VPX().ServiceContent
	sc.VStorageObjectManager = nil
	sc.HostSpecManager = nil
	sc.CryptoManager = nil
	sc.HealthUpdateManager = nil
	sc.FailoverClusterConfigurator = nil
	sc.FailoverClusterManager = nil
	return sc
}

// Inventory names built here, beside those of the simulator's VPX model.
const (
	podDatastore  = "PodDS_0"
	hostDatastore = "HostDS_0"
	folderTop     = "Projects"
	folderNested  = "Alpha"
	poolNested    = "DC0_C0_RP1_A"
)

var extraDirs []string // the directories of the datastores made here

func removeDirs() {
	for _, dir := range extraDirs {
		_ = os.RemoveAll(dir)
	}
}

type templateDef struct {
	name, guestID, fullName string
	diskGB                  int64
	tools                   bool
}

var templates = []templateDef{
	{"tpl-centos7", "centos7_64Guest", "CentOS 7 (64-bit)", 16, true},
	{"tpl-win2016", "windows9Server64Guest", "Microsoft Windows Server 2016 (64-bit)", 40, true},
	{"tpl-notools", "otherLinux64Guest", "Other Linux (64-bit)", 8, false},
}

func buildInventory(ctx context.Context, c *vim25.Client) error {
	finder := find.NewFinder(c, true)
	dc, err := finder.Datacenter(ctx, "DC0")
	if err != nil {
		return err
	}
	finder.SetDatacenter(dc)
	folders, err := dc.Folders(ctx)
	if err != nil {
		return err
	}

	// hosts: more room than the simulator's 4 GB / 2 cores, varied a little
	hosts := simulator.Map.All("HostSystem")
	sort.Slice(hosts, func(i, j int) bool { return hosts[i].Entity().Name < hosts[j].Entity().Name })
	for i, e := range hosts {
		h := e.(*simulator.HostSystem)
		scrub(reflect.ValueOf(&h.HostSystem))
		gb := int64(64 + 32*(i%3))
		hw := *h.Summary.Hardware
		hw.MemorySize, hw.NumCpuPkgs, hw.NumCpuCores, hw.NumCpuThreads = gb<<30, 2, 16, 32
		h.Summary.Hardware = &hw
		info := *h.Hardware
		info.MemorySize = hw.MemorySize
		info.CpuInfo.NumCpuPackages, info.CpuInfo.NumCpuCores, info.CpuInfo.NumCpuThreads = 2, 16, 32
		h.Hardware = &info
	}

	// clusters: DC0_C0 DRS on, fully automated; DC0_C1 DRS off
	for _, e := range simulator.Map.All("ClusterComputeResource") {
		cl := e.(*simulator.ClusterComputeResource)
		on := cl.Name == "DC0_C0"
		drs := types.ClusterDrsConfigInfo{
			Enabled:                   types.NewBool(on),
			EnableVmBehaviorOverrides: types.NewBool(true),
			DefaultVmBehavior:         types.DrsBehaviorFullyAutomated,
			VmotionRate:               3,
		}
		if !on {
			drs.DefaultVmBehavior = types.DrsBehaviorManual
		}
		cl.Configuration = types.ClusterConfigInfo{
			DasConfig: types.ClusterDasConfigInfo{Enabled: types.NewBool(false)},
			DrsConfig: drs,
		}
		cl.ConfigurationEx = &types.ClusterConfigInfoEx{
			DasConfig: types.ClusterDasConfigInfo{Enabled: types.NewBool(false)},
			DrsConfig: drs,
		}
	}
	for _, e := range simulator.Map.All("ComputeResource") {
		e.(*mo.ComputeResource).ConfigurationEx = &types.ComputeResourceConfigInfo{VmSwapPlacement: "vmDirectory"}
	}

	// nested pool DC0_C0_RP1/DC0_C0_RP1_A
	rp1, err := finder.ResourcePool(ctx, "/DC0/host/DC0_C0/Resources/DC0_C0_RP1")
	if err != nil {
		return err
	}
	if _, err = rp1.Create(ctx, poolNested, types.DefaultResourceConfigSpec()); err != nil {
		return err
	}

	// a further datastore, mounted on every host, inside the storage pod
	podDir, err := os.MkdirTemp("", "govcsim-DC0-"+podDatastore+"-")
	if err != nil {
		return err
	}
	extraDirs = append(extraDirs, podDir)
	var podDS *object.Datastore
	hostList, err := finder.HostSystemList(ctx, "*/*")
	if err != nil {
		return err
	}
	for _, h := range hostList {
		dss, err := h.ConfigManager().DatastoreSystem(ctx)
		if err != nil {
			return err
		}
		if podDS, err = dss.CreateLocalDatastore(ctx, podDatastore, podDir); err != nil {
			return err
		}
	}
	pod := simulator.Map.Any("StoragePod").(*simulator.StoragePod)
	task, err := object.NewFolder(c, pod.Self).MoveInto(ctx, []types.ManagedObjectReference{podDS.Reference()})
	if err == nil {
		err = task.Wait(ctx)
	}
	if err != nil {
		return err
	}
	// a datastore of the standalone host alone, in no cluster
	hostDir, err := os.MkdirTemp("", "govcsim-DC0-"+hostDatastore+"-")
	if err != nil {
		return err
	}
	extraDirs = append(extraDirs, hostDir)
	for _, h := range hostList {
		if h.Name() == "DC0_H0" {
			dss, err := h.ConfigManager().DatastoreSystem(ctx)
			if err == nil {
				_, err = dss.CreateLocalDatastore(ctx, hostDatastore, hostDir)
			}
			if err != nil {
				return err
			}
		}
	}
	mendDatastores()

	// the DVS names its uplink port group; port groups are early binding
	for _, e := range simulator.Map.All("DistributedVirtualPortgroup") {
		pg := e.(*simulator.DistributedVirtualPortgroup)
		pg.Config.Type = string(types.DistributedVirtualPortgroupPortgroupTypeEarlyBinding)
		if strings.Contains(pg.Name, "-DVUplinks") {
			dvs := simulator.Map.Get(*pg.Config.DistributedVirtualSwitch).(*simulator.DistributedVirtualSwitch)
			dvs.Config.GetDVSConfigInfo().UplinkPortgroup = []types.ManagedObjectReference{pg.Self}
		}
	}

	// nested VM folders: vm/Projects/Alpha, with one of the VMs in it
	top, err := folders.VmFolder.CreateFolder(ctx, folderTop)
	if err != nil {
		return err
	}
	nested, err := top.CreateFolder(ctx, folderNested)
	if err != nil {
		return err
	}
	vm, err := finder.VirtualMachine(ctx, "DC0_C0_RP0_VM1")
	if err != nil {
		return err
	}
	if task, err = nested.MoveInto(ctx, []types.ManagedObjectReference{vm.Reference()}); err == nil {
		err = task.Wait(ctx)
	}
	if err != nil {
		return err
	}
	for _, e := range simulator.Map.All("VirtualMachine") {
		v := e.(*simulator.VirtualMachine)
		v.Config.GuestId = "otherLinux64Guest"
		v.Config.GuestFullName = "Other Linux (64-bit)"
		v.Config.Tools.ToolsVersion = toolsVersion
		v.Config.Hardware.MemoryMB, v.Summary.Config.MemorySizeMB = 1024, 1024
	}

	// templates, each with a thin disk on LocalDS_0 and a NIC on "VM Network" (connected by hand)
	pool, err := finder.ResourcePool(ctx, "/DC0/host/DC0_C0/Resources")
	if err != nil {
		return err
	}
	host, err := finder.HostSystem(ctx, "DC0_C0_H0")
	if err != nil {
		return err
	}
	network, err := finder.Network(ctx, "VM Network")
	if err != nil {
		return err
	}
	backing, err := network.EthernetCardBackingInfo(ctx)
	if err != nil {
		return err
	}
	for _, t := range templates {
		var devices object.VirtualDeviceList
		scsi, _ := devices.CreateSCSIController("pvscsi")
		devices = append(devices, scsi)
		disk := devices.CreateDisk(scsi.(types.BaseVirtualController), types.ManagedObjectReference{}, "[LocalDS_0] "+t.name+"/"+t.name+".vmdk")
		disk.CapacityInKB = t.diskGB << 20
		disk.CapacityInBytes = t.diskGB << 30
		disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo).ThinProvisioned = types.NewBool(true)
		nic, _ := devices.CreateEthernetCard("vmxnet3", backing)
		// not connected at power-on: a clone's guest gets its address once its NIC is connected
		nic.GetVirtualDevice().Connectable = &types.VirtualDeviceConnectInfo{AllowGuestControl: true}
		devices = append(devices, disk, nic)
		spec := types.VirtualMachineConfigSpec{
			Name: t.name, GuestId: t.guestID, NumCPUs: 2, MemoryMB: 2048,
			Annotation: "template " + t.fullName,
			Files:      &types.VirtualMachineFileInfo{VmPathName: "[LocalDS_0]"},
		}
		if spec.DeviceChange, err = devices.ConfigSpec(types.VirtualDeviceConfigSpecOperationAdd); err != nil {
			return err
		}
		for _, d := range spec.DeviceChange {
			if _, ok := d.GetVirtualDeviceConfigSpec().Device.(*types.VirtualDisk); ok {
				d.GetVirtualDeviceConfigSpec().FileOperation = types.VirtualDeviceConfigSpecFileOperationCreate
			}
		}
		task, err := folders.VmFolder.CreateVM(ctx, spec, pool, host)
		if err != nil {
			return err
		}
		info, err := task.WaitForResult(ctx, nil)
		if err != nil {
			return err
		}
		ref := info.Result.(types.ManagedObjectReference)
		v := simulator.Map.Get(ref).(*simulator.VirtualMachine)
		v.Config.GuestFullName = t.fullName
		if t.tools {
			v.Config.Tools.ToolsVersion = toolsVersion
		}
		if err = object.NewVirtualMachine(c, ref).MarkAsTemplate(ctx); err != nil {
			return err
		}
	}
	return nil
}

// newerFields: fields of vSphere 6.5 and later, by type, that the simulator fills in and that
// yavijava 6.0 cannot read (NoSuchFieldException); scrub clears them.
var newerFields = map[string][]string{
	"HostConfigInfo":       {"DeploymentInfo", "GraphicsConfig"},
	"HostProtocolEndpoint": {"Type"},
	"HostScsiDisk":         {"ScsiDiskType"},
	"HostVmfsVolume":       {"ScsiDiskType"},
	"IoFilterInfo":         {"Type"},
}

func scrub(v reflect.Value) {
	switch v.Kind() {
	case reflect.Ptr, reflect.Interface:
		if !v.IsNil() {
			scrub(v.Elem())
		}
	case reflect.Slice:
		for i := 0; i < v.Len(); i++ {
			scrub(v.Index(i))
		}
	case reflect.Struct:
		for _, name := range newerFields[v.Type().Name()] {
			if f := v.FieldByName(name); f.CanSet() {
				f.Set(reflect.Zero(f.Type()))
			}
		}
		for i := 0; i < v.NumField(); i++ {
			if v.Type().Field(i).IsExported() {
				scrub(v.Field(i))
			}
		}
	}
}

// mendDatastores: the simulator makes one Datastore object per host mount and keeps only the last;
// give each datastore all its hosts, and its folder each child once.
func mendDatastores() {
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		ds.Host = nil
		for _, h := range simulator.Map.All("HostSystem") {
			host := h.(*simulator.HostSystem)
			for _, ref := range host.Datastore {
				if ref == ds.Self {
					ds.Host = append(ds.Host, types.DatastoreHostMount{Key: host.Self, MountInfo: types.HostMountInfo{
						Path: ds.Info.GetDatastoreInfo().Url, AccessMode: string(types.HostMountModeReadWrite),
						Mounted: types.NewBool(true), Accessible: types.NewBool(true)}})
				}
			}
		}
	}
	for _, kind := range []string{"Folder", "StoragePod", "Datacenter"} {
		for _, e := range simulator.Map.All(kind) {
			switch f := e.(type) {
			case *simulator.Folder:
				f.ChildEntity = uniq(f.ChildEntity)
			case *simulator.StoragePod:
				f.ChildEntity = uniq(f.ChildEntity)
			case *simulator.Datacenter:
				f.Datastore = uniq(f.Datastore)
			}
		}
	}
}

func uniq(refs []types.ManagedObjectReference) []types.ManagedObjectReference {
	seen := map[types.ManagedObjectReference]bool{}
	var out []types.ManagedObjectReference
	for _, r := range refs {
		if !seen[r] {
			seen[r] = true
			out = append(out, r)
		}
	}
	return out
}

// standIn wraps the simulator's handler: it answers the methods soap.go adds, serves guest file
// transfers, and mends the responses for yavijava.
type standIn struct {
	inner http.Handler
}

// yavijava reads the first "type" attribute of an element as its class: the managed-object type
// must come before xsi:type="ManagedObjectReference".
var morAttrs = regexp.MustCompile(`(\s[A-Za-z-]+:type="ManagedObjectReference")(\s+type="[^"]*")`)

func (s *standIn) ServeHTTP(w http.ResponseWriter, r *http.Request) {
	if strings.HasPrefix(r.URL.Path, guestFilePath) {
		serveGuestFile(w, r)
		return
	}
	if r.Method != http.MethodPost || !strings.HasPrefix(r.URL.Path, "/sdk") {
		s.inner.ServeHTTP(w, r)
		return
	}
	body, err := io.ReadAll(r.Body)
	if err != nil {
		http.Error(w, err.Error(), http.StatusBadRequest)
		return
	}
	name := ""
	method, err := simulator.UnmarshalBody(typeFunc, body)
	if err == nil {
		name = method.Name
	}
	rec := httptest.NewRecorder()
	if h, ok := added[name]; ok && r.URL.Path == "/sdk" {
		serveAdded(s, rec, r, method, h)
	} else {
		r.Body = io.NopCloser(bytes.NewReader(body))
		s.inner.ServeHTTP(rec, r)
	}
	if mutates(name) {
		refresh()
	}
	for k, v := range rec.Header() {
		w.Header()[k] = v
	}
	out := fillQuickStats(morAttrs.ReplaceAll(rec.Body.Bytes(), []byte("$2$1")))
	w.Header().Set("Content-Length", strconv.Itoa(len(out)))
	w.WriteHeader(rec.Code)
	_, _ = w.Write(out)
}

// A VM's quick statistics are Integers in yavijava and 0 in vCenter when the VM is off; the
// simulator leaves zeros out. Put them back.
var (
	vmQuickStats = regexp.MustCompile(`(?s)(<quickStats>|:type="VirtualMachineQuickStats">)(.*?)(</quickStats>|</val>)`)
	zeroStats    = []string{"overallCpuUsage", "overallCpuDemand", "guestMemoryUsage", "hostMemoryUsage", "uptimeSeconds"}
)

func fillQuickStats(body []byte) []byte {
	return vmQuickStats.ReplaceAllFunc(body, func(m []byte) []byte {
		if !bytes.Contains(m, []byte("<guestHeartbeatStatus>")) {
			return m // a host's
		}
		sub := vmQuickStats.FindSubmatchIndex(m)
		var add []byte
		for _, f := range zeroStats {
			if !bytes.Contains(m, []byte("<"+f+">")) {
				add = append(add, "<"+f+">0</"+f+">"...)
			}
		}
		return append(append(append([]byte{}, m[:sub[3]]...), add...), m[sub[3]:]...)
	})
}

// mutates: whether a call may change what refresh() keeps in step.
func mutates(name string) bool {
	for _, p := range []string{"Retrieve", "Continue", "WaitFor", "CheckFor", "Query", "Find", "Current", "Login", "Logout", "SetLocale", "Fetch", "Acquire", "Validate", "ListProcesses"} {
		if strings.HasPrefix(name, p) {
			return false
		}
	}
	return name != ""
}

// now is the stand-in's clock, one place for events, alarms and guests.
func now() time.Time { return time.Now() }

func init() {
	log.SetFlags(log.LstdFlags)
	log.SetPrefix(fmt.Sprintf("vcsim[%d] ", os.Getpid()))
}
