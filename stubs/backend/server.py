#!/usr/bin/env python3
"""Replacement for the app's XML-over-HTTP backend, which cannot be had here.

It does the work the client expects: accounts, friends and requests, groups, chat, last
locations, lerts, uploaded images, push registration ids and the pushes that the events send, all
kept in memory. It listens on 127.0.0.1 as an HTTP proxy, so the app's own URLs (http and https to
api.example, rest.example, ilertu-api.example and push.example) reach it through the JVM's proxy
settings; https arrives as CONNECT and is answered with the stub's own certificate (made on first
start in run/, with a trust store for the JVM). The pushes wait for the user's phone, which fetches
them with GET http://push.example/gcm/pending?registration_id=ID (no GCM server is rebuilt: the
start hands them to the app). See README.md, "Stand-ins".

    python3 stubs/backend/server.py [--port 8089]
"""
import argparse
import base64
import http.server
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
HOSTS = ["api.example", "rest.example", "ilertu-api.example", "push.example"]
IMAGE_BASE = "http://api.example/images/"
PAGE_FRIENDS = 10
PAGE_MESSAGES = 50
PAGE_LERTS = 10

lock = threading.RLock()
users = {}        # id -> dict(username, password, given, family, phone, gender, birthday, image, updated, location)
friends = {}      # frozenset({a, b}) -> dict(state: "request"|"friend"|"rejected", requester, updated)
groups = {}       # id -> dict(name, type, image, members: {user id: joined time}, updated)
messages = []     # dict(id, type, text, sender, target_type, target_id, time)
lerts = []        # dict(id, sender, note, image, latitude, longitude, time, recipients)
images = {}       # name -> PNG bytes
push_ids = {}     # user id -> registration id
pushes = {}       # user id -> payloads waiting until fetched with the user's newest registration id
counter = [0]


class Failure(Exception):
    pass


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S.%f")[:23]


def next_id():
    counter[0] += 1
    return counter[0]


def text(element, path, default=""):
    found = element.find(path) if element is not None else None
    return (found.text or "").strip() if found is not None and found.text else default


def save_image(source):
    """Stores a base64 picture and returns the URL it is served at, or "" for none."""
    source = (source or "").strip()
    if not source:
        return ""
    name = "%d.png" % next_id()
    images[name] = base64.b64decode(source)
    return IMAGE_BASE + name


def e(value):
    return escape(str(value if value is not None else ""))


def user_xml(uid):
    u = users[uid]
    return ("<user id=\"%d\"><username>%s</username><given>%s</given><family>%s</family><password>%s</password>"
            "<phone>%s</phone><sourceImageUrl>%s</sourceImageUrl><email>%s</email><gender>%s</gender>"
            "<birthday>%s</birthday></user>") % (uid, e(u["username"]), e(u["given"]), e(u["family"]),
                                                  e(u["password"]), e(u["phone"]), e(u["image"]),
                                                  e(u["username"]), e(u["gender"]), e(u["birthday"]))


def v3user_xml(uid, user_type=None, active=True, with_location=False):
    u = users[uid]
    body = "<given>%s</given><family>%s</family><phone>%s</phone><imageUrl>%s</imageUrl>" % (
        e(u["given"]), e(u["family"]), e(u["phone"]), e(u["image"]))
    if user_type:
        body += "<user_type>%s</user_type><is_active>%d</is_active>" % (user_type, 1 if active else 0)
    if with_location:
        lat, lng, at = u["location"]
        body += "<latitude>%s</latitude><longitude>%s</longitude><postDateTime>%s</postDateTime>" % (lat, lng, at)
    return "<V3user id=\"%d\">%s</V3user>" % (uid, body)


def group_xml(gid):
    g = groups[gid]
    members = "".join("<V3user id=\"%d\"/>" % m for m in sorted(g["members"]))
    return ("<V3group id=\"%d\"><groupname>%s</groupname><grouptype>%s</grouptype><member>%d</member>"
            "<groupimageUrl>%s</groupimageUrl>%s</V3group>") % (gid, e(g["name"]), e(g["type"]), len(g["members"]),
                                                                 e(g["image"]), members)


