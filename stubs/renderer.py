#!/usr/bin/env python3
# A plain stand-in for a UPnP MediaRenderer device (UPnP Device Architecture 1.0), for the runs and tests of the
# project's DLNA control point (org.cynovel); it is no product's code. It offers AVTransport:1, RenderingControl:1,
# ConnectionManager:1, a ContentDirectory:1 over a folder of test data and a Samsung MessageBox:1 service, keeps
# real state and plays (fetches, paced at a nominal bitrate) the URL that it is given. Python 3 standard library.
# Start it inside the project's network namespace only, e.g.:
#   ./netns.sh exec python3 stubs/renderer.py --ip 10.77.0.1 --port 49152 --name "Test Renderer" --media-dir DIR
# Options: --ip (bind and SSDP interface address), --port, --name (friendlyName), --uuid (UDN; default derived from
# --name), --media-dir (the ContentDirectory's folder), --max-age (SSDP, seconds), --bitrate (bytes/s of playback and
# of the durations, default 16000). SSDP on 239.255.255.250:1900; HTTP on --ip:--port, description at /description.xml.
# Test hooks: GET /messagebox/messages lists the stored messages (XML); GET /ssdp/byebye (byebye, then silent),
# /ssdp/silent (silent without byebye, so that the device expires), /ssdp/alive[?max-age=N] (announce again);
# the signals SIGUSR1, SIGUSR2 and SIGHUP do the same three. SIGTERM/SIGINT send byebye and exit.
import argparse
import email.utils
import os
import random
import re
import signal
import socket
import struct
import sys
import threading
import time
import urllib.parse
import urllib.request
import uuid
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

SSDP_GROUP, SSDP_PORT = '239.255.255.250', 1900
SERVER = 'Linux/%s UPnP/1.0 HomeRadioRendererStandIn/1.0' % os.uname().release.split('-')[0]
DEVICE_TYPE = 'urn:schemas-upnp-org:device:MediaRenderer:1'
MIMES = {'.mp3': 'audio/mpeg', '.m4a': 'audio/mp4', '.flac': 'audio/flac', '.ogg': 'audio/ogg', '.wav': 'audio/wav'}
SINK_MIMES = ['audio/mpeg', 'audio/mp4', 'audio/flac', 'audio/ogg', 'audio/wav', 'audio/L16', 'audio/x-ms-wma']


def log(fmt, *a):
    sys.stderr.write('renderer: ' + (fmt % a if a else fmt) + '\n')
    sys.stderr.flush()


class Fault(Exception):
    def __init__(self, code, desc):
        super().__init__('%d %s' % (code, desc))
        self.code, self.desc = code, desc


