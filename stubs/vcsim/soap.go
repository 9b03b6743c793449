// Stand-in for VMware vCenter, over the govmomi simulator: the SOAP methods the simulator lacks or
// gets wrong for the plug-in. Each call here is checked against the caller's session, and does its
// work through the simulator itself, as that caller, where the simulator can do it.
package main

import (
	"context"
	"crypto/rand"
	"encoding/hex"
	"fmt"
	"math"
	"net/http"
	"net/http/httptest"
	"net/url"
	"reflect"
	"sort"
	"strings"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
	"github.com/vmware/govmomi/vim25/xml"
)

// call is one SOAP request answered here.
type call struct {
	ctx context.Context
	m   *simulator.Method
	c   *vim25.Client // the simulator, as the caller
}

type handler func(*call) (interface{}, *soap.Fault)

var added map[string]handler

func init() {
	added = map[string]handler{
		"SetLocale":                     func(*call) (interface{}, *soap.Fault) { return &types.SetLocaleResponse{}, nil },
		"AcquireTicket":                 acquireTicket,
		"RebootGuest":                   rebootGuest,
		"CloneVM_Task":                  cloneVM,
		"ReconfigVM_Task":               reconfigVM,
		"UnregisterAndDestroy_Task":     unregisterAndDestroy,
		"GetResourceUsage":              getResourceUsage,
		"QueryConfigTarget":             queryConfigTarget,
		"QueryEvents":                   queryEvents,
		"ValidateCredentialsInGuest":    guestOp,
		"StartProgramInGuest":           guestOp,
		"ListProcessesInGuest":          guestOp,
		"InitiateFileTransferFromGuest": guestOp,
		"InitiateFileTransferToGuest":   guestOp,
	}
}

func typeFunc(name string) (reflect.Type, bool) {
	t, ok := types.TypeFunc()(name)
	if !ok {
		if i := strings.IndexByte(name, ':'); i >= 0 {
			t, ok = types.TypeFunc()(name[i+1:])
		}
	}
	return t, ok
}

// memTransport hands a request made here straight to the simulator's handler.
type memTransport struct {
	h      http.Handler
	remote string
}

func (t memTransport) RoundTrip(req *http.Request) (*http.Response, error) {
	req.RemoteAddr = t.remote
	rec := httptest.NewRecorder()
	t.h.ServeHTTP(rec, req)
	return rec.Result(), nil
}

// clientFor is a client of the simulator that carries the caller's session cookie.
func clientFor(inner http.Handler, r *http.Request) *vim25.Client {
	u := &url.URL{Scheme: "https", Host: r.Host, Path: "/sdk"}
	sc := soap.NewClient(u, true)
	sc.Client.Transport = memTransport{inner, r.RemoteAddr}
	if ck, err := r.Cookie(soap.SessionCookieName); err == nil {
		sc.Client.Jar.SetCookies(u, []*http.Cookie{{Name: ck.Name, Value: ck.Value}})
	}
	sc.UserAgent = r.UserAgent()
	return &vim25.Client{Client: sc, ServiceContent: simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance).Content, RoundTripper: sc}
}

func serveAdded(s *standIn, w http.ResponseWriter, r *http.Request, m *simulator.Method, h handler) {
	c := &call{ctx: context.Background(), m: m, c: clientFor(s.inner, r)}
	// every method here needs a session, as in vCenter
	if _, err := methods.CurrentTime(c.ctx, c.c, &types.CurrentTime{This: vim25.ServiceInstance}); err != nil {
		writeSOAP(w, nil, toFault(err))
		return
	}
	res, f := h(c)
	writeSOAP(w, res, f)
}

func fault(msg string, f types.BaseMethodFault) *soap.Fault { return simulator.Fault(msg, f) }

func toFault(err error) *soap.Fault {
	if soap.IsSoapFault(err) {
		return soap.ToSoapFault(err)
	}
	return fault(err.Error(), &types.SystemError{Reason: err.Error()})
}

// taskFault waits for nothing (simulator tasks run to the end before they answer) and gives
// the task's fault, if any.
func taskFault(ref types.ManagedObjectReference, err error) *soap.Fault {
	if err != nil {
		return toFault(err)
	}
	if t, ok := simulator.Map.Get(ref).(*simulator.Task); ok && t.Info.Error != nil {
		return fault(t.Info.Error.LocalizedMessage, t.Info.Error.Fault)
	}
	return nil
}

