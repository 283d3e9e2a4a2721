#!/bin/bash
# Starts the servers for the hosts that the code names inside the namespace $NS (after `netns.sh up`; as root;
# `netns.sh down` stops them), and waits until they answer:
# - icecast2 on stream-uk1.radioparadise.com:80 (mounts /mp3-128, the default station, and /test), fed by
#   radio_source.py with a generated tone and changing stream titles; it also serves /stations.html, a
#   listing that links /listen.pls and /test.m3u, playlists pointing at the two mounts;
# - lastfm.py on ws.audioscrobbler.com:80; youtube.py on https://www.googleapis.com:443 with a certificate
#   made here, which target/servers/truststore.p12 (password changeit, set in pom.xml) trusts.
# Files and logs go to /tmp/hr-servers-$NS. Usage: NS=name stubs/servers.sh
set -e
cd "$(dirname "$0")/.."
NS=${NS:-homeradio}
D=/tmp/hr-servers-$NS
PW=hackme
in_ns() { ip netns exec "$NS" "$@"; }
rm -rf "$D" && mkdir -p "$D/web" target/servers && chmod 755 "$D"

# Test audio: a few seconds of chords, 128 kbit/s MP3
sox -q -n -r 44100 -c 2 "$D/tone.wav" synth 3 sine 440 sine 554 : synth 3 sine 392 sine 494
lame -S -t --cbr -b 128 "$D/tone.wav" "$D/tone.mp3" > /dev/null 2>&1 && rm "$D/tone.wav"

# Playlists and the listing page that links them
R=http://stream-uk1.radioparadise.com
printf '[playlist]\nNumberOfEntries=1\nFile1=%s/mp3-128\nTitle1=Test radio\nLength1=-1\nVersion=2\n' $R > "$D/web/listen.pls"
printf '#EXTM3U\n#EXTINF:-1,Test station\n%s/test\n' $R > "$D/web/test.m3u"
printf '<html><body><a href="%s/listen.pls">Test radio</a> <a href="%s/test.m3u">Test station</a></body></html>\n' $R $R \
	> "$D/web/stations.html"
cp -r /usr/share/icecast2/web/. "$D/web/"

# TLS for www.googleapis.com, and a trust store holding its certificate for the tests' JVM
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=www.googleapis.com \
	-addext subjectAltName=DNS:www.googleapis.com -keyout "$D/googleapis.key" -out "$D/googleapis.crt" 2>/dev/null
rm -f target/servers/truststore.p12
keytool -importcert -noprompt -alias googleapis -file "$D/googleapis.crt" -keystore target/servers/truststore.p12 \
	-storetype PKCS12 -storepass changeit > "$D/keytool.log" 2>&1

cat > "$D/icecast.xml" <<EOF
<icecast>
	<hostname>stream-uk1.radioparadise.com</hostname>
	<limits><clients>50</clients><sources>4</sources><burst-size>16000</burst-size></limits>
	<authentication>
		<source-password>$PW</source-password><admin-user>admin</admin-user><admin-password>$PW</admin-password>
	</authentication>
	<listen-socket><port>80</port><bind-address>10.77.0.10</bind-address></listen-socket>
	<fileserve>1</fileserve>
	<paths>
		<basedir>$D</basedir><logdir>$D</logdir><webroot>$D/web</webroot>
		<adminroot>/usr/share/icecast2/admin</adminroot>
	</paths>
	<logging><accesslog>-</accesslog><errorlog>-</errorlog><loglevel>2</loglevel></logging>
	<security><chroot>0</chroot><changeowner><user>nobody</user><group>nogroup</group></changeowner></security>
</icecast>
EOF

in_ns icecast2 -c "$D/icecast.xml" < /dev/null > "$D/icecast.log" 2>&1 &
in_ns python3 stubs/lastfm.py 10.77.0.11 80 < /dev/null > "$D/lastfm.log" 2>&1 &
in_ns python3 stubs/youtube.py 10.77.0.12 443 "$D/googleapis.crt" "$D/googleapis.key" < /dev/null > "$D/youtube.log" 2>&1 &
in_ns python3 stubs/radio_source.py 10.77.0.10 80 $PW "$D/tone.mp3" 128 4 /mp3-128 /test < /dev/null > "$D/source.log" 2>&1 &

# Waits for the ports and for both mounts to be on air
in_ns python3 - <<'EOF'
import socket, sys, time, urllib.request
end = time.time() + 30
for addr in [('10.77.0.10', 80), ('10.77.0.11', 80), ('10.77.0.12', 443)]:
	while socket.socket().connect_ex(addr) != 0:
		if time.time() > end: sys.exit('servers.sh: nothing listens on %s:%d' % addr)
		time.sleep(0.2)
opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
while not all(m in opener.open('http://10.77.0.10/status-json.xsl').read().decode() for m in ('/mp3-128"', '/test"')):
	if time.time() > end: sys.exit('servers.sh: the radio mounts are not on air')
	time.sleep(0.2)
EOF
