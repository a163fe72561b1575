// Stand-in for the vCenter that the vSphere compute, network and disk jobs talk to: the vCenter
// simulator of govmomi (Debian golang-github-vmware-govmomi-dev) with its default vCenter
// inventory (VM DC0_H0_VM1 made a template; a VM folder and a storage pod added), served over
// plain http on 127.0.0.1:8989 (SDK URL http://127.0.0.1:8989/sdk). It accepts only the user "user"
// with the password "pass". What it answers is brought to the form a vCenter 6.0 gives, which
// yavijava reads (see below).
package main

import (
	"bytes"
	"fmt"
	"io"
	"net/http"
	"net/http/httptest"
	"net/url"
	"regexp"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
	"github.com/vmware/govmomi/vim25/xml"
)

// yavijava reads the first attribute named "type" of a reference, so the plain one must come first.
var morType = regexp.MustCompile(`(XMLSchema-instance:type="ManagedObjectReference") (type="[^"]*")`)

// A vCenter sends a VM's tools version also when it is 0 (no tools); the simulator leaves it out.
var tools = regexp.MustCompile(`<tools>.*?</tools>`)

// A vCenter's switches are VMware distributed switches; the simulator's are of the base type.
var dvsType = []byte(`type="DistributedVirtualSwitch"`)

func vimWire(body []byte) []byte {
	body = morType.ReplaceAll(body, []byte("$2 $1"))
	body = bytes.ReplaceAll(body, dvsType, []byte(`type="VmwareDistributedVirtualSwitch"`))
	return tools.ReplaceAllFunc(body, func(m []byte) []byte {
		if bytes.Contains(m, []byte("<toolsVersion>")) {
			return m
		}
		return append([]byte("<tools><toolsVersion>0</toolsVersion>"), m[len("<tools>"):]...)
	})
}

// The simulator lists a datastore once per host that mounts it and the uplink port group twice.
func unique(refs []types.ManagedObjectReference) []types.ManagedObjectReference {
	var out []types.ManagedObjectReference
	for _, ref := range refs {
		if simulator.FindReference(out, ref) == nil {
			out = append(out, ref)
		}
	}
	return out
}

// The simulator names devices "ethernet-0" or "disk-1000-0"; a vCenter "Network adapter 1" or
// "Hard disk 1", numbered in the order they were added, which callers match on. A vCenter also
// lists on each controller the keys of its devices.
func vcenterDevices() {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Config == nil {
				return
			}
			last := map[string]int{}
			var unnamed []*types.Description
			var kinds []string
			for _, d := range vm.Config.Hardware.Device {
				kind := ""
				switch d.(type) {
				case types.BaseVirtualEthernetCard:
					kind = "Network adapter"
				case *types.VirtualDisk:
					kind = "Hard disk"
				}
				info := d.GetVirtualDevice().DeviceInfo
				if kind == "" || info == nil {
					continue
				}
				desc := info.GetDescription()
				var n int
				if _, err := fmt.Sscanf(desc.Label, kind+" %d", &n); err == nil {
					if n > last[kind] {
						last[kind] = n
					}
				} else {
					unnamed, kinds = append(unnamed, desc), append(kinds, kind)
				}
			}
			for i, desc := range unnamed {
				last[kinds[i]]++
				desc.Label = fmt.Sprintf("%s %d", kinds[i], last[kinds[i]])
			}
			for _, c := range vm.Config.Hardware.Device {
				if ctl, ok := c.(types.BaseVirtualController); ok {
					vc := ctl.GetVirtualController()
					vc.Device = nil
					for _, d := range vm.Config.Hardware.Device {
						if d.GetVirtualDevice().ControllerKey == vc.Key {
							vc.Device = append(vc.Device, d.GetVirtualDevice().Key)
						}
					}
				}
			}
		})
	}
}

// A vCenter gives each added device a new key (the key sent only ties a new disk to its new
// controller); the simulator keeps the key sent and skips a device whose key is taken. Sent
// negative, a key is renewed, and so are the controller keys that name it.
var addedKey = regexp.MustCompile(`(<operation>add</operation>(?:<fileOperation>\w+</fileOperation>)?<device [^>]*><key[^>]*>)(\d+)</key>`)