# Services: lines "TYPE [*]Name[=allowed] ..." declare state variables ('*': sendEvents yes; allowed: a|b|c, or a
# range min..max..step); lines "action Name Arg=Var Arg>Var" declare actions with in (=) and out (>) arguments.
# The SCPDs and the checks of the in-arguments are made from these.
UPNP = ('urn:schemas-upnp-org:service:{}:1', 'urn:upnp-org:serviceId:{}')  # the standard services' type and id
SERVICES = [
    ('AVTransport', *UPNP, '''
string TransportState=STOPPED|PLAYING|PAUSED_PLAYBACK|TRANSITIONING|NO_MEDIA_PRESENT TransportStatus=OK|ERROR_OCCURRED
string PlaybackStorageMedium=NONE|NETWORK RecordStorageMedium=NOT_IMPLEMENTED CurrentPlayMode=NORMAL
string TransportPlaySpeed=1 RecordMediumWriteStatus=NOT_IMPLEMENTED CurrentRecordQualityMode=NOT_IMPLEMENTED
string PossiblePlaybackStorageMedia PossibleRecordStorageMedia PossibleRecordQualityModes CurrentTrackDuration
string CurrentMediaDuration CurrentTrackMetaData CurrentTrackURI AVTransportURI AVTransportURIMetaData
string NextAVTransportURI NextAVTransportURIMetaData RelativeTimePosition AbsoluteTimePosition
string CurrentTransportActions *LastChange A_ARG_TYPE_SeekMode=REL_TIME|ABS_TIME|TRACK_NR A_ARG_TYPE_SeekTarget
ui4 NumberOfTracks=0..1..1 CurrentTrack=0..1..1 A_ARG_TYPE_InstanceID
i4 RelativeCounterPosition AbsoluteCounterPosition
action SetAVTransportURI InstanceID=A_ARG_TYPE_InstanceID CurrentURI=AVTransportURI CurrentURIMetaData=AVTransportURIMetaData
action GetMediaInfo InstanceID=A_ARG_TYPE_InstanceID NrTracks>NumberOfTracks MediaDuration>CurrentMediaDuration CurrentURI>AVTransportURI CurrentURIMetaData>AVTransportURIMetaData NextURI>NextAVTransportURI NextURIMetaData>NextAVTransportURIMetaData PlayMedium>PlaybackStorageMedium RecordMedium>RecordStorageMedium WriteStatus>RecordMediumWriteStatus
action GetTransportInfo InstanceID=A_ARG_TYPE_InstanceID CurrentTransportState>TransportState CurrentTransportStatus>TransportStatus CurrentSpeed>TransportPlaySpeed
action GetPositionInfo InstanceID=A_ARG_TYPE_InstanceID Track>CurrentTrack TrackDuration>CurrentTrackDuration TrackMetaData>CurrentTrackMetaData TrackURI>CurrentTrackURI RelTime>RelativeTimePosition AbsTime>AbsoluteTimePosition RelCount>RelativeCounterPosition AbsCount>AbsoluteCounterPosition
action GetDeviceCapabilities InstanceID=A_ARG_TYPE_InstanceID PlayMedia>PossiblePlaybackStorageMedia RecMedia>PossibleRecordStorageMedia RecQualityModes>PossibleRecordQualityModes
action GetTransportSettings InstanceID=A_ARG_TYPE_InstanceID PlayMode>CurrentPlayMode RecQualityMode>CurrentRecordQualityMode
action Stop InstanceID=A_ARG_TYPE_InstanceID
action Play InstanceID=A_ARG_TYPE_InstanceID Speed=TransportPlaySpeed
action Pause InstanceID=A_ARG_TYPE_InstanceID
action Seek InstanceID=A_ARG_TYPE_InstanceID Unit=A_ARG_TYPE_SeekMode Target=A_ARG_TYPE_SeekTarget
action Next InstanceID=A_ARG_TYPE_InstanceID
action Previous InstanceID=A_ARG_TYPE_InstanceID
'''),
    ('RenderingControl', *UPNP, '''
string PresetNameList *LastChange A_ARG_TYPE_Channel=Master A_ARG_TYPE_PresetName=FactoryDefaults
boolean Mute
ui2 Volume=0..100..1
ui4 A_ARG_TYPE_InstanceID
action ListPresets InstanceID=A_ARG_TYPE_InstanceID CurrentPresetNameList>PresetNameList
action SelectPreset InstanceID=A_ARG_TYPE_InstanceID PresetName=A_ARG_TYPE_PresetName
action GetMute InstanceID=A_ARG_TYPE_InstanceID Channel=A_ARG_TYPE_Channel CurrentMute>Mute
action SetMute InstanceID=A_ARG_TYPE_InstanceID Channel=A_ARG_TYPE_Channel DesiredMute=Mute
action GetVolume InstanceID=A_ARG_TYPE_InstanceID Channel=A_ARG_TYPE_Channel CurrentVolume>Volume
action SetVolume InstanceID=A_ARG_TYPE_InstanceID Channel=A_ARG_TYPE_Channel DesiredVolume=Volume
'''),
    ('ConnectionManager', *UPNP, '''
string *SourceProtocolInfo *SinkProtocolInfo *CurrentConnectionIDs A_ARG_TYPE_ConnectionManager A_ARG_TYPE_ProtocolInfo
string A_ARG_TYPE_ConnectionStatus=OK|ContentFormatMismatch|InsufficientBandwidth|UnreliableChannel|Unknown
string A_ARG_TYPE_Direction=Input|Output
i4 A_ARG_TYPE_ConnectionID A_ARG_TYPE_AVTransportID A_ARG_TYPE_RcsID
action GetProtocolInfo Source>SourceProtocolInfo Sink>SinkProtocolInfo
action GetCurrentConnectionIDs ConnectionIDs>CurrentConnectionIDs
action GetCurrentConnectionInfo ConnectionID=A_ARG_TYPE_ConnectionID RcsID>A_ARG_TYPE_RcsID AVTransportID>A_ARG_TYPE_AVTransportID ProtocolInfo>A_ARG_TYPE_ProtocolInfo PeerConnectionManager>A_ARG_TYPE_ConnectionManager PeerConnectionID>A_ARG_TYPE_ConnectionID Direction>A_ARG_TYPE_Direction Status>A_ARG_TYPE_ConnectionStatus
'''),
    ('ContentDirectory', *UPNP, '''
string A_ARG_TYPE_ObjectID A_ARG_TYPE_Result A_ARG_TYPE_SearchCriteria A_ARG_TYPE_Filter A_ARG_TYPE_SortCriteria
string A_ARG_TYPE_BrowseFlag=BrowseMetadata|BrowseDirectChildren SearchCapabilities SortCapabilities
ui4 A_ARG_TYPE_Index A_ARG_TYPE_Count A_ARG_TYPE_UpdateID *SystemUpdateID
action GetSearchCapabilities SearchCaps>SearchCapabilities
action GetSortCapabilities SortCaps>SortCapabilities
action GetSystemUpdateID Id>SystemUpdateID
action Browse ObjectID=A_ARG_TYPE_ObjectID BrowseFlag=A_ARG_TYPE_BrowseFlag Filter=A_ARG_TYPE_Filter StartingIndex=A_ARG_TYPE_Index RequestedCount=A_ARG_TYPE_Count SortCriteria=A_ARG_TYPE_SortCriteria Result>A_ARG_TYPE_Result NumberReturned>A_ARG_TYPE_Count TotalMatches>A_ARG_TYPE_Count UpdateID>A_ARG_TYPE_UpdateID
action Search ContainerID=A_ARG_TYPE_ObjectID SearchCriteria=A_ARG_TYPE_SearchCriteria Filter=A_ARG_TYPE_Filter StartingIndex=A_ARG_TYPE_Index RequestedCount=A_ARG_TYPE_Count SortCriteria=A_ARG_TYPE_SortCriteria Result>A_ARG_TYPE_Result NumberReturned>A_ARG_TYPE_Count TotalMatches>A_ARG_TYPE_Count UpdateID>A_ARG_TYPE_UpdateID
'''),
    ('MessageBox', 'urn:samsung.com:service:MessageBox:1', 'urn:samsung.com:serviceId:MessageBoxService', '''
string A_ARG_TYPE_MessageID A_ARG_TYPE_MessageType A_ARG_TYPE_Message
action AddMessage MessageID=A_ARG_TYPE_MessageID MessageType=A_ARG_TYPE_MessageType Message=A_ARG_TYPE_Message
action RemoveMessage MessageID=A_ARG_TYPE_MessageID
'''),
]


