#!/usr/bin/env python3
# Local stand-in for the backends of the Xget app: the resolution API, the account backend,
# the billing order endpoint and the sign-in page. Used by the app's start command and tests.
# This is NOT the real service: it works on local content (stubs/server/media, plans.json)
# and keeps its state in memory (--state FILE: loaded at start, written at exit). Stdlib only.
#
#   python3 stubs/server/xget_stub.py [--port 8765] [--payment-mode app] [--free-limit 3]
#                                     [--member-limit 50] [--state FILE] [--verbose]
import argparse, datetime, hashlib, http.client, json, mimetypes, os, re, secrets, signal, sys
import threading, time, traceback, urllib.error, urllib.parse, urllib.request
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.realpath(__file__))
MEDIA_DIR, PLANS_FILE = os.path.join(HERE, "media"), os.path.join(HERE, "plans.json")
TIME_FMT = "%Y-%m-%d %H:%M:%S"
MEDIA_TYPES = {"mp4": "video/mp4", "m4v": "video/mp4", "mov": "video/quicktime", "webm": "video/webm",
               "mkv": "video/x-matroska", "jpg": "image/jpeg", "jpeg": "image/jpeg", "png": "image/png",
               "gif": "image/gif", "webp": "image/webp"}
TEST_USER_ID = "g-10001"
TEST_ACCOUNT = {"email": "tester@example.com", "display_name": "测试用户", "photo_url": "", "membership_expires_at": None}
FETCH_ERRORS = (urllib.error.URLError, OSError, ValueError, http.client.HTTPException)
FETCH_TIMEOUT, MAX_PAGE_BYTES = 10, 4 * 1024 * 1024
CFG = ST = None  # set in main()

class ApiError(Exception):
    def __init__(self, code, msg, status=200):
        super().__init__(msg)
        self.code, self.msg, self.status = code, msg, status

def now_str(): return datetime.datetime.now().strftime(TIME_FMT)

def load_plans():
    """(the plans.json object, every plan including the retention ones)"""
    with open(PLANS_FILE, encoding="utf-8") as f:
        plans = json.load(f)
    return plans, plans["plans"] + list(plans.get("retention", {}).values())

class State:
    """devices, accounts, tokens, daily counts ("user|yyyy-mm-dd" -> n) and orders, behind one lock."""
    KEYS = ("devices", "accounts", "tokens", "counts", "orders")

    def __init__(self, path=None):
        self.lock, self.path = threading.RLock(), path
        self.devices, self.accounts, self.tokens, self.counts, self.orders = {}, {}, {}, {}, []
        if path and os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                self.__dict__.update({k: v for k, v in json.load(f).items() if k in self.KEYS})

    def save(self):
        if self.path:
            with self.lock, open(self.path, "w", encoding="utf-8") as f:
                json.dump({k: getattr(self, k) for k in self.KEYS}, f, ensure_ascii=False, indent=1)

    def anon(self, user_id):
        return self.accounts.setdefault(user_id, {"email": "", "display_name": "", "photo_url": "",
                                                  "membership_expires_at": None})

    def member_until(self, user_id):
        exp = (self.accounts.get(user_id) or {}).get("membership_expires_at")
        return exp if exp and exp > now_str() else None

    def account_data(self, user_id, created=False):
        acct, exp = self.accounts.get(user_id) or {}, self.member_until(user_id)
        return {"user_id": user_id, "email": acct.get("email", ""), "display_name": acct.get("display_name", ""),
                "photo_url": acct.get("photo_url", ""), "membership_expires_at": exp,
                "effective_membership_expires_at": exp, "created": created}

    def update_device(self, device_id, body):
        dev = self.devices.setdefault(device_id, {"user_id": device_id})
        for field, key in (("model", "device_model"), ("os_version", "os_version"),
                           ("app_version", "app_version"), ("email", "email")):
            if key in body:
                dev[field] = body[key]
        self.anon(device_id)
        return dev

