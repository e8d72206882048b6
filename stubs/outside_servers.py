#!/usr/bin/env python3
"""Stand-ins, on this machine, for the outside servers that the app calls by fixed URL:

  * https://ipwho.is/, https://ipapi.co/json/, https://api.ipify.org  - IP echo: the caller's address as JSON
  * https://multix.example/version.json and /Multix.apk                - the update check and its package
  * https://muse.ai                                                     - answers the endpoint probe
  * an upstream HTTP proxy with Basic login (the user's regional proxy) on 127.0.0.1:3128,
    endpoint to save in the app: 127.0.0.1:3128:multix:rahasia

    python3 stubs/outside_servers.py [SITES_PORT PROXY_PORT]
                                  (443 and 3128 by default; needs openssl and keytool)

The test JVM reads stubs/hosts (jdk.net.hosts.file), which maps those names to 127.0.0.1, and
trusts the certificate made here in stubs/tls/ (javax.net.ssl.trustStore); the proxy resolves
names through the same file.
"""
import base64
import json
import os
import select
import socket
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "tls")
PROXY_LOGIN = ("multix", "rahasia")


def stand_in_hosts():
    names = {}
    with open(os.path.join(HERE, "hosts")) as hosts:
        for line in hosts:
            fields = line.split("#")[0].split()
            for name in fields[1:]:
                names[name] = fields[0]
    return names


def make_certificate(names):
    """A self-signed certificate for every stand-in name, and a trust store holding it."""
    os.makedirs(TLS, exist_ok=True)
    cert, key, store = (os.path.join(TLS, f) for f in ("cert.pem", "key.pem", "truststore.p12"))
    if os.path.exists(store):
        return cert, key
    san = ",".join("DNS:" + n for n in names)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=stand-ins",
                    "-addext", "subjectAltName=" + san, "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-ins", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


class SiteHandler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        path = self.path.split("?")[0]
        if host in ("ipwho.is", "ipapi.co", "api.ipify.org"):
            return self.reply(200, json.dumps({"success": True, "ip": self.client_address[0]}).encode())
        if host == "multix.example" and path == "/version.json":
            with open(os.path.join(HERE, "version.json"), "rb") as f:
                return self.reply(200, f.read())
        if host == "multix.example" and path == "/Multix.apk":
            # The app's own package as built (manifest and resources).
            with open(os.path.join(HERE, "..", "target", "res", "resources.ap_"), "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        if host == "muse.ai":
            return self.reply(200, b"<html><body>muse.ai</body></html>", "text/html")
        return self.reply(404, b'{"error":"not found"}')

    do_HEAD = do_GET


class ProxyHandler(BaseHTTPRequestHandler):
    """CONNECT tunnels for a client that logs in with PROXY_LOGIN."""

    def do_CONNECT(self):
        expected = "Basic " + base64.b64encode(":".join(PROXY_LOGIN).encode()).decode()
        if self.headers.get("Proxy-Authorization") != expected:
            self.send_response(407)
            self.send_header("Proxy-Authenticate", 'Basic realm="proxy"')
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        host, _, port = self.path.rpartition(":")
        try:
            upstream = socket.create_connection((STAND_INS.get(host, host), int(port)), timeout=15)
        except OSError:
            self.send_error(502)
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        ends = [self.connection, upstream]
        while True:
            readable, _, _ = select.select(ends, [], [], 30)
            if not readable:
                break
            for end in readable:
                data = end.recv(65536)
                if not data:
                    upstream.close()
                    return
                (upstream if end is self.connection else self.connection).sendall(data)


STAND_INS = stand_in_hosts()

if __name__ == "__main__":
    sites_port, proxy_port = (int(p) for p in (sys.argv[1:3] or ("443", "3128")))
    cert, key = make_certificate(STAND_INS)
    sites = ThreadingHTTPServer(("127.0.0.1", sites_port), SiteHandler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    sites.socket = context.wrap_socket(sites.socket, server_side=True)
    threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", proxy_port), ProxyHandler).serve_forever, daemon=True).start()
    sites.serve_forever()
