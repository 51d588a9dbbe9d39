#!/usr/bin/env python3
"""STAND-IN for the app's backend API (the real one can't be had here).

A small working server for the calls that src/main/java/com/zenvato/app/data/Api.kt makes, with
the JSON shapes it reads. Accounts, tokens and sessions live in memory. Servers, limits, plans,
app info and notices come from api_data.json beside this file, read again on every request, so a
person can add a notice, raise min_version or shorten session_minutes while the app runs.
Nothing makes an account Premium: payment is the website's, and this stand-in answers unpaid.

    python3 stubs/api_server.py PORT        # serves http://127.0.0.1:PORT/api/v1
"""
import base64
import datetime
import json
import os
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")
PREFIX = "/api/v1"

lock = threading.Lock()
accounts = {}   # email -> {name, email, password, verified, resent_at, sessions: [dates], open}
tokens = {}     # token -> email
next_session = [1]


def data():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


class Reply(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def fail(status, message, code=None):
    body = {"error": message}
    if code:
        body["code"] = code
    raise Reply(status, body)


def servers_for(account, d):
    return [dict(s, locked=bool(s["premium"]) and not account.get("premium", False)) for s in d["servers"]]


def register(body, _account, _token):
    name, email, password = (str(body.get(k) or "").strip() for k in ("name", "email", "password"))
    errors = {}
    if not name:
        errors["name"] = ["Please enter your name."]
    if "@" not in email:
        errors["email"] = ["Please enter a valid email address."]
    elif email.lower() in accounts:
        errors["email"] = ["This email is already registered. Sign in instead."]
    if len(password) < 8:
        errors["password"] = ["The password needs at least 8 characters."]
    if errors:
        raise Reply(422, {"message": "The given data was invalid.", "errors": errors})
    accounts[email.lower()] = {"name": name, "email": email, "password": password, "verified": False,
                               "resent_at": 0.0, "sessions": [], "open": None}
    return {"token": new_token(email.lower())}


def login(body, _account, _token):
    account = accounts.get(str(body.get("email") or "").strip().lower())
    if account is None or account["password"] != str(body.get("password") or ""):
        raise Reply(422, {"message": "Invalid credentials"})
    return {"token": new_token(account["email"].lower())}


def new_token(email):
    token = secrets.token_hex(20)
    tokens[token] = email
    return token


def logout(_body, _account, token):
    tokens.pop(token, None)
    return {}


def resend(_body, account, _token):
    now = time.time()
    if now - account["resent_at"] < 60:
        fail(429, "We already sent it. Please wait a minute.")
    account["resent_at"] = now
    return {"message": "Verification link sent."}


def bootstrap(_body, account, _token):
    d = data()
    return {
        "user": {"name": account["name"], "email": account["email"], "premium": False, "plan_name": "Free",
                 "premium_until": "", "needs_verification": not account["verified"]},
        "limits": d["limits"],
        "premium": d["premium"],
        "app": d["app"],
        "servers": [{k: s[k] for k in ("id", "name", "city", "premium", "locked", "available", "load",
                                       "country_code", "country", "stealth")} for s in servers_for(account, d)],
    }


def connect(body, account, _token):
    d = data()
    servers = servers_for(account, d)
    wanted = body.get("server_id")
    if wanted is None:
        free = [s for s in servers if not s["locked"] and s["available"]]
        if not free:
            fail(503, "No location is free right now. Please try again shortly.")
        server = min(free, key=lambda s: s["load"])
    else:
        server = next((s for s in servers if s["id"] == wanted), None)
        if server is None:
            fail(404, "That location no longer exists. Please choose another.")
        if server["locked"]:
            fail(402, "This location is for Premium members.", "premium_required")
        if not server["available"]:
            fail(503, "This location is full or under maintenance. Please choose another.")
    today = datetime.date.today().isoformat()
    per_day = d["limits"].get("sessions_per_day") or 0
    if per_day > 0 and account["sessions"].count(today) >= per_day:
        fail(429, f"Free accounts get {per_day} sessions a day. Come back tomorrow, or go Premium.")
    account["sessions"].append(today)
    protocol = "v2ray" if body.get("protocol") == "v2ray" else "wireguard"
    minutes = d["limits"].get("session_minutes")
    session = {"id": next_session[0], "unlimited": minutes is None, "protocol": protocol,
               "seconds_left": (minutes if minutes is not None else 24 * 60) * 60,
               "server": {k: server[k] for k in ("id", "name", "country", "country_code")}}
    next_session[0] += 1
    if protocol == "wireguard":
        key = lambda: base64.b64encode(secrets.token_bytes(32)).decode()
        # A server without a WireGuard endpoint gives a config no tunnel can use (a blocked network).
        session["config"] = "\n".join([
            "[Interface]", f"PrivateKey = {key()}", f"Address = 10.66.{session['id'] // 250}.{session['id'] % 250 + 2}/32",
            "DNS = 10.66.0.1", "", "[Peer]", f"PublicKey = {key()}",
            f"Endpoint = {server.get('wg_endpoint', '')}", "AllowedIPs = 0.0.0.0/0, ::/0", ""])
    else:
        session["v2ray"] = {"uuid": str(uuid.uuid4()), "host": server.get("v2ray_host", ""), "port": 443,
                            "path": "/vpn", "sni": server.get("v2ray_host", ""),
                            "cert_sha256": secrets.token_hex(32)}
    account["open"] = session["id"]
    return {"session": session}


def disconnect(_body, account, _token):
    account["open"] = None
    return {}


def notifications(query, _account, _token):
    after = int((query.get("after") or ["0"])[0])
    notices = data()["notices"]
    newer = sorted((n for n in notices if n["id"] > after), key=lambda n: n["id"], reverse=True)
    return {"latest_id": max((n["id"] for n in notices), default=0), "notifications": newer}


ROUTES = {
    ("POST", "/auth/register"): (register, False),
    ("POST", "/auth/login"): (login, False),
    ("POST", "/auth/logout"): (logout, True),
    ("POST", "/auth/email/resend"): (resend, True),
    ("GET", "/app/bootstrap"): (bootstrap, True),
    ("POST", "/app/connect"): (connect, True),
    ("POST", "/app/disconnect"): (disconnect, True),
    ("GET", "/app/notifications"): (notifications, True),
}


class Handler(BaseHTTPRequestHandler):
    def handle_call(self, method):
        url = urlparse(self.path)
        status, body = 200, {}
        try:
            route = ROUTES.get((method, url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None))
            if route is None:
                fail(404, "Not found.")
            call, needs_auth = route
            length = int(self.headers.get("Content-Length") or 0)
            payload = parse_qs(url.query) if method == "GET" else json.loads(self.rfile.read(length) or b"{}")
            with lock:
                account, token = None, None
                if needs_auth:
                    auth = self.headers.get("Authorization", "")
                    token = auth[7:] if auth.startswith("Bearer ") else None
                    account = accounts.get(tokens.get(token))
                    if account is None:
                        raise Reply(401, {"message": "Unauthenticated."})
                body = call(payload, account, token)
        except Reply as r:
            status, body = r.status, r.body
        except (ValueError, KeyError) as e:
            status, body = 400, {"error": f"Bad request: {e}"}
        out = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("api: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"stub API on http://127.0.0.1:{port}{PREFIX}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
