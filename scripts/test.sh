#!/usr/bin/env bash
# Builds and runs every test: the database first, then Maven under a virtual display.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
if ! command -v xvfb-run >/dev/null 2>&1 || ! ldconfig -p | grep -q libgtk-3.so.0; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth libgtk-3-0 >/dev/null
fi
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
