"""Stand-in for the app's own backend service, for local runs and tests; in-memory state.

Usage:
    python3 stubs/backend/server.py [--port 0] [--catalog PATH] [--methods anonymous,google,apple]
                                    [--fail-feedback] [--custom-seconds N]

Binds 127.0.0.1 (port 0 picks a free port), prints one line `listening on http://127.0.0.1:PORT`
and serves until killed. Request and response shapes follow what the app writes and parses.
Feedback is composed from the rehearsal's own data in place of the language model that writes it.
"""
import argparse
import base64
import json
import math
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

SESSION_SECONDS = 30 * 24 * 3600
CUSTOM_SECONDS = 7 * 24 * 3600
FEEDBACK_DELAY = 1.0
DIMENSIONS = {
    "clarity": "Clarity",
    "composure": "Composure",
    "curiosity": "Conflict management",
    "commitment": "Ownership",
}
KNOWN_LABELS = {
    "clarity", "specificity", "difficult conversations", "people leadership", "conflict management",
    "stakeholder alignment", "trade-offs", "stakeholders & projects", "composure", "feedback & growth",
    "feedback & coaching", "feedback & accountability", "boundaries", "customers & boundaries",
    "customer expectations", "ownership", "shared ownership", "ownership & handoffs", "team operations",
    "accountability", "decision-making",
}
ROLES = ["manager", "boss", "director", "lead", "colleague", "teammate", "peer", "report", "client",
         "customer", "stakeholder", "partner", "founder", "engineer", "designer", "vendor"]

lock = threading.Lock()
users = {}        # user_id -> {"kind", "sub", "name", "sign_ins"}
sessions = {}     # token -> {"user_id", "expires"}
scenarios = {}    # user_id -> [scenario dict]
requests = {}     # (user_id, request_id) -> scenario id
rehearsals = {}   # rehearsal_id -> record
config = {"catalog": None, "methods": set(), "fail_feedback": False, "custom_seconds": CUSTOM_SECONDS}


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def load_catalog():
    if not config["catalog"]:
        return None
    try:
        with open(config["catalog"], encoding="utf-8") as f:
            return f.read()
    except OSError:
        return None


def catalog_items():
    try:
        root = json.loads(load_catalog() or "[]")
    except ValueError:
        return []
    items = root.get("conversations", []) if isinstance(root, dict) else root
    return [s for s in items if isinstance(s, dict) and s.get("id") and s.get("published", True) is not False]


def jwt_claims(token):
    try:
        payload = token.split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
        return claims if isinstance(claims, dict) else None
    except (IndexError, ValueError, AttributeError, TypeError):
        return None


def new_session(user_id):
    user = users[user_id]
    user["sign_ins"] += 1
    token = secrets.token_urlsafe(32)
    expires = time.time() + SESSION_SECONDS
    sessions[token] = {"user_id": user_id, "expires": expires}
    return {"user_id": user_id, "session_token": token, "expires_at": iso(expires),
            "is_new_user": user["sign_ins"] == 1}


def clamp(value):
    return max(0, min(100, int(round(value))))


def words(text):
    return re.findall(r"[A-Za-z']+", text or "")


def make_feedback(r):
    seconds = max(0.0, r["ended_at"] - r["started_at"])
    engagement = min(seconds, 300.0) / 300.0
    base = 45 + 40 * engagement
    title, counterpart, objective = r["title"], r["counterpart"], r["objective"]
    scores = {
        "clarity": clamp(base + len(words(title)) % 9 - 4),
        "composure": clamp(base + len(words(counterpart)) % 9 - 4),
        "curiosity": clamp(base + len(words(objective)) % 9 - 4),
        "commitment": clamp(base + len(words(r["context"])) % 9 - 4),
    }
    overall = clamp(sum(scores.values()) / 4)
    ran = f"{int(seconds // 60)} min {int(seconds % 60)} s"
    strongest = max(scores, key=scores.get)
    weakest = min(scores, key=scores.get)
    return dict(
        overall_score=overall,
        **scores,
        what_landed=f"You stayed in the conversation with {counterpart} for {ran}, and your "
                    f"{strongest} held up best ({scores[strongest]}).",
        try_next=f"Next time, work on {weakest} ({scores[weakest]}): name what you need from "
                 f"{counterpart} early and keep \u201c{title}\u201d on what you came to settle.",
        line_to_keep=f"\u201c{r['starter'] or 'Before we finish, can we agree one clear next step?'}\u201d",
        personal_feedback=f"{r['user_name']}, this run of \u201c{title}\u201d scored {overall}. "
                          f"Keep the pace you found and practise it again soon.",
    )


