#!/usr/bin/env python3
# Stand-in for the Wi-Fi scanner device (it is not the device and rebuilds none of it). It plays the
# device on this machine for runs and tests of the app, answering only from its inputs and from what
# it is sent (see /work/shared/SCANNER.md for the exchanges):
#   HTTP 80     GET /:sda1:.xml:Sub -> list of the JPEGs and PDFs in --storage; GET /sda1/<path> -> file
#   TCP 2500    no request -> the JPEGs in --scans, in name order, each as [JpegFrame][<n>] + n bytes;
#               a <QUERY> -> colour/dpi or access point kept, or the --aps list sent back
#   TCP 3000    each line "ping" -> line "ok"
#   UDP 2501    the search "SearchMagicSacn", read with a raw socket (the app holds that port here);
#               answered by connecting to the sender's TCP 2502 with the info lines
# Needs root (port 80, raw socket) and Python 3 only. Stops on SIGTERM or SIGINT.
# Usage: sudo python3 scanner.py --storage DIR --scans DIR --aps FILE --state FILE
#        [--addr 127.0.0.1] [--ssid NAME] [--mac MAC] [--version V] [--pause SECONDS]
# --aps: one access point a line, "ssid,bssid,mode,channel,encrypt,signal[,ie61]" (# starts a comment).
# --state: written on start and on every change, as key=value lines: color, dpi (the values last
# sent), ap_index, ap_ssid, ap_password (the access point last set), pings (pings answered).

import argparse
import html
import os
import re
import signal
import socket
import struct
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HTTP_PORT, SCAN_PORT, SEARCH_PORT, REPLY_PORT, CHECK_PORT = 80, 2500, 2501, 2502, 3000
SEARCH_TEXT = b"SearchMagicSacn"
LIST_PATH = "/:sda1:.xml:Sub"
STORAGE_PREFIX = "/sda1"
AP_FIELDS = ("ap_ssid", "ap_bssid", "ap_mode", "ap_channel", "ap_encrypt", "ap_signal", "ie61")


