// Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
// project's code run. This file fits the simulator's SOAP answers to the schema the client knows.
//
// The client (yavijava) fails on any XML element it has no public field for, and on an xsi:type it
// has no class for. The schema is read from the client jar itself: the com/vmware/vim25 classes with
// their public fields (and superclasses), and the return types of the stub's methods.
package main

import (
	"archive/zip"
	"bytes"
	"encoding/binary"
	"encoding/xml"
	"errors"
	"fmt"
	"io"
	"io/ioutil"
	"strings"
)

const vimPrefix = "com/vmware/vim25/"

type javaClass struct {
	super  string            // simple name of the superclass, "" outside com.vmware.vim25
	fields map[string]string // public field name -> descriptor
}

type schema struct {
	classes map[string]*javaClass // simple class name -> class
	returns map[string]string     // stub method name -> descriptor of its return type
}

// loadSchema reads the client jar's com.vmware.vim25 classes and the stub's methods.
func loadSchema(jar string) (*schema, error) {
	zr, err := zip.OpenReader(jar)
	if err != nil {
		return nil, err
	}
	defer zr.Close()
	s := &schema{classes: map[string]*javaClass{}, returns: map[string]string{}}
	for _, f := range zr.File {
		name := strings.TrimSuffix(f.Name, ".class")
		if name == f.Name || !strings.HasPrefix(name, vimPrefix) {
			continue
		}
		simple := strings.TrimPrefix(name, vimPrefix)
		if strings.Contains(simple, "/") && simple != "ws/VimStub" || strings.Contains(simple, "$") {
			continue
		}
		rc, err := f.Open()
		if err != nil {
			return nil, err
		}
		data, err := ioutil.ReadAll(rc)
		rc.Close()
		if err != nil {
			return nil, err
		}
		super, fields, methods, err := parseClass(data)
		if err != nil {
			return nil, fmt.Errorf("%s: %v", f.Name, err)
		}
		if simple == "ws/VimStub" {
			for m, desc := range methods {
				s.returns[m] = desc[strings.Index(desc, ")")+1:]
			}
			continue
		}
		s.classes[simple] = &javaClass{super: strings.TrimPrefix(super, vimPrefix), fields: fields}
	}
	if len(s.classes) == 0 || len(s.returns) == 0 {
		return nil, errors.New("no com.vmware.vim25 classes or no VimStub in " + jar)
	}
	return s, nil
}

// parseClass reads a class file: superclass name, public fields and public methods with descriptors.
func parseClass(b []byte) (string, map[string]string, map[string]string, error) {
	r := bytes.NewReader(b)
	u2 := func() int { var v uint16; binary.Read(r, binary.BigEndian, &v); return int(v) }
	u4 := func() int { var v uint32; binary.Read(r, binary.BigEndian, &v); return int(v) }
	if u4() != 0xCAFEBABE {
		return "", nil, nil, errors.New("not a class file")
	}
	u2()
	u2()
	n := u2()
	utf8 := make([]string, n)
	classRef := make([]int, n)
	for i := 1; i < n; i++ {
		tag, _ := r.ReadByte()
		switch tag {
		case 1:
			s := make([]byte, u2())
			io.ReadFull(r, s)
			utf8[i] = string(s)
		case 7:
			classRef[i] = u2()
		case 8, 16, 19, 20:
			u2()
		case 15:
			r.Seek(3, io.SeekCurrent)
		case 3, 4, 9, 10, 11, 12, 17, 18:
			u4()
		case 5, 6:
			r.Seek(8, io.SeekCurrent)
			i++
		default:
			return "", nil, nil, fmt.Errorf("constant pool tag %d", tag)
		}
	}
	u2() // access flags
	u2() // this class
	super := utf8[classRef[u2()]]
	r.Seek(int64(2*u2()), io.SeekCurrent) // interfaces
	members := func() map[string]string {
		m := map[string]string{}
		for count := u2(); count > 0; count-- {
			access, name, desc := u2(), u2(), u2()
			for attrs := u2(); attrs > 0; attrs-- {
				u2()
				r.Seek(int64(u4()), io.SeekCurrent)
			}
			if access&1 != 0 { // public
				m[utf8[name]] = utf8[desc]
			}
		}
		return m
	}
	fields := members()
	methods := members()
	return super, fields, methods, nil
}

