#!/usr/bin/env bash
# Starts the phone app under Robolectric as Android does (the Application from the manifest, then
# the MAIN/LAUNCHER activity and the activities it starts) and prints the screen that shows and its
# texts. The launcher is the test src/test/java/com/fenvovo/authenticatorplus/StartApp.java.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>/dev/null