class Device:
	def __init__(self, args):
		self.args = args
		self.lock = threading.Lock()
		self.state = {"color": "", "dpi": "", "ap_index": "", "ap_ssid": "", "ap_password": "", "pings": "0"}
		self.write_state()

	def write_state(self):
		tmp = self.args.state + ".tmp"
		with open(tmp, "w") as f:
			for key, value in self.state.items():
				f.write("%s=%s\n" % (key, value.replace("\\", "\\\\").replace("\n", "\\n")))
		os.replace(tmp, self.args.state)

	def keep(self, **values):
		with self.lock:
			self.state.update(values)
			self.write_state()

	def count_ping(self):
		with self.lock:
			self.state["pings"] = str(int(self.state["pings"]) + 1)
			self.write_state()

	def files(self):
		"""(path under /sda1, is picture, seconds) for each JPEG and PDF of the storage, by path."""
		found = []
		for root, dirs, names in os.walk(self.args.storage):
			dirs.sort()
			for name in sorted(names):
				ext = os.path.splitext(name)[1].lower()
				if ext in (".jpg", ".jpeg", ".pdf"):
					full = os.path.join(root, name)
					rel = os.path.relpath(full, self.args.storage).replace(os.sep, "/")
					found.append((STORAGE_PREFIX + "/" + rel, ext != ".pdf", int(os.path.getmtime(full))))
		return found

	def file_list_xml(self):
		lines = ["<ALLFile>"]
		for path, picture, seconds in self.files():
			tag = "Picture" if picture else "Document"
			lines.append("<%s><FPATH>%s</FPATH><TIMECODE>%d</TIMECODE></%s>" % (tag, html.escape(path, False), seconds, tag))
		lines.append("</ALLFile>")
		return "\n".join(lines) + "\n"

	def aps(self):
		result = []
		with open(self.args.aps) as f:
			for line in f:
				line = line.strip()
				if line and not line.startswith("#"):
					fields = [v.strip() for v in line.split(",")]
					fields += ["0"] * (len(AP_FIELDS) - len(fields))
					result.append(dict(zip(AP_FIELDS, fields)))
		return result

	def dpi_level(self):
		"""The dpi as the app reads it (MyData.LOW..HIGH): the app sends it plus 5."""
		dpi = self.state["dpi"]
		if dpi.lstrip("-").isdigit():
			return int(dpi) - 5 if int(dpi) >= 5 else int(dpi)
		return 0

	def info(self, ip):
		return "<IP>%s<IP>\n<MAC>%s</MAC>\n<SSID>%s</SSID>\n<Dpi>%d</Dpi>\n<Version>%s<Version>\n" % (
			ip, self.args.mac, self.args.ssid, self.dpi_level(), self.args.version)

	def answer_query(self, query):
		def tag(name):
			m = re.search(r"<%s>(.*?)</%s>" % (name, name), query, re.S)
			return m.group(1) if m else None
		if "<GET>" in query and "<AP_LIST>" in query:
			out = ["<RESPONSE>"]
			for index, ap in enumerate(self.aps()):
				out.append("<AP>")
				out.append("<ap_index>%d</ap_index>" % index)
				out += ["<%s>%s</%s>" % (k, html.escape(ap[k], False), k) for k in AP_FIELDS]
				out.append("</AP>")
			out.append("</RESPONSE>")
			return "\n".join(out) + "\n"
		state = "error"
		if "<SET>" in query and "<Scanner>" in query and tag("Color") is not None and tag("Dpi") is not None:
			self.keep(color=tag("Color").strip(), dpi=tag("Dpi").strip())
			state = "ok"
		elif "<SET>" in query and "<AP>" in query and tag("ap_ssid") is not None:
			ssid, index = tag("ap_ssid"), (tag("ap_index") or "").strip()
			known = [i for i, ap in enumerate(self.aps()) if ap["ap_ssid"] == ssid]
			state = "ok" if known and (not index.isdigit() or int(index) in known) else "fail"
			if state == "ok":
				self.keep(ap_index=index, ap_ssid=ssid, ap_password=tag("ap_password") or "")
		return "<RESPONSE>\n<STATE>%s</STATE>\n</RESPONSE>\n" % state

	def scan(self, conn):
		names = sorted(n for n in os.listdir(self.args.scans) if n.lower().endswith((".jpg", ".jpeg")))
		for name in names:
			with open(os.path.join(self.args.scans, name), "rb") as f:
				data = f.read()
			conn.sendall(b"[JpegFrame][%d]" % len(data) + data)
			time.sleep(self.args.pause)


def serve_2500(device, conn):
	with conn:
		try:
			conn.settimeout(0.5)
			try:
				data = conn.recv(4096)
				if not data:
					return
			except socket.timeout:
				data = b""
			if not data:
				conn.settimeout(None)
				device.scan(conn)
				return
			conn.settimeout(5)
			while b"</QUERY>" not in data:
				more = conn.recv(4096)
				if not more:
					break
				data += more
			conn.sendall(device.answer_query(data.decode("utf-8", "replace")).encode("utf-8"))
		except OSError:
			pass


def serve_3000(device, conn):
	with conn:
		try:
			for line in conn.makefile("rb"):
				if line.strip() == b"ping":
					device.count_ping()
					conn.sendall(b"ok\n")
		except OSError:
			pass


def accept_loop(server, handler, device):
	while True:
		try:
			conn, _ = server.accept()
		except OSError:
			return
		threading.Thread(target=handler, args=(device, conn), daemon=True).start()


def reply_to_search(device, sender):
	try:
		with socket.create_connection((sender, REPLY_PORT), timeout=3) as s:
			s.sendall(device.info(device.args.addr).encode("utf-8"))
	except OSError as e:
		print("search answer to %s failed: %s" % (sender, e), flush=True)


