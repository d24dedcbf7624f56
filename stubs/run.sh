#!/usr/bin/env bash
# Starts the program with the stand-ins of stubs/ (see README): builds it, then runs quareTor.MainOrm
# with JavaFX on the module path and the JVM settings that choose the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
fx=$(tr ':' '\n' < target/classpath.txt | grep '/org/openjfx/' | paste -sd: -)
bash stubs/start.sh
exec java --module-path "$fx" --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing \
    --add-exports javafx.base/com.sun.javafx=ALL-UNNAMED \
    -Djava.security.properties=stubs/nfc.security \
    -Djavax.smartcardio.TerminalFactory.DefaultType=StandInReader \
    -Dstubs.nfc.tag=stubs/reader/tag.txt \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/classes:target/test-classes:$cp" quareTor.MainOrm "$@"
