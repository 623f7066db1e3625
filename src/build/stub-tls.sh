#!/usr/bin/env bash
# The TLS certificate of the run for the stand-in API server (stubs/java/com/jp/stubs/ApiServer.java): a key
# pair for 127.0.0.1, made once per build directory, in <target>/stub-tls/server.p12 (the server's key) and
# <target>/stub-tls/trust.p12 (the certificate alone, which the test JVM trusts: see surefire in pom.xml).
set -euo pipefail
dir=$1/stub-tls
[ -e "$dir/trust.p12" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -alias api -keyalg EC -groupname secp256r1 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
  -validity 365 -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias api -keystore "$dir/server.p12" -storepass changeit -file "$dir/api.crt" 2>/dev/null
keytool -importcert -noprompt -alias api -file "$dir/api.crt" -keystore "$dir/trust.p12" -storetype PKCS12 \
  -storepass changeit 2>/dev/null
