// Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
// project's code run. This file adds OVF descriptor parsing and the vApp properties of VMs, which
// the simulator lacks: OvfManager.ParseDescriptor, the ProductSection of CreateImportSpec, and the
// vAppConfig of ImportVApp, ReconfigVM_Task and CloneVM_Task.
package main

import (
	"encoding/xml"
	"fmt"
	"sort"
	"strconv"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// The parts of an OVF descriptor read here. ProductSection children are kept in order, as a
// Category element applies to the properties after it.
type ovfEnvelope struct {
	Files []struct {
		Href string `xml:"href,attr"`
		Size int64  `xml:"size,attr"`
	} `xml:"References>File"`
	Networks []struct {
		Name        string `xml:"name,attr"`
		Description string `xml:"Description"`
	} `xml:"NetworkSection>Network"`
	Products      []ovfProduct `xml:"ProductSection"`
	VirtualSystem struct {
		ID         string       `xml:"id,attr"`
		Name       string       `xml:"Name"`
		Annotation string       `xml:"AnnotationSection>Annotation"`
		Eula       []string     `xml:"EulaSection>License"`
		Products   []ovfProduct `xml:"ProductSection"`
	} `xml:"VirtualSystem"`
}

type ovfProduct struct {
	Class       string    `xml:"class,attr"`
	Instance    string    `xml:"instance,attr"`
	Product     string    `xml:"Product"`
	Vendor      string    `xml:"Vendor"`
	Version     string    `xml:"Version"`
	FullVersion string    `xml:"FullVersion"`
	ProductURL  string    `xml:"ProductUrl"`
	VendorURL   string    `xml:"VendorUrl"`
	AppURL      string    `xml:"AppUrl"`
	Items       []ovfItem `xml:",any"`
}

type ovfItem struct {
	XMLName          xml.Name
	Key              string `xml:"key,attr"`
	Type             string `xml:"type,attr"`
	UserConfigurable string `xml:"userConfigurable,attr"`
	Value            string `xml:"value,attr"`
	Label            string `xml:"Label"`
	Description      string `xml:"Description"`
	Text             string `xml:",chardata"`
}

// The vApp types as written to the client. Unlike govmomi's types they write empty strings, as
// vCenter does: the service reads classId, category, name and the like without null checks.
type VAppProductInfo struct {
	Key         int32  `xml:"key"`
	ClassId     string `xml:"classId"`
	InstanceId  string `xml:"instanceId"`
	Name        string `xml:"name"`
	Vendor      string `xml:"vendor"`
	Version     string `xml:"version"`
	FullVersion string `xml:"fullVersion"`
	VendorUrl   string `xml:"vendorUrl"`
	ProductUrl  string `xml:"productUrl"`
	AppUrl      string `xml:"appUrl"`
}

type VAppPropertyInfo struct {
	Key              int32  `xml:"key"`
	ClassId          string `xml:"classId"`
	InstanceId       string `xml:"instanceId"`
	Id               string `xml:"id"`
	Category         string `xml:"category"`
	Label            string `xml:"label"`
	Type             string `xml:"type"`
	TypeReference    string `xml:"typeReference,omitempty"`
	UserConfigurable *bool  `xml:"userConfigurable"`
	DefaultValue     string `xml:"defaultValue"`
	Value            string `xml:"value"`
	Description      string `xml:"description"`
}

// VmConfigInfo is a VM's config.vAppConfig (its type name is the xsi:type written).
type VmConfigInfo struct {
	Product                 []VAppProductInfo          `xml:"product,omitempty"`
	Property                []VAppPropertyInfo         `xml:"property,omitempty"`
	IpAssignment            types.VAppIPAssignmentInfo `xml:"ipAssignment"`
	Eula                    []string                   `xml:"eula,omitempty"`
	OvfEnvironmentTransport []string                   `xml:"ovfEnvironmentTransport,omitempty"`
	InstallBootRequired     bool                       `xml:"installBootRequired"`
	InstallBootStopDelay    int32                      `xml:"installBootStopDelay"`
}

func (c *VmConfigInfo) GetVmConfigInfo() *types.VmConfigInfo {
	info := &types.VmConfigInfo{IpAssignment: c.IpAssignment, Eula: c.Eula,
		OvfEnvironmentTransport: c.OvfEnvironmentTransport, InstallBootRequired: c.InstallBootRequired,
		InstallBootStopDelay: c.InstallBootStopDelay}
	for _, p := range c.Product {
		info.Product = append(info.Product, types.VAppProductInfo{Key: p.Key, ClassId: p.ClassId,
			InstanceId: p.InstanceId, Name: p.Name, Vendor: p.Vendor, Version: p.Version,
			FullVersion: p.FullVersion, VendorUrl: p.VendorUrl, ProductUrl: p.ProductUrl, AppUrl: p.AppUrl})
	}
	for _, p := range c.Property {
		info.Property = append(info.Property, types.VAppPropertyInfo{Key: p.Key, ClassId: p.ClassId,
			InstanceId: p.InstanceId, Id: p.Id, Category: p.Category, Label: p.Label, Type: p.Type,
			TypeReference: p.TypeReference, UserConfigurable: p.UserConfigurable,
			DefaultValue: p.DefaultValue, Value: p.Value, Description: p.Description})
	}
	return info
}

type ovfParseResult struct {
	Eula                            []string                  `xml:"eula,omitempty"`
	Network                         []types.OvfNetworkInfo    `xml:"network,omitempty"`
	Property                        []VAppPropertyInfo        `xml:"property,omitempty"`
	ProductInfo                     *VAppProductInfo          `xml:"productInfo,omitempty"`
	Annotation                      string                    `xml:"annotation"`
	ApproximateDownloadSize         int64                     `xml:"approximateDownloadSize"`
	ApproximateFlatDeploymentSize   int64                     `xml:"approximateFlatDeploymentSize"`
	ApproximateSparseDeploymentSize int64                     `xml:"approximateSparseDeploymentSize"`
	DefaultEntityName               string                    `xml:"defaultEntityName"`
	VirtualApp                      bool                      `xml:"virtualApp"`
	DefaultDeploymentOption         string                    `xml:"defaultDeploymentOption"`
	AnnotatedOst                    *types.OvfConsumerOstNode `xml:"annotatedOst,omitempty"`
}

// ParseDescriptorResponse: the simulator names the answer element after this type.
type ParseDescriptorResponse struct {
	Returnval ovfParseResult `xml:"returnval"`
}

type parseDescriptorBody struct {
	Res    *ParseDescriptorResponse
	Fault_ *soap.Fault
}

func (b *parseDescriptorBody) Fault() *soap.Fault { return b.Fault_ }

// parseOvf reads a descriptor: its products (VirtualSystem ones first) and their properties,
// numbered in order.
func parseOvf(descriptor string) (*ovfEnvelope, []VAppProductInfo, []VAppPropertyInfo, error) {
	env := new(ovfEnvelope)
	if err := xml.Unmarshal([]byte(descriptor), env); err != nil {
		return nil, nil, nil, err
	}
	var products []VAppProductInfo
	var props []VAppPropertyInfo
	for _, p := range append(env.VirtualSystem.Products, env.Products...) {
		products = append(products, VAppProductInfo{Key: int32(len(products)), ClassId: p.Class,
			InstanceId: p.Instance, Name: p.Product, Vendor: p.Vendor, Version: p.Version,
			FullVersion: p.FullVersion, VendorUrl: p.VendorURL, ProductUrl: p.ProductURL, AppUrl: p.AppURL})
		category := ""
		for _, item := range p.Items {
			switch item.XMLName.Local {
			case "Category":
				category = strings.TrimSpace(item.Text)
			case "Property":
				configurable, _ := strconv.ParseBool(item.UserConfigurable)
				props = append(props, VAppPropertyInfo{Key: int32(len(props)), ClassId: p.Class,
					InstanceId: p.Instance, Id: item.Key, Category: category, Label: item.Label,
					Type: item.Type, UserConfigurable: types.NewBool(configurable),
					DefaultValue: item.Value, Description: item.Description})
			}
		}
	}
	return env, products, props, nil
}

// fullKey is a property's key in a property mapping: class.id.instance, empty parts left out.
func fullKey(p VAppPropertyInfo) string {
	key := p.Id
	if p.ClassId != "" {
		key = p.ClassId + "." + key
	}
	if p.InstanceId != "" {
		key += "." + p.InstanceId
	}
	return key
}

type ovfManager struct {
	simulator.OvfManager
}

func (m *ovfManager) ParseDescriptor(ctx *simulator.Context, req *types.ParseDescriptor) soap.HasFault {
	env, products, props, err := parseOvf(req.OvfDescriptor)
	if err != nil {
		return &parseDescriptorBody{Fault_: simulator.Fault(err.Error(), &types.InvalidArgument{InvalidProperty: "ovfDescriptor"})}
	}
	res := ovfParseResult{Eula: env.VirtualSystem.Eula, Property: props,
		Annotation: env.VirtualSystem.Annotation, DefaultEntityName: env.VirtualSystem.Name}
	if res.DefaultEntityName == "" {
		res.DefaultEntityName = env.VirtualSystem.ID
	}
	for _, n := range env.Networks {
		res.Network = append(res.Network, types.OvfNetworkInfo{Name: n.Name, Description: n.Description})
	}
	if len(products) > 0 {
		res.ProductInfo = &products[0]
	}
	for _, f := range env.Files {
		res.ApproximateFlatDeploymentSize += f.Size
	}
	res.ApproximateDownloadSize = res.ApproximateFlatDeploymentSize
	res.ApproximateSparseDeploymentSize = res.ApproximateFlatDeploymentSize
	res.AnnotatedOst = &types.OvfConsumerOstNode{Type: "envelope",
		Child: []types.OvfConsumerOstNode{{Id: env.VirtualSystem.ID, Type: "entity"}}}
	return &parseDescriptorBody{Res: &ParseDescriptorResponse{Returnval: res}}
}

// CreateImportSpec carries the OVF's products and properties, with the values of the property
// mapping, into the import spec's vAppConfig (the simulator puts the mapping into extraConfig).
func (m *ovfManager) CreateImportSpec(ctx *simulator.Context, req *types.CreateImportSpec) soap.HasFault {
	res := m.OvfManager.CreateImportSpec(ctx, req)
	body, ok := res.(*methods.CreateImportSpecBody)
	if !ok || body.Res == nil {
		return res
	}
	spec, ok := body.Res.Returnval.ImportSpec.(*types.VirtualMachineImportSpec)
	if !ok {
		return res
	}
	_, products, props, err := parseOvf(req.OvfDescriptor)
	if err != nil || len(products) == 0 {
		return res
	}
	mapping := map[string]string{}
	for _, kv := range req.Cisp.PropertyMapping {
		mapping[kv.Key] = kv.Value
	}
	var extra []types.BaseOptionValue
	for _, o := range spec.ConfigSpec.ExtraConfig {
		if _, mapped := mapping[o.GetOptionValue().Key]; !mapped {
			extra = append(extra, o)
		}
	}
	spec.ConfigSpec.ExtraConfig = extra
	vapp := &types.VmConfigSpec{OvfEnvironmentTransport: []string{"com.vmware.guestInfo"}}
	add := types.ArrayUpdateSpec{Operation: types.ArrayUpdateOperationAdd}
	for i := range products {
		info := (&VmConfigInfo{Product: products[i : i+1]}).GetVmConfigInfo().Product[0]
		vapp.Product = append(vapp.Product, types.VAppProductSpec{ArrayUpdateSpec: add, Info: &info})
	}
	for _, p := range props {
		if v, ok := mapping[fullKey(p)]; ok {
			p.Value = v
		} else if v, ok := mapping[p.Id]; ok {
			p.Value = v
		}
		info := (&VmConfigInfo{Property: []VAppPropertyInfo{p}}).GetVmConfigInfo().Property[0]
		vapp.Property = append(vapp.Property, types.VAppPropertySpec{ArrayUpdateSpec: add, Info: &info})
	}
	spec.ConfigSpec.VAppConfig = vapp
	return res
}

// applyVApp applies a vAppConfig spec (product and property add, edit, remove) to a VM and tells
// the property collectors, the indexed property paths included.
func applyVApp(vm *simulator.VirtualMachine, spec types.BaseVmConfigSpec, base *VmConfigInfo) {
	simulator.Map.WithLock(vm, func() {
		cfg := &VmConfigInfo{}
		if base == nil {
			base, _ = vm.Config.VAppConfig.(*VmConfigInfo)
		}
		if base != nil {
			*cfg = *base
			cfg.Product = append([]VAppProductInfo(nil), base.Product...)
			cfg.Property = append([]VAppPropertyInfo(nil), base.Property...)
		}
		if spec != nil {
			s := spec.GetVmConfigSpec()
			for _, p := range s.Product {
				i := findKey(len(cfg.Product), func(i int) int32 { return cfg.Product[i].Key }, p.ArrayUpdateSpec, p.Info != nil, func() int32 { return p.Info.Key })
				switch {
				case p.Operation == types.ArrayUpdateOperationRemove && i >= 0:
					cfg.Product = append(cfg.Product[:i], cfg.Product[i+1:]...)
				case p.Info == nil || p.Operation == types.ArrayUpdateOperationRemove:
				case i < 0:
					cfg.Product = append(cfg.Product, VAppProductInfo{})
					mergeProduct(&cfg.Product[len(cfg.Product)-1], p.Info)
				default:
					mergeProduct(&cfg.Product[i], p.Info)
				}
			}
			for _, p := range s.Property {
				i := findKey(len(cfg.Property), func(i int) int32 { return cfg.Property[i].Key }, p.ArrayUpdateSpec, p.Info != nil, func() int32 { return p.Info.Key })
				switch {
				case p.Operation == types.ArrayUpdateOperationRemove && i >= 0:
					cfg.Property = append(cfg.Property[:i], cfg.Property[i+1:]...)
				case p.Info == nil || p.Operation == types.ArrayUpdateOperationRemove:
				case i < 0:
					cfg.Property = append(cfg.Property, VAppPropertyInfo{})
					mergeProperty(&cfg.Property[len(cfg.Property)-1], p.Info)
				default:
					mergeProperty(&cfg.Property[i], p.Info)
				}
			}
			if s.IpAssignment != nil {
				cfg.IpAssignment = *s.IpAssignment
			}
			if s.Eula != nil {
				cfg.Eula = s.Eula
			}
			if s.OvfEnvironmentTransport != nil {
				cfg.OvfEnvironmentTransport = s.OvfEnvironmentTransport
			}
			if s.InstallBootRequired != nil {
				cfg.InstallBootRequired = *s.InstallBootRequired
			}
			if s.InstallBootStopDelay != 0 {
				cfg.InstallBootStopDelay = s.InstallBootStopDelay
			}
		}
		sort.SliceStable(cfg.Property, func(i, j int) bool { return cfg.Property[i].Key < cfg.Property[j].Key })
		changes := []types.PropertyChange{{Name: "config.vAppConfig", Val: cfg}}
		for _, p := range cfg.Property {
			for name, val := range map[string]interface{}{"key": p.Key, "classId": p.ClassId,
				"instanceId": p.InstanceId, "id": p.Id, "category": p.Category, "label": p.Label,
				"type": p.Type, "defaultValue": p.DefaultValue, "value": p.Value, "description": p.Description} {
				changes = append(changes, types.PropertyChange{Name: fmt.Sprintf("config.vAppConfig.property[%d].%s", p.Key, name), Val: val})
			}
		}
		vm.Config.VAppConfig = cfg
		simulator.Map.Update(vm, changes)
	})
}

// findKey returns the index of the element an array update names (by removeKey or info.key), or -1.
func findKey(n int, key func(int) int32, u types.ArrayUpdateSpec, hasInfo bool, infoKey func() int32) int {
	want := ""
	if u.Operation == types.ArrayUpdateOperationRemove {
		want = fmt.Sprint(u.RemoveKey)
	} else if hasInfo {
		want = fmt.Sprint(infoKey())
	}
	for i := 0; i < n; i++ {
		if fmt.Sprint(key(i)) == want {
			return i
		}
	}
	return -1
}

func mergeProduct(dst *VAppProductInfo, src *types.VAppProductInfo) {
	for _, f := range [][2]*string{{&dst.ClassId, &src.ClassId}, {&dst.InstanceId, &src.InstanceId},
		{&dst.Name, &src.Name}, {&dst.Vendor, &src.Vendor}, {&dst.Version, &src.Version},
		{&dst.FullVersion, &src.FullVersion}, {&dst.VendorUrl, &src.VendorUrl},
		{&dst.ProductUrl, &src.ProductUrl}, {&dst.AppUrl, &src.AppUrl}} {
		if *f[1] != "" {
			*f[0] = *f[1]
		}
	}
	dst.Key = src.Key
}

// mergeProperty edits a property: set strings replace, the value always does (an empty value
// cannot be told from an absent one after decoding).
func mergeProperty(dst *VAppPropertyInfo, src *types.VAppPropertyInfo) {
	for _, f := range [][2]*string{{&dst.ClassId, &src.ClassId}, {&dst.InstanceId, &src.InstanceId},
		{&dst.Id, &src.Id}, {&dst.Category, &src.Category}, {&dst.Label, &src.Label},
		{&dst.Type, &src.Type}, {&dst.TypeReference, &src.TypeReference},
		{&dst.DefaultValue, &src.DefaultValue}, {&dst.Description, &src.Description}} {
		if *f[1] != "" {
			*f[0] = *f[1]
		}
	}
	dst.Key = src.Key
	dst.Value = src.Value
	if src.UserConfigurable != nil {
		dst.UserConfigurable = src.UserConfigurable
	}
	if dst.UserConfigurable == nil {
		dst.UserConfigurable = types.NewBool(false)
	}
}
