#!/usr/bin/env python3
# Stand-in for the plug-in's activation server (www.vendor.example), which can't be reached here.
# It refuses every key: whatever is asked, it answers "refused", which never equals the MD5 hex
# digest of any user name, so Register ends in "Registration has failed".
# It listens as an HTTP proxy on 127.0.0.1 (port 8931, or the first argument). Eclipse's network
# preferences replace -Dhttp.proxyHost/Port at start, so the IDE is pointed at it through those
# preferences, given in stubs/proxy.ini:
#   python3 stubs/activation_stub.py &
#   JSE_VMARGS="-Declipse.pluginCustomization=$PWD/stubs/proxy.ini" ./run.sh
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refuse(BaseHTTPRequestHandler):
    def do_GET(self):
        body = b"refused\n"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8931
HTTPServer(("127.0.0.1", port), Refuse).serve_forever()
