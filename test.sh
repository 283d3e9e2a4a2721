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
./netns.sh exec mvn -o -B test $(stubs/samba.sh props) "$@"
