#!/usr/bin/env bash
# Stand-in for the server that hosts the app's songs: makes three short tagged songs with sox and
# serves them over HTTP on this machine's loopback, port 8765, the address that the player's track
# arrays (res/values/arrays.xml) name. Runs until stopped (Ctrl-C).
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/songs"
mkdir -p "$dir"
n=0
for tone in "sine 440" "square 220" "sawtooth 330"; do
  n=$((n + 1))
  [ -f "$dir/song$n.ogg" ] || sox -n --comment "ARTIST=Stub Artist $n" --add-comment "ALBUM=Stub Songs" \
    --add-comment "GENRE=Dance" -r 22050 -c 1 "$dir/song$n.ogg" synth 3 $tone vol 0.3
done
exec python3 -m http.server 8765 --bind localhost --directory "$dir"
