#!/usr/bin/env python3
"""Stand-in for the user's space server: the Worker that SpacePrompt.kt carries, served on this
machine with the same routes, JSON and status codes, and its rooms and messages kept in SQLite.

    python3 stubs/space_server.py [port] [database]     (defaults: 8787, stubs/space.db)

Save http://127.0.0.1:8787 as the space URL in the app's group room settings.
"""
import hashlib
import json
import re
import sqlite3
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DB_PATH = sys.argv[2] if len(sys.argv) > 2 else "stubs/space.db"


def js_int(text, fallback):
    """parseInt(text, 10) || fallback: leading digits, else the fallback."""
    match = re.match(r"\s*([+-]?\d+)", text or "")
    return (int(match.group(1)) if match else 0) or fallback


class SpaceHandler(BaseHTTPRequestHandler):
    def send_json(self, data, status=200):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def check_room(self, db, room):
        if not room:
            return False
        auth = re.sub(r"^Bearer\s+", "", self.headers.get("Authorization", ""), flags=re.I)
        token_hash = hashlib.sha256((auth or "no-token").encode()).hexdigest()
        row = db.execute("SELECT token_hash FROM rooms WHERE name = ?", (room,)).fetchone()
        if row is None:
            db.execute("INSERT INTO rooms (name, token_hash) VALUES (?, ?)", (room, token_hash))
            return True
        return row[0] == token_hash

    def handle_request(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        room = query.get("room") or "main"
        with sqlite3.connect(DB_PATH) as db:
            db.execute("CREATE TABLE IF NOT EXISTS rooms (name TEXT PRIMARY KEY, token_hash TEXT)")
            db.execute("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, room TEXT, sender TEXT,"
                       " role TEXT, text TEXT, mentions TEXT, created_at INTEGER)")
            if url.path == "/api/health":
                if not self.check_room(db, room):
                    return self.send_json({"ok": False, "error": "Token ruangan salah"}, 403)
                return self.send_json({"ok": True, "room": room})
            if url.path == "/api/messages" and method == "GET":
                if not self.check_room(db, room):
                    return self.send_json({"error": "Token ruangan salah"}, 403)
                after = js_int(query.get("after"), 0)
                limit = min(js_int(query.get("limit"), 100), 100)
                rows = db.execute("SELECT id, sender, role, text, mentions, created_at FROM messages"
                                  " WHERE room = ? AND id > ? ORDER BY id ASC LIMIT ?", (room, after, limit)).fetchall()
                return self.send_json({"messages": [
                    {"id": r[0], "sender": r[1], "role": r[2], "text": r[3], "mentions": json.loads(r[4] or "[]"), "createdAt": r[5]}
                    for r in rows]})
            if url.path == "/api/messages" and method == "POST":
                try:
                    body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
                except ValueError:
                    body = None
                if not isinstance(body, dict) or not body.get("room") or not body.get("text"):
                    return self.send_json({"error": "room dan text wajib diisi"}, 400)
                if not self.check_room(db, body["room"]):
                    return self.send_json({"error": "Token ruangan salah"}, 403)
                now = int(time.time() * 1000)
                sender = body.get("sender") or "Anda"
                role = "agent" if body.get("role") == "agent" else "user"
                mentions = body.get("mentions") or []
                text = str(body["text"])[:8000]
                cursor = db.execute("INSERT INTO messages (room, sender, role, text, mentions, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                                    (body["room"], sender, role, text, json.dumps(mentions), now))
                return self.send_json({"message": {"id": cursor.lastrowid, "sender": sender, "role": role, "text": text,
                                                   "mentions": mentions, "createdAt": now}})
            if url.path == "/api/messages" and method == "DELETE":
                if not self.check_room(db, room):
                    return self.send_json({"error": "Token ruangan salah"}, 403)
                if query.get("id"):
                    db.execute("DELETE FROM messages WHERE room = ? AND id = ?", (room, js_int(query["id"], 0)))
                else:
                    db.execute("DELETE FROM messages WHERE room = ?", (room,))
                return self.send_json({"ok": True})
            return self.send_json({"ok": True, "service": "multix-space"})

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    ThreadingHTTPServer(("127.0.0.1", port), SpaceHandler).serve_forever()
