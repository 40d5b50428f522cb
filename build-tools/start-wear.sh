#!/usr/bin/env bash
# Starts the watch app (wear/) under Robolectric as the watch's launcher does and prints what it shows.
# Extra arguments go to Maven (e.g. -o).
set -euo pipefail
cd "$(dirname "$0")/../wear"
mvn -B -ntp "$@" test -Dtest=StartWear -Dsurefire.failIfNoSpecifiedTests=false
