#!/usr/bin/env bash
# Builds the app and starts it on the device stand-in (DeviceMain.kt): commands come from stdin.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/device-classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
    -cp "target/test-classes:target/classes:$(cat target/device-classpath.txt)" com.bravitor.device.DeviceMain "$@"