func failTask(ref types.ManagedObjectReference, f *soap.Fault) {
	mf, _ := f.Detail.Fault.(types.BaseMethodFault)
	if mf == nil {
		mf = &types.SystemError{Reason: f.String}
	}
	simulator.Map.Update(simulator.Map.Get(ref), []types.PropertyChange{
		{Name: "info.state", Val: types.TaskInfoStateError},
		{Name: "info.result", Val: nil},
		{Name: "info.error", Val: types.LocalizedMethodFault{Fault: mf, LocalizedMessage: f.String}},
	})
}

// SOAP encoding, as the simulator writes it
type soapEnvelope struct {
	XMLName xml.Name    `xml:"soapenv:Envelope"`
	Enc     string      `xml:"xmlns:soapenc,attr"`
	Env     string      `xml:"xmlns:soapenv,attr"`
	XSD     string      `xml:"xmlns:xsd,attr"`
	XSI     string      `xml:"xmlns:xsi,attr"`
	Body    interface{} `xml:"soapenv:Body"`
}

type soapResponse struct{ Res interface{} }

func (r soapResponse) MarshalXML(e *xml.Encoder, start xml.StartElement) error {
	name := reflect.TypeOf(r.Res).Elem().Name()
	if err := e.EncodeToken(start); err != nil {
		return err
	}
	if err := e.EncodeElement(r.Res, xml.StartElement{Name: xml.Name{Space: "urn:vim25", Local: name}}); err != nil {
		return err
	}
	return e.EncodeToken(start.End())
}

type soapFault struct {
	XMLName xml.Name `xml:"soapenv:Fault"`
	Code    string   `xml:"faultcode"`
	String  string   `xml:"faultstring"`
	Detail  struct {
		Fault faultDetail
	} `xml:"detail"`
}

type faultDetail struct{ Fault types.AnyType }

func (d faultDetail) MarshalXML(e *xml.Encoder, start xml.StartElement) error {
	kind := reflect.TypeOf(d.Fault).Elem().Name()
	start.Name.Local = kind + "Fault"
	start.Attr = append(start.Attr,
		xml.Attr{Name: xml.Name{Local: "xmlns"}, Value: "urn:vim25"},
		xml.Attr{Name: xml.Name{Local: "xsi:type"}, Value: kind})
	return e.EncodeElement(d.Fault, start)
}

func writeSOAP(w http.ResponseWriter, res interface{}, f *soap.Fault) {
	env := soapEnvelope{
		Enc: "http://schemas.xmlsoap.org/soap/encoding/",
		Env: "http://schemas.xmlsoap.org/soap/envelope/",
		XSD: "http://www.w3.org/2001/XMLSchema",
		XSI: "http://www.w3.org/2001/XMLSchema-instance",
	}
	code := http.StatusOK
	if f != nil {
		code = http.StatusInternalServerError
		sf := &soapFault{Code: "ServerFaultCode", String: f.String}
		if sf.String == "" {
			sf.String = reflect.TypeOf(f.Detail.Fault).Elem().Name()
		}
		sf.Detail.Fault = faultDetail{f.Detail.Fault}
		env.Body = struct{ Fault *soapFault }{sf}
	} else {
		env.Body = soapResponse{res}
	}
	out, err := xml.Marshal(&env)
	if err != nil {
		http.Error(w, err.Error(), http.StatusInternalServerError)
		return
	}
	w.Header().Set("Content-Type", "text/xml; charset=utf-8")
	w.WriteHeader(code)
	_, _ = w.Write([]byte(xml.Header))
	_, _ = w.Write(out)
}

func randomHex(n int) string {
	b := make([]byte, n)
	_, _ = rand.Read(b)
	return hex.EncodeToString(b)
}

func getVM(ref types.ManagedObjectReference) (*simulator.VirtualMachine, *soap.Fault) {
	if vm, ok := simulator.Map.Get(ref).(*simulator.VirtualMachine); ok {
		return vm, nil
	}
	return nil, fault("", &types.ManagedObjectNotFound{Obj: ref})
}

