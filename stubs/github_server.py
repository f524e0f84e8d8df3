#!/usr/bin/env python3
"""Stand-in for GitHub: the REST and GraphQL calls a review makes, and the device-flow sign-in.

    python3 stubs/github_server.py --seed seed.json [--port 0]

It listens on 127.0.0.1 and prints the port on the first line of stdout (--port 0 picks a free
one). Point the program at it with WTFCODE_GITHUB_API=http://127.0.0.1:PORT (a base ending in
/api/v3 works too, as on GitHub Enterprise). Users, repositories, pull requests, reviews and device
codes live in memory, seeded from the JSON file; every answer is computed from them and the requests.

Served: GET /user; GET /repos/{o}/{r}/pulls (state, sort, direction, per_page, page; ETag and 304
on If-None-Match, Cache-Control max-age=60); GET /repos/{o}/{r}/pulls/{n}; POST /repos/{o}/{r}/pulls;
POST /repos/{o}/{r}/pulls/{n}/reviews; POST /graphql (the pull-request search: q of "repo:o/r",
"is:pr", "is:open|closed|merged", "updated:>=T", "updated:A..B"; paged with first/after); the device
flow POST /login/device/code and POST /login/oauth/access_token; and the page a person approves a
code on: GET /login/device (a form), POST /login/device with user_code, login (and action=deny to
refuse). API calls need "Authorization: Bearer <token>" of a seeded or signed-in user.

Seed (every key but "users" and "repos" optional):
{
  "html": "https://github.com",                 base of html_url links
  "clients": ["Iv1.abc"],                       OAuth client ids the device flow accepts (any when absent)
  "device": {"interval": 5, "expires_in": 900},
  "users": [{"login": "alice", "tokens": ["t-alice"], "name": "Alice", "bot": false}],
  "repos": {"acme/widgets": {
    "git": "/path/to/widgets.git",              a bare repository: branch heads are read from it,
                                                refs/pull/N/head kept in it, diffs checked against it
    "branches": {"main": "<sha>"},              branch heads when there is no "git"
    "pulls": [{"number": 1, "title": "...", "body": "", "user": "alice", "state": "open|closed|merged",
               "draft": false, "head": "feature", "base": "main", "head_sha": "", "base_sha": "",
               "created_at": "2026-01-05T10:00:00Z", "updated_at": "", "closed_at": "", "merged_at": "",
               "merge_commit_sha": "", "labels": [{"name": "bug", "color": "d73a4a"}],
               "requested_reviewers": ["bob"], "milestone": "v1", "closes": [{"number": 7, "title": "..."}],
               "additions": 0, "deletions": 0, "committed_at": "",
               "reviews": [{"user": "bob", "state": "APPROVED", "submitted_at": "...", "body": ""}]}]}}
}
A pull's shas default to its branches' heads; additions, deletions and committed_at to what git says.
As on GitHub: an open pull follows pushes to its head branch; a pull needs an existing head with
commits the base lacks, and one open pull per head and base; a review is of the head commit, can't
approve or request changes on one's own pull, and its inline comments must sit in the diff's hunks.
"""
import argparse, base64, hashlib, itertools, json, re, secrets, string, subprocess, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

DOCS = "https://docs.github.com/rest"
OAUTH_DOCS = "https://docs.github.com/developers/apps/authorizing-oauth-apps#error-codes-for-the-device-flow"
GRANT = "urn:ietf:params:oauth:grant-type:device_code"
lock = threading.Lock()
ids = itertools.count(1)
seed = {}
devices = {}


class Refused(Exception):
    """An answer other than success, with GitHub's body."""

    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def refuse(status, message, errors=None, doc=DOCS):
    body = {"message": message, "documentation_url": doc, "status": str(status)}
    if errors:
        body["errors"] = errors
    raise Refused(status, body)


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def when(text):
    at = datetime.fromisoformat(text)
    return at if at.tzinfo else at.replace(tzinfo=timezone.utc)