# ---------------------------------------------------------------- resolution
class PageParser(HTMLParser):
    """Collects (kind, src) in document order; kind is video, image or ogimage."""

    def __init__(self):
        super().__init__(convert_charrefs=True)
        self.items, self.meta, self.posters, self.title = [], {}, [], ""
        self.in_title, self.video_depth = False, 0

    def handle_starttag(self, tag, attrs):
        a = {k.lower(): (v or "").strip() for k, v in attrs}
        if tag == "video":
            self.video_depth += 1
            self.posters += [a["poster"]] if a.get("poster") else []
        if tag in ("video", "img") or (tag == "source" and self.video_depth):
            if a.get("src"):
                self.items.append(("image" if tag == "img" else "video", a["src"]))
        elif tag == "meta":
            key, val = (a.get("property") or a.get("name") or "").lower(), a.get("content", "")
            if key and val:
                if key in ("og:video", "og:video:url", "og:video:secure_url", "og:image"):
                    self.items.append(("ogimage" if key == "og:image" else "video", val))
                self.meta.setdefault(key, val)
        self.in_title = self.in_title or tag == "title"

    def handle_endtag(self, tag):
        if tag == "video" and self.video_depth:
            self.video_depth -= 1
        self.in_title = self.in_title and tag != "title"

    def handle_data(self, data):
        if self.in_title:
            self.title += data

def url_path(url): return urllib.parse.unquote(urllib.parse.urlsplit(url).path)

def url_ext(url): return os.path.splitext(url_path(url))[1].lower().lstrip(".")

def file_name(url): return os.path.basename(url_path(url).rstrip("/")) or url

def header_type(headers): return (headers.get("Content-Type") or "").split(";")[0].strip().lower()

def header_size(headers):
    value = headers.get("Content-Length") or ""
    return int(value) if value.isdigit() else None

class Fetcher:
    """urllib with a time-out; URLs naming this server (under any Host it was reached as) go to loopback."""
    direct = urllib.request.build_opener(urllib.request.ProxyHandler({}))

    def __init__(self, own_hosts):
        self.own_hosts = own_hosts

    def open(self, url, method="GET"):
        parts, opener = urllib.parse.urlsplit(url), urllib.request.build_opener()
        if parts.netloc.lower() in self.own_hosts:
            url, opener = urllib.parse.urlunsplit(parts._replace(netloc=f"127.0.0.1:{CFG.port}")), self.direct
        elif parts.hostname in ("localhost", "127.0.0.1", "::1"):
            opener = self.direct
        req = urllib.request.Request(url, method=method, headers={"User-Agent": "xget-stub/1.0"})
        return opener.open(req, timeout=FETCH_TIMEOUT)

    def probe(self, url, kind):
        """HEAD one item: (content type, size or None), or None when it answers as a text page."""
        ctype, size = "", None
        try:
            with self.open(url, "HEAD") as r:
                ctype, size = header_type(r.headers), header_size(r.headers)
        except FETCH_ERRORS:
            pass
        if ctype.startswith("text/"):
            return None
        if not ctype.startswith(("video/", "image/")):
            ctype = MEDIA_TYPES.get(url_ext(url)) or ("video/mp4" if kind == "video" else "image/jpeg")
        return ctype, size

def media_item(url, kind, ctype, size, title, cover):
    ext = url_ext(url)
    fmt = ext if ext in MEDIA_TYPES else (mimetypes.guess_extension(ctype) or "").lstrip(".")
    return {"title": title, "cover": cover if kind == "video" else None, "duration": None, "url": url,
            "type1": kind, "type": ctype, "size": size, "quality": "原画" if kind == "video" else "图片",
            "format": fmt or ("mp4" if kind == "video" else "jpg")}

def resolve(video_url, fetcher):
    video_url = (video_url or "").strip()
    if not video_url:
        raise ApiError(400, "缺少 videoUrl")
    if urllib.parse.urlsplit(video_url).scheme not in ("http", "https"):
        raise ApiError(404, "无法获取链接内容: 不支持的链接协议")
    uid = hashlib.sha1(video_url.encode("utf-8")).hexdigest()[:16]
    try:
        with fetcher.open(video_url) as resp:
            own = urllib.parse.urlsplit(video_url).netloc.lower() in fetcher.own_hosts
            base, ctype = (video_url if own else resp.geturl()), header_type(resp.headers)
            ext_type = MEDIA_TYPES.get(url_ext(base))
            if ctype.startswith(("video/", "image/")) or (ext_type and "html" not in ctype):
                ctype = ctype if ctype.startswith(("video/", "image/")) else ext_type
                kind, name = ("video" if ctype.startswith("video/") else "image"), file_name(base)
                item = media_item(base, kind, ctype, header_size(resp.headers), name, None)
                return {"uid": uid, "description": name, "videos": [item]}
            body, charset = resp.read(MAX_PAGE_BYTES), resp.headers.get_content_charset() or "utf-8"
    except urllib.error.HTTPError as e:
        raise ApiError(404, f"无法获取链接内容: HTTP {e.code} {e.reason}")
    except FETCH_ERRORS as e:
        raise ApiError(404, f"无法获取链接内容: {getattr(e, 'reason', None) or e}")
    try:
        text = body.decode(charset, errors="replace")
    except LookupError:
        text = body.decode("utf-8", errors="replace")
    page = PageParser()
    page.feed(text)
    page.close()
    title = page.meta.get("og:title") or " ".join(page.title.split()) or file_name(base)
    has_video = any(kind == "video" for kind, _ in page.items)
    covers = [src for kind, src in page.items if kind == "ogimage"] + page.posters
    cover = urllib.parse.urljoin(base, covers[0]) if covers else None
    seen, videos = set(), []
    for kind, src in page.items:
        if kind == "ogimage":  # the cover of the page's video(s), else one more image
            if has_video:
                continue
            kind = "image"
        url = urllib.parse.urldefrag(urllib.parse.urljoin(base, src))[0]
        if urllib.parse.urlsplit(url).scheme not in ("http", "https") or url in seen:
            continue
        seen.add(url)
        info = fetcher.probe(url, kind)
        if info:
            videos.append(media_item(url, kind, info[0], info[1], title, cover))
    if not videos:
        raise ApiError(404, "未找到视频")
    return {"uid": uid, "description": page.meta.get("og:description") or title, "videos": videos}