func notPoweredOn(vm *simulator.VirtualMachine) *soap.Fault {
	return fault("the VM is not powered on", &types.InvalidPowerState{
		RequestedState: types.VirtualMachinePowerStatePoweredOn, ExistingState: vm.Runtime.PowerState})
}

// --- VirtualMachine ---

func acquireTicket(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.AcquireTicket)
	vm, f := getVM(req.This)
	if f != nil {
		return nil, f
	}
	switch req.TicketType {
	case "mks", "webmks", "device", "guestControl", "guestIntegrity", "webRemoteDevice":
	default:
		return nil, fault("unknown ticket type "+req.TicketType, &types.InvalidArgument{InvalidProperty: "ticketType"})
	}
	var t types.VirtualMachineTicket
	simulator.Map.WithLock(vm, func() {
		if vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn {
			f = notPoweredOn(vm)
			return
		}
		t = types.VirtualMachineTicket{Ticket: randomHex(16), CfgFile: vm.Config.Files.VmPathName,
			Host: listenHost, Port: int32(mustAtoi(port))}
	})
	if f != nil {
		return nil, f
	}
	return &types.AcquireTicketResponse{Returnval: t}, nil
}

func rebootGuest(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.RebootGuest)
	vm, f := getVM(req.This)
	if f != nil {
		return nil, f
	}
	var ev types.VmEvent
	simulator.Map.WithLock(vm, func() {
		switch {
		case vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn:
			f = notPoweredOn(vm)
		case vm.Guest.ToolsRunningStatus != string(types.VirtualMachineToolsRunningStatusGuestToolsRunning):
			f = fault("VMware Tools are not running in the guest", &types.ToolsUnavailable{})
		default:
			t := now()
			vm.Runtime.BootTime = &t
			vm.Summary.Runtime.BootTime = &t
			ev = vmEvent(vm)
		}
	})
	if f != nil {
		return nil, f
	}
	postEvent(c, &types.VmGuestRebootEvent{VmEvent: ev})
	return &types.RebootGuestResponse{}, nil
}

// vmEvent fills the entity arguments of an event about vm (held locked).
func vmEvent(vm *simulator.VirtualMachine) types.VmEvent {
	ev := types.VmEvent{Event: types.Event{Vm: &types.VmEventArgument{
		EntityEventArgument: types.EntityEventArgument{Name: vm.Name}, Vm: vm.Self}}}
	if vm.Runtime.Host != nil {
		if h, ok := simulator.Map.Get(*vm.Runtime.Host).(*simulator.HostSystem); ok {
			ev.Host = &types.HostEventArgument{EntityEventArgument: types.EntityEventArgument{Name: h.Name}, Host: h.Self}
			if cr, ok := simulator.Map.Get(*h.Parent).(mo.Entity); ok {
				ev.ComputeResource = &types.ComputeResourceEventArgument{
					EntityEventArgument: types.EntityEventArgument{Name: cr.Entity().Name}, ComputeResource: cr.Reference()}
			}
		}
	}
	if dc := datacenterOf(vm.Self); dc != nil {
		ev.Datacenter = &types.DatacenterEventArgument{EntityEventArgument: types.EntityEventArgument{Name: dc.Name}, Datacenter: dc.Self}
	}
	return ev
}

func datacenterOf(ref types.ManagedObjectReference) *simulator.Datacenter {
	for {
		e, ok := simulator.Map.Get(ref).(mo.Entity)
		if !ok {
			return nil
		}
		if dc, ok := e.(*simulator.Datacenter); ok {
			return dc
		}
		if e.Entity().Parent == nil {
			return nil
		}
		ref = *e.Entity().Parent
	}
}

func postEvent(c *call, ev types.BaseEvent) {
	_, _ = methods.PostEvent(c.ctx, c.c, &types.PostEvent{This: *c.c.ServiceContent.EventManager, EventToPost: ev})
}

