#!/usr/bin/env python3
# Source for the test radio on icecast2 (the stations at stream-uk1.radioparadise.com): streams an MP3 file in
# a loop to each mount at its bitrate, and every few seconds sets the mount's stream title ("Artist - Title",
# from the "titles" of stubs/catalogue.json) through icecast's /admin/metadata, so that listeners asking with
# Icy-MetaData: 1 get StreamTitle blocks. Starts from stubs/servers.sh inside the namespace:
# radio_source.py HOST PORT PASSWORD FILE.mp3 KBPS SECONDS MOUNT...
import base64, json, os, socket, sys, threading, time, urllib.parse, urllib.request

host, port, password, mp3, kbps, period = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4], int(sys.argv[5]), float(sys.argv[6])
TITLES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json')))['titles']
DATA = open(mp3, 'rb').read()
OPENER = urllib.request.build_opener(urllib.request.ProxyHandler({}))


def auth(user):
	return 'Basic ' + base64.b64encode((user + ':' + password).encode()).decode()


def feed(mount):
	while True:
		try:
			with socket.create_connection((host, port)) as s:
				s.sendall(('SOURCE %s HTTP/1.0\r\nAuthorization: %s\r\nContent-Type: audio/mpeg\r\n'
						'Ice-Name: Test radio %s\r\nIce-Bitrate: %d\r\nIce-Public: 0\r\n\r\n'
						% (mount, auth('source'), mount, kbps)).encode())
				reply = s.recv(1024)
				if b' 200' not in reply.split(b'\r\n')[0]:
					raise OSError(reply.decode(errors='replace'))
				start, sent, rate = time.monotonic(), 0, kbps * 125
				while True:
					for off in range(0, len(DATA), 4096):
						chunk = DATA[off:off + 4096]
						s.sendall(chunk)
						sent += len(chunk)
						time.sleep(max(0, start + sent / rate - time.monotonic()))
		except OSError as e:
			print(mount, e, file=sys.stderr, flush=True)
			time.sleep(1)


def titles(mount, n):
	while True:
		song = TITLES[n % len(TITLES)]
		url = 'http://%s:%d/admin/metadata?%s' % (host, port, urllib.parse.urlencode(
				{'mount': mount, 'mode': 'updinfo', 'song': song}))
		try:
			OPENER.open(urllib.request.Request(url, headers={'Authorization': auth('admin')}), timeout=5).read()
			n += 1
			time.sleep(period)
		except OSError:
			time.sleep(0.5)


for i, mount in enumerate(sys.argv[7:]):
	threading.Thread(target=feed, args=(mount,)).start()
	threading.Thread(target=titles, args=(mount, i * 2)).start()