class Service:
    def __init__(self, name, stype, sid, spec):
        self.name, self.type, self.id = name, stype.format(name), sid.format(name)
        self.vars, self.actions = {}, {}
        for w in (line.split() for line in spec.strip().split('\n')):
            if w[0] == 'action':
                self.actions[w[1]] = [tuple(re.split('([=>])', a)) for a in w[2:]]
            else:
                for v in w[1:]:
                    name, _, allowed = v.partition('=')
                    self.vars[name.lstrip('*')] = (w[0], allowed or None, name.startswith('*'))

    def scpd(self):
        def arg(name, d, var):
            return ('<argument><name>%s</name><direction>%s</direction><relatedStateVariable>%s'
                    '</relatedStateVariable></argument>' % (name, 'in' if d == '=' else 'out', var))
        acts = ''.join('<action><name>%s</name><argumentList>%s</argumentList></action>'
                       % (n, ''.join(arg(*a) for a in args)) for n, args in self.actions.items())
        svs = ''
        for n, (t, allowed, ev) in self.vars.items():
            extra = ''
            if allowed and '..' in allowed:
                lo, hi, step = allowed.split('..')
                extra = ('<allowedValueRange><minimum>%s</minimum><maximum>%s</maximum><step>%s</step>'
                         '</allowedValueRange>' % (lo, hi, step))
            elif allowed:
                extra = '<allowedValueList>%s</allowedValueList>' % ''.join(
                    '<allowedValue>%s</allowedValue>' % v for v in allowed.split('|'))
            svs += ('<stateVariable sendEvents="%s"><name>%s</name><dataType>%s</dataType>%s</stateVariable>'
                    % ('yes' if ev else 'no', n, t, extra))
        return ('<?xml version="1.0" encoding="utf-8"?>\n<scpd xmlns="urn:schemas-upnp-org:service-1-0">'
                '<specVersion><major>1</major><minor>0</minor></specVersion><actionList>%s</actionList>'
                '<serviceStateTable>%s</serviceStateTable></scpd>' % (acts, svs))

    def check(self, action, given):
        """The in-arguments of action, checked against the state variables' types and allowed values."""
        if action not in self.actions:
            raise Fault(401, 'Invalid Action')
        args = {}
        for name, d, var in self.actions[action]:
            if d != '=':
                continue
            if name not in given:
                raise Fault(402, 'Invalid Args')
            v, (t, allowed, _) = given[name], self.vars[var]
            if t in ('ui1', 'ui2', 'ui4', 'i1', 'i2', 'i4'):
                try:
                    n = int(v.strip())
                except ValueError:
                    raise Fault(600, 'Argument Value Invalid')
                bits = {'1': 8, '2': 16, '4': 32}[t[-1]]
                lo, hi = (0, (1 << bits) - 1) if t[0] == 'u' else (-(1 << bits - 1), (1 << bits - 1) - 1)
                if allowed and '..' in allowed:
                    lo, hi = [int(x) for x in allowed.split('..')[:2]]
                    if not lo <= n <= hi:
                        raise Fault(601, 'Argument Value Out of Range')
                elif not lo <= n <= hi:
                    raise Fault(600, 'Argument Value Invalid')
                v = n
            elif t == 'boolean':
                if v.strip().lower() not in ('0', '1', 'true', 'false', 'yes', 'no'):
                    raise Fault(600, 'Argument Value Invalid')
                v = v.strip().lower() in ('1', 'true', 'yes')
            elif allowed and v not in allowed.split('|'):
                raise Fault(600, 'Argument Value Invalid')
            args[name] = v
        return args


