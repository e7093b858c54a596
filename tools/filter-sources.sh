#!/usr/bin/env bash
# Makes the compiled source tree: every file of SRC as a link under OUT, less the paths named in LIST
# (one path a line, relative to the project root, e.g. src/main/java/app/x/Y.kt; '#' starts a comment).
# Kotlin has no source excludes, so both kotlinc and javac read OUT. Error paths map back by
# replacing target/src-main with src/main/java.
set -euo pipefail
SRC=$1 LIST=$2 OUT=$3
root=$(cd "$(dirname "$LIST")" && pwd)
rm -rf "$OUT" && mkdir -p "$OUT"
cp -rs "$(cd "$SRC" && pwd)/." "$OUT/"
rel=${SRC#"$root"/}
n=0
while IFS= read -r line; do
  line=${line%%#*}; line=${line//[[:space:]]/}
  [ -n "$line" ] || continue
  f=$OUT/${line#"$rel"/}
  [ -e "$f" ] || [ -L "$f" ] || { echo "[filter-sources] not in $rel: $line" >&2; exit 1; }
  rm -f "$f"; n=$((n + 1))
done < "$LIST"
echo "[filter-sources] $OUT: $(find "$OUT" -type l | wc -l) files compiled, $n left out (not-built.txt)"