def feedback_of(r, now):
    if r["ready_at"] is None or now < r["ready_at"] or r["failed"]:
        return None
    if r["feedback"] is None:
        r["feedback"] = make_feedback(r)
    return r["feedback"]


def category_of(r, scores):
    label = r["category"]
    if label.strip().lower() in KNOWN_LABELS:
        return label
    return DIMENSIONS[max(DIMENSIONS, key=lambda d: scores[d])]


def projection(user_id, now):
    done = [r for r in rehearsals.values() if r["user_id"] == user_id and feedback_of(r, now)]
    done.sort(key=lambda r: r["started_at"])
    result = {
        "growth": {"day_streak": 0, "steady_score": 0, "rehearsals": 0, "minutes_practised": 0,
                   "subtitle": "", "patterns": [], "latest_feedback_note": ""},
        "profile": {"style": "", "description": "", "rhythm": "", "notes": [],
                    "next_practice_title": "", "next_practice_body": ""},
        "signals": [], "edges": [], "completed_scenario_ids": [],
        "home": {"today_practice_id": "", "today_practice_reason": "", "practice_next_ids": []},
        "expires_at_millis": int((now + 600) * 1000),
    }
    if not done:
        return result
    n = len(done)
    score = clamp(sum(r["feedback"]["overall_score"] for r in done) / n)
    seconds = sum(r["ended_at"] - r["started_at"] for r in done)
    days = {time.strftime("%Y-%m-%d", time.gmtime(r["started_at"])) for r in done}
    streak, day = 0, now
    while time.strftime("%Y-%m-%d", time.gmtime(day)) in days:
        streak, day = streak + 1, day - 86400
    means = {d: sum(r["feedback"][d] for r in done) / n for d in DIMENSIONS}
    best, worst = max(means, key=means.get), min(means, key=means.get)
    latest = done[-1]
    by_scenario = {}
    for r in done:
        by_scenario.setdefault(r["scenario_id"], []).append(r)
    by_category = {}
    for r in done:
        by_category.setdefault(category_of(r, r["feedback"]), []).append(r)
    g = result["growth"]
    g.update(day_streak=streak, steady_score=score, rehearsals=n, minutes_practised=math.ceil(seconds / 60),
             subtitle=f"{n} rehearsal{'s' if n != 1 else ''} \u00b7 score {score}",
             latest_feedback_note=latest["feedback"]["try_next"])
    g["patterns"] = [{
        "title": label,
        "detail": "Practised in " + ", ".join(sorted({f"\u201c{r['title']}\u201d" for r in rs}))
                  + f"; average score {clamp(sum(r['feedback']['overall_score'] for r in rs) / len(rs))}.",
        "observations": len(rs), "category": label,
    } for label, rs in by_category.items()]
    p = result["profile"]
    p.update(
        style=f"Strongest in {best}",
        description=f"Across {n} rehearsal{'s' if n != 1 else ''} your {best} averages {round(means[best])} "
                    f"and your {worst} averages {round(means[worst])}.",
        rhythm=f"Your calls run {int(seconds / n // 60)} min {int(seconds / n % 60)} s on average; "
               f"the latest was with {latest['counterpart']}.",
        notes=[{"title": f"{d.capitalize()} {round(means[d])}",
                "detail": f"Average {d} across {n} rehearsal{'s' if n != 1 else ''}, latest "
                          f"{latest['feedback'][d]} in \u201c{latest['title']}\u201d.",
                "category": DIMENSIONS[d]} for d in (best, worst)] if best != worst else [
               {"title": f"{best.capitalize()} {round(means[best])}",
                "detail": f"Average {best} across {n} rehearsals.", "category": DIMENSIONS[best]}],
    )
    last_score = {sid: rs[-1]["feedback"]["overall_score"] for sid, rs in by_scenario.items()}
    today = min(last_score, key=last_score.get)
    today_r = by_scenario[today][-1]
    p.update(next_practice_title=f"Return to \u201c{today_r['title']}\u201d",
             next_practice_body=f"Your last score there was {last_score[today]}. Focus on {worst} "
                                f"with {today_r['counterpart']}.")
    result["signals"] = [{
        "id": "s_" + sid, "label": rs[-1]["counterpart"].lower(), "title": rs[-1]["title"],
        "detail": f"{len(rs)} rehearsal{'s' if len(rs) != 1 else ''}, best score "
                  f"{max(r['feedback']['overall_score'] for r in rs)}.",
        "category": category_of(rs[-1], rs[-1]["feedback"]), "observations": len(rs),
    } for sid, rs in by_scenario.items()]
    edges = []
    for a, b in zip(done, done[1:]):
        edge = {"from": "s_" + a["scenario_id"], "to": "s_" + b["scenario_id"], "label": "practised next"}
        if a["scenario_id"] != b["scenario_id"] and edge not in edges:
            edges.append(edge)
    result["edges"] = edges
    result["completed_scenario_ids"] = list(by_scenario)
    fresh = [s["id"] for s in sorted(catalog_items(), key=lambda s: s.get("sortOrder", 1000))
             if s["id"] not in by_scenario]
    others = sorted((sid for sid in by_scenario if sid != today), key=last_score.get)
    result["home"] = {
        "today_practice_id": today,
        "today_practice_reason": f"Your latest score on \u201c{today_r['title']}\u201d was {last_score[today]}; "
                                 f"another pass with {today_r['counterpart']} builds on it.",
        "practice_next_ids": (fresh + others)[:3],
        "latest_rehearsal": {"scenario_id": latest["scenario_id"], "rehearsal_id": latest["id"],
                             "takeaway": latest["feedback"]["try_next"]},
    }
    return result


