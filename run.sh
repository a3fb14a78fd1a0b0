#!/bin/sh
# ./run.sh test   installs what a new machine lacks, starts the stand-in music service on a free local
#                 port, builds and runs every test against it, stops the stand-in.
# ./run.sh start  the same set-up, then the start example: MainActivity under Robolectric, its Home screen printed.
set -eu
cd "$(dirname "$0")"
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { apt-get update && apt-get install -y aapt android-framework-res; }
python3 tools/aar2jar.py   # AAR classes onto Maven's class path
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/music_api.py "$port" &
stub=$!
trap 'kill $stub' EXIT
python3 -c "import socket, sys, time
for _ in range(100):
    try: socket.create_connection(('127.0.0.1', $port)).close(); sys.exit()
    except OSError: time.sleep(0.1)
sys.exit('stand-in did not start')"
api="-Dnetease.api=http://127.0.0.1:$port"
case "${1:-test}" in
  test) mvn -B "$api" test ;;
  start) mvn -B -q "$api" test -Dtest=StartExample ;;
  *) echo "usage: ./run.sh [test|start]" >&2; exit 2 ;;
esac
