// Stand-in for VMware vCenter, over the govmomi simulator: guest operations. Every VM's guest is
// played by this machine: the guest account is the one given at start (VCSIM_GUEST_USER /
// VCSIM_GUEST_PASSWORD), programs run here through /bin/sh as the stand-in's own OS user, and file
// transfers read and write this machine's files. Loopback only; it is a test stand-in.
package main

import (
	"io"
	"net/http"
	"os"
	"os/exec"
	"path/filepath"
	"reflect"
	"sync"
	"syscall"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const guestFilePath = "/guestFile"

type guestProc struct {
	vm   types.ManagedObjectReference
	info types.GuestProcessInfo
	cmd  *exec.Cmd
}

var (
	procsMu sync.Mutex
	procs   = map[int64]*guestProc{}

	transfersMu sync.Mutex
	transfers   = map[string]transfer{}
)

type transfer struct {
	path      string
	put       bool
	overwrite bool
	expires   time.Time
}

// guestOp answers the guest operations methods (GuestAuthManager, GuestProcessManager,
// GuestFileManager): the VM must run with VMware Tools, the login must be the guest account.
func guestOp(c *call) (interface{}, *soap.Fault) {
	vmRef, auth := guestTarget(c.m.Body)
	vm, f := getVM(vmRef)
	if f != nil {
		return nil, f
	}
	simulator.Map.WithLock(vm, func() {
		switch {
		case vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn:
			f = notPoweredOn(vm)
		case vm.Guest == nil || vm.Guest.ToolsRunningStatus != string(types.VirtualMachineToolsRunningStatusGuestToolsRunning):
			f = fault("VMware Tools are not running in the guest", &types.GuestOperationsUnavailable{})
		}
	})
	if f != nil {
		return nil, f
	}
	if a, ok := auth.(*types.NamePasswordAuthentication); !ok || a.Username != guestUser || a.Password != guestPass {
		return nil, fault("Failed to authenticate with the guest operating system using the supplied credentials.", &types.InvalidGuestLogin{})
	}

	switch req := c.m.Body.(type) {
	case *types.ValidateCredentialsInGuest:
		return &types.ValidateCredentialsInGuestResponse{}, nil
	case *types.StartProgramInGuest:
		return startProgram(vmRef, req.Spec.GetGuestProgramSpec())
	case *types.ListProcessesInGuest:
		return listProcesses(vmRef, req.Pids), nil
	case *types.InitiateFileTransferFromGuest:
		fi, err := os.Stat(req.GuestFilePath)
		if err != nil {
			return nil, fault(err.Error(), &types.FileNotFound{FileFault: types.FileFault{File: req.GuestFilePath}})
		}
		if fi.IsDir() {
			return nil, fault("", &types.NotAFile{FileFault: types.FileFault{File: req.GuestFilePath}})
		}
		mt := fi.ModTime()
		return &types.InitiateFileTransferFromGuestResponse{Returnval: types.FileTransferInformation{
			Attributes: &types.GuestPosixFileAttributes{GuestFileAttributes: types.GuestFileAttributes{ModificationTime: &mt, AccessTime: &mt},
				Permissions: int64(fi.Mode().Perm())},
			Size: fi.Size(),
			Url:  newTransfer(transfer{path: req.GuestFilePath}),
		}}, nil
	case *types.InitiateFileTransferToGuest:
		if fi, err := os.Stat(req.GuestFilePath); err == nil && (fi.IsDir() || !req.Overwrite) {
			return nil, fault("", &types.FileAlreadyExists{FileFault: types.FileFault{File: req.GuestFilePath}})
		}
		if _, err := os.Stat(filepath.Dir(req.GuestFilePath)); err != nil {
			return nil, fault(err.Error(), &types.FileNotFound{FileFault: types.FileFault{File: filepath.Dir(req.GuestFilePath)}})
		}
		return &types.InitiateFileTransferToGuestResponse{
			Returnval: newTransfer(transfer{path: req.GuestFilePath, put: true, overwrite: req.Overwrite})}, nil
	}
	return nil, fault("", &types.NotImplemented{})
}

// guestTarget: the VM and the login of a guest operations request (each has both).
func guestTarget(body interface{}) (types.ManagedObjectReference, types.BaseGuestAuthentication) {
	v := reflect.ValueOf(body).Elem()
	auth, _ := v.FieldByName("Auth").Interface().(types.BaseGuestAuthentication)
	return v.FieldByName("Vm").Interface().(types.ManagedObjectReference), auth
}

// startProgram runs "programPath arguments" through /bin/sh, as VMware Tools does in a Linux guest,
// and keeps its exit code and end time for ListProcessesInGuest.
func startProgram(vm types.ManagedObjectReference, spec *types.GuestProgramSpec) (interface{}, *soap.Fault) {
	if fi, err := os.Stat(spec.ProgramPath); err != nil || fi.IsDir() {
		return nil, fault("program not found: "+spec.ProgramPath, &types.FileNotFound{FileFault: types.FileFault{File: spec.ProgramPath}})
	}
	line := spec.ProgramPath
	if spec.Arguments != "" {
		line += " " + spec.Arguments
	}
	cmd := exec.Command("/bin/sh", "-c", line)
	cmd.Dir = spec.WorkingDirectory
	if cmd.Dir == "" {
		cmd.Dir, _ = os.UserHomeDir()
	}
	cmd.Env = append(os.Environ(), spec.EnvVariables...)
	cmd.SysProcAttr = &syscall.SysProcAttr{Setpgid: true}
	if err := cmd.Start(); err != nil {
		return nil, fault(err.Error(), &types.GuestPermissionDenied{})
	}
	pid := int64(cmd.Process.Pid)
	p := &guestProc{vm: vm, cmd: cmd, info: types.GuestProcessInfo{
		Name: filepath.Base(spec.ProgramPath), Pid: pid, Owner: guestUser,
		CmdLine: `"` + spec.ProgramPath + `" ` + spec.Arguments, StartTime: now()}}
	procsMu.Lock()
	procs[pid] = p
	procsMu.Unlock()
	go func() {
		_ = cmd.Wait()
		end := now()
		code := int32(cmd.ProcessState.ExitCode())
		if ws, ok := cmd.ProcessState.Sys().(syscall.WaitStatus); ok && ws.Signaled() {
			code = 128 + int32(ws.Signal())
		}
		procsMu.Lock()
		p.info.EndTime, p.info.ExitCode = &end, code
		procsMu.Unlock()
	}()
	return &types.StartProgramInGuestResponse{Returnval: pid}, nil
}

func listProcesses(vm types.ManagedObjectReference, pids []int64) *types.ListProcessesInGuestResponse {
	res := &types.ListProcessesInGuestResponse{}
	procsMu.Lock()
	defer procsMu.Unlock()
	want := map[int64]bool{}
	for _, pid := range pids {
		want[pid] = true
	}
	for pid, p := range procs {
		if p.vm == vm && (len(pids) == 0 || want[pid]) {
			res.Returnval = append(res.Returnval, p.info)
		}
	}
	return res
}

// newTransfer gives a one-time URL on the stand-in's own address for a file transfer.
func newTransfer(t transfer) string {
	id := randomHex(16)
	t.expires = now().Add(30 * time.Minute)
	transfersMu.Lock()
	transfers[id] = t
	transfersMu.Unlock()
	return "https://" + listenHost + ":" + port + guestFilePath + "?id=" + id
}

// serveGuestFile: GET reads a file from the guest, PUT writes one to it.
func serveGuestFile(w http.ResponseWriter, r *http.Request) {
	id := r.URL.Query().Get("id")
	transfersMu.Lock()
	t, ok := transfers[id]
	delete(transfers, id)
	transfersMu.Unlock()
	if !ok || now().After(t.expires) || t.put != (r.Method == http.MethodPut) {
		http.Error(w, "unknown or used transfer", http.StatusNotFound)
		return
	}
	if t.put {
		flags := os.O_WRONLY | os.O_CREATE | os.O_TRUNC
		if !t.overwrite {
			flags |= os.O_EXCL
		}
		f, err := os.OpenFile(t.path, flags, 0644)
		if err != nil {
			http.Error(w, err.Error(), http.StatusConflict)
			return
		}
		_, err = io.Copy(f, r.Body)
		if cerr := f.Close(); err == nil {
			err = cerr
		}
		if err != nil {
			http.Error(w, err.Error(), http.StatusInternalServerError)
			return
		}
		w.WriteHeader(http.StatusOK)
		return
	}
	f, err := os.Open(t.path)
	if err != nil {
		http.Error(w, err.Error(), http.StatusNotFound)
		return
	}
	defer f.Close()
	fi, _ := f.Stat()
	w.Header().Set("Content-Type", "application/octet-stream")
	http.ServeContent(w, r, "", fi.ModTime(), f)
}