func freshKeys(b []byte) []byte {
	for _, m := range addedKey.FindAllSubmatch(b, -1) {
		b = regexp.MustCompile(`(<controllerKey[^>]*>)`+string(m[2])+`<`).ReplaceAll(b, []byte("${1}-"+string(m[2])+"<"))
	}
	return addedKey.ReplaceAll(b, []byte("${1}-${2}</key>"))
}

// The simulator gives a clone the source's device objects, so clones and source share one disk;
// the source gets copies of its devices back.
var cloneOf = regexp.MustCompile(`<CloneVM_Task[^>]*><_this[^>]*>([^<]+)</_this>`)

func devicesCopy(devices []types.BaseVirtualDevice) []types.BaseVirtualDevice {
	b, _ := xml.Marshal(types.VirtualHardware{Device: devices})
	dec := xml.NewDecoder(bytes.NewReader(b))
	dec.TypeFunc = types.TypeFunc()
	var hw types.VirtualHardware
	if err := dec.Decode(&hw); err != nil {
		panic(err)
	}
	return hw.Device
}

// The simulator puts a clone on the source's host; a vCenter on the host of the spec's location,
// else on the source's host when that is in the cluster of the spec's pool, else on one of that cluster's.
var cloneTo = regexp.MustCompile(`<location>.*?<pool[^>]*>([^<]+)</pool>(?:<host[^>]*>([^<]+)</host>)?`)

func cloneHost(b []byte, host *types.ManagedObjectReference) *types.ManagedObjectReference {
	if m := cloneTo.FindSubmatch(b); m == nil {
		return host
	} else if len(m[2]) > 0 {
		return &types.ManagedObjectReference{Type: "HostSystem", Value: string(m[2])}
	} else if pool, ok := simulator.Map.Get(types.ManagedObjectReference{Type: "ResourcePool", Value: string(m[1])}).(*simulator.ResourcePool); ok {
		for _, e := range append([]mo.Entity{simulator.Map.Get(*host).(mo.Entity)}, simulator.Map.All("HostSystem")...) {
			if h := e.(*simulator.HostSystem); *h.Parent == pool.Owner {
				return &h.Self
			}
		}
	}
	return host
}

// A destroyed port group stays in the simulator's host and cluster network lists; not in a vCenter's.
func dropDestroyed() {
	present := func(refs []types.ManagedObjectReference) []types.ManagedObjectReference {
		var out []types.ManagedObjectReference
		for _, ref := range refs {
			if simulator.Map.Get(ref) != nil {
				out = append(out, ref)
			}
		}
		return out
	}
	for _, e := range simulator.Map.All("") {
		switch o := e.(type) {
		case *simulator.HostSystem:
			simulator.Map.WithLock(o, func() { o.Network = present(o.Network) })
		case *simulator.ClusterComputeResource:
			simulator.Map.WithLock(o, func() { o.Network = present(o.Network) })
		case *mo.ComputeResource:
			simulator.Map.WithLock(o, func() { o.Network = present(o.Network) })
		}
	}
}

