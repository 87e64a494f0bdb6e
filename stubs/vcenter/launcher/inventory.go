// Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
// project's code run. This file mends the simulator's inventory and managers where the service
// needs more: host names, datastore mounts, port groups, guest IPs, performance data, indexed
// property paths, and the calls whose effects the simulator drops.
package main

import (
	"bytes"
	"fmt"
	"reflect"
	"sort"
	"strconv"
	"strings"
	"sync"
	"sync/atomic"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const (
	cpuReady      = 12  // cpu.ready.summation
	cpuMaxLimited = 400 // cpu.maxlimited.summation
)

// preparePerfData gives hosts cpu.maxlimited.summation too, and both counters non-zero samples
// (the PerformanceManager copies these tables when the model is made).
func preparePerfData() {
	series := []int64{120, 340, 80, 510, 260, 150, 430, 90}
	hasMaxLimited := false
	for _, id := range vpx.HostMetrics {
		hasMaxLimited = hasMaxLimited || id.CounterId == cpuMaxLimited
	}
	if !hasMaxLimited {
		vpx.HostMetrics = append(vpx.HostMetrics, types.PerfMetricId{CounterId: cpuMaxLimited})
	}
	for _, data := range []map[int32][]int64{vpx.VmMetricData, vpx.HostMetricData} {
		for _, id := range []int32{cpuReady, cpuMaxLimited} {
			nonZero := false
			for _, v := range data[id] {
				nonZero = nonZero || v != 0
			}
			if !nonZero {
				data[id] = series
			}
		}
	}
}

func refNumber(ref types.ManagedObjectReference) int {
	n, _ := strconv.Atoi(ref.Value[strings.LastIndex(ref.Value, "-")+1:])
	return n
}

// prepareInventory mends the model before it is served; it returns the hosts renamed after ips.
func prepareInventory(ips []string) []*simulator.HostSystem {
	simulator.Map.SessionManager().SupportedLocaleList = []string{"en"}

	// References as vCenter has them: a vSphere distributed switch is a VmwareDistributedVirtualSwitch
	// (the service casts it so), a datastore is datastore-N (the simulator uses its directory).
	for _, e := range simulator.Map.All("DistributedVirtualSwitch") {
		old := e.Reference()
		renameRef(old, types.ManagedObjectReference{Type: "VmwareDistributedVirtualSwitch", Value: old.Value})
	}
	for i, e := range simulator.Map.All("Datastore") {
		renameRef(e.Reference(), types.ManagedObjectReference{Type: "Datastore", Value: fmt.Sprintf("datastore-%d", i+1)})
	}

	// No reference twice in a list (the simulator adds a datastore once per host to its folder).
	for _, e := range simulator.Map.All("") {
		v := deref(reflect.ValueOf(e))
		for _, name := range []string{"ChildEntity", "Datastore", "Network", "Host", "Vm"} {
			if f := v.FieldByName(name); f.IsValid() && f.CanSet() && f.Type() == reflect.TypeOf([]types.ManagedObjectReference(nil)) {
				var refs []types.ManagedObjectReference
				for _, ref := range f.Interface().([]types.ManagedObjectReference) {
					if simulator.FindReference(refs, ref) == nil {
						refs = append(refs, ref)
					}
				}
				f.Set(reflect.ValueOf(refs))
			}
		}
	}

	var hosts []*simulator.HostSystem
	for _, e := range simulator.Map.All("HostSystem") {
		hosts = append(hosts, e.(*simulator.HostSystem))
	}
	sort.Slice(hosts, func(i, j int) bool { return refNumber(hosts[i].Self) < refNumber(hosts[j].Self) })
	for i, h := range hosts {
		if i < len(ips) {
			// The service puts the host name into the upload URL: name each host by an address
			// this stand-in also serves on.
			h.Name, h.Summary.Config.Name = ips[i], ips[i]
			if n := h.Config.Network; n != nil && len(n.Vnic) > 0 && n.Vnic[0].Spec.Ip != nil {
				n.Vnic[0].Spec.Ip.IpAddress = ips[i]
			}
			if cr, ok := simulator.Map.Get(*h.Parent).(mo.Entity); ok && h.Parent.Type == "ComputeResource" {
				cr.Entity().Name = ips[i]
			}
		}
		ns := simulator.Map.Get(*h.ConfigManager.NetworkSystem).(*simulator.HostNetworkSystem)
		w := &hostNetworkSystem{HostNetworkSystem: *ns}
		w.NetworkConfig = &types.HostNetworkConfig{}
		for _, vs := range w.NetworkInfo.Vswitch {
			w.NetworkConfig.Vswitch = append(w.NetworkConfig.Vswitch,
				types.HostVirtualSwitchConfig{Name: vs.Name, Spec: &types.HostVirtualSwitchSpec{NumPorts: 128}})
		}
		for _, pg := range w.NetworkInfo.Portgroup {
			spec := pg.Spec
			w.NetworkConfig.Portgroup = append(w.NetworkConfig.Portgroup, types.HostPortGroupConfig{Spec: &spec})
		}
		simulator.Map.Put(w)
	}

	// Each network lists the hosts that have it; port groups expand automatically (vCenter's default).
	for _, h := range hosts {
		for _, ref := range h.Network {
			var net *mo.Network
			switch n := simulator.Map.Get(ref).(type) {
			case *mo.Network:
				net = n
			case *simulator.DistributedVirtualPortgroup:
				net = &n.Network
			}
			if net != nil && simulator.FindReference(net.Host, h.Self) == nil {
				net.Host = append(net.Host, h.Self)
			}
		}
	}
	for _, e := range simulator.Map.All("DistributedVirtualPortgroup") {
		if pg := e.(*simulator.DistributedVirtualPortgroup); pg.Config.AutoExpand == nil {
			pg.Config.AutoExpand = types.NewBool(true)
		}
	}

	// Each datastore lists every host that mounts it (the simulator keeps only the last one).
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		var mounts []types.DatastoreHostMount
		for _, h := range hosts {
			for _, ref := range h.Datastore {
				if ref == ds.Self {
					mounts = append(mounts, types.DatastoreHostMount{Key: h.Self, MountInfo: types.HostMountInfo{
						Path: ds.Info.GetDatastoreInfo().Url, AccessMode: string(types.HostMountModeReadWrite),
						Mounted: types.NewBool(true), Accessible: types.NewBool(true)}})
				}
			}
		}
		if len(mounts) > 0 {
			ds.Host = mounts
		}
	}

	ovf := simulator.Map.Get(*vpx.ServiceContent.OvfManager).(*simulator.OvfManager)
	simulator.Map.Put(&ovfManager{OvfManager: *ovf})
	pc := &propertyCollector{}
	pc.Self = vpx.ServiceContent.PropertyCollector
	simulator.Map.Put(pc)
	dvsm := &dvsManager{}
	dvsm.Self = *vpx.ServiceContent.DvSwitchManager
	simulator.Map.Put(dvsm)

	fixVMs()
	if len(ips) < len(hosts) {
		return hosts[:len(ips)]
	}
	return hosts
}

