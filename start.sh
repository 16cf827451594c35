#!/usr/bin/env bash
# Starts the app with Robolectric as its host: bash start.sh [FILE.srt|FILE.vtt ...]
# It prints each screen, then reads commands from standard input (see README).
set -e
files=()
for f in "$@"; do files+=("$(realpath "$f")"); done
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" \
    com.telvazo.translatevttsrtsubtitle.Start "${files[@]}"
