#!/usr/bin/env python3
# Stand-in for the Last.fm API (ws.audioscrobbler.com/2.0/) that PlayerFragment asks for album art:
# album.getinfo, album.search and artist.search in JSON, answered from stubs/catalogue.json, and the images
# that the answers point at (PNGs made here, one colour per album or artist, in Last.fm's sizes).
# Starts from stubs/servers.sh inside the namespace: lastfm.py ADDRESS PORT (any api_key is accepted).
import hashlib, json, os, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json')))
SIZES = {'small': 34, 'medium': 64, 'large': 174, 'extralarge': 300}
IMAGES = {}  # image id -> RGB colour


def words(s):
	return re.findall(r'[a-z0-9]+', s.lower())


def matches(query, items, text):
	"""Items holding at least half the query's words, best first."""
	q = words(query)
	scored = [(sum(w in words(text(i)) for w in q), n, i) for n, i in enumerate(items)]
	return [i for s, n, i in sorted(scored, key=lambda t: (-t[0], t[1])) if q and s * 2 >= len(q)]


def png(size, rgb):
	row = b'\0' + bytes(rgb) * size
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


def images(base, key, none=False):
	h = hashlib.md5(key.encode()).hexdigest()
	IMAGES[h] = bytes.fromhex(h[:6])
	return [{'#text': '' if none else '%s/i/%s/%s.png' % (base, s, h), 'size': s} for s in SIZES]


def album_json(base, a):
	return {'name': a['name'], 'artist': a['artist'], 'image': images(base, a['artist'] + '\n' + a['name'], a.get('noimage'))}


class Handler(BaseHTTPRequestHandler):
	def reply(self, code, body, ctype='application/json'):
		if isinstance(body, dict):
			body = json.dumps(body).encode()
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		url = urlsplit(self.path)
		base = 'http://' + self.headers.get('Host', 'ws.audioscrobbler.com')
		m = re.fullmatch(r'/i/(\w+)/([0-9a-f]{32})\.png', url.path)
		if m and m.group(1) in SIZES and m.group(2) in IMAGES:
			return self.reply(200, png(SIZES[m.group(1)], IMAGES[m.group(2)]), 'image/png')
		if url.path.rstrip('/') != '/2.0':
			return self.reply(404, b'not found', 'text/plain')
		q = {k: v[0] for k, v in parse_qs(url.query).items()}
		method = q.get('method', '').lower()
		if not q.get('api_key'):
			return self.reply(403, {'error': 10, 'message': 'Invalid API key'})
		if method == 'album.getinfo':
			found = [a for a in CAT['albums'] if a['name'].lower() == q.get('album', '').strip().lower()
					and a['artist'].lower() == q.get('artist', '').strip().lower()]
			if not found:
				return self.reply(404, {'error': 6, 'message': 'Album not found'})
			album = album_json(base, found[0])
			album['tracks'] = {'track': [{'name': t, 'artist': {'name': found[0]['artist']}} for t in found[0]['tracks']]}
			return self.reply(200, {'album': album})
		if method == 'album.search':
			found = matches(q.get('album', ''), CAT['albums'], lambda a: ' '.join([a['artist'], a['name']] + a['tracks']))
			return self.reply(200, {'results': {'opensearch:Query': {'searchTerms': q.get('album', '')},
					'albummatches': {'album': [album_json(base, a) for a in found]}}})
		if method == 'artist.search':
			found = matches(q.get('artist', ''), CAT['artists'], lambda a: a['name'])
			return self.reply(200, {'results': {'opensearch:Query': {'searchTerms': q.get('artist', '')},
					'artistmatches': {'artist': [{'name': a['name'], 'image': images(base, a['name'])} for a in found]}}})
		return self.reply(400, {'error': 3, 'message': 'Invalid Method - No method with that name in this package'})


ThreadingHTTPServer((sys.argv[1], int(sys.argv[2])), Handler).serve_forever()
