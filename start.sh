#!/bin/bash
# Starts the app under Robolectric, its host, inside the project's network namespace with the servers and
# stand-ins running, as test.sh starts them (as root; artifacts resolved first, as .ci/run does): builds it,
# then runs com.selrevan.home_radio.Start (start/), which prints what the screen shows while it runs and takes
# a user's actions from standard input.   Usage: ./start.sh [SECONDS]    e.g.  echo "tap Music" | ./start.sh 20
set -e
cd "$(dirname "$0")"
# the user's actions are for the app alone
exec 3<&0 </dev/null
export NS=${NS:-homeradio}
./netns.sh down
./netns.sh up
trap 'stubs/samba.sh stop; ./netns.sh down' EXIT
stubs/servers.sh
stubs/samba.sh start
mkdir -p target
./netns.sh exec python3 stubs/renderer.py --ip 10.77.0.1 --port 49152 --name "Test Renderer" \
    --media-dir src/test/resources/media 2> target/renderer.log &
./netns.sh exec mvn -o -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
./netns.sh exec java -Drobolectric.offline=true -Drobolectric.usePreinstrumentedJars=false \
    -Drobolectric.dependency.dir=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2 \
    -Djavax.net.ssl.trustStore=target/servers/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar \
    com.selrevan.home_radio.Start ${1:-0} <&3