def git(repo, *args):
    """Runs git on the repository's bare repository: its output, or None when git fails."""
    done = subprocess.run(["git", "--git-dir=" + repo["git"], *args], capture_output=True, text=True)
    return done.stdout.strip() if done.returncode == 0 else None


def branch(repo, name):
    """A branch's head sha, or None when there is no such branch."""
    if repo.get("git"):
        return git(repo, "rev-parse", "--verify", "-q", "refs/heads/" + name)
    return repo.get("branches", {}).get(name)


def keep_ref(repo, p):
    if repo.get("git") and p["head_sha"]:
        git(repo, "update-ref", f"refs/pull/{p['number']}/head", p["head_sha"])


def sync(repo, p):
    """An open pull follows its head branch, as GitHub's does on a push."""
    sha = branch(repo, p["head"]) if repo.get("git") and p["state"] == "open" else None
    if sha and sha != p["head_sha"]:
        p["head_sha"], p["updated_at"] = sha, now()
        keep_ref(repo, p)


def load(path):
    with open(path) as f:
        seed.update(json.load(f))
    seed.setdefault("users", [])
    for repo in seed.setdefault("repos", {}).values():
        for p in repo.setdefault("pulls", []):
            for key, value in [("body", ""), ("user", None), ("state", "open"), ("draft", False), ("created_at", now()),
                               ("labels", []), ("requested_reviewers", []), ("closes", []), ("reviews", []),
                               ("milestone", None), ("merge_commit_sha", None)]:
                p.setdefault(key, value)
            p["updated_at"] = p.get("updated_at") or p["created_at"]
            p["merged_at"] = p.get("merged_at") or (p["updated_at"] if p["state"] == "merged" else None)
            p["closed_at"] = p.get("closed_at") or (p["merged_at"] or p["updated_at"] if p["state"] != "open" else None)
            p["head_sha"] = p.get("head_sha") or branch(repo, p["head"]) or ""
            p["base_sha"] = p.get("base_sha") or branch(repo, p["base"]) or ""
            for r in p["reviews"]:
                for key, value in [("id", next(ids)), ("state", "COMMENTED"), ("body", ""), ("comments", []),
                                   ("submitted_at", p["updated_at"])]:
                    r.setdefault(key, value)
            keep_ref(repo, p)


def is_bot(login):
    return bool(login) and (login.endswith("[bot]") or any(u["login"] == login and u.get("bot") for u in seed["users"]))


def repo_of(slug):
    repo = seed["repos"].get(slug)
    if repo is None:
        refuse(404, "Not Found")
    return repo


def pull_of(slug, number):
    repo = repo_of(slug)
    p = next((p for p in repo["pulls"] if p["number"] == int(number)), None)
    if p is None:
        refuse(404, "Not Found")
    sync(repo, p)
    return repo, p


def web():
    """The site's address, which html_url links start with."""
    return seed.get("html", "https://github.com")


def html(slug, p):
    return f"{web()}/{slug}/pull/{p['number']}"


def rest(slug, p):
    """A pull as the REST API gives it."""
    owner, name = slug.split("/")

    def side(ref, sha):
        return {"label": f"{owner}:{ref}", "ref": ref, "sha": sha, "user": {"login": owner},
                "repo": {"full_name": slug, "name": name, "owner": {"login": owner}}}

    return {"number": p["number"], "state": "open" if p["state"] == "open" else "closed", "title": p["title"],
            "body": p["body"], "draft": p["draft"], "html_url": html(slug, p),
            "user": {"login": p["user"], "type": "Bot" if is_bot(p["user"]) else "User"} if p["user"] else None,
            "labels": [{"name": l["name"], "color": l.get("color", "ededed")} for l in p["labels"]],
            "requested_reviewers": [{"login": r} for r in p["requested_reviewers"]],
            "created_at": p["created_at"], "updated_at": p["updated_at"], "closed_at": p["closed_at"],
            "merged_at": p["merged_at"], "merged": p["state"] == "merged", "merge_commit_sha": p["merge_commit_sha"],
            "head": side(p["head"], p["head_sha"]), "base": side(p["base"], p["base_sha"])}


