#!/usr/bin/env bash
# Called by Maven (generate-sources): copies the sources ($1) to $2, leaving out the files that
# still wait for missing classes ($3: whitespace-separated paths or patterns relative to $1).
set -euo pipefail
SRC=$1; DEST=$2; WAITING=${3:-}
rm -rf "$DEST"; mkdir -p "$DEST"
cp -r "$SRC"/. "$DEST"/
cd "$DEST"
shopt -s nullglob globstar
for p in $WAITING; do rm -rf -- $p; done