def push(uid, kind, **extras):
    """Sends the user a push, as the backend does through GCM: kept until the phone fetches it."""
    pushes.setdefault(uid, []).append(dict(type=kind, **extras))


def relation(a, b):
    return friends.get(frozenset((a, b)))


def is_friend(a, b):
    r = relation(a, b)
    return r is not None and r["state"] == "friend"


def my_groups(uid):
    return [gid for gid, g in groups.items() if uid in g["members"]]


def find_user(common):
    """The signed-in user named by the request's authen, or a Failure."""
    username = text(common, "authen/username")
    password = text(common, "authen/password")
    with lock:
        for uid, u in users.items():
            if u["username"].lower() == username.lower():
                if u["password"] != password:
                    raise Failure("Wrong user name or password")
                return uid
    raise Failure("Wrong user name or password")


# Each handler gets (root, common, me) and returns the reply's inner XML.

def sign_up(root, common, me):
    user = root.find("user")
    username = text(user, "authen/username")
    password = text(user, "authen/password")
    if not username or not password:
        raise Failure("Please enter an e-mail and a password")
    if any(u["username"].lower() == username.lower() for u in users.values()):
        raise Failure("This e-mail is already signed up")
    uid = next_id()
    users[uid] = dict(username=username, password=password, given=text(user, "name/given"),
                      family=text(user, "name/family"), phone=text(user, "phone"), gender=text(user, "gender"),
                      birthday=text(user, "birthday"), image=save_image(text(user, "image/imageSource")),
                      updated=now(), location=None)
    return user_xml(uid)


def sign_in(root, common, me):
    return user_xml(me)


def sign_out(root, common, me):
    return "<result>signed out</result>"


def user_get(root, common, me):
    return user_xml(me)


def user_update(root, common, me):
    user = root.find("user")
    u = users[me]
    u.update(given=text(user, "name/given"), family=text(user, "name/family"), phone=text(user, "phone"),
             gender=text(user, "gender"), birthday=text(user, "birthday"), updated=now())
    image = save_image(text(user, "image/imageSource"))
    if image:
        u["image"] = image
    return user_xml(me)


def password_change(root, common, me):
    changed = root.find("user/changedPassword")
    if text(changed, "oldPassword") != users[me]["password"]:
        raise Failure("The current password is wrong")
    if not text(changed, "newPassword"):
        raise Failure("Please enter a new password")
    users[me]["password"] = text(changed, "newPassword")
    return user_xml(me)


def password_reset(root, common, me):
    email = text(root, "user/authen/email")
    for u in users.values():
        if email and u["username"].lower() == email.lower():
            u["password"] = secrets.token_urlsafe(6)
            print("password reset for %s: %s" % (u["username"], u["password"]), flush=True)
            return "<result>password sent</result>"
    raise Failure("No account has this e-mail")


def friend_list(root, common, me):
    since = text(common, "lastedUpdateDate")
    related = {}
    for pair, r in friends.items():
        if me in pair:
            other = next(iter(pair - {me})) if len(pair) == 2 else me
            if r["state"] == "friend":
                related[other] = ("Friend", True, r["updated"])
            elif r["state"] == "request" and r["requester"] != me:
                related[other] = ("Request", True, r["updated"])
            elif r["state"] == "rejected" and r["requester"] != me:
                related[other] = ("Member", False, r["updated"])
    for gid in my_groups(me):
        for member, joined in groups[gid]["members"].items():
            stamp = max(joined, groups[gid]["members"][me])
            if member != me and member not in related:
                related[member] = ("Member", True, stamp)
    out = [v3user_xml(uid, t, active) for uid, (t, active, stamp) in sorted(related.items())
           if max(stamp, users[uid]["updated"]) > since]
    return "%s<lastedUpdateDate>%s</lastedUpdateDate><haveMoreItems>false</haveMoreItems>" % ("".join(out), now())