def list_pulls(slug, query):
    repo = repo_of(slug)
    q = {k: v[-1] for k, v in parse_qs(query).items()}
    state, sort = q.get("state", "open"), q.get("sort", "created")
    direction = q.get("direction", "desc" if sort == "created" else "asc")
    per_page = min(max(int(q["per_page"]) if q.get("per_page", "").isdigit() else 30, 1), 100)
    page = max(int(q["page"]) if q.get("page", "").isdigit() else 1, 1)
    for p in repo["pulls"]:
        sync(repo, p)
    pulls = [p for p in repo["pulls"] if state == "all" or (p["state"] == "open") == (state != "closed")]
    month = datetime.now(timezone.utc) - timedelta(days=30)
    if sort == "long-running":  # open over a month, with activity within the last month
        pulls = [p for p in pulls if when(p["created_at"]) < month <= when(p["updated_at"])]
    keys = {"created": lambda p: when(p["created_at"]), "updated": lambda p: when(p["updated_at"]),
            "popularity": lambda p: sum(1 + len(r["comments"]) for r in p["reviews"]),
            "long-running": lambda p: -when(p["created_at"]).timestamp()}
    pulls.sort(key=lambda p: (keys.get(sort, keys["created"])(p), p["number"]), reverse=direction == "desc")
    return [rest(slug, p) for p in pulls[(page - 1) * per_page:page * per_page]]


def create_pull(slug, body, login):
    repo = repo_of(slug)
    owner = slug.split("/")[0]
    doc = DOCS + "/pulls/pulls#create-a-pull-request"
    for field in ("title", "head", "base"):
        if not str(body.get(field) or "").strip():
            refuse(422, "Validation Failed", [{"resource": "PullRequest", "code": "missing_field", "field": field}], doc)
    head, base = body["head"].removeprefix(owner + ":"), body["base"]
    head_sha, base_sha = branch(repo, head), branch(repo, base)
    for field, sha in (("base", base_sha), ("head", head_sha)):
        if not sha:
            refuse(422, "Validation Failed", [{"resource": "PullRequest", "field": field, "code": "invalid"}], doc)
    if any(p["state"] == "open" and p["head"] == head and p["base"] == base for p in repo["pulls"]):
        refuse(422, "Validation Failed", [{"resource": "PullRequest", "code": "custom",
                                           "message": f"A pull request already exists for {owner}:{head}."}], doc)
    if repo.get("git"):
        contained = git(repo, "merge-base", "--is-ancestor", head_sha, base_sha) is not None
    else:
        contained = head_sha == base_sha
    if contained:
        refuse(422, "Validation Failed", [{"resource": "PullRequest", "code": "custom",
                                           "message": f"No commits between {base} and {head}"}], doc)
    at = now()
    p = {"number": max((p["number"] for p in repo["pulls"]), default=0) + 1, "title": body["title"],
         "body": body.get("body") or "", "user": login, "state": "open", "draft": bool(body.get("draft")),
         "head": head, "base": base, "head_sha": head_sha, "base_sha": base_sha, "created_at": at, "updated_at": at,
         "closed_at": None, "merged_at": None, "merge_commit_sha": None, "labels": [], "requested_reviewers": [],
         "milestone": None, "closes": [], "reviews": []}
    repo["pulls"].append(p)
    keep_ref(repo, p)
    return rest(slug, p)


def hunks(repo, base, head, path):
    """The diff's hunks for one file as (old start, old count, new start, new count); None when it has no diff."""
    out = git(repo, "diff", "--no-color", "--no-ext-diff", "-U3", base, head, "--", path)
    if not out:
        return None
    found = re.findall(r"^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@", out, re.M)
    return [(int(a), int(b or 1), int(c), int(d or 1)) for a, b, c, d in found]