def build_scenario(description, goal, now):
    first = re.split(r"(?<=[.!?])\s+|\n", description, maxsplit=1)[0].strip().rstrip(".!?")
    first = first if words(first) else " ".join(words(description)[:8])
    title = first if len(first) <= 60 else first[:57].rsplit(" ", 1)[0] + "\u2026"
    lowered = [w.lower() for w in words(description)]
    role = next((w if w in ROLES else w[:-1] for w in lowered if w in ROLES or w[:-1] in ROLES), "colleague")
    objective = goal or "Agree how to handle this together"
    return {
        "id": "custom_" + secrets.token_hex(8), "eyebrow": "PRIVATE", "title": title,
        "summary": description if len(description) <= 160 else description[:157].rsplit(" ", 1)[0] + "\u2026",
        "context": description, "counterpart": f"Your {role}", "role": role,
        "duration": "5 min", "difficulty": "Stretch",
        "openingLine": "You asked for a few minutes. I'm listening \u2014 what's this about?",
        "emotion": "GUARDED", "category": "Custom", "pattern": "Difficult conversations",
        "published": False, "sortOrder": 0, "practiceAim": objective, "custom": True,
        "counterpartObjective": objective, "expiresAtMillis": int((now + config["custom_seconds"]) * 1000),
    }


