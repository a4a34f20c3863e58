#!/usr/bin/env bash
# Stand-in for the plug-in's update server: runs stubs/UpdateServer.java over HTTPS on 127.0.0.1:443
# (binding it needs root), serving stubs/target/updates with the self-signed stubs/target/stub.p12.
# Usage: stubs/update-server.sh [COMMAND...]  runs COMMAND while it serves and exits with its status;
# with no COMMAND it serves until stopped.
cd "$(dirname "$0")"
mkdir -p target/updates
[ -f target/stub.p12 ] || keytool -genkeypair -keystore target/stub.p12 -storetype PKCS12 -storepass changeit \
  -alias stub -keyalg RSA -validity 3650 -dname CN=client.paysvc.example -ext SAN=dns:client.paysvc.example || exit 1
[ $# -eq 0 ] && exec java UpdateServer.java target/stub.p12 target/updates
java UpdateServer.java target/stub.p12 target/updates &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
  kill -0 $server || exit 1
  sleep 0.2
done
cd - >/dev/null
"$@"
