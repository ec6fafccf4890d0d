#!/usr/bin/env bash
# Builds and runs every test: the database first, then Maven under a virtual display.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
# a virtual display, and the GTK 3 and XTest libraries that JavaFX's windows need
packages="xvfb xauth libgtk-3-0 libxtst6"
if ! dpkg -s $packages >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
