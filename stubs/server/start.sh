#!/usr/bin/env bash
# Starts the stand-in for the fleet web services (StandInServer.java; local runs and tests only, it commands no devices)
# on 127.0.0.1:PORT, unless something already answers there. Usage: stubs/server/start.sh PORT
# Also makes, if missing, target/stubs/certs/server.p12 (self-signed cert naming the app's https hosts) and
# target/stubs/certs/truststore.p12 (that cert as a trusted entry), both PKCS12 with password "changeit".
# The JVM running the app then needs: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dhttps.proxyHost=127.0.0.1
# -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=<abs path>/target/stubs/certs/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit -Dfile.encoding=UTF-8
# Apache DefaultHttpClient (extras/ConectionWSRes, tareas/DownLoadImage) ignores http.proxyHost; the same port also
# speaks SOCKS 4/5, so -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=PORT sends its plain sockets here as well.
set -euo pipefail
PORT="${1:?usage: $0 PORT}"
cd "$(dirname "$0")/../.."
PASS=changeit
CERTS=target/stubs/certs
SAN="dns:api-primary.example,dns:www.fleet-tracking.example,dns:www.platform-b.example,dns:www.platform-two.example,dns:www.plataforma-rastreo.example,dns:www.rastreo.example,dns:ws.rastreo.example,dns:www.tracking.example,dns:www.tracking-platform.example,dns:www.tracking-portal.example,ip:203.0.113.3,ip:203.0.113.7,ip:203.0.113.10,dns:203.0.113.3,dns:203.0.113.7,dns:203.0.113.10,dns:api-secondary.example,dns:primary.example,dns:secondary.example,dns:www.google.com,dns:sensores.example,dns:play.google.com,dns:localhost,ip:127.0.0.1"
mkdir -p target/stubs/server "$CERTS"
javac -encoding UTF-8 -d target/stubs/server stubs/server/*.java
if [ ! -f "$CERTS/server.p12" ]; then
  rm -f "$CERTS/truststore.p12" "$CERTS/server.pem"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Kontrol stand-in server" \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$CERTS/server.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
if [ ! -f "$CERTS/truststore.p12" ]; then
  keytool -exportcert -rfc -alias standin -keystore "$CERTS/server.p12" -storetype PKCS12 -storepass "$PASS" -file "$CERTS/server.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$CERTS/server.pem" -storetype PKCS12 -keystore "$CERTS/truststore.p12" -storepass "$PASS" >/dev/null 2>&1
fi
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if listening; then echo "port $PORT already answers; not starting another server"; exit 0; fi
nohup java -Dfile.encoding=UTF-8 -Djava.awt.headless=true -cp target/stubs/server StandInServer "$PORT" \
  stubs/data/fleet-data.txt "$CERTS/server.p12" "$PASS" >> target/stubs/server.log 2>&1 &
echo $! > target/stubs/server.pid
for _ in $(seq 1 100); do
  if listening; then echo "stand-in server listening on 127.0.0.1:$PORT (pid $(cat target/stubs/server.pid), log target/stubs/server.log)"; exit 0; fi
  kill -0 "$(cat target/stubs/server.pid)" 2>/dev/null || { echo "stand-in server failed; see target/stubs/server.log" >&2; tail -20 target/stubs/server.log >&2; exit 1; }
  sleep 0.2
done
echo "stand-in server did not start listening on $PORT" >&2; exit 1
