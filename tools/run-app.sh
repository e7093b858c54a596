#!/usr/bin/env bash
# Starts the app under Robolectric from a plain JVM (no surefire): Application + launcher activity,
# prints the view tree, writes target/screenshots/launch.png. Builds first (mvn test-compile).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >/dev/null
exec java -Xmx2g -Dntp.servers=127.0.0.1 --add-opens java.base/java.io=ALL-UNNAMED \
  -Drobolectric.usePreinstrumentedJars=false \
  -Drobolectric.offline=true -Drobolectric.dependency.dir="$PWD/target/robolectric-deps" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.pelsavio.entsecurity.LaunchApp "$@"
