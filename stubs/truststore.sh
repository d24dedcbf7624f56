#!/usr/bin/env bash
# Makes the stand-ins' TLS key (stubs/tls/server.p12) and the trust store the program runs with
# (stubs/tls/truststore.p12, -Djavax.net.ssl.trustStore), for every host of stubs/hosts. Password: changeit.
set -euo pipefail
cd "$(dirname "$0")"
[ -f tls/truststore.p12 ] && exit 0
mkdir -p tls
san=$(awk '!/^#/ && NF {print "dns:" $2}' hosts | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype PKCS12 -keystore tls/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore tls/server.p12 -storepass changeit -file tls/standin.cer
keytool -importcert -noprompt -alias standin -file tls/standin.cer -storetype PKCS12 \
    -keystore tls/truststore.p12 -storepass changeit
