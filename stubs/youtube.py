#!/usr/bin/env python3
# Stand-in for the YouTube Data API search (https://www.googleapis.com/youtube/v3/search) that Main's YouTube
# search calls: videos ("Artist - Track" for each track in stubs/catalogue.json) and the catalogue's channels,
# ranked by the words of q they hold; maxResults and a "fields" selection such as items/id are applied.
# Starts from stubs/servers.sh inside the namespace: youtube.py ADDRESS PORT CERT KEY (HTTPS with the
# certificate that servers.sh makes for www.googleapis.com; any key is accepted).
import base64, hashlib, json, os, re, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json')))
ITEMS = [{'id': {'kind': 'youtube#video', 'videoId': base64.urlsafe_b64encode(hashlib.sha1(t.encode()).digest()).decode()[:11]},
			'snippet': {'title': t, 'channelTitle': t.split(' - ')[0]}}
		for t in [a['artist'] + ' - ' + track for a in CAT['albums'] for track in a['tracks']]]
ITEMS += [{'id': {'kind': 'youtube#channel', 'channelId': c['id']}, 'snippet': {'title': c['title'], 'channelTitle': c['title']}}
		for c in CAT['channels']]


def words(s):
	return re.findall(r'[a-z0-9]+', s.lower())


def search(query):
	"""Items holding at least half the query's words, best first."""
	q = words(query)
	scored = [(sum(w in words(i['snippet']['title']) for w in q), n, i) for n, i in enumerate(ITEMS)]
	return [dict(i, kind='youtube#searchResult') for s, n, i in sorted(scored, key=lambda t: (-t[0], t[1]))
			if q and s * 2 >= len(q)]


def select(obj, paths):
	"""Keeps only the parts of obj named by paths such as ['items/id']."""
	if isinstance(obj, list):
		return [select(o, paths) for o in obj]
	out = {}
	for head in dict.fromkeys(p.split('/')[0] for p in paths):
		if head in obj:
			rest = [p.split('/', 1)[1] for p in paths if p.startswith(head + '/')]
			out[head] = select(obj[head], rest) if rest and isinstance(obj[head], (dict, list)) else obj[head]
	return out


class Handler(BaseHTTPRequestHandler):
	def reply(self, code, body):
		body = json.dumps(body).encode()
		self.send_response(code)
		self.send_header('Content-Type', 'application/json; charset=UTF-8')
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		url = urlsplit(self.path)
		q = {k: v[0] for k, v in parse_qs(url.query).items()}
		if url.path != '/youtube/v3/search':
			return self.reply(404, {'error': {'code': 404, 'message': 'Not Found'}})
		if not q.get('key'):
			return self.reply(403, {'error': {'code': 403, 'message': 'The request is missing a valid API key.'}})
		if 'part' not in q:
			return self.reply(400, {'error': {'code': 400, 'message': 'Required parameter: part'}})
		items = search(q.get('q', ''))
		body = {'kind': 'youtube#searchListResponse', 'pageInfo': {'totalResults': len(items)},
				'items': items[:max(0, min(50, int(q.get('maxResults', '5'))))]}
		self.reply(200, select(body, q['fields'].split(',')) if q.get('fields') else body)


server = ThreadingHTTPServer((sys.argv[1], int(sys.argv[2])), Handler)
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain(sys.argv[3], sys.argv[4])
server.socket = ctx.wrap_socket(server.socket, server_side=True)
server.serve_forever()