def misplaced(repo, p, comments):
    """GitHub's complaints about inline comments that don't sit on the pull's diff."""
    base = git(repo, "merge-base", p["base_sha"], p["head_sha"]) if repo.get("git") else None
    if not base:
        return []
    problems = []
    for c in comments:
        found = hunks(repo, base, p["head_sha"], str(c.get("path", "")))
        if found is None:
            problems.append("Pull request review thread path is invalid")
            continue

        def hunk(line, side):
            at = 0 if side == "LEFT" else 2
            return next((i for i, h in enumerate(found) if isinstance(line, int) and h[at] <= line < h[at] + h[at + 1]), None)

        where = hunk(c.get("line"), c.get("side", "RIGHT"))
        if where is None:
            problems.append("Pull request review thread line must be part of the diff")
        elif "start_line" in c and hunk(c["start_line"], c.get("start_side", c.get("side", "RIGHT"))) != where:
            problems.append("Pull request review thread start line must be part of the same hunk as the line.")
    problems = list(dict.fromkeys(problems))
    return [", ".join(problems[:-1]) + (", and " if len(problems) > 2 else " and ") + problems[-1]] if len(problems) > 1 else problems


def review(slug, number, body, login):
    repo, p = pull_of(slug, number)
    doc = DOCS + "/pulls/reviews#create-a-review-for-a-pull-request"
    states = {"APPROVE": "APPROVED", "REQUEST_CHANGES": "CHANGES_REQUESTED", "COMMENT": "COMMENTED", None: "PENDING"}
    event, text, comments = body.get("event"), body.get("body") or "", body.get("comments") or []
    if event not in states:
        refuse(422, "Unprocessable Entity", [f"Event \"{event}\" is not one of APPROVE, REQUEST_CHANGES, COMMENT"], doc)
    if body.get("commit_id", p["head_sha"]) != p["head_sha"]:
        refuse(422, "Unprocessable Entity", [f"commit_id {body['commit_id']} is not the head of pull request #{p['number']}"], doc)
    if login == p["user"] and event in ("APPROVE", "REQUEST_CHANGES"):
        verb = "approve" if event == "APPROVE" else "request changes on"
        refuse(422, "Unprocessable Entity", [f"Review Can not {verb} your own pull request"], doc)
    if event in ("COMMENT", "REQUEST_CHANGES") and not text.strip() and not comments:
        refuse(422, "Unprocessable Entity", ["Review body can't be blank"], doc)
    problems = misplaced(repo, p, comments)
    if problems:
        refuse(422, "Unprocessable Entity", problems, doc)
    r = {"id": next(ids), "user": login, "state": states[event], "body": text, "comments": comments,
         "commit_id": p["head_sha"], "submitted_at": now() if event else None}
    p["reviews"].append(r)
    if event:
        p["updated_at"] = r["submitted_at"]
        p["requested_reviewers"] = [x for x in p["requested_reviewers"] if x != login]
    return {"id": r["id"], "user": {"login": login}, "body": text, "state": r["state"], "commit_id": r["commit_id"],
            "submitted_at": r["submitted_at"], "html_url": f"{html(slug, p)}#pullrequestreview-{r['id']}"}