# ---------------------------------------------------------------- HTTP
def parse_range(header, size):
    """(start, end) of one satisfiable range, "416" if unsatisfiable, None to ignore the header."""
    m = re.fullmatch(r"\s*bytes\s*=\s*(\d*)\s*-\s*(\d*)\s*", header or "")
    if not m or not (m.group(1) or m.group(2)):
        return None
    if not m.group(1):  # suffix: the last N bytes
        n = int(m.group(2))
        return (max(0, size - n), size - 1) if n and size else "416"
    start = int(m.group(1))
    if start >= size:
        return "416"
    end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
    return (start, end) if end >= start else None

class Handler(BaseHTTPRequestHandler):
    server_version, protocol_version = "XgetStub/1.0", "HTTP/1.1"

    def log_message(self, fmt, *args):
        if CFG.verbose:
            super().log_message(fmt, *args)

    def base(self):
        return "http://" + (self.headers.get("Host") or f"localhost:{CFG.port}")

    def reply(self, status, headers, body=b""):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        if "Content-Length" not in headers:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.reply(status, {"Content-Type": "application/json; charset=utf-8"}, body)

    def ok(self, data):
        self.send_json({"code": 0, "msg": "success", "data": data})

    def json_body(self):
        try:
            body = json.loads(self.raw.decode("utf-8")) if self.raw.strip() else {}
        except (ValueError, UnicodeDecodeError):
            body = None
        if not isinstance(body, dict):
            raise ApiError(400, "请求格式错误")
        return body

    def do_GET(self): self.dispatch("GET")
    def do_HEAD(self): self.dispatch("HEAD")
    def do_POST(self): self.dispatch("POST")

    def dispatch(self, method):
        parts = urllib.parse.urlsplit(self.path)
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        length = self.headers.get("Content-Length", "")
        self.raw = self.rfile.read(int(length)) if length.isdigit() else b""
        try:
            if parts.path.startswith("/media/") and method in ("GET", "HEAD"):
                return self.serve_media(parts.path[len("/media/"):])
            route = ROUTES.get(("GET" if method == "HEAD" else method, parts.path))
            if not route:
                raise ApiError(404, "not found", 404)
            route(self)
        except ApiError as e:
            self.send_json({"code": e.code, "msg": e.msg, "data": None}, e.status)
        except ConnectionError:
            pass
        except Exception as e:  # keep the connection usable and say what broke
            traceback.print_exc()
            self.send_json({"code": 500, "msg": f"服务器内部错误: {e}", "data": None}, 500)

    # ------------------------------------------------------------ /media: files, Range, ?norange=1, ?slow=N

    def serve_media(self, rel):
        try:
            full = os.path.realpath(os.path.join(MEDIA_DIR, urllib.parse.unquote(rel)))
            if not full.startswith(MEDIA_DIR + os.sep) or not os.path.isfile(full):
                raise ApiError(404, "not found", 404)
            size, mtime = os.path.getsize(full), os.path.getmtime(full)
        except (ValueError, OSError):
            raise ApiError(404, "not found", 404)
        ctype = mimetypes.guess_type(full)[0] or "application/octet-stream"
        norange = self.query.get("norange") == "1"
        rng = None if norange else parse_range(self.headers.get("Range"), size)
        if rng == "416":
            return self.reply(416, {"Content-Range": f"bytes */{size}"})
        (start, end), status = (rng, 206) if rng else ((0, size - 1), 200)
        headers = {"Content-Type": ctype + ("; charset=utf-8" if ctype.startswith("text/") else ""),
                   "Content-Length": str(end - start + 1), "Accept-Ranges": "none" if norange else "bytes",
                   "Last-Modified": self.date_time_string(int(mtime))}
        if status == 206:
            headers["Content-Range"] = f"bytes {start}-{end}/{size}"
        self.reply(status, headers)
        slow = self.query.get("slow", "")
        delay = 0.05 * int(slow) if slow.isdigit() else 0.0
        if self.command == "HEAD":
            return
        with open(full, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0 and (chunk := f.read(min(8192 if delay else 65536, left))):
                self.wfile.write(chunk)
                left -= len(chunk)
                if delay and left > 0:
                    time.sleep(delay)

    # ------------------------------------------------------------ resolution API

    def h_resolution(self):
        text, fields = self.raw.decode("utf-8", errors="replace"), dict(self.query)
        if text.lstrip().startswith("{"):
            fields.update({k: str(v) for k, v in self.json_body().items()})
        else:
            fields.update({k: v[-1] for k, v in urllib.parse.parse_qs(text, keep_blank_values=True).items()})
        own = {urllib.parse.urlsplit(self.base()).netloc.lower(), f"localhost:{CFG.port}", f"127.0.0.1:{CFG.port}"}
        try:
            self.send_json({"code": 200, "msg": "success", "data": resolve(fields.get("videoUrl"), Fetcher(own))})
        except ApiError as e:
            self.send_json({"code": e.code, "msg": e.msg, "data": None})

    # ------------------------------------------------------------ account backend

    def device_id(self, body):
        device_id = str(body.get("device_id") or "").strip()
        if not device_id:
            raise ApiError(400, "缺少 device_id")
        return device_id

    def h_register(self):
        body = self.json_body()
        device_id = self.device_id(body)
        with ST.lock:
            created = device_id not in ST.devices
            self.ok(ST.account_data(ST.update_device(device_id, body)["user_id"], created))

    def h_unbind(self):
        device_id = self.device_id(self.json_body())
        with ST.lock:
            if device_id not in ST.devices:
                raise ApiError(404, "设备不存在")
            ST.devices[device_id]["user_id"] = device_id
            ST.anon(device_id)
            self.ok(ST.account_data(device_id, False))

    def h_auth_device(self):
        auth, body = self.headers.get("Authorization", ""), self.json_body()
        token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        with ST.lock:
            user_id = ST.tokens.get(token) if token else None
            if not user_id:
                raise ApiError(401, "未授权")
            ST.update_device(self.device_id(body), body)["user_id"] = user_id
        self.ok(None)

    def h_check(self):
        user_id, device_id = self.query.get("user_id") or "", self.query.get("device_id")
        with ST.lock:
            if not user_id and device_id in ST.devices:
                user_id = ST.devices[device_id]["user_id"]
            if not user_id:
                raise ApiError(400, "缺少 user_id")
            count = ST.counts.get(f"{user_id}|{datetime.date.today()}", 0)
            member = ST.member_until(user_id) is not None
        limit = CFG.member_limit if member else CFG.free_limit
        remaining = max(0, limit - count)
        if count < limit:
            message = f"今日剩余 {remaining} 次下载"
        else:
            message = "今日下载次数已达上限" if member else "今日免费下载次数已用完，开通会员可继续下载"
        self.ok({"canDownload": count < limit, "remainingDownloads": remaining,
                 "dailyLimit": CFG.member_limit if member else 0, "isMember": member, "message": message})

    def h_record(self):
        user_id = str(self.json_body().get("user_id") or "").strip()
        if not user_id:
            raise ApiError(400, "缺少 user_id")
        with ST.lock:
            key = f"{user_id}|{datetime.date.today()}"
            ST.counts[key] = ST.counts.get(key, 0) + 1
            self.ok({"user_id": user_id, "today_count": ST.counts[key]})

    def h_version(self):
        self.send_json({"latestVersionCode": 1, "latestVersionName": "1.0",
                        "downloadUrl": self.base() + "/download/xget.apk", "updateMessage": "当前已是最新版本",
                        "forceUpdate": False, "payment_mode": CFG.payment_mode})

    # ------------------------------------------------------------ billing

    def h_plans(self):
        self.ok(load_plans()[0]["plans"])

    def h_retention(self):
        plan = load_plans()[0].get("retention", {}).get(self.query.get("tag", ""))
        if not plan:
            raise ApiError(404, "未找到套餐", 404)
        self.ok(plan)

    def create_order(self, plan, user_id):
        if not plan:
            raise ApiError(404, "套餐不存在")
        if not user_id:
            raise ApiError(400, "缺少 userId")
        stamp = now_str()
        order_no = datetime.datetime.now().strftime("XG%Y%m%d%H%M%S") + f"{secrets.randbelow(10 ** 6):06d}"
        biz = json.dumps({"out_trade_no": order_no, "total_amount": f"{float(plan['price']):.2f}",
                          "subject": plan["name"]}, ensure_ascii=False, separators=(",", ":"))
        order_string = ("app_id=stub&biz_content=" + urllib.parse.quote(biz, safe="") +
                        "&method=alipay.trade.app.pay&timestamp=" + urllib.parse.quote(stamp, safe=""))
        with ST.lock:
            ST.orders.append({"order_no": order_no, "user_id": user_id, "plan_id": plan["id"],
                              "amount": plan["price"], "status": "unpaid", "created_at": stamp})
        self.ok({"orderString": order_string, "orderNo": order_no})

    def h_create(self):
        body, plan_id = self.json_body(), None
        try:
            plan_id = int(body.get("planId"))
        except (TypeError, ValueError):
            pass
        plan = next((p for p in load_plans()[1] if p["id"] == plan_id), None)
        self.create_order(plan, str(body.get("userId") or ""))

    def h_create_by_tag(self):
        body = self.json_body()
        plan = load_plans()[0].get("retention", {}).get(str(body.get("tag") or ""))
        self.create_order(plan, str(body.get("userId") or ""))

    def h_orders(self):
        with ST.lock:
            self.ok(list(ST.orders))

    # ------------------------------------------------------------ sign-in page stand-in

    def h_google(self):
        q = self.query
        if q.get("error"):
            params = {"error": q["error"], "message": "用户取消了登录" if q["error"] == "access_denied" else "登录失败"}
        else:
            with ST.lock:
                acct = ST.accounts.setdefault(TEST_USER_ID, dict(TEST_ACCOUNT))
                token = secrets.token_hex(16)
                ST.tokens[token] = TEST_USER_ID
                if q.get("state"):
                    ST.update_device(q["state"], {})["user_id"] = TEST_USER_ID
                params = {"token": token, "user_id": TEST_USER_ID, "email": acct["email"], "name": acct["display_name"]}
                if ST.member_until(TEST_USER_ID):
                    params["membership_expires_at"] = ST.member_until(TEST_USER_ID)
                params["state"] = q.get("state", "")
        query = urllib.parse.urlencode(params, quote_via=urllib.parse.quote)
        self.reply(302, {"Location": "xget://auth/callback?" + query})

ROUTES = {
    ("POST", "/twitter/resolutionVideo"): Handler.h_resolution,
    ("POST", "/api/auth/device-register"): Handler.h_register,
    ("POST", "/api/auth/unbind-google"): Handler.h_unbind,
    ("POST", "/auth/device"): Handler.h_auth_device,
    ("GET", "/api/download/check"): Handler.h_check,
    ("POST", "/api/download/record"): Handler.h_record,
    ("GET", "/api/version"): Handler.h_version,
    ("GET", "/api/alipay/plans"): Handler.h_plans,
    ("GET", "/api/alipay/retention"): Handler.h_retention,
    ("POST", "/api/alipay/app/create"): Handler.h_create,
    ("POST", "/api/alipay/app/create_by_tag"): Handler.h_create_by_tag,
    ("GET", "/api/orders"): Handler.h_orders,  # debug
    ("GET", "/auth/google"): Handler.h_google,
}

def main():
    global CFG, ST
    ap = argparse.ArgumentParser(description="Local stand-in for the Xget app's backends (not the real service).")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--payment-mode", default=os.environ.get("XGET_PAYMENT_MODE") or "app")
    ap.add_argument("--free-limit", type=int, default=int(os.environ.get("XGET_FREE_LIMIT") or 3))
    ap.add_argument("--member-limit", type=int, default=50)
    ap.add_argument("--state", help="JSON file: state is loaded from it at start and written to it at exit")
    ap.add_argument("--verbose", action="store_true", help="log every request to stderr")
    CFG = ap.parse_args()
    ST = State(CFG.state)
    server = ThreadingHTTPServer(("127.0.0.1", CFG.port), Handler)
    server.daemon_threads = True
    CFG.port = server.server_address[1]

    def stop(*_): raise KeyboardInterrupt
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)  # also when started in the background, where SIGINT is ignored
    print(f"xget stub listening on http://localhost:{CFG.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        ST.save()

if __name__ == "__main__":
    sys.exit(main())
