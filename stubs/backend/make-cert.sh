#!/bin/sh
# Makes the backend stand-in's self-signed key pair and a trust store holding its certificate:
#   make-cert.sh <dir>   ->  <dir>/backend-keystore.p12, <dir>/backend-truststore.p12 (password changeit)
# Idempotent: does nothing when both files exist.
set -e
dir=${1:-target}
ks="$dir/backend-keystore.p12"; ts="$dir/backend-truststore.p12"; crt="$dir/backend.crt"
[ -f "$ks" ] && [ -f "$ts" ] && exit 0
mkdir -p "$dir"; rm -f "$ks" "$ts" "$crt"
if [ -n "$JAVA_HOME" ]; then kt="$JAVA_HOME/bin/keytool"; else kt=keytool; fi
"$kt" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.service.example, O=waiterapp backend stand-in" \
  -ext "SAN=dns:api.service.example,dns:www.server.example,dns:api.backend.example,dns:api.waiterapp-service.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit
"$kt" -exportcert -alias backend -rfc -file "$crt" -keystore "$ks" -storepass changeit
"$kt" -importcert -noprompt -alias backend -file "$crt" -keystore "$ts" -storetype PKCS12 -storepass changeit