def find_scenario(user_id, scenario_id):
    for s in scenarios.get(user_id, []) + catalog_items():
        if s.get("id") == scenario_id:
            return s
    return {}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body=None):
        data = json.dumps(body if body is not None else {}).encode() if not isinstance(body, bytes) else body
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if not raw.strip():
            return {}
        try:
            value = json.loads(raw)
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def user(self, now):
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        s = sessions.get(token)
        if not s or s["expires"] <= now or s["user_id"] not in users:
            return None, None
        return s["user_id"], token

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlsplit(self.path)
        parts = [unquote_plus(p) for p in url.path.strip("/").split("/")]
        body = self.body() if method != "GET" else {}
        if body is None:
            return self.send(400, {"error": "invalid_json"})
        with lock:
            code, answer = self.dispatch(method, parts, parse_qs(url.query), body, time.time())
        self.send(code, answer)

    def dispatch(self, method, parts, query, body, now):
        path = "/" + "/".join(parts)
        if method == "GET" and path == "/health":
            m = config["methods"]
            return 200, {"auth_methods": {"apple_sign_in": "apple" in m, "google_sign_in": "google" in m,
                                          "anonymous_sign_in": "anonymous" in m}}
        if method == "GET" and path == "/v1/catalog":
            text = load_catalog()
            return (200, text.encode()) if text is not None else (404, {"error": "no_catalog"})
        if method == "POST" and path == "/v1/auth/anonymous":
            if "anonymous" not in config["methods"] or body.get("terms_accepted") is not True:
                return (403 if "anonymous" not in config["methods"] else 400), {"error": "rejected"}
            user_id = "u_" + secrets.token_hex(8)
            users[user_id] = {"kind": "anonymous", "sub": None, "sign_ins": 0,
                              "name": str(body.get("user_name") or "there")}
            return 200, new_session(user_id)
        if method == "POST" and path == "/v1/auth/google":
            claims = jwt_claims(body.get("identity_token"))
            sub = str(claims.get("sub") or "") if claims else ""
            if not sub or not str(body.get("authorization_code") or "").strip():
                return 400, {"error": "invalid_google_credential"}
            user_id = next((u for u, v in users.items() if v["sub"] == sub), None)
            if user_id is None:
                user_id = "u_" + secrets.token_hex(8)
                users[user_id] = {"kind": "google", "sub": sub, "sign_ins": 0,
                                  "name": str(claims.get("given_name") or claims.get("name") or "there")}
            return 200, new_session(user_id)
        user_id, token = self.user(now)
        if user_id is None:
            return 401, {"error": "unauthorized"}
        if method == "GET" and path == "/v1/auth/session":
            return 200, {"user_id": user_id}
        if method == "POST" and path == "/v1/auth/sign-out":
            sessions.pop(token, None)
            return 200, {}
        if method == "DELETE" and path == "/v1/me":
            user = users[user_id]
            if user["kind"] == "google":
                id_token = str(body.get("identity_token") or "").strip()
                if not id_token or not str(body.get("authorization_code") or "").strip():
                    return 428, {"error": "reauth_required"}
                if (jwt_claims(id_token) or {}).get("sub") != user["sub"]:
                    return 403, {"error": "reauth_mismatch"}
            del users[user_id]
            for table in (sessions, rehearsals):
                for key in [k for k, v in table.items() if v["user_id"] == user_id]:
                    del table[key]
            scenarios.pop(user_id, None)
            for key in [k for k in requests if k[0] == user_id]:
                del requests[key]
            return 200, {}
        if method == "GET" and path == "/v1/me/projection":
            return 200, projection(user_id, now)
        if path == "/v1/me/scenarios":
            own = [s for s in scenarios.get(user_id, []) if s["expiresAtMillis"] > now * 1000]
            if method == "GET":
                return 200, {"conversations": own}
            if method == "POST":
                request_id = str(body.get("request_id") or "").strip()
                description = str(body.get("description") or "").strip()
                goal = str(body.get("goal") or "").strip()
                if not request_id or not 30 <= len(description) <= 2000 or len(goal) > 300:
                    return 400, {"error": "invalid_input"}
                if len(set(w.lower() for w in words(description))) < 5:
                    return 422, {"error": "not_a_workplace_conversation"}
                known = requests.get((user_id, request_id))
                match = [s for s in own if s["id"] == known]
                if match:
                    return 200, {"conversations": match}
                scenario = build_scenario(description, goal, now)
                scenarios.setdefault(user_id, []).append(scenario)
                requests[(user_id, request_id)] = scenario["id"]
                return 200, {"conversations": [scenario]}
        if method == "POST" and path == "/v1/rehearsals/token":
            rid = str(body.get("rehearsal_id") or "").strip()
            sid = str(body.get("scenario_id") or "").strip()
            if not rid or not sid:
                return 400, {"error": "invalid_input"}
            if rid in rehearsals:
                return 409, {"error": "rehearsal_exists"}
            dv = body.get("dynamic_variables") if isinstance(body.get("dynamic_variables"), dict) else {}
            known = find_scenario(user_id, sid)
            name = str(dv.get("counterpart_name") or known.get("counterpart") or "").strip()
            role = str(body.get("counterpart_role") or dv.get("counterpart_role") or known.get("role") or "").strip()
            rehearsals[rid] = {
                "id": rid, "user_id": user_id, "scenario_id": sid, "started_at": now, "ended_at": None,
                "ready_at": None, "feedback": None, "failed": config["fail_feedback"],
                "title": str(dv.get("scenario_title") or known.get("title") or sid),
                "counterpart": f"{name} ({role})" if name and role and role.lower() not in name.lower()
                               else name or role or "your counterpart",
                "objective": str(dv.get("practice_objective") or known.get("counterpartObjective")
                                 or known.get("practiceAim") or ""),
                "starter": str(dv.get("user_starter") or "").strip(),
                "context": str(body.get("scenario_context") or known.get("context") or ""),
                "category": str(dv.get("pattern_label") or known.get("pattern") or known.get("category") or ""),
                "user_name": str(body.get("user_name") or dv.get("user_name") or users[user_id]["name"]),
            }
            return 200, {"rehearsal_id": rid, "conversation_token": secrets.token_urlsafe(24),
                         "conversation_id": "conv_" + secrets.token_hex(8)}
        if len(parts) >= 3 and parts[:2] == ["v1", "rehearsals"]:
            r = rehearsals.get(parts[2])
            if r is None or r["user_id"] != user_id:
                return 404, {"error": "not_found"}
            if method == "GET" and len(parts) == 3:
                if query.get("ended", [""])[0] in ("1", "true") and r["ended_at"] is None:
                    r["ended_at"], r["ready_at"] = now, now + FEEDBACK_DELAY
                fb = feedback_of(r, now)
                if r["failed"] and r["ready_at"] is not None and now >= r["ready_at"]:
                    return 200, {"rehearsal_id": r["id"], "status": "failed", "error_code": "feedback_failed",
                                 "error_message": "Your debrief could not be written.", "transcript_available": True}
                if fb is None:
                    return 200, {"rehearsal_id": r["id"], "status": "processing", "transcript_available": True}
                return 200, {"rehearsal_id": r["id"], "status": "ready", "feedback": fb,
                             "transcript_available": True}
            if method == "POST" and parts[3:] == ["retry-feedback"]:
                if r["ended_at"] is None:
                    r["ended_at"] = now
                r["feedback"], r["ready_at"], r["failed"] = None, now + FEEDBACK_DELAY, False
                return 200, {"rehearsal_id": r["id"], "status": "processing"}
        return 404, {"error": "not_found"}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--catalog")
    parser.add_argument("--methods", default="anonymous,google")
    parser.add_argument("--fail-feedback", action="store_true",
                        help="each rehearsal's first feedback fails; a retry succeeds")
    parser.add_argument("--custom-seconds", type=float, default=CUSTOM_SECONDS,
                        help="how long a custom scenario lasts")
    args = parser.parse_args()
    config["fail_feedback"], config["custom_seconds"] = args.fail_feedback, args.custom_seconds
    config["catalog"] = args.catalog
    config["methods"] = {m.strip().lower() for m in args.methods.split(",") if m.strip()}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
