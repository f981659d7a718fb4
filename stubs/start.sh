#!/bin/sh
# The app's start under Robolectric: stubs/start.sh [loud.wav] [export.wav]
# Reads page calls from standard input, one a line (see stubs/start/cn/obroza/noisemeter/Start.java).
# Extra JVM options, such as the release stand-in's settings, go in START_OPTS.
set -e
cd "$(dirname "$0")/.."
wav=${1:+$(realpath "$1")}
mvn -q -B -Pstart test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -Dstart.wav="$wav" -Dstart.export="${2:-target/export.wav}" $START_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/aar/monitor/classes.jar" \
    cn.obroza.noisemeter.Start