def friend_search(root, common, me):
    keyword = text(root, "searchkeyword").lower()
    page = int(text(root, "lastpage", "0") or 0)
    found = [uid for uid in sorted(users) if uid != me and not is_friend(me, uid)
             and keyword in ("%s %s %s" % (users[uid]["given"], users[uid]["family"], users[uid]["username"])).lower()]
    chunk = found[page * PAGE_FRIENDS:(page + 1) * PAGE_FRIENDS]
    more = len(found) > (page + 1) * PAGE_FRIENDS
    return "".join(v3user_xml(uid) for uid in chunk) + "<haveMoreItems>%s</haveMoreItems>" % str(more).lower()


def target_user(root, me):
    try:
        other = int(root.find("user").get("id"))
    except (AttributeError, TypeError, ValueError):
        raise Failure("No such user")
    if other not in users or other == me:
        raise Failure("No such user")
    return other


def friend_add(root, common, me):
    other = target_user(root, me)
    r = relation(me, other)
    if r is not None and r["state"] == "friend":
        raise Failure("You are friends already")
    if r is not None and r["state"] == "request" and r["requester"] == other:
        r.update(state="friend", updated=now())
    else:
        friends[frozenset((me, other))] = dict(state="request", requester=me, updated=now())
    push(other, "invite_friend")
    return "<result>request sent</result>"


def friend_accept(root, common, me):
    other = target_user(root, me)
    r = relation(me, other)
    if r is None or r["state"] != "request" or r["requester"] != other:
        raise Failure("There is no request from this user")
    accept = text(root, "user/invite_flag") == "1"
    r.update(state="friend" if accept else "rejected", updated=now())
    if accept:
        push(other, "accept_request_friend")
    return "<result>%s</result>" % ("accepted" if accept else "rejected")


def group_list(root, common, me):
    since = text(common, "lastedUpdateDate")
    out = [group_xml(gid) for gid in sorted(my_groups(me)) if groups[gid]["updated"] > since]
    return "%s<lastedUpdateDate>%s</lastedUpdateDate>" % ("".join(out), now())


def group_add(root, common, me):
    name = text(root, "groupname")
    if not name:
        raise Failure("Please enter a group name")
    if any(g["name"].lower() == name.lower() for g in groups.values()):
        raise Failure("This group name is taken")
    gid = next_id()
    groups[gid] = dict(name=name, type=text(root, "grouptype", "T"), image=save_image(text(root, "image/imageSource")),
                       members={me: now()}, updated=now())
    return group_xml(gid)


def group_join(root, common, me):
    name = text(root, "groupname")
    for gid, g in groups.items():
        if g["name"].lower() == name.lower():
            if me not in g["members"]:
                g["members"][me] = now()
                g["updated"] = now()
                for member in g["members"]:
                    if member != me:
                        push(member, "new_user_in_group")
            return group_xml(gid)
    raise Failure("No group has this name")


def keep_location(me, latitude, longitude):
    if latitude and longitude:
        users[me]["location"] = (latitude, longitude, now())


def chat_send(root, common, me):
    message = root.find("message")
    target_type = text(message, "target_gang_type")
    try:
        target = int(text(message, "target_gang_id"))
    except ValueError:
        raise Failure("No such conversation")
    if target_type == "F" and not is_friend(me, target):
        raise Failure("You can only chat with friends")
    if target_type == "G" and (target not in groups or me not in groups[target]["members"]):
        raise Failure("You are not in this group")
    if target_type not in ("F", "G"):
        raise Failure("No such conversation")
    keep_location(me, text(root, "last_latitude"), text(root, "last_longitude"))
    m = dict(id="m%d" % next_id(), type=text(message, "message_type", "T"), text=text(message, "message_text"),
             sender=me, target_type=target_type, target_id=target, time=now())
    messages.append(m)
    for member in (groups[target]["members"] if target_type == "G" else [target]):
        if member != me:
            push(member, "new_chat_message")
    return "<message id=\"%s\"><send_date_time>%s</send_date_time></message>" % (m["id"], m["time"])


