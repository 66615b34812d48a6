#!/usr/bin/env python3
"""Stand-in for the presence server behind setConfig's host, on 127.0.0.1.

Usage: python3 stubs/presence_server.py HOMES_FILE PORT (0: any free port); it prints the port.
HOMES_FILE maps user ids to their homes, as example/homes.json does; it is read at each sync.
It prints each request: /sync (a user's presence) is answered with that user's homes.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        answer = []
        if self.path == '/sync':
            with open(sys.argv[1]) as homes:
                answer = json.load(homes).get(body['ID'], [])
        elif self.path != '/report':
            return self.send_error(404)
        print(self.path, json.dumps(body), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())


server = HTTPServer(('127.0.0.1', int(sys.argv[2])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