func main() {
	model := simulator.VPX()
	// yavijava 6.0 rejects the vSphere 6.5 managers in the service content
	sc := &model.ServiceContent
	sc.VStorageObjectManager, sc.HostSpecManager, sc.CryptoManager = nil, nil, nil
	sc.HealthUpdateManager, sc.FailoverClusterConfigurator, sc.FailoverClusterManager = nil, nil, nil
	if err := model.Create(); err != nil {
		panic(err)
	}
	vcenterDevices()
	for _, e := range simulator.Map.All("VirtualMachine") {
		// one powered-off VM is a template, the images a vCenter offers
		if vm := e.(*simulator.VirtualMachine); vm.Name == "DC0_H0_VM1" {
			vm.Config.Template, vm.Summary.Config.Template = true, true
			vm.Runtime.PowerState = types.VirtualMachinePowerStatePoweredOff
			vm.Summary.Runtime.PowerState = vm.Runtime.PowerState
			// with an LSI Logic controller, as vCenter templates often have
			for i, d := range vm.Config.Hardware.Device {
				if pv, ok := d.(*types.ParaVirtualSCSIController); ok {
					vm.Config.Hardware.Device[i] = &types.VirtualLsiLogicController{VirtualSCSIController: pv.VirtualSCSIController}
				}
			}
		}
	}
	// The simulator's datastore lists only the last host that mounts it; a vCenter's every one.
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		for _, ref := range h.Datastore {
			ds := simulator.Map.Get(ref).(*simulator.Datastore)
			if ds.Host[0].Key != h.Self {
				ds.Host = append(ds.Host, types.DatastoreHostMount{Key: h.Self, MountInfo: ds.Host[0].MountInfo})
			}
		}
	}
	// A vCenter tags a switch's uplink port group (its first), which lists of networks leave out,
	for _, e := range simulator.Map.All("DistributedVirtualSwitch") {
		pg := simulator.Map.Get(e.(*simulator.DistributedVirtualSwitch).Portgroup[0]).(*simulator.DistributedVirtualPortgroup)
		pg.Tag = []types.Tag{{Key: "SYSTEM/DVS.UPLINKPG"}}
	}
	// and names a storage pod in its summary too. One VM folder and one pod, for their lists.
	dc, ctx := simulator.Map.Any("Datacenter").(*simulator.Datacenter), &simulator.Context{}
	simulator.Map.Get(dc.VmFolder).(*simulator.Folder).CreateFolder(ctx, &types.CreateFolder{Name: "DC0_F0"})
	simulator.Map.Get(dc.DatastoreFolder).(*simulator.Folder).CreateStoragePod(ctx, &types.CreateStoragePod{Name: "DC0_POD0"})
	for _, e := range simulator.Map.All("StoragePod") {
		e.(*simulator.StoragePod).Summary.Name = e.Entity().Name
	}
	for _, e := range simulator.Map.All("Datacenter") {
		dc := e.(*simulator.Datacenter)
		dc.Network, dc.Datastore = unique(dc.Network), unique(dc.Datastore)
	}
	for _, e := range simulator.Map.All("Folder") {
		f := e.(*simulator.Folder)
		f.ChildEntity = unique(f.ChildEntity)
	}
	model.Service.Listen = &url.URL{Host: "127.0.0.1:8989", User: url.UserPassword("user", "pass")}
	server := model.Service.NewServer()
	sdk := server.Config.Handler
	server.Config.Handler = http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		after := func() {}
		if r.Body != nil {
			// The simulator has no RebootGuest: it resets the VM (power off and on) instead,
			b, _ := io.ReadAll(r.Body)
			b = bytes.ReplaceAll(bytes.ReplaceAll(b, []byte("<RebootGuest"), []byte("<ResetVM_Task")), []byte("</RebootGuest>"), []byte("</ResetVM_Task>"))
			// and adds a port group with AddDVPortgroup_Task (a list of specs) only.
			b = bytes.ReplaceAll(b, []byte("CreateDVPortgroup_Task"), []byte("AddDVPortgroup_Task"))
			// It has no QueryVirtualDiskGeometry; QueryVirtualDiskUuid tells as well whether a disk exists.
			b = bytes.ReplaceAll(b, []byte("QueryVirtualDiskGeometry"), []byte("QueryVirtualDiskUuid"))
			// Switches are asked for by the type given in the answers (see dvsType).
			b = bytes.ReplaceAll(b, []byte("VmwareDistributedVirtualSwitch"), []byte("DistributedVirtualSwitch"))
			b = freshKeys(b)
			r.Body, r.ContentLength = io.NopCloser(bytes.NewReader(b)), int64(len(b))
			if m := cloneOf.FindSubmatch(b); m != nil {
				if vm, ok := simulator.Map.Get(types.ManagedObjectReference{Type: "VirtualMachine", Value: string(m[1])}).(*simulator.VirtualMachine); ok {
					devices, host := devicesCopy(vm.Config.Hardware.Device), vm.Runtime.Host
					simulator.Map.WithLock(vm, func() { vm.Runtime.Host = cloneHost(b, host) })
					after = func() {
						simulator.Map.WithLock(vm, func() { vm.Config.Hardware.Device, vm.Runtime.Host = devices, host })
					}
				}
			}
		}
		rec := httptest.NewRecorder()
		sdk.ServeHTTP(rec, r)
		after()
		vcenterDevices()
		dropDestroyed()
		for k, v := range rec.Header() {
			w.Header()[k] = v
		}
		w.Header().Del("Content-Length")
		w.WriteHeader(rec.Code)
		w.Write(vimWire(rec.Body.Bytes()))
	})
	fmt.Println(server.URL.String())
	select {}
}