def chat_list(root, common, me):
    since = text(common, "lastedUpdateDate")
    mine = set(my_groups(me))
    visible = [m for m in messages if m["time"] > since and (
        (m["target_type"] == "F" and me in (m["sender"], m["target_id"])) or
        (m["target_type"] == "G" and m["target_id"] in mine))]
    chunk = visible[:PAGE_MESSAGES]
    more = len(visible) > PAGE_MESSAGES
    last = chunk[-1]["time"] if more else now()
    out = "".join(("<message id=\"%s\"><message_type>%s</message_type><message_text>%s</message_text>"
                   "<sender_user_id>%d</sender_user_id><target_gang_type>%s</target_gang_type>"
                   "<target_gang_id>%d</target_gang_id><send_date_time>%s</send_date_time></message>") % (
        m["id"], e(m["type"]), e(m["text"]), m["sender"], m["target_type"], m["target_id"], m["time"]) for m in chunk)
    return "%s<lastedUpdateDate>%s</lastedUpdateDate><haveMoreItems>%s</haveMoreItems>" % (out, last, str(more).lower())


def location_watch(root, common, me):
    kind = text(root, "location_type")
    try:
        target = int(text(root, "member_location_id"))
    except ValueError:
        raise Failure("No such conversation")
    if kind == "G":
        if target not in groups or me not in groups[target]["members"]:
            raise Failure("You are not in this group")
        watched = [m for m in groups[target]["members"] if m != me]
    elif is_friend(me, target):
        watched = [target]
    else:
        raise Failure("You can only see your friends' locations")
    return "".join(v3user_xml(uid, with_location=True) for uid in sorted(watched) if users[uid]["location"])


def lert_xml(lert):
    u = users[lert["sender"]]
    return ("<lert id=\"%d\"><note>%s</note><sourceImageUrl>%s</sourceImageUrl><shareDateTime>%s</shareDateTime>"
            "<user id=\"%d\"><given>%s</given><family>%s</family><imageUrl>%s</imageUrl><phone>%s</phone>"
            "<email>%s</email></user><location><latitude>%s</latitude><longitude>%s</longitude></location>"
            "<station><name></name></station><lastRepliedStatus></lastRepliedStatus></lert>") % (
        lert["id"], e(lert["note"]), e(lert["image"]), lert["time"], lert["sender"], e(u["given"]), e(u["family"]),
        e(u["image"]), e(u["phone"]), e(u["username"]), lert["latitude"], lert["longitude"])


def lerts_add(root, common, me):
    lert = root.find("lert")
    latitude, longitude = text(lert, "location/latitude"), text(lert, "location/longitude")
    if not latitude or not longitude:
        raise Failure("Your location is not known yet")
    recipients = set()
    for friend in lert.findall("share/friends/friend"):
        if is_friend(me, int(friend.get("id"))):
            recipients.add(int(friend.get("id")))
    for group in lert.findall("share/groups/group"):
        gid = int(group.get("id"))
        if gid in groups and me in groups[gid]["members"]:
            recipients.update(groups[gid]["members"])
    recipients.discard(me)
    if not recipients:
        raise Failure("Please choose friends or groups")
    keep_location(me, latitude, longitude)
    item = dict(id=next_id(), sender=me, note=text(lert, "note"), image=save_image(text(lert, "image/imageSource")),
                latitude=latitude, longitude=longitude, time=now(), recipients=recipients)
    lerts.append(item)
    sender = json.dumps(dict(given=users[me]["given"], family=users[me]["family"]))
    for recipient in recipients:
        push(recipient, "new_lert", lert=json.dumps(dict(lert_id=str(item["id"]))), user=sender)
    return "<lert id=\"%d\"/>" % item["id"]


def lerts_list(root, common, me):
    page = int(text(root, "keywords/lastPageNumber", "0") or 0)
    mine = [lert for lert in reversed(lerts) if me in lert["recipients"]]
    chunk = mine[page * PAGE_LERTS:(page + 1) * PAGE_LERTS]
    more = len(mine) > (page + 1) * PAGE_LERTS
    return "".join(lert_xml(lert) for lert in chunk) + "<haveMoreItems>%s</haveMoreItems>" % str(more).lower()


def lerts_get(root, common, me):
    wanted = root.find("lert").get("id") if root.find("lert") is not None else None
    for lert in lerts:
        if str(lert["id"]) == wanted and (me in lert["recipients"] or me == lert["sender"]):
            return lert_xml(lert)
    raise Failure("No such lert")