// cloneVM: the simulator's clone, then what it leaves out: the spec's config, the placement on
// the given host (or a host of the given pool's cluster), customization, template and powerOn.
func cloneVM(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.CloneVM_Task)
	src, f := getVM(req.This)
	if f != nil {
		return nil, f
	}
	spec := req.Spec
	inner := *req
	inner.Spec.PowerOn, inner.Spec.Template, inner.Spec.Customization = false, false, nil
	if spec.Config != nil { // the rest of the config is applied to the clone below
		inner.Spec.Config = &types.VirtualMachineConfigSpec{ExtraConfig: spec.Config.ExtraConfig, InstanceUuid: spec.Config.InstanceUuid}
	}
	if spec.Location.Pool == nil && spec.Location.Host != nil {
		inner.Spec.Location.Pool = rootPoolOfHost(*spec.Location.Host)
	}
	if spec.Customization != nil {
		if f := checkCustomization(src, &spec); f != nil {
			return nil, f
		}
	}
	// the simulator edits the devices it clones in place: hand it copies
	var orig []types.BaseVirtualDevice
	simulator.Map.WithLock(src, func() {
		orig = src.Config.Hardware.Device
		src.Config.Hardware.Device = copyDevices(orig)
	})
	res, err := methods.CloneVM_Task(c.ctx, c.c, &inner)
	simulator.Map.WithLock(src, func() { src.Config.Hardware.Device = orig })
	if err != nil {
		return nil, toFault(err)
	}
	task := simulator.Map.Get(res.Returnval).(*simulator.Task)
	if task.Info.State == types.TaskInfoStateSuccess {
		clone := task.Info.Result.(types.ManagedObjectReference)
		if f := afterClone(c, src, clone, &spec); f != nil {
			failTask(task.Self, f)
		}
	}
	return &types.CloneVM_TaskResponse{Returnval: res.Returnval}, nil
}

// checkCustomization: one NIC setting per NIC the clone will have, as vCenter asks.
func checkCustomization(src *simulator.VirtualMachine, spec *types.VirtualMachineCloneSpec) *soap.Fault {
	n := 0
	simulator.Map.WithLock(src, func() {
		for _, d := range src.Config.Hardware.Device {
			if _, ok := d.(types.BaseVirtualEthernetCard); ok {
				n++
			}
		}
	})
	if spec.Config != nil {
		for _, dc := range spec.Config.DeviceChange {
			s := dc.GetVirtualDeviceConfigSpec()
			if _, ok := s.Device.(types.BaseVirtualEthernetCard); ok {
				switch s.Operation {
				case types.VirtualDeviceConfigSpecOperationAdd:
					n++
				case types.VirtualDeviceConfigSpecOperationRemove:
					n--
				}
			}
		}
	}
	if m := len(spec.Customization.NicSettingMap); m != n {
		return fault(fmt.Sprintf("customization has %d NIC settings, the VM %d NICs", m, n),
			&types.NicSettingMismatch{NumberOfNicsInSpec: int32(m), NumberOfNicsInVM: int32(n)})
	}
	return nil
}

func copyDevices(devices []types.BaseVirtualDevice) []types.BaseVirtualDevice {
	out := make([]types.BaseVirtualDevice, len(devices))
	for i, d := range devices {
		out[i] = d
		switch x := d.(type) {
		case *types.VirtualDisk:
			disk := *x
			if b, ok := x.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok {
				backing := *b
				disk.Backing = &backing
			}
			out[i] = &disk
		case types.BaseVirtualEthernetCard:
			nic := reflect.New(reflect.TypeOf(d).Elem())
			nic.Elem().Set(reflect.ValueOf(d).Elem())
			card := nic.Interface().(types.BaseVirtualEthernetCard)
			card.GetVirtualEthernetCard().MacAddress = "" // a clone gets its own MAC
			out[i] = card.(types.BaseVirtualDevice)
		}
	}
	return out
}

func rootPoolOfHost(host types.ManagedObjectReference) *types.ManagedObjectReference {
	if h, ok := simulator.Map.Get(host).(*simulator.HostSystem); ok {
		if cr := computeResourceOf(h.Parent); cr != nil {
			return cr.ResourcePool
		}
	}
	return nil
}

func computeResourceOf(ref *types.ManagedObjectReference) *mo.ComputeResource {
	if ref == nil {
		return nil
	}
	switch x := simulator.Map.Get(*ref).(type) {
	case *mo.ComputeResource:
		return x
	case *simulator.ClusterComputeResource:
		return &x.ComputeResource
	}
	return nil
}

