#!/bin/sh
# Renderer stand-in for DITA-OT (the default profile's antScript, set by the host stand-in: host.HostRenderers). It leaves the temp folder DITA-OT leaves with
# clean.temp=no: the map (each topicref with its topic's navtitle) and topics, each element with its class, and .job.xml listing them; its output is, for the
# dita transtype, those files, else <map>.<transtype> holding the map's text.
for a in "$@"; do case "$p" in -logfile) log="$a";; esac; p="$a"; case "$a" in -Dargs.input=*) in="${a#*=}";; -Doutput.dir=*) out="${a#*=}";; -Dtranstype=*) t="${a#*=}";; -Dbasedir=*) b="${a#*=}";; -Ddita.temp.dir=*) tmp="${a#*=}";; esac; done
case "$out" in /*) ;; *) out="$b/$out";; esac
# as ant does with -logfile, its messages go to that file
[ -n "$log" ] && exec > "$log" 2>&1
cls='s/ class="[^"]*"//g; s/<(topic|title|shortdesc|body|section|p|ul|ol|li|ph|xref|image|navtitle)([ >/])/<\1 class="- topic\/\1 "\2/g; s/<(map|topicref|topicmeta)([ >/])/<\1 class="- map\/\1 "\2/g'
# as DITA-OT's preprocessing does, each topicref of a map ($1) gets its topic's title as topicmeta/navtitle
nav() { grep -o '<topicref[^>]*href="[^"#]*\.dita["#]' "$1" | sed 's/.*href="//; s/.$//' | sort -u | while read h; do
    grep -qs '<title' "$(dirname "$1")/$h" || continue
    nt=$(tr '\n' ' ' < "$(dirname "$1")/$h" | sed -E 's|</title>.*||; s|.*<title[^>]*>||; s|<[^>]*>||g; s/^ +| +$//g; s/[&|\]/\\&/g')
    tm="<topicmeta class=\"- map/topicmeta \"><navtitle class=\"- topic/navtitle \">$nt</navtitle></topicmeta>"
    sed -i -E "s|(<topicref[^>]*href=\"$h[\"#]([^>]*[^/>])?)>|\1>$tm|g; s|(<topicref[^>]*href=\"$h[\"#][^>]*)/>|\1>$tm</topicref>|g" "$tmp/$1"
  done; }
tmp="${tmp:-$b/temp/temp1}"; m="${in#$b/}"; up=$(echo "$m" | sed 's|[^/]*$||; s|[^/]*/|../|g')
mkdir -p "$tmp" "$out" && cd "$b" && { echo "<job><property name=\"user.input.file\"><string>$m</string></property><property name=\"uplevels\"><string>$up</string></property><files>"
  find . \( -name '*.dita' -o -name '*.ditamap' \) -not -path './temp/*' -not -path "./${out#$b/}/*" | sed 's|^\./||' | while read f; do
    mkdir -p "$tmp/$(dirname "$f")" && sed -E "$cls" "$f" > "$tmp/$f" && case "$f" in *.ditamap) nav "$f";; esac && echo "<file src=\"file:$b/$f\" path=\"$f\" format=\"$(case "$f" in *.ditamap) echo ditamap;; *) echo dita;; esac)\"/>"
  done; echo "</files></job>"; } > "$tmp/.job.xml"
if [ "$t" = dita ]; then
  cd "$tmp" && find . -name '*.dita*' | while read f; do mkdir -p "$out/$(dirname "$f")" && cp "$f" "$out/$f"; done
else
  n=$(basename "$in") && sed 's/<[^>]*>/ /g' "$in" > "$out/${n%.*}.$t"
fi
