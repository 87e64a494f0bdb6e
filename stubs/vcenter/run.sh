#!/usr/bin/env bash
# Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
# project's code run. Builds the launcher into target/ when needed, then runs it in the foreground.
#
#   bash stubs/vcenter/run.sh [flags]    (from any directory; needs root for port 443)
#
# Flags (defaults): -listen 127.0.0.1:443, -host-ips 127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5,
# -username user, -password pass, -truststore <this dir>/target/truststore.p12, -storepass changeit,
# -trace. It prints "vCenter stand-in listening on https://.../sdk" once ready, the truststore
# written. The client jar whose schema the answers are fitted to: $VCENTER_STANDIN_CLIENT_JAR, else
# yavijava 6.0.05 from the local Maven repository (fetched with mvn when missing).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
bin="$here/target/vcenter-standin"
default_jar="${HOME:-/root}/.m2/repository/com/toastcoders/yavijava/6.0.05/yavijava-6.0.05.jar"
jar="${VCENTER_STANDIN_CLIENT_JAR:-$default_jar}"

if [ ! -x "$bin" ] || [ -n "$(find "$here/launcher" -name '*.go' -newer "$bin")" ]; then
    mkdir -p "$here/target"
    (cd "$here" && GO111MODULE=off GOPATH="${VCENTER_STANDIN_GOPATH:-/usr/share/gocode}" GOENV=off \
        GOFLAGS= GOCACHE="$here/target/gocache" go build -o "$bin.tmp.$$" ./launcher)
    mv -f "$bin.tmp.$$" "$bin"
fi
if [ ! -f "$jar" ] && [ "$jar" = "$default_jar" ]; then
    mvn -q dependency:get -Dartifact=com.toastcoders:yavijava:6.0.05 >&2
fi
exec "$bin" -client-jar "$jar" "$@"