// ownerOfPool is the compute resource a resource pool belongs to.
func ownerOfPool(ref types.ManagedObjectReference) *mo.ComputeResource {
	switch p := simulator.Map.Get(ref).(type) {
	case *simulator.ResourcePool:
		return computeResourceOf(&p.Owner)
	}
	return nil
}

func afterClone(c *call, src *simulator.VirtualMachine, ref types.ManagedObjectReference, spec *types.VirtualMachineCloneSpec) *soap.Fault {
	vm := simulator.Map.Get(ref).(*simulator.VirtualMachine)
	var fullName, guestID string
	var tools int32
	simulator.Map.WithLock(src, func() {
		fullName, guestID, tools = src.Config.GuestFullName, src.Config.GuestId, src.Config.Tools.ToolsVersion
	})
	simulator.Map.WithLock(vm, func() {
		if vm.Config.GuestId == guestID {
			vm.Config.GuestFullName = fullName
			vm.Summary.Config.GuestFullName = fullName
		}
		vm.Config.Tools.ToolsVersion = tools
	})

	// placement: the given host, else a host of the pool's compute resource
	target := spec.Location.Host
	if target == nil && spec.Location.Pool != nil {
		if cr := ownerOfPool(*spec.Location.Pool); cr != nil && simulator.FindReference(cr.Host, *vm.Runtime.Host) == nil {
			target = leastLoadedHost(cr.Host)
		}
	}
	if target != nil {
		moveVM(vm, *target)
	}
	// per-disk locators: each disk provisioned (thin, eager or lazy) as its locator asks
	simulator.Map.WithLock(vm, func() {
		for _, loc := range spec.Location.Disk {
			disk, _ := object.VirtualDeviceList(vm.Config.Hardware.Device).FindByKey(loc.DiskId).(*types.VirtualDisk)
			want, _ := loc.DiskBackingInfo.(*types.VirtualDiskFlatVer2BackingInfo)
			if disk == nil || want == nil {
				continue
			}
			if b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok {
				own := *b // unshared with the source's disk
				own.ThinProvisioned, own.EagerlyScrub = want.ThinProvisioned, want.EagerlyScrub
				disk.Backing = &own
			}
		}
	})

	if cfg := spec.Config; cfg != nil {
		rest := *cfg
		rest.ExtraConfig, rest.InstanceUuid, rest.Files, rest.Name = nil, "", nil, ""
		// the spec's devices are the source's: an edited disk keeps the clone's own file, an
		// edited NIC the clone's own MAC address
		simulator.Map.WithLock(vm, func() {
			for _, dc := range rest.DeviceChange {
				s := dc.GetVirtualDeviceConfigSpec()
				if s.Operation != types.VirtualDeviceConfigSpecOperationEdit {
					continue
				}
				own := object.VirtualDeviceList(vm.Config.Hardware.Device).FindByKey(s.Device.GetVirtualDevice().Key)
				switch d := s.Device.(type) {
				case *types.VirtualDisk:
					if o, ok := own.(*types.VirtualDisk); ok {
						b, ob := d.Backing.(types.BaseVirtualDeviceFileBackingInfo), o.Backing.(types.BaseVirtualDeviceFileBackingInfo)
						b.GetVirtualDeviceFileBackingInfo().FileName = ob.GetVirtualDeviceFileBackingInfo().FileName
						b.GetVirtualDeviceFileBackingInfo().Datastore = ob.GetVirtualDeviceFileBackingInfo().Datastore
					}
				case types.BaseVirtualEthernetCard:
					if o, ok := own.(types.BaseVirtualEthernetCard); ok {
						d.GetVirtualEthernetCard().MacAddress = o.GetVirtualEthernetCard().MacAddress
					}
				}
			}
		})
		if f := normalizeDevices(vm, &rest); f != nil {
			return f
		}
		if !reflect.DeepEqual(rest, types.VirtualMachineConfigSpec{}) {
			res, err := methods.ReconfigVM_Task(c.ctx, c.c, &types.ReconfigVM_Task{This: ref, Spec: rest})
			if f := taskFault(resRef(res, err), err); f != nil {
				return f
			}
			if rest.GuestId != "" && rest.GuestId != guestID {
				simulator.Map.WithLock(vm, func() { vm.Config.GuestFullName = guestFullName(rest.GuestId) })
			}
		}
	}
	if spec.Customization != nil {
		res, err := methods.CustomizeVM_Task(c.ctx, c.c, &types.CustomizeVM_Task{This: ref, Spec: *spec.Customization})
		if f := taskFault(resRef(res, err), err); f != nil {
			return f
		}
	}
	if spec.Template {
		if _, err := methods.MarkAsTemplate(c.ctx, c.c, &types.MarkAsTemplate{This: ref}); err != nil {
			return toFault(err)
		}
	} else if spec.PowerOn {
		res, err := methods.PowerOnVM_Task(c.ctx, c.c, &types.PowerOnVM_Task{This: ref})
		if f := taskFault(resRef(res, err), err); f != nil {
			return f
		}
	}
	return nil
}

