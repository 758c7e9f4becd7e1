#!/usr/bin/env bash
# Starts Keycloak 18.0.2 in dev mode on localhost:8080 (admin user admin/admin unless KEYCLOAK_ADMIN
# and KEYCLOAK_ADMIN_PASSWORD say otherwise) with the jar of one module in its providers/ folder.
# usage: ./start-keycloak.sh [001_learn|002_learn]   (build first with: mvn -B verify)
set -euo pipefail
cd "$(dirname "$0")"
MODULE=${1:-001_learn}
KC=target/keycloak-18.0.2
if [ ! -x "$KC/bin/kc.sh" ]; then
    mvn -B -q -N dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:tar.gz -DoutputDirectory=target
    tar xzf target/keycloak-quarkus-dist-18.0.2.tar.gz -C target
fi
# Both jars hold the same classes under the same provider id: only one may be loaded at a time.
rm -f "$KC"/providers/00?_learn-*.jar
find "$MODULE/target" -maxdepth 1 -name "$MODULE-*.jar" ! -name "*-tests.jar" -exec cp {} "$KC/providers/" \;
ls "$KC"/providers/"$MODULE"-*.jar
export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin} KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
exec "$KC/bin/kc.sh" start-dev --http-port=8080
