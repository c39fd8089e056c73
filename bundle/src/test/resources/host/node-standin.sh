#!/bin/sh
# Renderer stand-in for the Node.js publishing renderer (the node binary of its package in tests): writes the text of
# the map and the topics beside it as one HTML page in the temp folder, and the renderer config naming that page
# (config/<map>.json), which the HTML-to-PDF step renders.
for a in "$@"; do case "$a" in --ditamap=*) map="${a#*=}";; --tempDir=*) tmp="${a#*=}";; --logFile=*) log="${a#*=}";; esac; done
n=$(basename "$map"); n="${n%.*}"
mkdir -p "$tmp/config" || exit 1
{ echo "<html><body>"; cat "$map"; find "$(dirname "$map")" -name '*.dita' -exec cat {} +; echo "</body></html>"; } > "$tmp/$n.html"
echo "{\"document\": \"../$n.html\"}" > "$tmp/config/$n.json"
echo "rendered $map" > "${log:-/dev/null}"