// resRef takes the task reference out of any *XxxTaskResponse.
func resRef(res interface{}, err error) types.ManagedObjectReference {
	if err != nil || res == nil || reflect.ValueOf(res).IsNil() {
		return types.ManagedObjectReference{}
	}
	return reflect.ValueOf(res).Elem().FieldByName("Returnval").Interface().(types.ManagedObjectReference)
}

func leastLoadedHost(hosts []types.ManagedObjectReference) *types.ManagedObjectReference {
	var best *types.ManagedObjectReference
	least := math.MaxInt32
	for i := range hosts {
		h, ok := simulator.Map.Get(hosts[i]).(*simulator.HostSystem)
		if !ok || h.Runtime.ConnectionState != types.HostSystemConnectionStateConnected {
			continue
		}
		if len(h.Vm) < least {
			least, best = len(h.Vm), &hosts[i]
		}
	}
	return best
}

func moveVM(vm *simulator.VirtualMachine, host types.ManagedObjectReference) {
	old := *vm.Runtime.Host
	if old == host {
		return
	}
	nh, ok := simulator.Map.Get(host).(*simulator.HostSystem)
	if !ok {
		return
	}
	if oh, ok := simulator.Map.Get(old).(*simulator.HostSystem); ok {
		simulator.Map.RemoveReference(oh, &oh.Vm, vm.Self)
	}
	simulator.Map.AddReference(nh, &nh.Vm, vm.Self)
	simulator.Map.WithLock(vm, func() {
		vm.Runtime.Host = &host
		vm.Summary.Runtime.Host = &host
		if cr := computeResourceOf(nh.Parent); cr != nil && cr.EnvironmentBrowser != nil {
			vm.EnvironmentBrowser = *cr.EnvironmentBrowser
		}
	})
}

func guestFullName(id string) string {
	for _, t := range templates {
		if t.guestID == id {
			return t.fullName
		}
	}
	return id
}

// reconfigVM keeps a disk's two capacity fields in step (a client may change either), refuses to
// shrink a disk, then lets the simulator reconfigure.
func reconfigVM(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.ReconfigVM_Task)
	vm, f := getVM(req.This)
	if f != nil {
		return nil, f
	}
	if f := normalizeDevices(vm, &req.Spec); f != nil {
		return nil, f
	}
	res, err := methods.ReconfigVM_Task(c.ctx, c.c, req)
	if err != nil {
		return nil, toFault(err)
	}
	return res, nil
}

func normalizeDevices(vm *simulator.VirtualMachine, spec *types.VirtualMachineConfigSpec) (f *soap.Fault) {
	simulator.Map.WithLock(vm, func() {
		current := map[int32]types.BaseVirtualDevice{}
		for _, d := range vm.Config.Hardware.Device {
			current[d.GetVirtualDevice().Key] = d
		}
		for i, dc := range spec.DeviceChange {
			s := dc.GetVirtualDeviceConfigSpec()
			dev := s.Device.GetVirtualDevice()
			old := current[dev.Key]
			if s.Operation == types.VirtualDeviceConfigSpecOperationEdit && old != nil && dev.DeviceInfo == nil {
				dev.DeviceInfo = old.GetVirtualDevice().DeviceInfo
			}
			disk, ok := s.Device.(*types.VirtualDisk)
			if !ok {
				continue
			}
			was, _ := old.(*types.VirtualDisk)
			switch {
			case s.Operation == types.VirtualDeviceConfigSpecOperationEdit && was != nil:
				if disk.CapacityInKB != was.CapacityInKB && (disk.CapacityInBytes == was.CapacityInBytes || disk.CapacityInBytes == 0) {
					disk.CapacityInBytes = disk.CapacityInKB * 1024
				} else if disk.CapacityInBytes != was.CapacityInBytes {
					disk.CapacityInKB = disk.CapacityInBytes / 1024
				}
				if diskBytes(disk) < diskBytes(was) {
					f = fault("a virtual disk cannot shrink", &types.InvalidDeviceSpec{
						InvalidVmConfig: types.InvalidVmConfig{Property: "capacityInKB"}, DeviceIndex: int32(i)})
					return
				}
			default:
				if disk.CapacityInBytes == 0 {
					disk.CapacityInBytes = disk.CapacityInKB * 1024
				} else if disk.CapacityInKB == 0 {
					disk.CapacityInKB = disk.CapacityInBytes / 1024
				}
			}
		}
	})
	return f
}

