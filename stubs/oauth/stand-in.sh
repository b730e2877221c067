#!/usr/bin/env bash
# Makes the certificate of the sign-in stand-in (once, with keytool) and starts the stand-in,
# OAuthStandIn.java, on https://127.0.0.1:443. With "cert" it only makes the certificate.
#   stubs/oauth/stand-in.sh [cert]
# The files go to target/oauth-stand-in: keystore.p12 for the stand-in, truststore.p12 for the
# portal (-Djavax.net.ssl.trustStore=… -Djavax.net.ssl.trustStorePassword=stand-in).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/oauth-stand-in"
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/keystore.p12"
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sign-in stand-in" \
        -ext "SAN=dns:github.com,dns:api.github.com,dns:accounts.google.com,dns:oauth2.googleapis.com,dns:openidconnect.googleapis.com" \
        -keystore "$out/keystore.p12" -storetype PKCS12 -storepass stand-in
    keytool -exportcert -rfc -alias stand-in -keystore "$out/keystore.p12" -storepass stand-in -file "$out/stand-in.crt"
    keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.crt" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass stand-in
fi
[ "${1:-}" = cert ] && exit 0
exec java "$here/OAuthStandIn.java" "$out/keystore.p12" stand-in 443
