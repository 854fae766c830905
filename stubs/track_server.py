#!/usr/bin/env python3
"""Stand-in for the app's track server, which can't be had here: Python's http.server serving the
small MP3 files in stubs/tracks on 127.0.0.1:8765, the address of the app's track_server_url
setting (src/main/res/values/strings.xml).

The files were made with Debian's sox and lame: sunrise.mp3 and evening.mp3 carry an ID3v1 tag
(artist, album, comment), rain.mp3 carries none.
"""
import functools
import http.server
import os

tracks = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=tracks)
http.server.ThreadingHTTPServer(("127.0.0.1", 8765), handler).serve_forever()