def push_regid(root, common, me):
    push_ids[me] = text(root, "registrationId")
    return "<result>registered</result>"


def pending_pushes(registration_id):
    """The pushes waiting for the user whose newest registration id this is; they are handed out once."""
    for uid, newest in push_ids.items():
        if registration_id and newest == registration_id:
            return pushes.pop(uid, [])
    return []


# method -> (handler, needs a signed-in user)
METHODS = {
    "ilertu.user-sign-up": (sign_up, False),
    "ilertu.user-sign-in": (sign_in, True),
    "ilertu.user-sign-out": (sign_out, True),
    "ilertu.user-get": (user_get, True),
    "ilertu.user-update": (user_update, True),
    "ilertu.user-password-change": (password_change, True),
    "ilertu.user-password-reset": (password_reset, False),
    "shoplomo.friend-list": (friend_list, True),
    "shoplomo.friend-search": (friend_search, True),
    "shoplomo.friend-add": (friend_add, True),
    "shoplomo.friend-accept": (friend_accept, True),
    "shoplomo.group-list-sync": (group_list, True),
    "shoplomo.group-add": (group_add, True),
    "shoplomo.group-join": (group_join, True),
    "shoplomo.chat-send": (chat_send, True),
    "shoplomo.chat-list": (chat_list, True),
    "ilertu.user.location-watch": (location_watch, True),
    "ilertu.lerts-add": (lerts_add, True),
    "ilertu.lerts-list": (lerts_list, True),
    "ilertu.lerts-get": (lerts_get, True),
    "shoplomo.push-regid": (push_regid, True),
}


def answer(body):
    """The XML reply to one posted request."""
    try:
        root = ET.fromstring(body)
        method = root.get("type", "")
        if method not in METHODS:
            raise Failure("Unknown method " + method)
        handler, signed_in = METHODS[method]
        common = root.find("common")
        with lock:
            me = find_user(common) if signed_in else None
            inner = handler(root, common, me)
    except Failure as failure:
        inner = "<error><errorCode>1</errorCode><errorDesc>%s</errorDesc></error>" % e(failure)
    except ET.ParseError as error:
        inner = "<error><errorCode>2</errorCode><errorDesc>%s</errorDesc></error>" % e(error)
    return '<?xml version="1.0" encoding="UTF-8"?><lertResult>%s</lertResult>' % inner


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if "/gcm/pending" in self.path:
            return
        sys.stderr.write("%s\n" % (fmt % args))

    def reply(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_only(self):
        return re.sub(r"^https?://[^/]+", "", self.path)

    def do_GET(self):
        url = urlsplit(self.path_only())
        if url.path == "/gcm/pending":
            with lock:
                waiting = pending_pushes(parse_qs(url.query).get("registration_id", [""])[0])
            self.reply(200, "application/json", json.dumps(waiting).encode("utf-8"))
            return
        match = re.match(r"^/images/(\d+\.png)$", self.path_only())
        with lock:
            data = images.get(match.group(1)) if match else None
        if data is None:
            self.reply(404, "text/plain", b"not found")
        else:
            self.reply(200, "image/png", data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        body = self.rfile.read(length).decode("utf-8")
        self.reply(200, "text/xml; charset=utf-8", answer(body).encode("utf-8"))

    def do_CONNECT(self):
        host = self.path.split(":")[0]
        if host not in HOSTS:
            self.reply(403, "text/plain", b"unknown host")
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        try:
            tls = self.server.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as error:
            self.log_message("TLS with %s failed: %s", host, error)
            self.close_connection = True
            return
        Handler(tls, self.client_address, self.server)
        self.close_connection = True


def make_certificate():
    """The stub's own certificate for the app's hosts, and a trust store holding it for the JVM."""
    os.makedirs(RUN, exist_ok=True)
    cert, key, store = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        names = ",".join("DNS:" + h for h in HOSTS)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "3650", "-subj", "/CN=api.example", "-addext", "subjectAltName=" + names],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    args = parser.parse_args()
    cert, key = make_certificate()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    print("backend stub listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
