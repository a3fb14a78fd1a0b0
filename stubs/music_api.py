#!/usr/bin/env python3
"""Stand-in for the music service's public web API (the paths NeteaseApi calls), for runs and tests on
a machine that can't reach the real service. Serves stubs/data.json; play links point at this server's
own /audio/ID.wav, a tone of the song's duration made on request; VIP songs (fee 1) get no link, as
without login on the real service. Start: python3 stubs/music_api.py PORT (listens on 127.0.0.1)."""
import json, math, os, struct, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
SONGS = {s["id"]: s for s in DATA["songs"]}
PLAYLISTS = {p["id"]: p for p in DATA["playlists"]}
FIRST_TRACKS = 10   # the playlist detail carries only the first tracks, and every track id
RATE = 8000


def wav(ms, freq):
    frames = RATE * ms // 1000
    pcm = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * freq * i / RATE))) for i in range(frames))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm)) + pcm)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype="application/json;charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.base = "http://" + self.headers.get("Host", "127.0.0.1")
        path = url.path
        if path.startswith("/audio/") and path.endswith(".wav") and path[7:-4].isdigit() and int(path[7:-4]) in SONGS:
            sid = int(path[7:-4])
            return self.send(200, wav(SONGS[sid]["dt"], 220 + sid % 40 * 10), "audio/wav")
        if path.startswith("/covers/"):
            name = os.path.basename(path)
            file = os.path.join(HERE, "covers", name)
            if os.path.isfile(file):
                return self.send(200, open(file, "rb").read(), "image/png")
        route = ROUTES.get(path)
        if route is None:
            return self.send(404, b'{"code":404}')
        try:
            answer = route(self, q)
        except (KeyError, ValueError) as e:
            return self.send(400, json.dumps({"code": 400, "msg": str(e)}).encode())
        self.send(200, json.dumps(dict(answer, code=200), ensure_ascii=False).encode())

    def cover(self, name):
        return f"{self.base}/covers/{name}.png"

    def song(self, s):
        return {"id": s["id"], "name": s["name"], "ar": [{"name": a} for a in s["artists"]],
                "al": {"name": s["album"], "picUrl": self.cover(s["cover"])}, "dt": s["dt"], "fee": s["fee"]}

    def playlist(self, p):
        return {"id": p["id"], "name": p["name"], "coverImgUrl": self.cover(p["cover"]),
                "trackCount": len(p["tracks"]), "playCount": p["playCount"], "creator": {"nickname": p["creator"]}}

    def search(self, q):
        kw, limit, offset = q["s"].lower(), int(q.get("limit", 30)), int(q.get("offset", 0))
        if q.get("type", "1") == "1000":
            hits = [self.playlist(p) for p in DATA["playlists"] if kw in p["name"].lower()]
            return {"result": {"playlists": hits[offset:offset + limit], "playlistCount": len(hits)}}
        hits = [self.song(s) for s in DATA["songs"]
                if any(kw in t.lower() for t in [s["name"], s["album"], *s["artists"]])]
        return {"result": {"songs": hits[offset:offset + limit], "songCount": len(hits)}}

    def playlist_detail(self, q):
        p = PLAYLISTS[int(q["id"])]
        return {"playlist": dict(self.playlist(p), tracks=[self.song(SONGS[i]) for i in p["tracks"][:FIRST_TRACKS]],
                                 trackIds=[{"id": i} for i in p["tracks"]])}

    def song_detail(self, q):
        ids = [c["id"] for c in json.loads(q["c"])]
        return {"songs": [self.song(SONGS[i]) for i in ids if i in SONGS]}

    def play_url(self, q):
        data = []
        for i in json.loads(q["ids"]):
            playable = i in SONGS and SONGS[i]["fee"] != 1
            data.append({"id": i, "url": f"{self.base}/audio/{i}.wav" if playable else None,
                         "code": 200 if playable else 404})
        return {"data": data}

    def lyric(self, q):
        raw = DATA["lyrics"].get(str(int(q["id"])))
        return {"lrc": {"version": 1, "lyric": raw}} if raw else {"nolyric": True}

    def personalized(self, q):
        limit = int(q.get("limit", 30))
        return {"result": [{"id": p["id"], "name": p["name"], "picUrl": self.cover(p["cover"]),
                            "playCount": p["playCount"], "trackCount": len(p["tracks"])}
                           for p in (PLAYLISTS[i] for i in DATA["recommend"][:limit])]}


ROUTES = {
    "/api/cloudsearch/pc": Handler.search,
    "/api/v6/playlist/detail": Handler.playlist_detail,
    "/api/v3/song/detail": Handler.song_detail,
    "/api/song/enhance/player/url": Handler.play_url,
    "/api/song/lyric": Handler.lyric,
    "/api/personalized/playlist": Handler.personalized,
}

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    server.serve_forever()
