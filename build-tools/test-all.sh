#!/usr/bin/env bash
# Builds the app and runs all its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp test