var refType = reflect.TypeOf(types.ManagedObjectReference{})

// renameRef gives an object a new reference, replaced wherever the inventory holds the old one:
// every object reachable from the entities through references is searched.
func renameRef(old, new types.ManagedObjectReference) {
	obj := simulator.Map.Get(old)
	if obj == nil {
		return
	}
	var queue []mo.Reference
	seenRef := map[types.ManagedObjectReference]bool{}
	type ptr struct { // a pointer seen, by address and type (a struct and its first field share one)
		at uintptr
		t  reflect.Type
	}
	seenPtr := map[ptr]bool{}
	visit := func(r types.ManagedObjectReference) {
		if !seenRef[r] {
			seenRef[r] = true
			if o := simulator.Map.Get(r); o != nil {
				queue = append(queue, o)
			}
		}
	}
	var walk func(v reflect.Value)
	walk = func(v reflect.Value) {
		switch v.Kind() {
		case reflect.Ptr:
			if p := (ptr{v.Pointer(), v.Type()}); !v.IsNil() && !seenPtr[p] {
				seenPtr[p] = true
				walk(v.Elem())
			}
		case reflect.Interface:
			if v.IsNil() {
				return
			}
			if e := v.Elem(); e.Type() == refType {
				r := e.Interface().(types.ManagedObjectReference)
				visit(r)
				if r == old && v.CanSet() {
					v.Set(reflect.ValueOf(new))
				}
			} else {
				walk(e)
			}
		case reflect.Struct:
			if v.Type() == refType {
				r := types.ManagedObjectReference{Type: v.FieldByName("Type").String(), Value: v.FieldByName("Value").String()}
				visit(r)
				if r == old && v.CanSet() {
					v.Set(reflect.ValueOf(new))
				}
				return
			}
			for i := 0; i < v.NumField(); i++ {
				if v.Type().Field(i).PkgPath == "" { // exported
					walk(v.Field(i))
				}
			}
		case reflect.Slice, reflect.Array:
			for i := 0; i < v.Len(); i++ {
				walk(v.Index(i))
			}
		}
	}
	for _, e := range simulator.Map.All("") {
		visit(e.Reference())
	}
	for len(queue) > 0 {
		o := queue[0]
		queue = queue[1:]
		walk(reflect.ValueOf(o))
	}
	simulator.Map.Remove(old)
	simulator.Map.Put(obj)
}

