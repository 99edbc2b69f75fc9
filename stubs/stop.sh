#!/bin/bash
# Stops the stand-ins that stubs/start.sh started (by their pid files in stubs/run). Usage: stubs/stop.sh [card] [taxcore] [vendor] [ntp] [pcscd]
cd "$(dirname "$0")/.."
R=$PWD/stubs/run
for n in ${@:-card taxcore vendor ntp pcscd}; do
	if [ -f "$R/$n.pid" ] && kill "$(cat "$R/$n.pid")" 2>/dev/null; then echo "$n stopped"; fi
	rm -f "$R/$n.pid"
done
