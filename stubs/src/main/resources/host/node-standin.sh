#!/bin/sh
# Renderer stand-in for the Node.js publishing renderer (the node binary of the package the host stand-in installs, host.HostRenderers): writes the text of
# the map and the topics beside it as one HTML page in the temp folder, and the renderer config naming that page
# (config/<map>.json), which the HTML-to-PDF step renders.
# When the project's preset asks for site output (outputType NATIVE_AEMSITE) it writes instead, in the output folder:
# the map, <topic>.json per topic of the project (a title component and a text component), the images the topics
# show beside them (from the project or the extracted sources), and publish_info.json (topic titles, topic list).
for a in "$@"; do case "$a" in --ditamap=*) map="${a#*=}";; --tempDir=*) tmp="${a#*=}";; --logFile=*) log="${a#*=}";; --outputDir=*) out="${a#*=}";; --project=*) prj="${a#*=}";; esac; done
if grep -qs '"outputType": *"NATIVE_AEMSITE"' "${prj%/*}"/publish/presets/*.preset; then
  mkdir -p "$out" "$tmp" && cp "$map" "$out/" && cd "${prj%/*}/contents" || exit 1
  esc() { sed 's/\\/\\\\/g; s/"/\\"/g'; }
  titles=""; list=""
  for f in $(find . -name '*.dita' | sed 's|^\./||'); do
    d=$(dirname "$f"); mkdir -p "$out/$d"
    for h in $(tr '\n' ' ' < "$f" | grep -o '<image [^>]*href="[^"]*"' | sed 's/.*href="//; s/"$//'); do
      for s in "$d/$h" "${prj%/*/*}/$d/$h"; do [ -f "$s" ] && cp "$s" "$out/$d/$h" && break; done
    done
    t=$(tr '\n' ' ' < "$f" | sed -n 's/.*<title[^>]*>\([^<]*\)<\/title>.*/\1/p' | esc)
    b=$(tr '\n' ' ' < "$f" | sed -n 's/.*<body[^>]*>\(.*\)<\/body>.*/\1/p' | sed -E 's/ class="[^"]*"//g; s/<image ([^>]*)href=/<img \1src=/g; s/<xref /<a /g; s/<\/xref>/<\/a>/g' | esc)
    echo "[{\"type\":\"core/wcm/components/title/v2/title\",\"attrs\":{\"text\":\"$t\"}},{\"type\":\"core/wcm/components/text/v2/text\",\"attrs\":{\"text\":\"$b\",\"path-attributes\":[\"text\"]}}]" > "$out/${f%.*}.json"
    titles="$titles${titles:+,}\"$f\":\"$t\""; list="$list${list:+,}\"$f\""
  done
  echo "{\"topic_title\":{$titles},\"topic_list\":[$list]}" > "$out/publish_info.json"
  echo "rendered site of $map" > "${log:-/dev/null}"
  exit 0
fi
n=$(basename "$map"); n="${n%.*}"
mkdir -p "$tmp/config" || exit 1
{ echo "<html><body>"; cat "$map"; find "$(dirname "$map")" -name '*.dita' -exec cat {} +; echo "</body></html>"; } > "$tmp/$n.html"
echo "{\"document\": \"../$n.html\"}" > "$tmp/config/$n.json"
echo "rendered $map" > "${log:-/dev/null}"
