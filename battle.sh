#!/usr/bin/env bash
# Builds ntc.Cannon and starts cannon.battle in Debian's Robocode, in its window;
# extra arguments go to Robocode, e.g. -nodisplay -results FILE.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mvn -B -q -f "$here/pom.xml" package -DskipTests
exec java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-exports java.desktop/sun.awt=ALL-UNNAMED \
  -DWORKINGDIRECTORY="$here/target/robocode" -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$here/cannon.battle" -tps 30 "$@"
