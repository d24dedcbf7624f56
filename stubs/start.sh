#!/usr/bin/env bash
# Starts every stand-in of stubs/ that is not running yet (see README); used by stubs/run.sh and before the tests.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p reader
bash truststore.sh
bash mariadb.sh
bash mail.sh
# Stand-in web server (java/stubs/web/StandInWebServer.java) on ports 80 and 443, unless something answers on 443.
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    (cd .. && mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/web.classpath)
    nohup java -cp "$(cat ../target/web.classpath)" java/stubs/web/StandInWebServer.java >../target/standin-web.log 2>&1 </dev/null &
    for _ in $(seq 120); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.5; done
fi