func diskBytes(d *types.VirtualDisk) int64 {
	if d.CapacityInBytes != 0 {
		return d.CapacityInBytes
	}
	return d.CapacityInKB * 1024
}

// --- Folder ---

// unregisterAndDestroy unregisters every VM below the folder (their files stay on the datastores)
// and removes the folder with its sub-folders, as vCenter does. Powered-on VMs stop it before any change.
func unregisterAndDestroy(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.UnregisterAndDestroy_Task)
	folder, ok := simulator.Map.Get(req.This).(*simulator.Folder)
	if !ok {
		return nil, fault("", &types.ManagedObjectNotFound{Obj: req.This})
	}
	if folder.Parent == nil || folder.Parent.Type != "Folder" {
		return nil, fault("a datacenter's or the root folder cannot be destroyed", &types.NotSupported{})
	}
	task := simulator.CreateTask(folder, "unregisterAndDestroy", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		var vms, folders []types.ManagedObjectReference
		var walk func(types.ManagedObjectReference)
		walk = func(ref types.ManagedObjectReference) {
			if f, ok := simulator.Map.Get(ref).(*simulator.Folder); ok {
				for _, ch := range append([]types.ManagedObjectReference(nil), f.ChildEntity...) {
					walk(ch)
				}
				folders = append(folders, ref)
			} else if ref.Type == "VirtualMachine" {
				vms = append(vms, ref)
			}
		}
		walk(req.This)
		for _, ref := range vms {
			if vm, ok := simulator.Map.Get(ref).(*simulator.VirtualMachine); ok && vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOff {
				return nil, &types.InvalidPowerState{RequestedState: types.VirtualMachinePowerStatePoweredOff, ExistingState: vm.Runtime.PowerState}
			}
		}
		for _, ref := range vms {
			if _, err := methods.UnregisterVM(c.ctx, c.c, &types.UnregisterVM{This: ref}); err != nil {
				return nil, toFault(err).Detail.Fault.(types.BaseMethodFault)
			}
		}
		for _, ref := range folders { // children before parents
			res, err := methods.Destroy_Task(c.ctx, c.c, &types.Destroy_Task{This: ref})
			if f := taskFault(resRef(res, err), err); f != nil {
				return nil, f.Detail.Fault.(types.BaseMethodFault)
			}
		}
		return nil, nil
	})
	return &types.UnregisterAndDestroy_TaskResponse{Returnval: task.Run()}, nil
}

// --- ClusterComputeResource ---

func getResourceUsage(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.GetResourceUsage)
	cl, ok := simulator.Map.Get(req.This).(*simulator.ClusterComputeResource)
	if !ok {
		return nil, fault("", &types.ManagedObjectNotFound{Obj: req.This})
	}
	var u types.ClusterResourceUsageSummary
	for _, ref := range cl.Host {
		h, ok := simulator.Map.Get(ref).(*simulator.HostSystem)
		if !ok || h.Runtime.ConnectionState != types.HostSystemConnectionStateConnected {
			continue
		}
		simulator.Map.WithLock(h, func() {
			hw := h.Summary.Hardware
			u.CpuCapacityMHz += hw.CpuMhz * int32(hw.NumCpuCores)
			u.MemCapacityMB += int32(hw.MemorySize >> 20)
			u.CpuUsedMHz += h.Summary.QuickStats.OverallCpuUsage
			u.MemUsedMB += h.Summary.QuickStats.OverallMemoryUsage
		})
	}
	for _, ref := range cl.Datastore {
		if ds, ok := simulator.Map.Get(ref).(*simulator.Datastore); ok {
			simulator.Map.WithLock(ds, func() {
				u.StorageCapacityMB += ds.Summary.Capacity >> 20
				u.StorageUsedMB += (ds.Summary.Capacity - ds.Summary.FreeSpace) >> 20
			})
		}
	}
	return &types.GetResourceUsageResponse{Returnval: u}, nil
}

