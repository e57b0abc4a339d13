#!/bin/bash
# Start check of the program (run by .ci/run): starts the server stand-in with the example data and the
# program once under Xvfb against it, and fails unless the workbench window and the activities sidebar
# come up, the sidebar connects, and the workbench log has no error entry.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); root=$(cd "$here/../.." && pwd)
tmp=$(mktemp -d)
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -jar "$root/stubs/server/target/stubs.server-1.0.0.jar" --port "$port" --seed "$root/stubs/server/seed.xml" > "$tmp/server.log" 2>&1 &
server=$!
mkdir -p "$tmp/workspace/.metadata"
cat > "$tmp/workspace/.metadata/accounts.properties" <<PROPS
account.0.name=Connections
account.0.password=secret
account.0.property.server=http://127.0.0.1:$port
account.0.property.username=alice
account.0.property.accounttype=connections
PROPS
export DISPLAY=:${OA_XVFB_DISPLAY:-93}
Xvfb "$DISPLAY" -screen 0 1280x900x24 >/dev/null 2>&1 &
xvfb=$!
setsid env OA_DATA="$tmp/workspace" OA_RUN_DIR="$tmp/run" "$here/run.sh" > "$tmp/program.log" 2>&1 &
program=$!
trap 'kill -- -$program 2>/dev/null; kill $server $xvfb 2>/dev/null; true' EXIT
ok=
for _ in $(seq 1 120); do
  sleep 1
  if DISPLAY=$DISPLAY xwininfo -root -tree 2>/dev/null | grep -q '"Mail' \
     && grep -q 'Activities connectivity' "$tmp/program.log" \
     && grep -q 'Server URL: http://127.0.0.1:'"$port" "$tmp/program.log"; then ok=1; break; fi
done
sleep 15
log=$tmp/workspace/.metadata/.log
if [ -z "$ok" ]; then echo "the program did not come up:"; tail -50 "$tmp/program.log"; exit 1; fi
if [ -f "$log" ] && grep -q '^!ENTRY [^ ]* 4 ' "$log"; then echo "error entries in the workbench log:"; cat "$log"; exit 1; fi
echo "the program came up: workbench window and activities sidebar open, connected to the server stand-in, no error in the log"