// hostNetworkSystem keeps networkConfig (the simulator leaves it null) and makes a port group
// added to a host a network of that host, shared by hosts adding the same name.
type hostNetworkSystem struct {
	simulator.HostNetworkSystem
}

func (s *hostNetworkSystem) AddVirtualSwitch(c *types.AddVirtualSwitch) soap.HasFault {
	res := s.HostNetworkSystem.AddVirtualSwitch(c)
	if res.Fault() == nil {
		s.NetworkConfig.Vswitch = append(s.NetworkConfig.Vswitch, types.HostVirtualSwitchConfig{Name: c.VswitchName, Spec: c.Spec})
	}
	return res
}

func (s *hostNetworkSystem) AddPortGroup(ctx *simulator.Context, c *types.AddPortGroup) soap.HasFault {
	name := c.Portgrp.Name
	for _, pg := range s.NetworkInfo.Portgroup {
		if pg.Spec.Name == name {
			return &methods.AddPortGroupBody{Fault_: simulator.Fault("", &types.AlreadyExists{Name: name})}
		}
	}
	host := simulator.Map.Get(s.Host.Self).(*simulator.HostSystem)
	folder := simulator.Map.Get(datacenterOf(host).NetworkFolder).(*simulator.Folder)
	network, _ := simulator.Map.FindByName(name, folder.ChildEntity).(*mo.Network)
	if network == nil {
		if res := s.HostNetworkSystem.AddPortGroup(ctx, c); res.Fault() != nil {
			return res
		}
		network, _ = simulator.Map.FindByName(name, folder.ChildEntity).(*mo.Network)
	} else {
		var vswitch *types.HostVirtualSwitch
		for i := range s.NetworkInfo.Vswitch {
			if s.NetworkInfo.Vswitch[i].Name == c.Portgrp.VswitchName {
				vswitch = &s.NetworkInfo.Vswitch[i]
			}
		}
		if vswitch == nil {
			return &methods.AddPortGroupBody{Fault_: simulator.Fault("", &types.NotFound{})}
		}
		vswitch.Portgroup = append(vswitch.Portgroup, name)
		s.NetworkInfo.Portgroup = append(s.NetworkInfo.Portgroup,
			types.HostPortGroup{Key: "key-vim.host.PortGroup-" + name, Spec: c.Portgrp})
	}
	spec := c.Portgrp
	s.NetworkConfig.Portgroup = append(s.NetworkConfig.Portgroup, types.HostPortGroupConfig{Spec: &spec})
	if network != nil {
		simulator.Map.WithLock(network, func() {
			simulator.Map.Update(network, []types.PropertyChange{{Name: "host", Val: append(network.Host, host.Self)}})
		})
		simulator.Map.WithLock(host, func() {
			simulator.Map.Update(host, []types.PropertyChange{{Name: "network", Val: append(host.Network, network.Self)}})
		})
	}
	return &methods.AddPortGroupBody{Res: &types.AddPortGroupResponse{}}
}

func datacenterOf(e mo.Entity) *simulator.Datacenter {
	for e != nil && e.Entity().Parent != nil {
		p := simulator.Map.Get(*e.Entity().Parent)
		if dc, ok := p.(*simulator.Datacenter); ok {
			return dc
		}
		e, _ = p.(mo.Entity)
	}
	return nil
}

