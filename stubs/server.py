"""Stand-in for the app's backend, written from the app's ApiClient calls.

Everything is kept in memory and lost when the process stops.
Start it with:

    python3 stubs/server.py --port 8000 [--admin QQ ...]

It binds 127.0.0.1 (port 0 picks a free port) and prints "listening on PORT".
"""
import argparse, base64, binascii, hashlib, itertools, json, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

ADMINS = set()
LOCK = threading.Lock()
USERS = {}      # qq -> {qq, nickname, avatar_url, role, pw}
TOKENS = {}     # token -> qq
APPS = {}       # id -> app dict (without per-user fields)
RATINGS = {}    # (app_id, qq) -> stars
COMMENTS = {}   # id -> {id, app_id, qq, content, created_at}
FAVS = set()    # (app_id, qq)
INSTALLED = set()
FILES = {}      # id -> {name, mime, data}
UPLOADS = {}    # uploadId -> {fileName, totalParts, mime, parts: {n: bytes}}
SEARCHES = {}   # keyword -> count (insertion order = first searched)
IDS = itertools.count(1)  # one increasing id sequence for apps and comments


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def now(): return time.strftime("%Y-%m-%d %H:%M:%S")
def pw_hash(pw): return hashlib.sha256(pw.encode("utf-8")).hexdigest()
def as_str(v): return "" if v is None else str(v)
def as_list(v): return [str(x) for x in v] if isinstance(v, list) else []


def role_of(qq):
    return "admin" if qq in ADMINS else USERS[qq]["role"]


def user_json(qq, token=None):
    u = USERS[qq]
    out = {"qq": qq, "nickname": u["nickname"], "avatar_url": u["avatar_url"], "role": role_of(qq)}
    if token:
        out["token"] = token
    return out


def app_json(app, me, with_comments=False):
    key = (app["id"], me)
    comments = [comment_json(c) for c in sorted(COMMENTS.values(), key=lambda c: c["id"])
                if c["app_id"] == app["id"]] if with_comments else []
    return dict(app, favorited=key in FAVS, installed=key in INSTALLED,
                my_rating=RATINGS.get(key, 0), comments=comments)


def comment_json(c):
    u = USERS.get(c["qq"], {})
    return {"id": c["id"], "qq": c["qq"], "nickname": u.get("nickname", ""),
            "avatar_url": u.get("avatar_url", ""), "content": c["content"], "created_at": c["created_at"]}


def refresh_rating(aid):
    stars = [s for (a, _), s in RATINGS.items() if a == aid]
    APPS[aid]["rating_count"] = len(stars)
    APPS[aid]["rating_avg"] = round(sum(stars) / len(stars), 1) if stars else 0.0


