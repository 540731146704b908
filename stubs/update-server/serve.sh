#!/usr/bin/env bash
# A stand-in for the Jonia update server, an outside server that can't be had here. It builds the
# sample packs beside this script (packs/<id>/, laid out as each pack holds its files) into
# <id>.zip files with the manifest.json that the launcher reads, in a site folder under target/,
# and serves that folder on 127.0.0.1 with python3's http.server. The engine pack's bin/ gets the
# game stand-in from stubs/game, compiled here.
# Usage: stubs/update-server/serve.sh [PORT]   (the port defaults to 8800)
set -euo pipefail
port="${1:-8800}"
here="$(cd "$(dirname "$0")" && pwd)"
top="$(cd "$here/../.." && pwd)"
work="$top/target/update-server"
site="$work/site"
rm -rf "$work"
mkdir -p "$work/classes" "$site"
cp -r "$here/packs" "$work/packs"

# Zips the files below folder $1 into $2. Fixed file times, sorted names and no extra fields
# (zip -X) make the same content give the same bytes, and so the same sha256, every time. Only
# files are listed, so there are no folder entries such as worlds/ or worlds/<id>/.
zip_folder() {
    (cd "$1" && find . -exec touch -t 202601010000 {} + \
        && find . -type f -printf '%P\n' | LC_ALL=C sort | zip -q -X -D "$2" -@)
}

javac -d "$work/classes" "$top/stubs/game/com/prinonex/jonia/Application.java"
mkdir -p "$work/packs/engine/bin"
zip_folder "$work/classes" "$work/packs/engine/bin/jonia-game.jar"

entries=()
hashes=""
# The engine first, then the worlds, which depend on it.
for dir in "$work/packs/engine" $(ls -d "$work/packs"/*/ | grep -v '/engine/$'); do
    id="$(basename "$dir")"
    zip_folder "$dir" "$site/$id.zip"
    sha="$(sha256sum "$site/$id.zip" | cut -d ' ' -f 1)"
    size="$(stat -c %s "$site/$id.zip")"
    depends=""
    [ "$id" = engine ] || depends='"engine"'
    entries+=("    {\"id\": \"$id\", \"file\": \"$id.zip\", \"sha256\": \"$sha\", \"size\": $size, \"depends\": [$depends]}")
    hashes="$hashes$sha"
done
# The revision follows the packs' content.
revision="$(printf '%s' "$hashes" | sha256sum | cut -c 1-12)"
{
    printf '{\n  "revision": "%s",\n  "packs": [\n' "$revision"
    (IFS=$'\n'; printf '%s\n' "${entries[*]}" | sed '$!s/$/,/')
    printf '  ]\n}\n'
} > "$site/manifest.json"

echo "Update site: $site"
echo "Serving it on http://127.0.0.1:$port/ (Ctrl+C stops it)"
cd "$site"
exec python3 -m http.server --bind 127.0.0.1 "$port"
