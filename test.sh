#!/bin/bash
# Builds and runs all tests inside the project's network namespace (as root), with the servers and stand-ins
# that they need; Maven runs offline there, so the artifacts must have been resolved first (.ci/run does it).
set -e
cd "$(dirname "$0")"
./netns.sh down
./netns.sh up
trap 'stubs/samba.sh stop; ./netns.sh down' EXIT
stubs/servers.sh
stubs/samba.sh start
# The UPnP MediaRenderer stand-in on the stand-ins' side, with the test media as its ContentDirectory
mkdir -p target
./netns.sh exec python3 stubs/renderer.py --ip 10.77.0.1 --port 49152 --name "Test Renderer" \
    --media-dir src/test/resources/media 2> target/renderer.log &
for i in $(seq 50); do
    ./netns.sh exec python3 -c "import socket; socket.create_connection(('10.77.0.1', 49152), 1)" 2>/dev/null && break
    [ $i = 50 ] && { cat target/renderer.log; exit 1; }
    sleep 0.2
done
./netns.sh exec mvn -o -B test $(stubs/samba.sh props) "$@"