def search_loop(device, raw, stopping):
	while not stopping.is_set():
		try:
			packet = raw.recv(65535)
		except socket.timeout:
			continue
		except OSError:
			return
		ihl = (packet[0] & 0x0F) * 4
		src, dst = socket.inet_ntoa(packet[12:16]), socket.inet_ntoa(packet[16:20])
		if len(packet) < ihl + 8:
			continue
		dport, length = struct.unpack("!HH", packet[ihl + 2:ihl + 6])
		payload = packet[ihl + 8:ihl + length]
		if dport == SEARCH_PORT and dst == device.args.addr and payload.startswith(SEARCH_TEXT):
			threading.Thread(target=reply_to_search, args=(device, src), daemon=True).start()


def make_http_handler(device):
	class Handler(BaseHTTPRequestHandler):
		def do_GET(self):
			path = urllib.parse.unquote(self.path)
			if path == LIST_PATH:
				body, kind = device.file_list_xml().encode("utf-8"), "text/xml"
			else:
				full = os.path.realpath(os.path.join(device.args.storage, path[len(STORAGE_PREFIX) + 1:]))
				if not path.startswith(STORAGE_PREFIX + "/") or not full.startswith(os.path.realpath(device.args.storage) + os.sep) or not os.path.isfile(full):
					self.send_error(404)
					return
				with open(full, "rb") as f:
					body = f.read()
				kind = "application/pdf" if full.lower().endswith(".pdf") else "image/jpeg"
			self.send_response(200)
			self.send_header("Content-Type", kind)
			self.send_header("Content-Length", str(len(body)))
			self.end_headers()
			self.wfile.write(body)

		def log_message(self, fmt, *args):
			print("http: " + fmt % args, flush=True)
	return Handler


def listen(addr, port):
	s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
	s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
	s.bind((addr, port))
	s.listen(16)
	return s


def main():
	p = argparse.ArgumentParser(description="Stand-in for the Wi-Fi scanner device, on this machine.")
	p.add_argument("--storage", required=True, help="folder whose JPEGs and PDFs the device holds")
	p.add_argument("--scans", required=True, help="folder of JPEG strips a scan sends, in name order")
	p.add_argument("--aps", required=True, help="access point list file")
	p.add_argument("--state", required=True, help="file the kept colour, dpi and access point are written to")
	p.add_argument("--addr", default="127.0.0.1", help="address to serve and report (default 127.0.0.1)")
	p.add_argument("--ssid", default="Scanner", help="SSID the device reports")
	p.add_argument("--mac", default="02:00:00:00:00:01", help="MAC the device reports")
	p.add_argument("--version", default="1.0", help="firmware version the device reports")
	p.add_argument("--pause", type=float, default=0.3, help="seconds between scan strips")
	args = p.parse_args()

	device = Device(args)
	stopping = threading.Event()
	raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
	raw.settimeout(0.5)
	servers = [(listen(args.addr, SCAN_PORT), serve_2500), (listen(args.addr, CHECK_PORT), serve_3000)]
	httpd = ThreadingHTTPServer((args.addr, HTTP_PORT), make_http_handler(device))
	httpd.daemon_threads = True

	signal.signal(signal.SIGTERM, lambda *_: stopping.set())
	signal.signal(signal.SIGINT, lambda *_: stopping.set())
	threads = [threading.Thread(target=httpd.serve_forever, daemon=True),
			   threading.Thread(target=search_loop, args=(device, raw, stopping), daemon=True)]
	threads += [threading.Thread(target=accept_loop, args=(s, h, device), daemon=True) for s, h in servers]
	for t in threads:
		t.start()
	print("ready", flush=True)

	while not stopping.wait(0.5):
		pass
	httpd.shutdown()
	httpd.server_close()
	for s, _ in servers:
		s.shutdown(socket.SHUT_RDWR)
		s.close()
	raw.close()
	print("stopped", flush=True)
	sys.exit(0)


if __name__ == "__main__":
	main()
