#!/usr/bin/env bash
# Runs the browser check of the screens (screens.js) against the service started as the README says.
# Run as root from the repository's root, after stubs/prepare.sh and a build.
set -euo pipefail
command -v chromium >/dev/null && command -v tesseract >/dev/null || { apt-get update -qq; apt-get install -y -qq chromium tesseract-ocr >/dev/null; }
B=/tmp/pmes-browser-check
[ -d $B/node_modules/playwright-core ] || (mkdir -p $B && cd $B && npm install --no-save --silent playwright-core@1.65.2)
BESCONFIG_LOCATION=$PWD/config mvn -q -pl 003_pmes jetty:run > /tmp/pmes-jetty.log 2>&1 &
J=$!
trap 'kill $J 2>/dev/null; sleep 2; pkill -f "jetty:run" 2>/dev/null || true' EXIT
for i in $(seq 90); do curl -sf -o /dev/null http://127.0.0.1:8080/pmes/login.zul && break; sleep 2; done
NODE_PATH=$B/node_modules node 003_pmes/src/test/browser/screens.js