// VMs' network cards are labelled "Network adapter N" (in key order) as vCenter labels them, and
// each guest NIC reports the card's network and an IPv4 address (from 127.1.0.0/16): the
// simulator labels cards "ethernet-N", reports no IPs and keeps a NIC's old network after an edit.
var (
	ipMu     sync.Mutex
	ipByNIC  = map[string]string{}
	ipNumber = 0
)

func fixVMs() {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Config == nil {
				return
			}
			var changes []types.PropertyChange
			cards := map[int32]*types.VirtualEthernetCard{}
			var keys []int
			for _, d := range vm.Config.Hardware.Device {
				if c, ok := d.(types.BaseVirtualEthernetCard); ok {
					card := c.GetVirtualEthernetCard()
					cards[card.Key] = card
					keys = append(keys, int(card.Key))
				}
			}
			sort.Ints(keys)
			for i, key := range keys {
				card, label := cards[int32(key)], fmt.Sprintf("Network adapter %d", i+1)
				if card.DeviceInfo == nil {
					card.DeviceInfo = &types.Description{}
				}
				if info := card.DeviceInfo.GetDescription(); !strings.HasPrefix(info.Label, "Network adapter") {
					info.Label = label
					changes = append(changes[:0], types.PropertyChange{Name: "config.hardware.device", Val: vm.Config.Hardware.Device})
				}
			}
			netChanged := false
			for i := range vm.Guest.Net {
				nic := &vm.Guest.Net[i]
				if card := cards[nic.DeviceConfigId]; card != nil {
					name := nic.Network
					switch b := card.Backing.(type) {
					case *types.VirtualEthernetCardNetworkBackingInfo:
						name = b.DeviceName
					case *types.VirtualEthernetCardDistributedVirtualPortBackingInfo:
						pg := types.ManagedObjectReference{Type: "DistributedVirtualPortgroup", Value: b.Port.PortgroupKey}
						if e, ok := simulator.Map.Get(pg).(mo.Entity); ok {
							name = e.Entity().Name
						}
					}
					if name != nic.Network {
						nic.Network, netChanged = name, true
					}
				}
				if len(nic.IpAddress) > 0 {
					continue
				}
				id := fmt.Sprintf("%s/%d", vm.Self.Value, nic.DeviceConfigId)
				ipMu.Lock()
				ip, ok := ipByNIC[id]
				if !ok {
					ipNumber++
					ip = fmt.Sprintf("127.1.%d.%d", ipNumber/250, ipNumber%250+1)
					ipByNIC[id] = ip
				}
				ipMu.Unlock()
				nic.IpAddress = []string{ip}
				nic.IpConfig = &types.NetIpConfigInfo{IpAddress: []types.NetIpConfigInfoIpAddress{
					{IpAddress: ip, PrefixLength: 16, State: string(types.NetIpConfigInfoIpAddressStatusPreferred)}}}
				netChanged = true
			}
			if netChanged {
				ip := vm.Guest.Net[0].IpAddress[0]
				changes = append(changes, types.PropertyChange{Name: "guest.net", Val: vm.Guest.Net},
					types.PropertyChange{Name: "guest.ipAddress", Val: ip}, types.PropertyChange{Name: "summary.guest.ipAddress", Val: ip})
			}
			if len(changes) > 0 {
				simulator.Map.Update(vm, changes)
			}
		})
	}
}

