#!/usr/bin/env python3
"""Stand-in for Google Drive's upload server, on this machine only.

It takes the resumable uploads the Drive v3 client makes (files.create with media):
  POST /upload/drive/v3/files?uploadType=resumable   metadata JSON -> 200, Location: the session URL
  PUT  <session URL>   the bytes (Content-Range: bytes a-b/total) -> 308 until complete, then 200 + file JSON
and stores each file under its name in FOLDER.

Usage: drive_server.py [FOLDER] [PORT]
  FOLDER defaults to <temp dir>/cloud/googledrive, PORT to 8765 (the client's drive.root is
  http://127.0.0.1:PORT/).
"""
import gzip
import json
import os
import re
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FOLDER = sys.argv[1] if len(sys.argv) > 1 else os.path.join(tempfile.gettempdir(), "cloud", "googledrive")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8765

sessions = {}  # upload_id -> {"name", "mimeType", "data"}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            data = gzip.decompress(data)
        return data

    def answer(self, code, obj=None, headers=()):
        data = json.dumps(obj).encode() if obj is not None else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != "/upload/drive/v3/files" or query.get("uploadType") != ["resumable"]:
            return self.answer(404, {"error": {"code": 404, "message": "not served here"}})
        if "upload_id" in query:
            return self.do_PUT()
        meta = json.loads(self.body() or b"{}")
        upload_id = uuid.uuid4().hex
        with lock:
            sessions[upload_id] = {
                "name": os.path.basename(meta.get("name") or "Untitled"),
                "mimeType": self.headers.get("X-Upload-Content-Type") or meta.get("mimeType")
                or "application/octet-stream",
                "data": bytearray(),
            }
        location = "http://%s/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (
            self.headers.get("Host"), upload_id)
        self.answer(200, None, [("Location", location)])

    def do_PUT(self):
        query = parse_qs(urlparse(self.path).query)
        upload_id = (query.get("upload_id") or [""])[0]
        data = self.body()
        with lock:
            session = sessions.get(upload_id)
            if session is None:
                return self.answer(404, {"error": {"code": 404, "message": "no such upload"}})
            session["data"] += data
            total = re.search(r"/(\d+|\*)$", self.headers.get("Content-Range") or "")
            received = len(session["data"])
            if total and total.group(1) != "*" and received < int(total.group(1)):
                return self.answer(308, None, [("Range", "bytes=0-%d" % (received - 1))])
            del sessions[upload_id]
        os.makedirs(FOLDER, exist_ok=True)
        with open(os.path.join(FOLDER, session["name"]), "wb") as f:
            f.write(session["data"])
        self.answer(200, {"kind": "drive#file", "id": upload_id, "name": session["name"],
                          "mimeType": session["mimeType"]})

    def log_message(self, fmt, *args):
        sys.stderr.write("drive stand-in: " + (fmt % args) + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("drive stand-in on http://127.0.0.1:%d/ storing in %s" % (PORT, FOLDER), flush=True)
    server.serve_forever()
