#!/usr/bin/env bash
# Runs the browser check of the screens (screens.js) against the service started as the README says.
# Run as root from the repository's root, after stubs/prepare.sh and a build.
set -euo pipefail
command -v chromium >/dev/null && command -v tesseract >/dev/null || { apt-get update -qq; apt-get install -y -qq chromium tesseract-ocr >/dev/null; }
B=/tmp/pmes-browser-check
[ -d $B/node_modules/playwright-core ] || (mkdir -p $B && cd $B && npm install --no-save --silent playwright-core@1.65.2)
# Started as the README's Start command starts it, in a process group of its own (whose id is $J), so that
# only this service is stopped at the end
MAVEN_OPTS="-Xbootclasspath/a:$PWD/gcubestorage-url/target/gcubestorage-url-1.0.jar" BESCONFIG_LOCATION=$PWD/config \
	setsid mvn -q -pl pmes jetty:run > /tmp/pmes-jetty.log 2>&1 &
J=$!
trap 'kill -- -$J 2>/dev/null; wait $J 2>/dev/null || true' EXIT
for i in $(seq 90); do curl -sf -o /dev/null http://127.0.0.1:8080/pmes/login.zul && break; sleep 2; done
NODE_PATH=$B/node_modules node pmes/src/test/browser/screens.js