// beforeCall looks at an SDK request before the simulator serves it; the function it returns, run
// after a successful answer, completes what the simulator drops: vApp configuration on import,
// reconfiguration and cloning; the place of edited devices; labels, networks and IPs of cards.
func beforeCall(body []byte) func() {
	hooked := false
	for _, m := range []string{"ReconfigVM_Task", "ImportVApp", "CloneVM_Task", "CreateVM_Task", "PowerOnVM_Task"} {
		hooked = hooked || bytes.Contains(body, []byte("<"+m)) || bytes.Contains(body, []byte(":"+m))
	}
	if !hooked {
		return func() {}
	}
	method, err := simulator.UnmarshalBody(types.TypeFunc(), body)
	if err != nil {
		return func() {}
	}
	switch req := method.Body.(type) {
	case *types.ReconfigVM_Task:
		vm, ok := simulator.Map.Get(req.This).(*simulator.VirtualMachine)
		if !ok {
			break
		}
		order := map[int32]int{}
		var cpu, mem types.ResourceAllocationInfo
		simulator.Map.WithLock(vm, func() {
			for i, d := range vm.Config.Hardware.Device {
				order[d.GetVirtualDevice().Key] = i
			}
			if vm.Config.CpuAllocation != nil && vm.Config.MemoryAllocation != nil {
				cpu, mem = *vm.Config.CpuAllocation, *vm.Config.MemoryAllocation
			}
		})
		return func() {
			// Allocation settings left out of the spec keep their values (the simulator
			// replaces the whole allocation, shares included).
			simulator.Map.WithLock(vm, func() {
				for _, a := range []struct{ now, before *types.ResourceAllocationInfo }{
					{vm.Config.CpuAllocation, &cpu}, {vm.Config.MemoryAllocation, &mem}} {
					if a.now == nil {
						continue
					}
					now, before := reflect.ValueOf(a.now).Elem(), reflect.ValueOf(a.before).Elem()
					for i := 0; i < now.NumField(); i++ {
						if f := now.Field(i); f.Kind() == reflect.Ptr && f.IsNil() {
							f.Set(before.Field(i))
						}
					}
				}
			})
			// An edited device keeps its place (the simulator moves it to the end).
			simulator.Map.WithLock(vm, func() {
				devices := vm.Config.Hardware.Device
				sort.SliceStable(devices, func(i, j int) bool {
					a, okA := order[devices[i].GetVirtualDevice().Key]
					b, okB := order[devices[j].GetVirtualDevice().Key]
					return okA && (!okB || a < b)
				})
			})
			if req.Spec.VAppConfig != nil {
				applyVApp(vm, req.Spec.VAppConfig, nil)
			}
			fixVMs()
		}
	case *types.ImportVApp:
		return func() {
			if spec, ok := req.Spec.(*types.VirtualMachineImportSpec); ok && spec.ConfigSpec.VAppConfig != nil {
				if vm := newestVM(spec.ConfigSpec.Name); vm != nil {
					applyVApp(vm, spec.ConfigSpec.VAppConfig, &VmConfigInfo{})
				}
			}
			fixVMs()
		}
	case *types.CloneVM_Task:
		return func() {
			src, _ := simulator.Map.Get(req.This).(*simulator.VirtualMachine)
			if vm := newestVM(req.Name); src != nil && vm != nil && vm != src {
				var base *VmConfigInfo
				simulator.Map.WithLock(src, func() { base, _ = src.Config.VAppConfig.(*VmConfigInfo) })
				var spec types.BaseVmConfigSpec
				if req.Spec.Config != nil {
					spec = req.Spec.Config.VAppConfig
				}
				if base != nil || spec != nil {
					if base == nil {
						base = &VmConfigInfo{}
					}
					applyVApp(vm, spec, base)
				}
			}
			fixVMs()
		}
	}
	return fixVMs
}

// newestVM returns the VM of that name made last.
func newestVM(name string) *simulator.VirtualMachine {
	var found *simulator.VirtualMachine
	for _, e := range simulator.Map.All("VirtualMachine") {
		if vm := e.(*simulator.VirtualMachine); vm.Name == name && (found == nil || refNumber(vm.Self) > refNumber(found.Self)) {
			found = vm
		}
	}
	return found
}

// dvsManager adds DVSManagerLookupDvPortGroup, which the simulator lacks.
type dvsManager struct {
	mo.DistributedVirtualSwitchManager
}

func (m *dvsManager) DVSManagerLookupDvPortGroup(req *types.DVSManagerLookupDvPortGroup) soap.HasFault {
	for _, e := range simulator.Map.All("") {
		dvs, ok := e.(*simulator.DistributedVirtualSwitch)
		if !ok || dvs.Config == nil || dvs.Config.GetDVSConfigInfo().Uuid != req.SwitchUuid {
			continue
		}
		for _, ref := range dvs.Portgroup {
			if pg, ok := simulator.Map.Get(ref).(*simulator.DistributedVirtualPortgroup); ok && pg.Key == req.PortgroupKey {
				return &methods.DVSManagerLookupDvPortGroupBody{Res: &types.DVSManagerLookupDvPortGroupResponse{Returnval: &ref}}
			}
		}
	}
	return &methods.DVSManagerLookupDvPortGroupBody{Fault_: simulator.Fault("", &types.NotFound{})}
}