def matcher(q):
    """The search string's terms as a test of (slug, pull)."""
    tests = []
    for term in q.split():
        key, _, value = term.partition(":")
        if term == "is:pr":
            continue
        if key == "repo" and value.lower() not in (s.lower() for s in seed["repos"]):
            raise ValueError("The listed users and repositories cannot be searched either because the resources "
                             "do not exist or you do not have permission to view them.")
        if key == "repo":
            tests.append(lambda s, p, v=value: s.lower() == v.lower())
        elif term in ("is:open", "is:closed", "is:merged"):
            tests.append(lambda s, p, v=value: p["state"] == v or (v == "closed" and p["state"] == "merged"))
        elif key == "updated" and ".." in value:
            start, end = (when(v) for v in value.split(".."))
            tests.append(lambda s, p: start <= when(p["updated_at"]) <= end)
        elif key == "updated" and re.match(r"[<>]=?", value):
            op, at = re.match(r"([<>]=?)(.*)", value).groups()
            test = {">": lambda t, a: t > a, ">=": lambda t, a: t >= a, "<": lambda t, a: t < a, "<=": lambda t, a: t <= a}[op]
            tests.append(lambda s, p, a=when(at): test(when(p["updated_at"]), a))
        else:
            raise ValueError(f"The stand-in does not read the search term {term!r}")
    return lambda s, p: all(t(s, p) for t in tests)


def stats(repo, p):
    """Lines added and removed: the seed's figures, else git's over the pull's diff."""
    if "additions" in p or not repo.get("git") or not p["head_sha"]:
        return p.get("additions", 0), p.get("deletions", 0)
    base = git(repo, "merge-base", p["base_sha"], p["head_sha"])
    rows = [r.split("\t") for r in (git(repo, "diff", "--numstat", base, p["head_sha"]) or "").splitlines()] if base else []
    return sum(int(r[0]) for r in rows if r[0].isdigit()), sum(int(r[1]) for r in rows if r[1].isdigit())


def committed(repo, p):
    if p.get("committed_at") or not repo.get("git") or not p["head_sha"]:
        return p.get("committed_at")
    stamp = git(repo, "log", "-1", "--format=%ct", p["head_sha"])
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(int(stamp))) if stamp else None


def node(slug, repo, p, first):
    """A pull as the GraphQL search gives it."""
    adds, dels = stats(repo, p)
    latest = committed(repo, p)
    author = p["user"]
    return {"number": p["number"], "title": p["title"], "url": html(slug, p), "state": p["state"].upper(),
            "isDraft": p["draft"], "createdAt": p["created_at"], "mergedAt": p["merged_at"], "closedAt": p["closed_at"],
            "additions": adds, "deletions": dels, "headRefName": p["head"],
            "author": {"login": author.removesuffix("[bot]"), "__typename": "Bot" if is_bot(author) else "User"} if author else None,
            "mergeCommit": {"oid": p["merge_commit_sha"]} if p["merge_commit_sha"] else None,
            "milestone": {"title": p["milestone"]} if p["milestone"] else None,
            "labels": {"nodes": [{"name": l["name"]} for l in p["labels"][:first.get("labels", 100)]]},
            "closingIssuesReferences": {"nodes": [{"number": i["number"], "title": i.get("title", "")}
                                                  for i in p["closes"][:first.get("closingIssuesReferences", 100)]]},
            "reviewRequests": {"nodes": [{"requestedReviewer": {"login": r}}
                                         for r in p["requested_reviewers"][:first.get("reviewRequests", 100)]]},
            "reviews": {"nodes": [{"author": {"login": r["user"]}, "state": r["state"], "submittedAt": r["submitted_at"]}
                                  for r in p["reviews"] if r["submitted_at"]][:first.get("reviews", 100)]},
            "commits": {"nodes": [{"commit": {"committedDate": latest}}] if latest else []}}


def graphql(body):
    query, variables = body.get("query") or "", body.get("variables") or {}
    if "search(" not in query:
        return {"errors": [{"message": "The stand-in answers only the pull-request search."}]}
    first = {k: int(n) for k, n in re.findall(r"(\w+)\([^()]*?\b(?:first|last):\s*(\d+)", query)}
    try:
        test = matcher(variables.get("q") or "")
    except ValueError as e:
        return {"data": None, "errors": [{"type": "INVALID", "path": ["search"], "message": str(e)}]}
    found = [(slug, repo, p) for slug, repo in seed["repos"].items() for p in repo["pulls"]]
    for slug, repo, p in found:
        sync(repo, p)
    found = sorted([f for f in found if test(f[0], f[2])], key=lambda f: when(f[2]["created_at"]), reverse=True)
    after = variables.get("after")
    start = int(base64.b64decode(after).decode().split(":")[1]) if after else 0
    page = found[start:start + first.get("search", 10)]
    end = start + len(page)
    return {"data": {"search": {
        "issueCount": len(found),
        "pageInfo": {"hasNextPage": end < len(found),
                     "endCursor": base64.b64encode(f"cursor:{end}".encode()).decode() if page else None},
        "nodes": [node(slug, repo, p, first) for slug, repo, p in page]}}}