// field returns the descriptor of a public field of a class or of its superclasses.
func (s *schema) field(class, name string) (string, bool) {
	for c := s.classes[class]; c != nil; c = s.classes[c.super] {
		if d, ok := c.fields[name]; ok {
			return d, true
		}
	}
	return "", false
}

// classOf turns a field or return descriptor into a com.vmware.vim25 class name ("" for others).
func classOf(desc string) string {
	desc = strings.TrimLeft(desc, "[")
	if strings.HasPrefix(desc, "L"+vimPrefix) {
		return strings.TrimSuffix(strings.TrimPrefix(desc, "L"+vimPrefix), ";")
	}
	return ""
}

// xsiType returns the value of an element's xsi:type attribute: any prefixed attribute named "type".
func xsiType(e xml.StartElement) (string, bool) {
	for _, a := range e.Attr {
		if a.Name.Local == "type" && a.Name.Space != "" && a.Name.Space != "xmlns" {
			return a.Value, true
		}
	}
	return "", false
}

// filterResponse rewrites a SOAP response so that the client can read it: elements it has no field
// or class for are left out, and a plain "type" attribute is put before the xsi:type one (the
// client reads the first attribute named "type").
func (s *schema) filterResponse(in []byte) []byte {
	d := xml.NewDecoder(bytes.NewReader(in))
	var out bytes.Buffer
	var stack []frame
	skip := 0 // >0 while inside a left-out element
	for {
		tok, err := d.RawToken()
		if err == io.EOF {
			break
		}
		if err != nil {
			return in // not XML after all: leave it as it is
		}
		switch t := tok.(type) {
		case xml.StartElement:
			if skip > 0 {
				skip++
				continue
			}
			class, keep := s.elementClass(t, stack)
			if !keep {
				skip = 1
				continue
			}
			stack = append(stack, frame{class, t.Name.Local})
			writeStart(&out, t)
		case xml.EndElement:
			if skip > 0 {
				skip--
				continue
			}
			stack = stack[:len(stack)-1]
			out.WriteString("</" + qname(t.Name) + ">")
		case xml.CharData:
			if skip == 0 {
				out.WriteString(escaper.Replace(string(t)))
			}
		case xml.ProcInst:
			fmt.Fprintf(&out, "<?%s %s?>", t.Target, t.Inst)
		case xml.Comment, xml.Directive:
		}
	}
	return out.Bytes()
}

// frame is an open element: its name and its class ("" when unknown or no vim25 class).
type frame struct{ class, name string }

// elementClass judges one element from its parent: its class, and whether the client can read it.
func (s *schema) elementClass(e xml.StartElement, stack []frame) (string, bool) {
	declared := ""
	if n := len(stack); n > 0 {
		parent := stack[n-1]
		if parent.class != "" {
			desc, ok := s.field(parent.class, e.Name.Local)
			if !ok {
				return "", false
			}
			declared = classOf(desc)
		} else if n == 3 && e.Name.Local == "returnval" && strings.HasSuffix(parent.name, "Response") {
			method := strings.TrimSuffix(parent.name, "Response")
			declared = classOf(s.returns[strings.ToLower(method[:1])+method[1:]])
		}
	}
	if t, ok := xsiType(e); ok {
		if i := strings.Index(t, ":"); i >= 0 {
			if t[:i] == "xsd" {
				return "", true
			}
			t = t[i+1:]
		}
		if s.classes[t] == nil {
			return "", false
		}
		return t, true
	}
	return declared, true
}

var escaper = strings.NewReplacer("&", "&amp;", "<", "&lt;", ">", "&gt;", `"`, "&quot;")

func qname(n xml.Name) string {
	if n.Space != "" {
		return n.Space + ":" + n.Local
	}
	return n.Local
}

// writeStart writes a start tag, a plain "type" attribute first.
func writeStart(out *bytes.Buffer, e xml.StartElement) {
	attrs := make([]xml.Attr, 0, len(e.Attr))
	for _, a := range e.Attr {
		if a.Name.Space == "" && a.Name.Local == "type" {
			attrs = append([]xml.Attr{a}, attrs...)
		} else {
			attrs = append(attrs, a)
		}
	}
	out.WriteString("<" + qname(e.Name))
	for _, a := range attrs {
		out.WriteString(" " + qname(a.Name) + `="`)
		out.WriteString(escaper.Replace(a.Value))
		out.WriteString(`"`)
	}
	out.WriteString(">")
}
