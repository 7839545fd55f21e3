#!/usr/bin/env bash
# Source selection for the plain-Maven build (run by exec-maven-plugin in `initialize`).
# kotlin-maven-plugin has no excludes: copy src/main/java and stubs/java, minus the paths listed in
# build-excludes.txt (one path a line, relative to src/main/java, then `#` and the reason), into
# target/src-main, which kapt, kotlinc and javac compile.
# Usage: sources.sh <project basedir> <build dir>
set -euo pipefail
BASE=$1; OUT=$2/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
EXCLUDED=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build-excludes.txt" | grep . | sed 's#^#./#' || true)
for root in "$BASE/src/main/java" "$BASE/stubs/java"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sort \
    | grep -vxF -f <(printf '%s\n' "$EXCLUDED") | xargs -r cp --parents -t "$OUT")
done
echo "sources: $(find "$OUT" -type f | wc -l) files compiled, $(printf '%s\n' "$EXCLUDED" | grep -c .) excluded"