def device_code(params, host):
    client = params.get("client_id")
    if not client or ("clients" in seed and client not in seed["clients"]):
        return 400, oauth_error("incorrect_client_credentials", "The client_id and/or client_secret passed are incorrect.")
    setting = seed.get("device", {})
    letters = "BCDFGHJKLMNPQRSTVWXZ"
    user_code = "".join(secrets.choice(letters) for _ in range(4)) + "-" + "".join(secrets.choice(letters) for _ in range(4))
    d = {"device_code": secrets.token_hex(20), "user_code": user_code, "client_id": client, "scope": params.get("scope", ""),
         "interval": setting.get("interval", 5), "expires": time.time() + setting.get("expires_in", 900),
         "polled": None, "approved": None, "denied": False}
    devices[d["device_code"]] = d
    return 200, {"device_code": d["device_code"], "user_code": user_code, "verification_uri": f"http://{host}/login/device",
                 "expires_in": setting.get("expires_in", 900), "interval": d["interval"]}


def oauth_error(error, description, **more):
    return {"error": error, "error_description": description, "error_uri": OAUTH_DOCS, **more}


def access_token(params):
    d = devices.get(params.get("device_code") or "")
    if params.get("grant_type") != GRANT:
        return oauth_error("unsupported_grant_type", "The grant type is not supported.")
    if d is None:
        return oauth_error("incorrect_device_code", "The device_code provided is not valid.")
    if params.get("client_id") != d["client_id"]:
        return oauth_error("incorrect_client_credentials", "The client_id and/or client_secret passed are incorrect.")
    if time.time() > d["expires"]:
        return oauth_error("expired_token", "The device_code has expired.")
    if d["denied"]:
        return oauth_error("access_denied", "The authorization request was denied.")
    polled, d["polled"] = d["polled"], time.time()
    if polled is not None and d["polled"] - polled < d["interval"]:
        d["interval"] += 5
        return oauth_error("slow_down", "Too many requests have been made in the same timeframe.", interval=d["interval"])
    if d["approved"] is None:
        return oauth_error("authorization_pending", "The authorization request is still pending.")
    token = "gho_" + "".join(secrets.choice(string.ascii_letters + string.digits) for _ in range(36))
    next(u for u in seed["users"] if u["login"] == d["approved"]).setdefault("tokens", []).append(token)
    del devices[d["device_code"]]
    return {"access_token": token, "token_type": "bearer", "scope": d["scope"]}


def approve(form):
    code = form.get("user_code", "").upper().replace("-", "").strip()
    d = next((d for d in devices.values() if d["user_code"].replace("-", "") == code and time.time() <= d["expires"]), None)
    if d is None:
        return 404, "<p>That code is not pending, or it has expired.</p>"
    if form.get("action") == "deny":
        d["denied"] = True
        return 200, "<p>Access denied.</p>"
    if not any(u["login"] == form.get("login") for u in seed["users"]):
        return 422, "<p>No such user.</p>"
    d["approved"] = form["login"]
    return 200, f"<p>Device connected for {form['login']}.</p>"