def to_int(v, what):
    try:
        return int(v)
    except (TypeError, ValueError):
        raise ApiError(400, what + "无效")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    # ---- plumbing ----
    def send_json(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        try:
            obj = json.loads(self.body.decode("utf-8")) if self.body.strip() else {}
        except ValueError:  # includes UnicodeDecodeError
            obj = None
        if not isinstance(obj, dict):
            raise ApiError(400, "请求体不是合法的JSON")
        return obj

    def me(self):
        auth = self.headers.get("Authorization", "")
        return TOKENS.get(auth[7:].strip()) if auth.startswith("Bearer ") else None

    def need_me(self):
        me = self.me()
        if not me:
            raise ApiError(401, "未登录")
        return me

    def is_admin(self, me):
        return bool(me) and role_of(me) == "admin"

    def file_url(self, fid, name):
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        return "http://%s/files/%s/%s" % (host, fid, quote(name))

    def get_app(self, aid, me=None, visible_only=True):
        app = APPS.get(int(aid)) if aid.isdigit() else None
        if app is None or (visible_only and app["status"] != "approved"
                           and app["submitter_qq"] != me and not self.is_admin(me)):
            raise ApiError(404, "应用不存在")
        return app

    def dispatch(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n > 0 else b""  # always drain, keeps keep-alive in sync
        try:
            with LOCK:
                res = self.route(method, parts, q)
            if res is not None:
                self.send_json(res)
        except ApiError as e:
            self.send_json({"detail": e.detail}, e.status)

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_PATCH(self): self.dispatch("PATCH")
    def do_DELETE(self): self.dispatch("DELETE")

    # ---- routes ----
    def route(self, m, p, q):
        if p[0] == "files" and len(p) >= 2 and m == "GET":
            f = FILES.get(p[1])
            if not f:
                raise ApiError(404, "文件不存在")
            self.send_response(200)
            self.send_header("Content-Type", f["mime"] or "application/octet-stream")
            self.send_header("Content-Length", str(len(f["data"])))
            self.end_headers()
            self.wfile.write(f["data"])
            return None
        if p[0] != "api" or len(p) < 2:
            raise ApiError(404, "Not Found")
        r, me = p[1:], self.me()

        if r[0] == "auth" and len(r) == 2:
            if r[1] in ("register", "login") and m == "POST":
                b = self.json_body()
                qq, pw = as_str(b.get("qq")).strip(), as_str(b.get("password"))
                if not qq or not pw:
                    raise ApiError(400, "QQ号和密码不能为空")
                if r[1] == "register":
                    if qq in USERS:
                        raise ApiError(400, "该QQ号已注册")
                    USERS[qq] = {"qq": qq, "nickname": as_str(b.get("nickname")), "avatar_url": "",
                                 "role": "admin" if qq in ADMINS else "user", "pw": pw_hash(pw)}
                elif qq not in USERS or USERS[qq]["pw"] != pw_hash(pw):
                    raise ApiError(401, "QQ号或密码错误")
                tok = secrets.token_hex(16)
                TOKENS[tok] = qq
                return user_json(qq, tok)
            if r[1] == "me" and m == "GET":
                return user_json(self.need_me())
            if r[1] == "nickname" and m == "POST":
                me = self.need_me()
                nick = as_str(self.json_body().get("nickname")).strip()
                if not nick:
                    raise ApiError(400, "昵称不能为空")
                USERS[me]["nickname"] = nick
                return {"nickname": nick}

        if r[0] == "apps":
            if len(r) == 1 and m == "GET":
                return self.list_apps(q, me)
            if len(r) == 2 and r[1] == "submit" and m == "POST":
                return self.submit(self.need_me())
            if len(r) == 2 and m == "GET":
                return app_json(self.get_app(r[1], me), me, with_comments=True)
            if len(r) == 2 and m == "DELETE":
                me = self.need_me()
                app = self.get_app(r[1], me, visible_only=False)
                if not self.is_admin(me) and app["submitter_qq"] != me:
                    raise ApiError(403, "无权删除")
                aid = app["id"]
                del APPS[aid]
                for k in [k for k in RATINGS if k[0] == aid]:
                    del RATINGS[k]
                for k in [k for k, c in COMMENTS.items() if c["app_id"] == aid]:
                    del COMMENTS[k]
                for pairs in (FAVS, INSTALLED):
                    pairs.difference_update({k for k in pairs if k[0] == aid})
                return {"ok": True}
            if len(r) == 3:
                return self.app_action(m, r[1], r[2])

        if len(r) == 2 and r[0] == "comments" and m == "DELETE":
            me = self.need_me()
            c = COMMENTS.get(int(r[1])) if r[1].isdigit() else None
            if not c:
                raise ApiError(404, "评论不存在")
            if c["qq"] != me and not self.is_admin(me):
                raise ApiError(403, "无权删除")
            del COMMENTS[c["id"]]
            return {"ok": True}
        if r == ["my", "favorites"] and m == "GET":
            me = self.need_me()
            ids = sorted((a for a, u in FAVS if u == me and a in APPS), reverse=True)
            return {"items": [app_json(APPS[a], me) for a in ids]}
        if r == ["search", "hot"] and m == "GET":
            top = sorted(SEARCHES.items(), key=lambda kv: -kv[1])[:10]  # stable: first searched wins ties
            return {"items": [{"keyword": k, "count": n} for k, n in top]}
        if r == ["categories"] and m == "GET":
            cnt = {}
            for a in APPS.values():
                if a["status"] == "approved":
                    cnt[a["category"]] = cnt.get(a["category"], 0) + 1
            return {"items": [{"category": c, "cnt": n} for c, n in sorted(cnt.items(), key=lambda kv: -kv[1])]}
        if r == ["stats"] and m == "GET":
            ok = [a for a in APPS.values() if a["status"] == "approved"]
            return {"apps": len(ok), "users": len(USERS),
                    "downloads": sum(a["downloads"] for a in ok), "comments": len(COMMENTS)}
        if r[0] == "cloud" and m == "POST":
            return self.cloud(r[1:], q, self.need_me())
        raise ApiError(404, "Not Found")

    def list_apps(self, q, me):
        apps = list(APPS.values())
        if q.get("only_mine") == "true":
            me = self.need_me()
            apps = [a for a in apps if a["submitter_qq"] == me]
        elif q.get("only_pending") == "true":
            if not self.is_admin(self.need_me()):
                raise ApiError(403, "仅管理员可查看")
            apps = [a for a in apps if a["status"] == "pending"]
        else:
            apps = [a for a in apps if a["status"] == "approved"]
        cat = q.get("category", "")
        if cat and cat != "全部":
            apps = [a for a in apps if a["category"] == cat]
        if q.get("tag"):
            apps = [a for a in apps if q["tag"] in a["tags"]]
        kw = q.get("keyword", "").strip()
        if kw:
            SEARCHES[kw] = SEARCHES.get(kw, 0) + 1
            k = kw.lower()
            apps = [a for a in apps if k in a["name"].lower() or k in a["description"].lower()
                    or any(k in t.lower() for t in a["tags"])]
        apps.sort(key=lambda a: a["id"], reverse=True)
        if q.get("sort") in ("downloads", "rating"):  # stable sort keeps newest first among ties
            field = "downloads" if q["sort"] == "downloads" else "rating_avg"
            apps.sort(key=lambda a: a[field], reverse=True)
        page = max(1, to_int(q.get("page") or 1, "page"))
        size = max(1, to_int(q.get("page_size") or 30, "page_size"))
        items = apps[(page - 1) * size: page * size]
        return {"items": [app_json(a, me) for a in items], "total": len(apps)}

    def submit(self, me):
        b = self.json_body()
        name = as_str(b.get("name")).strip()
        if not name:
            raise ApiError(400, "应用名称不能为空")
        url, fid = as_str(b.get("download_url")).strip(), as_str(b.get("file_id")).strip()
        if not url and not fid:
            raise ApiError(400, "需要下载地址或上传文件")
        f = FILES.get(fid)
        if not url and f:
            url = self.file_url(fid, f["name"])
        aid = next(IDS)
        APPS[aid] = {"id": aid, "name": name, "category": as_str(b.get("category")),
                     "version": as_str(b.get("version")), "size_bytes": len(f["data"]) if f else 0,
                     "icon_url": as_str(b.get("icon_url")), "screenshots": as_list(b.get("screenshots")),
                     "description": as_str(b.get("description")), "tags": as_list(b.get("tags")),
                     "download_url": url, "file_id": fid, "submitter_qq": me, "status": "pending",
                     "downloads": 0, "rating_avg": 0.0, "rating_count": 0, "fav_count": 0,
                     "created_at": now()}
        return {"id": aid, "status": "pending"}

    def app_action(self, m, aid, action):
        me = self.me()
        if action == "review" and m == "PATCH":
            me = self.need_me()
            if not self.is_admin(me):
                raise ApiError(403, "仅管理员可审核")
            app = self.get_app(aid, me, visible_only=False)
            status = as_str(self.json_body().get("status"))
            if status not in ("approved", "rejected"):
                raise ApiError(400, "状态无效")
            app["status"] = status
            return {"id": app["id"], "status": status}
        if action == "go" and m == "GET":
            app = self.get_app(aid, me)
            self.send_response(302)
            self.send_header("Location", app["download_url"])
            self.send_header("Content-Length", "0")
            self.end_headers()
            return None
        if m != "POST":
            raise ApiError(404, "Not Found")
        if action == "download":
            app = self.get_app(aid, me)
            app["downloads"] += 1
            return {"downloads": app["downloads"]}
        me = self.need_me()
        app = self.get_app(aid, me)
        key = (app["id"], me)
        if action == "rate":
            stars = to_int(self.json_body().get("stars"), "stars")
            if not 1 <= stars <= 5:
                raise ApiError(400, "评分需在1-5之间")
            RATINGS[key] = stars
            refresh_rating(app["id"])
            return {"rating_avg": app["rating_avg"], "rating_count": app["rating_count"], "my_rating": stars}
        if action == "comment":
            content = as_str(self.json_body().get("content")).strip()
            if not content:
                raise ApiError(400, "评论内容不能为空")
            cid = next(IDS)
            COMMENTS[cid] = {"id": cid, "app_id": app["id"], "qq": me, "content": content, "created_at": now()}
            return comment_json(COMMENTS[cid])
        if action == "favorite":
            FAVS.symmetric_difference_update({key})
            app["fav_count"] = sum(1 for a, _ in FAVS if a == app["id"])
            return {"favorited": key in FAVS}
        if action == "installed":
            INSTALLED.symmetric_difference_update({key})
            return {"installed": key in INSTALLED}
        raise ApiError(404, "Not Found")

    def store_file(self, name, mime, data):
        fid = secrets.token_hex(8)
        FILES[fid] = {"name": name, "mime": mime or "application/octet-stream", "data": data}
        return {"data": {"downloadUrl": self.file_url(fid, name), "id": fid}}

    def cloud(self, r, q, me):
        if r == ["upload"]:
            b = self.json_body()
            name = as_str(b.get("fileName")).strip()
            if not name:
                raise ApiError(400, "缺少文件名")
            try:
                data = base64.b64decode(as_str(b.get("fileContent")), validate=True)
            except (binascii.Error, ValueError):
                raise ApiError(400, "文件内容不是合法的base64")
            return self.store_file(name, as_str(b.get("mimeType")), data)
        if r == ["multipart", "init"]:
            b = self.json_body()
            name = as_str(b.get("fileName")).strip()
            if not name:
                raise ApiError(400, "缺少文件名")
            total = to_int(b.get("totalParts") or 1, "totalParts")
            uid = secrets.token_hex(12)
            UPLOADS[uid] = {"fileName": name, "totalParts": total, "mime": as_str(b.get("mimeType")),
                            "parts": {}}
            return {"data": {"uploadId": uid}}
        if r == ["multipart", "part"]:
            up = UPLOADS.get(q.get("uploadId", ""))
            if not up:
                raise ApiError(404, "上传任务不存在")
            up["parts"][to_int(q.get("partNumber"), "partNumber")] = self.body
            return {"ok": True}
        if r == ["multipart", "complete"]:
            uid = as_str(self.json_body().get("uploadId"))
            up = UPLOADS.get(uid)
            if not up:
                raise ApiError(404, "上传任务不存在")
            if len(up["parts"]) < up["totalParts"]:
                raise ApiError(400, "分片未全部上传")
            data = b"".join(up["parts"][n] for n in sorted(up["parts"]))
            del UPLOADS[uid]
            return self.store_file(up["fileName"], up["mime"], data)
        raise ApiError(404, "Not Found")


def main():
    ap = argparse.ArgumentParser(description="In-memory stand-in for the app's backend")
    ap.add_argument("--port", type=int, default=8000)
    ap.add_argument("--admin", action="append", default=[], help="QQ number with role admin (repeatable)")
    args = ap.parse_args()
    ADMINS.update(args.admin)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("listening on %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        srv.server_close()


if __name__ == "__main__":
    main()
