#!/bin/bash
# Stand-ins for the agent's printers: a serial ESC/POS printer = a virtual serial pair from socat
# (the program writes to /tmp/ttyPRN0, what arrives at /tmp/ttyPRN1 is kept in /tmp/ttyPRN1.out), and OS print queues =
# CUPS queues POS (-> /tmp/pos-printer.out) and A4 (-> /tmp/a4-printer.out), raw, each job kept whole in its file by the backend
# keep: written here (CUPS's own file: device writes nothing for a raw job, which runs no filter). Idempotent.
# Usage: stubs/printers.sh [stop]
cd "$(dirname "$0")/.."
R=$PWD/stubs/run
mkdir -p "$R"
if [ "$1" = stop ]; then
	for n in prn-serial cupsd; do [ -f "$R/$n.pid" ] && kill -- -"$(cat "$R/$n.pid")" 2>/dev/null && echo "$n stopped"; rm -f "$R/$n.pid"; done
	exit 0
fi
command -v socat >/dev/null && command -v cupsd >/dev/null && command -v lpadmin >/dev/null && command -v lpr >/dev/null ||
	{ apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends socat cups cups-client cups-bsd >/dev/null; }
running() { [ -f "$R/$1.pid" ] && kill -0 "$(cat "$R/$1.pid")" 2>/dev/null; }
if ! running prn-serial; then
	# fd 3 keeps the program's end open, so that socat never sees it closed and reads each job at once
	setsid bash -c 'rm -f /tmp/ttyPRN0 /tmp/ttyPRN1; socat pty,raw,echo=0,link=/tmp/ttyPRN0 pty,raw,echo=0,link=/tmp/ttyPRN1 & s=$!
		for i in $(seq 50); do [ -e /tmp/ttyPRN1 ] && break; sleep 0.1; done; exec 3>/tmp/ttyPRN0; cat /tmp/ttyPRN1 >> /tmp/ttyPRN1.out & wait $s' >> "$R/prn-serial.log" 2>&1 &
	echo $! > "$R/prn-serial.pid"
	echo "serial printer pair started: /tmp/ttyPRN0 -> /tmp/ttyPRN1.out"
fi
printf '#!/bin/sh\n[ $# = 0 ] && { echo "direct keep \\"Unknown\\" \\"File stand-in\\""; exit 0; }\ncat $6 > "${DEVICE_URI#keep:}"\n' > /usr/lib/cups/backend/keep
chmod 700 /usr/lib/cups/backend/keep
if ! pidof cupsd >/dev/null; then
	setsid cupsd -f >> "$R/cupsd.log" 2>&1 &
	echo $! > "$R/cupsd.pid"
	for i in $(seq 50); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.2; done
fi
touch /tmp/pos-printer.out /tmp/a4-printer.out; chmod 666 /tmp/pos-printer.out /tmp/a4-printer.out
lpstat -p POS >/dev/null 2>&1 || lpadmin -p POS -E -v keep:/tmp/pos-printer.out -m raw
lpstat -p A4 >/dev/null 2>&1 || lpadmin -p A4 -E -v keep:/tmp/a4-printer.out -m raw
lpstat -v
