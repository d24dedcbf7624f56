#!/usr/bin/env bash
# Starts the stand-in for the mail host smtp.gmail.com:465 (mail/StandInMailServer.java, GreenMail from
# mail/pom.xml) unless something answers on port 465. Received mails are saved in stubs/mail/received/.
set -euo pipefail
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/465) 2>/dev/null; then
    mvn -q -B -f mail/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    mkdir -p ../target
    nohup java -cp "$(cat mail/target/classpath.txt)" mail/StandInMailServer.java >../target/standin-mail.log 2>&1 </dev/null &
    for _ in $(seq 120); do (exec 3<>/dev/tcp/127.0.0.1/465) 2>/dev/null || ! kill -0 $! 2>/dev/null && break; sleep 0.5; done
fi