def hms(secs, frac=False):
    secs = max(0.0, secs)
    s = '%d:%02d:%02d' % (secs // 3600, secs % 3600 // 60, secs % 60)
    return s + '.%03d' % (secs * 1000 % 1000) if frac else s


def parse_hms(text):
    m = re.fullmatch(r'\s*(\d+):([0-5]?\d):([0-5]?\d)(\.\d+)?\s*', text)
    if not m:
        raise Fault(711, 'Illegal seek target')
    return int(m.group(1)) * 3600 + int(m.group(2)) * 60 + int(m.group(3)) + float(m.group(4) or 0)


def png(w, h, rgb):
    """A solid-colour RGB PNG, w x h."""
    def chunk(t, data):
        return struct.pack('>I', len(data)) + t + data + struct.pack('>I', zlib.crc32(t + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Transport:
    """AVTransport state for instance 0: plays the URI by reading it over HTTP at a nominal bitrate."""

    def __init__(self, bitrate):
        self.bitrate = bitrate
        self.cond = threading.Condition()
        self.uri, self.meta, self.state, self.status = '', '', 'NO_MEDIA_PRESENT', 'OK'
        self.pos, self.size, self.gen, self.reading = 0, None, 0, False  # bytes: position, total when known
        self.opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))

    def set_uri(self, uri, meta):
        if uri and urllib.parse.urlsplit(uri).scheme not in ('http', 'https'):
            raise Fault(716, 'Resource not found')
        with self.cond:
            self._halt()
            self.uri, self.meta, self.size, self.status = uri, meta, None, 'OK'
            self.state = 'STOPPED' if uri else 'NO_MEDIA_PRESENT'

    def _halt(self):  # cond held: ends the reader, if any
        self.gen += 1
        self.cond.notify_all()

    def play(self):
        with self.cond:
            if self.state == 'NO_MEDIA_PRESENT':
                raise Fault(701, 'Transition not available')
            if self.state == 'PAUSED_PLAYBACK' and self.reading:
                self.state = 'PLAYING'
                self.cond.notify_all()
            elif self.state != 'PLAYING':
                self._start()

    def _start(self):  # cond held
        self._halt()
        self.state, self.status, self.reading = 'PLAYING', 'OK', True
        threading.Thread(target=self._read, args=(self.gen, self.uri, self.pos), daemon=True).start()

    def pause(self):
        with self.cond:
            if self.state != 'PLAYING':
                raise Fault(701, 'Transition not available')
            self.state = 'PAUSED_PLAYBACK'

    def stop(self):
        with self.cond:
            if self.state == 'NO_MEDIA_PRESENT':
                raise Fault(701, 'Transition not available')
            self._halt()
            self.state, self.pos, self.reading = 'STOPPED', 0, False

    def seek(self, unit, target):
        if unit not in ('REL_TIME', 'ABS_TIME'):
            raise Fault(710, 'Seek mode not supported')
        offset = int(parse_hms(target) * self.bitrate)
        with self.cond:
            if self.state == 'NO_MEDIA_PRESENT' or (self.size is not None and offset > self.size):
                raise Fault(711, 'Illegal seek target')
            self.pos = offset
            if self.state == 'PLAYING':
                self._start()
            elif self.reading:
                self._halt()
                self.reading = False

    def _read(self, gen, uri, start):
        log('play %s from byte %d', uri, start)
        try:
            req = urllib.request.Request(uri, headers={'User-Agent': SERVER})
            if start:
                req.add_header('Range', 'bytes=%d-' % start)
            with self.opener.open(req, timeout=15) as r:
                m = re.search(r'/(\d+)', r.headers.get('Content-Range', ''))
                length = r.headers.get('Content-Length')
                skip = 0 if r.status == 206 else start
                with self.cond:
                    if gen != self.gen:
                        return
                    self.size = int(m.group(1)) if m else (int(length) + start - skip if length else None)
                while skip > 0:  # the server ignored the Range: skip up to the offset
                    data = r.read(min(skip, 65536))
                    if not data:
                        break
                    skip -= len(data)
                done, t0 = 0, time.monotonic()
                while True:
                    with self.cond:
                        paused = False
                        while gen == self.gen and self.state == 'PAUSED_PLAYBACK':
                            paused = True
                            self.cond.wait()
                        if gen != self.gen:
                            return
                    if paused:
                        t0 = time.monotonic() - done / self.bitrate
                    data = r.read(max(1, self.bitrate // 10))
                    if not data:
                        break
                    done += len(data)
                    with self.cond:
                        if gen != self.gen:
                            return
                        self.pos = start + done
                    time.sleep(max(0.0, t0 + done / self.bitrate - time.monotonic()))
            status = 'OK'
            log('end of %s after %d bytes', uri, done)
        except Exception as e:
            status = 'ERROR_OCCURRED'
            log('play %s failed: %s', uri, e)
        with self.cond:
            if gen == self.gen:
                self._halt()
                self.state, self.status, self.pos, self.reading = 'STOPPED', status, 0, False

    def times(self):  # cond held: (position, duration) in seconds
        return self.pos / self.bitrate, (self.size / self.bitrate if self.size is not None else 0)


class Media:
    """The ContentDirectory's tree, built from a folder: containers for folders, musicTrack items for audio files."""

    def __init__(self, folder, base, bitrate):
        self.nodes, self.base, self.bitrate = {}, base, bitrate
        self._add(folder, '-1', os.path.basename(os.path.abspath(folder)) if folder else 'Root')

    def _add(self, path, parent, title):
        nid = str(len(self.nodes))
        node = {'id': nid, 'parent': parent, 'title': title, 'path': path, 'children': []}
        self.nodes[nid] = node
        if path and os.path.isdir(path):
            node['class'] = 'object.container.storageFolder' if nid != '0' else 'object.container'
            for name in sorted(os.listdir(path), key=str.lower):
                p, ext = os.path.join(path, name), os.path.splitext(name)[1].lower()
                if os.path.isdir(p) or ext in MIMES:
                    node['children'].append(self._add(p, nid, os.path.splitext(name)[0]))
        elif path:
            node.update({'class': 'object.item.audioItem.musicTrack', 'size': os.path.getsize(path),
                         'mime': MIMES[os.path.splitext(path)[1].lower()]})
            node['url'] = '%s/media/%s%s' % (self.base, nid, os.path.splitext(path)[1].lower())
        else:
            node['class'] = 'object.container'
        return node

    def didl(self, nodes):
        out = []
        for n in nodes:
            body = '<dc:title>%s</dc:title><upnp:class>%s</upnp:class>' % (escape(n['title']), n['class'])
            if 'url' in n:
                out.append('<item id=%s parentID=%s restricted="1">%s<res protocolInfo="http-get:*:%s:*" '
                           'size="%d" duration="%s">%s</res></item>'
                           % (quoteattr(n['id']), quoteattr(n['parent']), body, n['mime'], n['size'],
                              hms(n['size'] / self.bitrate, True), escape(n['url'])))
            else:
                out.append('<container id=%s parentID=%s restricted="1" searchable="1" childCount="%d">%s'
                           '</container>' % (quoteattr(n['id']), quoteattr(n['parent']), len(n['children']), body))
        return ('<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" '
                'xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">'
                '%s</DIDL-Lite>' % ''.join(out))

    def page(self, nodes, args):
        sort = [s.strip() for s in args['SortCriteria'].split(',') if s.strip()]
        for s in reversed(sort):
            key = {'dc:title': 'title', 'upnp:class': 'class', '@id': 'id'}.get(s.lstrip('+-'))
            if key is None or s[0] not in '+-':
                raise Fault(709, 'Unsupported or invalid sort criteria')
            nodes = sorted(nodes, key=lambda n: n[key].lower(), reverse=s[0] == '-')
        first, count = args['StartingIndex'], args['RequestedCount']
        chosen = nodes[first:first + count] if count else nodes[first:]
        return {'Result': self.didl(chosen), 'NumberReturned': len(chosen), 'TotalMatches': len(nodes),
                'UpdateID': 1}

    def browse(self, args):
        n = self.nodes.get(args['ObjectID'])
        if n is None:
            raise Fault(701, 'No such object')
        if args['BrowseFlag'] == 'BrowseMetadata':
            if args['StartingIndex']:
                raise Fault(402, 'Invalid Args')
            return self.page([n], args)
        return self.page(n['children'], args)

    def search(self, args):
        n = self.nodes.get(args['ContainerID'])
        if n is None or 'url' in n:
            raise Fault(710, 'No such container')
        match, found, todo = SearchCriteria(args['SearchCriteria']).match, [], list(n['children'])
        while todo:
            c = todo.pop(0)
            found += [c] if match(c) else []
            todo[:0] = c['children']
        return self.page(found, args)


def bad_criteria():
    return Fault(708, 'Unsupported or invalid search criteria')


class SearchCriteria:
    """ContentDirectory:1 search criteria: relExp (=, !=, <, <=, >, >=, contains, doesNotContain, derivedfrom,
    exists) joined by and/or with parentheses, on dc:title, upnp:class, @id, @parentID; '*' matches all."""
    TOKEN = re.compile(r'\(|\)|"(?:[^"\\]|\\.)*"|[^\s()"]+')
    PROPS = {'dc:title': 'title', 'upnp:class': 'class', '@id': 'id', '@parentID': 'parent'}

    def __init__(self, text):
        if re.sub(self.TOKEN, '', text).strip():
            raise bad_criteria()
        self.toks, self.i = self.TOKEN.findall(text), 0
        if self.toks == ['*'] or not self.toks:
            self.match = lambda n: True
            return
        self.match = self.expr()
        if self.i != len(self.toks):
            raise bad_criteria()

    def next(self):
        if self.i >= len(self.toks):
            raise bad_criteria()
        self.i += 1
        return self.toks[self.i - 1]

    def expr(self, op='or'):  # 'and' binds tighter than 'or'
        sub = (lambda: self.expr('and')) if op == 'or' else self.rel
        parts = [sub()]
        while self.i < len(self.toks) and self.toks[self.i].lower() == op:
            self.i += 1
            parts.append(sub())
        return (lambda n: any(f(n) for f in parts)) if op == 'or' else (lambda n: all(f(n) for f in parts))

    def rel(self):
        tok = self.next()
        if tok == '(':
            f = self.expr()
            if self.next() != ')':
                raise bad_criteria()
            return f
        key, op, val = self.PROPS.get(tok), self.next(), self.next()
        if key is None:
            raise bad_criteria()
        if op == 'exists' and val in ('true', 'false'):
            return lambda n: val == 'true'
        if len(val) < 2 or val[0] != '"':
            raise bad_criteria()
        v = re.sub(r'\\(.)', r'\1', val[1:-1]).lower()
        ops = {'=': lambda a: a == v, '!=': lambda a: a != v, '<': lambda a: a < v, '<=': lambda a: a <= v,
               '>': lambda a: a > v, '>=': lambda a: a >= v, 'contains': lambda a: v in a,
               'doesNotContain': lambda a: v not in a,
               'derivedfrom': lambda a: a == v or a.startswith(v + '.')}
        if op not in ops:
            raise bad_criteria()
        return lambda n: ops[op](n[key].lower())


class Renderer:
    def __init__(self, a):
        self.a, self.base = a, 'http://%s:%d' % (a.ip, a.port)
        self.udn = 'uuid:' + (a.uuid or str(uuid.uuid5(uuid.NAMESPACE_URL, 'home-radio-renderer:' + a.name)))
        self.services = {name: Service(name, t, i, spec) for name, t, i, spec in SERVICES}
        self.transport, self.media = Transport(a.bitrate), Media(a.media_dir, self.base, a.bitrate)
        self.volume, self.mute, self.messages, self.lock = 50, False, {}, threading.Lock()
        self.icon = png(48, 48, (0x2a, 0x7a, 0xc0))

    def description(self):
        svcs = ''.join('<service><serviceType>%s</serviceType><serviceId>%s</serviceId><SCPDURL>/scpd/%s.xml'
                       '</SCPDURL><controlURL>/ctl/%s</controlURL><eventSubURL>/evt/%s</eventSubURL></service>'
                       % (s.type, s.id, n, n, n) for n, s in self.services.items())
        return ('<?xml version="1.0" encoding="utf-8"?>\n<root xmlns="urn:schemas-upnp-org:device-1-0">'
                '<specVersion><major>1</major><minor>0</minor></specVersion><device>'
                '<deviceType>%s</deviceType><friendlyName>%s</friendlyName>'
                '<manufacturer>Home Radio test bench</manufacturer><modelName>Renderer stand-in</modelName>'
                '<modelNumber>1</modelNumber><UDN>%s</UDN><iconList><icon><mimetype>image/png</mimetype>'
                '<width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList>'
                '<serviceList>%s</serviceList></device></root>'
                % (DEVICE_TYPE, escape(self.a.name), self.udn, svcs))

    def invoke(self, svc, action, args):
        if 'InstanceID' in args and args['InstanceID'] != 0:
            raise Fault(718 if svc.name == 'AVTransport' else 702, 'Invalid InstanceID')
        t = self.transport
        if svc.name == 'AVTransport':
            if action == 'SetAVTransportURI':
                t.set_uri(args['CurrentURI'].strip(), args['CurrentURIMetaData'])
            elif action in ('Play', 'Pause', 'Stop'):
                getattr(t, action.lower())()
            elif action == 'Seek':
                t.seek(args['Unit'], args['Target'])
            elif action in ('Next', 'Previous'):
                raise Fault(711, 'Illegal seek target')
            with t.cond:
                rel, dur = t.times()
                has = 1 if t.uri else 0
                return {'CurrentTransportState': t.state, 'CurrentTransportStatus': t.status, 'CurrentSpeed': '1',
                        'Track': has, 'TrackDuration': hms(dur), 'TrackMetaData': t.meta, 'TrackURI': t.uri,
                        'RelTime': hms(rel), 'AbsTime': hms(rel), 'RelCount': 2147483647,
                        'AbsCount': 2147483647, 'NrTracks': has, 'MediaDuration': hms(dur), 'CurrentURI': t.uri,
                        'CurrentURIMetaData': t.meta, 'NextURI': '', 'NextURIMetaData': '',
                        'PlayMedium': 'NETWORK' if has else 'NONE', 'RecordMedium': 'NOT_IMPLEMENTED',
                        'WriteStatus': 'NOT_IMPLEMENTED', 'PlayMedia': 'NETWORK', 'RecMedia': 'NOT_IMPLEMENTED',
                        'RecQualityModes': 'NOT_IMPLEMENTED', 'PlayMode': 'NORMAL',
                        'RecQualityMode': 'NOT_IMPLEMENTED'}
        if svc.name == 'RenderingControl':
            with self.lock:
                if action == 'SetVolume':
                    self.volume = args['DesiredVolume']
                elif action == 'SetMute':
                    self.mute = args['DesiredMute']
                elif action == 'SelectPreset':
                    self.volume, self.mute = 50, False
                return {'CurrentVolume': self.volume, 'CurrentMute': int(self.mute),
                        'CurrentPresetNameList': 'FactoryDefaults'}
        if svc.name == 'ConnectionManager':
            if action == 'GetCurrentConnectionInfo' and args['ConnectionID'] != 0:
                raise Fault(706, 'Invalid connection reference')
            sources = sorted({n['mime'] for n in self.media.nodes.values() if 'mime' in n})
            return {'Source': ','.join('http-get:*:%s:*' % m for m in sources),
                    'Sink': ','.join('http-get:*:%s:*' % m for m in SINK_MIMES), 'ConnectionIDs': '0',
                    'RcsID': 0, 'AVTransportID': 0, 'ProtocolInfo': '', 'PeerConnectionManager': '',
                    'PeerConnectionID': -1, 'Direction': 'Input', 'Status': 'OK'}
        if svc.name == 'ContentDirectory':
            if action in ('Browse', 'Search'):
                return getattr(self.media, action.lower())(args)
            return {'SearchCaps': ','.join(SearchCriteria.PROPS), 'SortCaps': 'dc:title,upnp:class,@id', 'Id': 1}
        with self.lock:  # MessageBox
            if action == 'AddMessage':
                self.messages[args['MessageID']] = (args['MessageType'], args['Message'])
            elif self.messages.pop(args['MessageID'], None) is None:
                raise Fault(402, 'Invalid Args')
        return {}

    def messages_xml(self):
        with self.lock:
            items = list(self.messages.items())
        return '<?xml version="1.0" encoding="utf-8"?>\n<Messages>%s</Messages>\n' % ''.join(
            '<Message id=%s type=%s>%s</Message>' % (quoteattr(i), quoteattr(t), escape(m)) for i, (t, m) in items)


def soap(body):
    return ('<?xml version="1.0" encoding="utf-8"?>\n<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"'
            ' s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>%s</s:Body></s:Envelope>' % body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    r = None  # the Renderer

    def version_string(self):
        return SERVER

    def log_message(self, fmt, *a):
        pass

    def send(self, code, body=b'', ctype='text/xml; charset="utf-8"', headers=(), head=False):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        if body or code != 200:
            self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        url = urllib.parse.urlsplit(self.path)
        path, r = url.path, self.r
        m = re.fullmatch(r'/scpd/(\w+)\.xml', path)
        if path == '/description.xml':
            self.send(200, r.description(), head=head)
        elif path == '/icon.png':
            self.send(200, r.icon, 'image/png', head=head)
        elif m and m.group(1) in r.services:
            self.send(200, r.services[m.group(1)].scpd(), head=head)
        elif re.fullmatch(r'/media/\d+\.\w+', path) and 'url' in r.media.nodes.get(path[7:].split('.')[0], {}):
            self.media(r.media.nodes[path[7:].split('.')[0]], head)
        elif path == '/messagebox/messages':
            self.send(200, r.messages_xml(), head=head)
        elif path in ('/ssdp/alive', '/ssdp/byebye', '/ssdp/silent'):
            q = urllib.parse.parse_qs(url.query)
            if 'max-age' in q:
                self.server.ssdp.max_age = int(q['max-age'][0])
            getattr(self.server.ssdp, path[6:])()
            self.send(200, path[6:] + '\n', 'text/plain', head=head)
        else:
            self.send(404, 'Not Found\n', 'text/plain', head=head)

    def media(self, node, head):
        size, start, end = node['size'], 0, node['size'] - 1
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '').strip())
        if m and (m.group(1) or m.group(2)):
            start, end = (int(m.group(1)), int(m.group(2) or end)) if m.group(1) else (size - int(m.group(2)), end)
            end = min(end, size - 1)
            if start > end:
                return self.send(416, '', 'text/plain', [('Content-Range', 'bytes */%d' % size)], head)
        with open(node['path'], 'rb') as f:
            f.seek(start)
            data = f.read(end - start + 1)
        extra = [('Accept-Ranges', 'bytes')] + ([('Content-Range', 'bytes %d-%d/%d' % (start, end, size))] if m else [])
        self.send(206 if m else 200, data, node['mime'], extra, head)

    def body(self):
        if 'chunked' not in self.headers.get('Transfer-Encoding', '').lower():
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        data = b''
        while True:
            n = int(self.rfile.readline().split(b';')[0], 16)
            data += self.rfile.read(n)
            self.rfile.readline()
            if not n:
                return data

    def do_POST(self):
        r, path = self.r, urllib.parse.urlsplit(self.path).path
        svc = r.services.get(path[5:]) if path.startswith('/ctl/') else None
        body = self.body()
        if path in ('/ssdp/alive', '/ssdp/byebye', '/ssdp/silent'):
            return self.do_GET()
        if svc is None:
            return self.send(404, 'Not Found\n', 'text/plain')
        action = '?'
        try:
            try:
                env = ET.fromstring(body)
                call = env.find('{http://schemas.xmlsoap.org/soap/envelope/}Body')[0]
            except (ET.ParseError, TypeError, IndexError):
                raise Fault(401, 'Invalid Action')
            ns, action = call.tag[1:].split('}') if call.tag.startswith('{') else ('', call.tag)
            hdr = self.headers.get('SOAPACTION', '').strip().strip('"')
            if ns != svc.type or (hdr and hdr != '%s#%s' % (svc.type, action)):
                raise Fault(401, 'Invalid Action')
            given = {c.tag.split('}')[-1]: c.text or '' for c in call}
            out = r.invoke(svc, action, svc.check(action, given))
            outs = ''.join('<%s>%s</%s>' % (n, escape(str(out[n])), n)
                           for n, d, _ in svc.actions[action] if d == '>')
            log('%s %s -> ok', svc.name, action)
            self.send(200, soap('<u:%sResponse xmlns:u="%s">%s</u:%sResponse>' % (action, svc.type, outs, action)),
                      headers=[('EXT', '')])
        except Fault as f:
            log('%s %s -> fault %d %s', svc.name, action, f.code, f.desc)
            self.send(500, soap('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                                '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
                                '<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault>'
                                % (f.code, escape(f.desc))), headers=[('EXT', '')])

    def do_SUBSCRIBE(self):
        path = urllib.parse.urlsplit(self.path).path
        if not path.startswith('/evt/') or path[5:] not in self.r.services:
            return self.send(404, 'Not Found\n', 'text/plain')
        sid = self.headers.get('SID')
        if sid is None and (self.headers.get('NT') != 'upnp:event' or not self.headers.get('CALLBACK')):
            return self.send(412, 'Precondition Failed\n', 'text/plain')
        m = re.fullmatch(r'Second-(\d+)', self.headers.get('TIMEOUT', '').strip())
        self.send(200, headers=[('SID', sid or 'uuid:' + str(uuid.uuid4())),
                                ('TIMEOUT', 'Second-%s' % (m.group(1) if m else 1800))])

    def do_UNSUBSCRIBE(self):
        self.send(200 if self.headers.get('SID') else 412)


class Ssdp:
    def __init__(self, r, ip, max_age):
        self.r, self.ip, self.max_age, self.quiet = r, ip, max_age, False
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
        self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.sock.bind((SSDP_GROUP, SSDP_PORT))
        self.sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                             socket.inet_aton(SSDP_GROUP) + socket.inet_aton(ip))
        self.out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
        self.out.bind((ip, 0))
        self.out.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(ip))
        self.out.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 4)

    def targets(self):
        udn = self.r.udn
        return ([('upnp:rootdevice', udn + '::upnp:rootdevice'), (udn, udn), (DEVICE_TYPE, udn + '::' + DEVICE_TYPE)]
                + [(s.type, udn + '::' + s.type) for s in self.r.services.values()])

    def notify(self, nts):
        for nt, usn in self.targets():
            lines = ['NOTIFY * HTTP/1.1', 'HOST: %s:%d' % (SSDP_GROUP, SSDP_PORT)]
            if nts == 'ssdp:alive':
                lines += ['CACHE-CONTROL: max-age=%d' % self.max_age, 'LOCATION: %s/description.xml' % self.r.base,
                          'SERVER: ' + SERVER]
            lines += ['NT: ' + nt, 'NTS: ' + nts, 'USN: ' + usn]
            self.out.sendto(('\r\n'.join(lines) + '\r\n\r\n').encode(), (SSDP_GROUP, SSDP_PORT))
        log('%s sent (max-age %d)', nts, self.max_age)

    def alive(self):
        self.quiet = False
        self.notify('ssdp:alive')

    def byebye(self):
        self.quiet = True
        self.notify('ssdp:byebye')

    def silent(self):  # no byebye: the device expires after max-age
        self.quiet = True
        log('silent')

    def serve(self):
        last = None
        while True:
            data, addr = self.sock.recvfrom(8192)
            lines = data.decode('utf-8', 'replace').split('\r\n')
            # the same datagram can come twice, over the veth pair and as the sender's local copy: answer it once
            seen, last = last, (data, addr, time.monotonic())
            if not lines[0].startswith('M-SEARCH * HTTP/1.1') or self.quiet or (
                    seen and seen[:2] == last[:2] and last[2] - seen[2] < 0.5):
                continue
            h = {k.strip().upper(): v.strip() for k, _, v in (x.partition(':') for x in lines[1:] if ':' in x)}
            try:
                mx = int(h.get('MX', ''))
            except ValueError:
                continue
            st = h.get('ST', '')
            if h.get('MAN') != '"ssdp:discover"' or mx < 0:
                continue
            found = [(t, u) for t, u in self.targets() if st in ('ssdp:all', t)]
            if found:
                threading.Thread(target=self.answer, args=(found, addr, random.uniform(0, min(mx, 1))),
                                 daemon=True).start()

    def answer(self, found, addr, delay):
        time.sleep(delay)
        for st, usn in found:
            msg = ('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=%d\r\nDATE: %s\r\nEXT:\r\nLOCATION: %s/description.xml'
                   '\r\nSERVER: %s\r\nST: %s\r\nUSN: %s\r\nCONTENT-LENGTH: 0\r\n\r\n'
                   % (self.max_age, email.utils.formatdate(usegmt=True), self.r.base, SERVER, st, usn))
            self.out.sendto(msg.encode(), addr)
        log('answered M-SEARCH from %s:%d (%d)', addr[0], addr[1], len(found))


