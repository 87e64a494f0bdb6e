#!/bin/sh
# Stand-in for the controller's SE image script: installs stubs/se_image/generate_se_image.py at
# the path the service runs it from, /opt/avi/scripts/generate_se_image.py, with its run bit.
set -e
here=$(cd "$(dirname "$0")" && pwd)
install -D -m 0755 "$here/generate_se_image.py" /opt/avi/scripts/generate_se_image.py
echo "installed /opt/avi/scripts/generate_se_image.py"
