// Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
// project's code run. It serves govmomi's vCenter simulator (its default VPX inventory) with the
// few mends the service's calls need, for the vSphere client yavijava 6.0.05.
//
// Usage: vcenter-standin [-listen 127.0.0.1:443] [-host-ips 127.0.0.2,...] [-username user]
//
//	[-password pass] [-truststore FILE] [-storepass changeit] [-client-jar yavijava.jar]
package main

import (
	"bytes"
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/tls"
	"crypto/x509"
	"crypto/x509/pkix"
	"encoding/pem"
	"flag"
	"fmt"
	"io/ioutil"
	"log"
	"math/big"
	"net"
	"net/http"
	"net/url"
	"os"
	"os/exec"
	"os/signal"
	"path/filepath"
	"strings"
	"syscall"
	"time"

	"github.com/vmware/govmomi/simulator"
)

func main() {
	exe, _ := os.Executable()
	listen := flag.String("listen", "127.0.0.1:443", "address of the SDK endpoint (https://ADDR/sdk)")
	hostIPs := flag.String("host-ips", "127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5",
		"loopback addresses naming the simulated ESX hosts; each is also served on the listen port")
	user := flag.String("username", "user", "login user name")
	pass := flag.String("password", "pass", "login password")
	trust := flag.String("truststore", filepath.Join(filepath.Dir(exe), "truststore.p12"),
		"PKCS12 truststore to write the server certificate into")
	storePass := flag.String("storepass", "changeit", "truststore password")
	jar := flag.String("client-jar", os.ExpandEnv("$HOME/.m2/repository/com/toastcoders/yavijava/6.0.05/yavijava-6.0.05.jar"),
		"client jar whose com.vmware.vim25 classes give the schema of the answers")
	keytool := flag.String("keytool", "keytool", "keytool of the JDK")
	trace := flag.Bool("trace", false, "print SOAP requests and responses to stderr")
	flag.Parse()

	sch, err := loadSchema(*jar)
	if err != nil {
		log.Fatalf("reading the client schema: %v", err)
	}
	_, port, err := net.SplitHostPort(*listen)
	if err != nil {
		log.Fatal(err)
	}
	var ips []string
	for _, ip := range strings.Split(*hostIPs, ",") {
		if ip = strings.TrimSpace(ip); ip != "" {
			ips = append(ips, ip)
		}
	}

	model := simulator.VPX()
	preparePerfData()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()
	hosts := prepareInventory(ips)

	cert, err := loadOrMakeCert(filepath.Dir(*trust), append([]string{*listen}, ips...))
	if err != nil {
		log.Fatal(err)
	}
	model.Service.TLS = &tls.Config{Certificates: []tls.Certificate{cert}}
	// The simulator's own listener sits on a spare port; the addresses below serve its handler.
	model.Service.Listen = &url.URL{Host: "127.0.0.1:0", User: url.UserPassword(*user, *pass)}
	simulator.Trace = *trace
	server := model.Service.NewServer()
	defer server.Close()
	handler := &frontend{mux: model.Service.ServeMux, schema: sch}

	// The truststore is in place before anything listens: clients may start once the port answers.
	if err := writeTruststore(*keytool, *trust, *storePass, cert.Certificate[0]); err != nil {
		log.Fatalf("writing the truststore: %v", err)
	}
	addrs := []string{*listen}
	for _, ip := range ips[:len(hosts)] {
		addrs = append(addrs, net.JoinHostPort(ip, port))
	}
	for _, addr := range addrs {
		ln, err := net.Listen("tcp", addr)
		if err != nil {
			log.Fatalf("listen %s: %v", addr, err)
		}
		srv := &http.Server{Handler: handler, ErrorLog: log.New(ioutil.Discard, "", 0)}
		go srv.Serve(tls.NewListener(ln, &tls.Config{Certificates: []tls.Certificate{cert}}))
	}

	fmt.Printf("vCenter stand-in listening on https://%s/sdk (user %q)\n", *listen, *user)
	for i, h := range hosts {
		fmt.Printf("  host %s = %s, also served on https://%s/\n", h.Reference().Value, h.Name, addrs[i+1])
	}
	fmt.Printf("  truststore %s (password %s)\n", *trust, *storePass)

	sig := make(chan os.Signal, 1)
	signal.Notify(sig, os.Interrupt, syscall.SIGTERM)
	<-sig
}

// frontend serves the simulator's handler, mends the SDK calls that need it and fits the SOAP
// answers to the client's schema.
type frontend struct {
	mux    http.Handler
	schema *schema
}

type recorder struct {
	header http.Header
	status int
	body   bytes.Buffer
}

func (r *recorder) Header() http.Header         { return r.header }
func (r *recorder) Write(b []byte) (int, error) { return r.body.Write(b) }
func (r *recorder) WriteHeader(status int)      { r.status = status }