def main():
    p = argparse.ArgumentParser(description='UPnP MediaRenderer stand-in')
    p.add_argument('--ip', required=True, help='address to bind and join SSDP on')
    p.add_argument('--port', type=int, default=49152)
    p.add_argument('--name', default='Home Radio Test Renderer')
    p.add_argument('--uuid', help='UDN without "uuid:" (default: derived from --name)')
    p.add_argument('--media-dir', help='folder that the ContentDirectory serves')
    p.add_argument('--max-age', type=int, default=1800, help='SSDP CACHE-CONTROL max-age, seconds')
    p.add_argument('--bitrate', type=int, default=16000, help='nominal bytes per second of playback')
    a = p.parse_args()
    r = Renderer(a)
    Handler.r = r
    ssdp = Ssdp(r, a.ip, a.max_age)  # joined before the HTTP port answers, which tells that the device is up
    httpd = ThreadingHTTPServer((a.ip, a.port), Handler)
    httpd.daemon_threads, httpd.ssdp = True, ssdp
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    threading.Thread(target=ssdp.serve, daemon=True).start()
    log('%s (%s) at %s/description.xml, %d media objects', a.name, r.udn, r.base, len(r.media.nodes))
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    signal.signal(signal.SIGUSR1, lambda *_: ssdp.byebye())
    signal.signal(signal.SIGUSR2, lambda *_: ssdp.silent())
    signal.signal(signal.SIGHUP, lambda *_: ssdp.alive())
    ssdp.alive()
    last = time.monotonic()
    while not stop.wait(1):
        if not ssdp.quiet and time.monotonic() - last >= max(1, ssdp.max_age // 3):
            ssdp.alive()
            last = time.monotonic()
    ssdp.notify('ssdp:byebye')
    httpd.server_close()


if __name__ == '__main__':
    main()
