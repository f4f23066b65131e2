#!/usr/bin/env bash
# Starts the app: the stub server (stubs/server), then MainActivity under Robolectric (StartApp),
# which writes target/start-home.png, target/start-downloads.png and target/start-profile.png.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/server/xget_stub.py --port 8765 "$@" &
stub=$!
trap 'kill $stub' EXIT
mvn -B test -Dtest=StartApp
