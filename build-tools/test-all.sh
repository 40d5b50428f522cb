#!/usr/bin/env bash
# Builds the phone app and the watch app and runs all their tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp test
(cd wear && mvn -B -ntp test)
