#!/usr/bin/env bash
# Stand-in for vCenter (a server that commands other machines): not rebuilt, it only lets the
# project's code run. Installs what building its launcher needs, from Debian's packages: Go and
# govmomi (its vCenter simulator), built in GOPATH mode against /usr/share/gocode. run.sh builds
# and starts it; a JDK (keytool) and the client jar (from Maven) are expected on the machine.
set -euo pipefail
sudo=""
if [ "$(id -u)" -ne 0 ]; then sudo="sudo"; fi
export DEBIAN_FRONTEND=noninteractive
$sudo apt-get update
$sudo apt-get install -y --no-install-recommends \
    golang-go golang-github-vmware-govmomi-dev golang-github-google-uuid-dev