// --- EnvironmentBrowser ---

// queryConfigTarget: the simulator's answer, with uplink port groups flagged as such.
func queryConfigTarget(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.QueryConfigTarget)
	res, err := methods.QueryConfigTarget(c.ctx, c.c, req)
	if err != nil {
		return nil, toFault(err)
	}
	if t := res.Returnval; t != nil {
		for i := range t.DistributedVirtualPortgroup {
			t.DistributedVirtualPortgroup[i].UplinkPortgroup = isUplink(t.DistributedVirtualPortgroup[i].Portgroup)
		}
	}
	return res, nil
}

func isUplink(pg types.ManagedObjectReference) bool {
	p, ok := simulator.Map.Get(pg).(*simulator.DistributedVirtualPortgroup)
	if !ok || p.Config.DistributedVirtualSwitch == nil {
		return false
	}
	dvs, ok := simulator.Map.Get(*p.Config.DistributedVirtualSwitch).(*simulator.DistributedVirtualSwitch)
	return ok && simulator.FindReference(dvs.Config.GetDVSConfigInfo().UplinkPortgroup, pg) != nil
}

// --- EventManager ---

// queryEvents: the simulator filters by entity and type only; this adds time, category,
// user name and max count.
func queryEvents(c *call) (interface{}, *soap.Fault) {
	req := c.m.Body.(*types.QueryEvents)
	want := req.Filter
	inner := want
	inner.Time, inner.Category, inner.UserName, inner.MaxCount = nil, nil, nil, 1000
	if len(inner.EventTypeId) == 0 {
		inner.EventTypeId = want.Type
	}
	res, err := methods.QueryEvents(c.ctx, c.c, &types.QueryEvents{This: req.This, Filter: inner})
	if err != nil {
		return nil, toFault(err)
	}
	var out []types.BaseEvent
	for _, ev := range res.Returnval {
		e := ev.GetEvent()
		if t := want.Time; t != nil {
			if (t.BeginTime != nil && e.CreatedTime.Before(*t.BeginTime)) || (t.EndTime != nil && e.CreatedTime.After(*t.EndTime)) {
				continue
			}
		}
		if len(want.Category) > 0 && !contains(want.Category, eventCategory(ev)) {
			continue
		}
		if u := want.UserName; u != nil && !(contains(u.UserList, e.UserName) || (u.SystemUser && e.UserName == "")) {
			continue
		}
		out = append(out, ev)
	}
	sort.Slice(out, func(i, j int) bool { return out[i].GetEvent().Key > out[j].GetEvent().Key })
	max := int(want.MaxCount)
	if max <= 0 {
		max = 1000
	}
	if len(out) > max {
		out = out[:max]
	}
	return &types.QueryEventsResponse{Returnval: out}, nil
}

func contains(list []string, s string) bool {
	for _, x := range list {
		if x == s {
			return true
		}
	}
	return false
}

// eventCategory: info, warning, error or user, from the event manager's description of the type.
func eventCategory(ev types.BaseEvent) string {
	switch e := ev.(type) {
	case *types.EventEx:
		if e.Severity != "" {
			return e.Severity
		}
	case *types.AlarmStatusChangedEvent:
		switch types.ManagedEntityStatus(e.To) {
		case types.ManagedEntityStatusRed:
			return "error"
		case types.ManagedEntityStatusYellow:
			return "warning"
		}
	}
	name := reflect.TypeOf(ev).Elem().Name()
	for _, info := range simulator.Map.EventManager().Description.EventInfo {
		if info.Key == name {
			return info.Category
		}
	}
	return "info"
}