// propertyCollector answers indexed property paths such as config.vAppConfig.property[0].id
// (element selected by its key, else by position), which the simulator reports as missing. It
// also gets each session's collector its own registration for updates: the simulator registers
// them all under one reference, so only the session that waited last would see any change.
type propertyCollector struct {
	simulator.PropertyCollector
	mu    sync.Mutex
	proxy *pcProxy
}

// pcProxy passes inventory changes to one session's collector until it has not waited for
// updates for 10 minutes (its session is then taken as gone).
type pcProxy struct {
	pc   *simulator.PropertyCollector
	self types.ManagedObjectReference
	last int64 // time of the last wait, unix seconds
}

var pcProxies int64

func (p *pcProxy) Reference() types.ManagedObjectReference { return p.self }

func (p *pcProxy) alive() bool {
	if time.Since(time.Unix(atomic.LoadInt64(&p.last), 0)) < 10*time.Minute {
		return true
	}
	simulator.Map.RemoveHandler(p)
	return false
}

func (p *pcProxy) PutObject(o mo.Reference) {
	if p.alive() {
		p.pc.PutObject(o)
	}
}

func (p *pcProxy) UpdateObject(o mo.Reference, changes []types.PropertyChange) {
	if p.alive() {
		p.pc.UpdateObject(o, changes)
	}
}

func (p *pcProxy) RemoveObject(ref types.ManagedObjectReference) {
	if p.alive() {
		p.pc.RemoveObject(ref)
	}
}

func (pc *propertyCollector) RetrievePropertiesEx(ctx *simulator.Context, r *types.RetrievePropertiesEx) soap.HasFault {
	res := pc.PropertyCollector.RetrievePropertiesEx(ctx, r)
	if body, ok := res.(*methods.RetrievePropertiesExBody); ok && body.Res != nil && body.Res.Returnval != nil {
		for i := range body.Res.Returnval.Objects {
			oc := &body.Res.Returnval.Objects[i]
			var missing []types.MissingProperty
			for _, m := range oc.MissingSet {
				if !strings.Contains(m.Path, "[") {
					missing = append(missing, m)
				} else if v, ok := indexedValue(oc.Obj, m.Path); ok {
					oc.PropSet = append(oc.PropSet, types.DynamicProperty{Name: m.Path, Val: v})
				}
			}
			oc.MissingSet = missing
		}
	}
	return res
}

func (pc *propertyCollector) RetrieveProperties(ctx *simulator.Context, r *types.RetrieveProperties) soap.HasFault {
	body := &methods.RetrievePropertiesBody{}
	res := pc.RetrievePropertiesEx(ctx, &types.RetrievePropertiesEx{This: r.This, SpecSet: r.SpecSet})
	if res.Fault() != nil {
		body.Fault_ = res.Fault()
	} else {
		body.Res = &types.RetrievePropertiesResponse{Returnval: res.(*methods.RetrievePropertiesExBody).Res.Returnval.Objects}
	}
	return body
}