func (f *frontend) ServeHTTP(w http.ResponseWriter, r *http.Request) {
	if !strings.HasPrefix(r.URL.Path, "/sdk") || r.Method != http.MethodPost {
		f.mux.ServeHTTP(w, r)
		return
	}
	body, err := ioutil.ReadAll(r.Body)
	if err != nil {
		w.WriteHeader(http.StatusBadRequest)
		return
	}
	r.Body = ioutil.NopCloser(bytes.NewReader(body))
	if bytes.Contains(body, []byte("<SetLocale")) || bytes.Contains(body, []byte(":SetLocale")) {
		// SessionManager.SetLocale, which the simulator lacks: accepted.
		w.Header().Set("Content-Type", "text/xml; charset=utf-8")
		fmt.Fprint(w, `<?xml version="1.0" encoding="UTF-8"?>`+"\n"+`<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">`+
			`<soapenv:Body><SetLocaleResponse xmlns="urn:vim25"></SetLocaleResponse></soapenv:Body></soapenv:Envelope>`)
		return
	}
	rec := &recorder{header: w.Header(), status: http.StatusOK}
	after := beforeCall(body)
	f.mux.ServeHTTP(rec, r)
	if rec.status == http.StatusOK {
		after()
	}
	out := rec.body.Bytes()
	if bytes.HasPrefix(out, []byte("<?xml")) {
		out = f.schema.filterResponse(out)
		w.Header().Set("Content-Type", "text/xml; charset=utf-8")
	}
	w.WriteHeader(rec.status)
	w.Write(out)
}

// loadOrMakeCert reuses the certificate kept beside the truststore when it names every address,
// else makes a new self-signed one (kept so that a restart does not invalidate running clients).
func loadOrMakeCert(dir string, addrs []string) (tls.Certificate, error) {
	certFile, keyFile := filepath.Join(dir, "standin-cert.pem"), filepath.Join(dir, "standin-key.pem")
	var ips []net.IP
	for _, a := range addrs {
		if h, _, err := net.SplitHostPort(a); err == nil {
			a = h
		}
		if ip := net.ParseIP(a); ip != nil {
			ips = append(ips, ip)
		}
	}
	if cert, err := tls.LoadX509KeyPair(certFile, keyFile); err == nil {
		if c, err := x509.ParseCertificate(cert.Certificate[0]); err == nil && time.Now().Before(c.NotAfter) {
			ok := true
			for _, ip := range ips {
				ok = ok && c.VerifyHostname(ip.String()) == nil
			}
			if ok {
				return cert, nil
			}
		}
	}
	key, err := ecdsa.GenerateKey(elliptic.P256(), rand.Reader)
	if err != nil {
		return tls.Certificate{}, err
	}
	serial, _ := rand.Int(rand.Reader, big.NewInt(1<<62))
	tmpl := &x509.Certificate{
		SerialNumber:          serial,
		Subject:               pkix.Name{CommonName: "vcenter-standin"},
		NotBefore:             time.Now().Add(-time.Hour),
		NotAfter:              time.Now().AddDate(10, 0, 0),
		KeyUsage:              x509.KeyUsageDigitalSignature | x509.KeyUsageCertSign,
		ExtKeyUsage:           []x509.ExtKeyUsage{x509.ExtKeyUsageServerAuth},
		BasicConstraintsValid: true,
		IsCA:                  true,
		DNSNames:              []string{"localhost"},
		IPAddresses:           ips,
	}
	der, err := x509.CreateCertificate(rand.Reader, tmpl, tmpl, &key.PublicKey, key)
	if err != nil {
		return tls.Certificate{}, err
	}
	keyDER, err := x509.MarshalECPrivateKey(key)
	if err != nil {
		return tls.Certificate{}, err
	}
	if err := os.MkdirAll(dir, 0755); err != nil {
		return tls.Certificate{}, err
	}
	certPEM := pem.EncodeToMemory(&pem.Block{Type: "CERTIFICATE", Bytes: der})
	keyPEM := pem.EncodeToMemory(&pem.Block{Type: "EC PRIVATE KEY", Bytes: keyDER})
	if err := ioutil.WriteFile(certFile, certPEM, 0644); err != nil {
		return tls.Certificate{}, err
	}
	if err := ioutil.WriteFile(keyFile, keyPEM, 0600); err != nil {
		return tls.Certificate{}, err
	}
	return tls.X509KeyPair(certPEM, keyPEM)
}

// writeTruststore puts the certificate alone into a new PKCS12 truststore, replacing the file at once.
func writeTruststore(keytool, path, storePass string, der []byte) error {
	dir := filepath.Dir(path)
	if err := os.MkdirAll(dir, 0755); err != nil {
		return err
	}
	tmp, err := ioutil.TempDir(dir, ".truststore-")
	if err != nil {
		return err
	}
	defer os.RemoveAll(tmp)
	pemFile, store := filepath.Join(tmp, "cert.pem"), filepath.Join(tmp, "store.p12")
	if err := ioutil.WriteFile(pemFile, pem.EncodeToMemory(&pem.Block{Type: "CERTIFICATE", Bytes: der}), 0644); err != nil {
		return err
	}
	out, err := exec.Command(keytool, "-importcert", "-noprompt", "-alias", "vcenter-standin",
		"-file", pemFile, "-keystore", store, "-storetype", "PKCS12", "-storepass", storePass).CombinedOutput()
	if err != nil {
		return fmt.Errorf("%v: %s", err, out)
	}
	return os.Rename(store, path)
}