def page():
    users = "".join(f"<option>{u['login']}</option>" for u in seed["users"])
    return ("<!doctype html><title>Device activation</title><form method=post action=/login/device>"
            "<p>Code <input name=user_code> as <select name=login>" + users + "</select></p>"
            "<button name=action value=approve>Authorize</button> <button name=action value=deny>Cancel</button></form>")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"^/api(/v3)?(?=/)", "", url.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            with lock:
                status, body = self.route(method, path, url.query, raw)
        except Refused as r:
            status, body = r.status, r.body
        except Exception as e:  # a fault of the stand-in or of its seed, told rather than dropped
            status, body = 500, {"message": f"The GitHub stand-in failed: {e!r}"}
        self.send(method, status, body)

    def params(self, query, raw):
        """A form, JSON or query-string body, as GitHub's sign-in endpoints take them."""
        found = {k: v[-1] for k, v in parse_qs(query).items()}
        text = raw.decode()
        found.update(json.loads(text) if text.lstrip().startswith("{") else {k: v[-1] for k, v in parse_qs(text).items()})
        return found

    def route(self, method, path, query, raw):
        if path == "/login/device":
            return approve(self.params("", raw)) if method == "POST" else (200, page())
        if (method, path) == ("POST", "/login/device/code"):
            return device_code(self.params(query, raw), self.headers.get("Host", f"127.0.0.1:{self.server.server_port}"))
        if (method, path) == ("POST", "/login/oauth/access_token"):
            return 200, access_token(self.params(query, raw))
        login = self.signed_in()
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            refuse(400, "Problems parsing JSON")
        if (method, path) == ("GET", "/user"):
            u = next(u for u in seed["users"] if u["login"] == login)
            return 200, {"login": login, "id": seed["users"].index(u) + 1, "name": u.get("name"),
                         "type": "Bot" if is_bot(login) else "User", "html_url": f"{web()}/{login}"}
        if (method, path) == ("POST", "/graphql"):
            return 200, graphql(body)
        m = re.fullmatch(r"/repos/([^/]+/[^/]+)/pulls(?:/(\d+)(/reviews)?)?", path)
        if m and method == "GET" and not m[3]:
            return 200, rest(m[1], pull_of(m[1], m[2])[1]) if m[2] else list_pulls(m[1], query)
        if m and method == "POST" and not m[2]:
            return 201, create_pull(m[1], body, login)
        if m and method == "POST" and m[3]:
            return 200, review(m[1], m[2], body, login)
        refuse(404, "Not Found")

    def signed_in(self):
        """The login the request's token belongs to; 401 as GitHub answers it otherwise."""
        scheme, _, token = (self.headers.get("Authorization") or "").partition(" ")
        if scheme.lower() not in ("bearer", "token") or not token.strip():
            refuse(401, "Requires authentication")
        login = next((u["login"] for u in seed["users"] if token.strip() in u.get("tokens", [])), None)
        if login is None:
            refuse(401, "Bad credentials")
        return login

    def send(self, method, status, body):
        headers = {}
        if isinstance(body, str):
            data, headers["Content-Type"] = body.encode(), "text/html; charset=utf-8"
        elif self.path.startswith("/login/") and "json" not in (self.headers.get("Accept") or ""):
            data, headers["Content-Type"] = urlencode(body).encode(), "application/x-www-form-urlencoded; charset=utf-8"
        else:
            data, headers["Content-Type"] = json.dumps(body).encode(), "application/json; charset=utf-8"
        if method == "GET" and status == 200 and not isinstance(body, str):
            headers["ETag"] = 'W/"%s"' % hashlib.md5(data).hexdigest()
            headers["Cache-Control"] = "private, max-age=60, s-maxage=60"
            headers["Vary"] = "Accept, Authorization"
            asked = [t.strip().removeprefix("W/") for t in (self.headers.get("If-None-Match") or "").split(",")]
            if headers["ETag"].removeprefix("W/") in asked:
                status, data = 304, b""
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="GitHub stand-in: REST, GraphQL and device-flow sign-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--seed", required=True, help="JSON file of users and repositories")
    args = parser.parse_args()
    load(args.seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