func (pc *propertyCollector) WaitForUpdatesEx(ctx *simulator.Context, r *types.WaitForUpdatesEx) soap.HasFault {
	pc.mu.Lock()
	if pc.proxy != nil {
		atomic.StoreInt64(&pc.proxy.last, time.Now().Unix())
	}
	pc.mu.Unlock()
	res := pc.PropertyCollector.WaitForUpdatesEx(ctx, r)
	if r.Version == "" {
		// The simulator has just registered this collector under the shared reference.
		ctx.Map.RemoveHandler(&pc.PropertyCollector)
		pc.mu.Lock()
		if pc.proxy == nil {
			pc.proxy = &pcProxy{pc: &pc.PropertyCollector, last: time.Now().Unix(), self: types.ManagedObjectReference{
				Type: "PropertyCollector", Value: fmt.Sprintf("session-collector-%d", atomic.AddInt64(&pcProxies, 1))}}
			ctx.Map.AddHandler(pc.proxy)
		}
		pc.mu.Unlock()
	}
	body, ok := res.(*methods.WaitForUpdatesExBody)
	if !ok || body.Res == nil || body.Res.Returnval == nil {
		return res
	}
	for i := range body.Res.Returnval.FilterSet {
		fu := &body.Res.Returnval.FilterSet[i]
		filter, ok := ctx.Session.Get(fu.Filter).(*simulator.PropertyFilter)
		if !ok {
			continue
		}
		for j := range fu.ObjectSet {
			ou := &fu.ObjectSet[j]
			if ou.Kind != types.ObjectUpdateKindEnter {
				continue // changes name the indexed paths themselves (see applyVApp)
			}
			for _, ps := range filter.Spec.PropSet {
				for _, path := range ps.PathSet {
					if ps.Type != ou.Obj.Type || !strings.Contains(path, "[") {
						continue
					}
					if v, ok := indexedValue(ou.Obj, path); ok {
						ou.ChangeSet = append(ou.ChangeSet, types.PropertyChange{Name: path, Op: types.PropertyChangeOpAssign, Val: v})
					}
				}
			}
		}
	}
	// One PropertyFilterUpdate per filter and one ObjectUpdate per object, as vCenter sends: the
	// simulator adds a filter update for each change it applies.
	var merged []types.PropertyFilterUpdate
	for _, fu := range body.Res.Returnval.FilterSet {
		i := 0
		for i < len(merged) && merged[i].Filter != fu.Filter {
			i++
		}
		if i == len(merged) {
			merged = append(merged, types.PropertyFilterUpdate{Filter: fu.Filter})
		}
		m := &merged[i]
		m.MissingSet = append(m.MissingSet, fu.MissingSet...)
		for _, ou := range fu.ObjectSet {
			j := 0
			for j < len(m.ObjectSet) && m.ObjectSet[j].Obj != ou.Obj {
				j++
			}
			if j == len(m.ObjectSet) {
				m.ObjectSet = append(m.ObjectSet, ou)
			} else if ou.Kind == types.ObjectUpdateKindLeave {
				m.ObjectSet[j] = ou
			} else {
				m.ObjectSet[j].ChangeSet = append(m.ObjectSet[j].ChangeSet, ou.ChangeSet...)
			}
		}
	}
	body.Res.Returnval.FilterSet = merged
	return res
}

func indexedValue(ref types.ManagedObjectReference, path string) (interface{}, bool) {
	obj := simulator.Map.Get(ref)
	if obj == nil {
		return nil, false
	}
	var val interface{}
	ok := false
	simulator.Map.WithLock(obj, func() { val, ok = resolvePath(reflect.ValueOf(obj), path) })
	return val, ok
}

func deref(v reflect.Value) reflect.Value {
	for v.IsValid() && (v.Kind() == reflect.Ptr || v.Kind() == reflect.Interface) {
		if v.IsNil() {
			return reflect.Value{}
		}
		v = v.Elem()
	}
	return v
}

func resolvePath(v reflect.Value, path string) (interface{}, bool) {
	for _, seg := range strings.Split(path, ".") {
		index := ""
		if i := strings.Index(seg, "["); i > 0 && strings.HasSuffix(seg, "]") {
			seg, index = seg[:i], strings.Trim(seg[i+1:len(seg)-1], `"`)
		}
		if v = deref(v); v.Kind() != reflect.Struct {
			return nil, false
		}
		if v = v.FieldByName(strings.ToUpper(seg[:1]) + seg[1:]); !v.IsValid() {
			return nil, false
		}
		if index == "" {
			continue
		}
		if v = deref(v); v.Kind() != reflect.Slice {
			return nil, false
		}
		found := -1
		for i := 0; i < v.Len() && found < 0; i++ {
			if e := deref(v.Index(i)); e.Kind() == reflect.Struct {
				if k := e.FieldByName("Key"); k.IsValid() && fmt.Sprint(k.Interface()) == index {
					found = i
				}
			}
		}
		if n, err := strconv.Atoi(index); found < 0 && err == nil && n >= 0 && n < v.Len() {
			if e := deref(v.Index(n)); e.Kind() != reflect.Struct || !e.FieldByName("Key").IsValid() {
				found = n
			}
		}
		if found < 0 {
			return nil, false
		}
		v = v.Index(found)
	}
	if v = deref(v); !v.IsValid() || v.Kind() == reflect.Slice {
		return nil, false
	}
	return v.Interface(), true
}
