#!/bin/bash
# Starts the stand-ins for the hosts myLPFR talks to (see stubs/README.md): pcscd + vpcd, the virtual secure element card,
# the TaxCore server, the vendor's licence and command server and an NTP server (chrony). Installs the Debian packages that are missing and makes the card key,
# certificate and SoftHSM2 token once (under stubs/run). Idempotent. Usage: stubs/start.sh [pcscd] [card] [taxcore] [vendor] [ntp]
set -e
cd "$(dirname "$0")/.."
# the stand-ins run detached: they keep none of the caller's open files (a lock, a pipe)
for fd in $(ls /proc/$$/fd); do [ "$fd" -gt 2 ] && eval "exec $fd>&-" 2>/dev/null || true; done
R=$PWD/stubs/run
PIN=${CARD_PIN:-1234}
UID_=${CARD_UID:-AB12CD34}
TIN=${CARD_TIN:-100000008}
LIB=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$R"
export CARD_PIN=$PIN SOFTHSM2_CONF=$R/softhsm2.conf

need=""
command -v pcscd >/dev/null || need+=" pcscd"
[ -e /usr/lib/pcsc/drivers/serial/libifdvpcd.so ] || need+=" vsmartcard-vpcd"
[ -e $LIB ] || need+=" softhsm2"
command -v pkcs11-tool >/dev/null || need+=" opensc"
command -v chronyd >/dev/null || need+=" chrony"
command -v openssl >/dev/null || need+=" openssl"
if [ -n "$need" ]; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $need >/dev/null
fi

if [ ! -f "$R/card-cert.der" ]; then
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$R/card-key.pem" 2>/dev/null
	openssl pkcs8 -topk8 -nocrypt -in "$R/card-key.pem" -outform DER -out "$R/card-key.der"
	cat > "$R/card-cert.cnf" <<EOF
[req]
distinguished_name = dn
[dn]
[ext]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = clientAuth
1.3.6.1.4.1.49952.1.1.5 = ASN1:UTF8String:http://127.0.0.1:18080
1.3.6.1.4.1.49952.1.1.6 = ASN1:UTF8String:$TIN
EOF
	openssl req -new -x509 -sha256 -days 3650 -key "$R/card-key.pem" -config "$R/card-cert.cnf" -extensions ext -out "$R/card-cert.pem" \
		-subj "/C=RS/ST=Grad Beograd/L=Beograd/street=Bulevar kralja Aleksandra 73/O=Probna Prodavnica doo/OU=Prodavnica 1/emailAddress=prodavnica@example.com/serialNumber=$UID_/CN=$UID_"
	openssl x509 -in "$R/card-cert.pem" -outform DER -out "$R/card-cert.der"
	rm -rf "$R/softhsm-tokens" "$R/card-state.properties"
fi

if [ ! -d "$R/softhsm-tokens" ]; then
	mkdir -p "$R/softhsm-tokens"
	printf 'directories.tokendir = %s/softhsm-tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$R" > "$R/softhsm2.conf"
	softhsm2-util --init-token --free --label TaxCore --pin "$PIN" --so-pin 12345678 >/dev/null
	softhsm2-util --import "$R/card-key.pem" --token TaxCore --label card --id 01 --pin "$PIN" >/dev/null
	pkcs11-tool --module $LIB --token-label TaxCore --login --pin "$PIN" --write-object "$R/card-cert.der" --type cert --id 01 --label card >/dev/null
fi

running() { [ -f "$R/$1.pid" ] && kill -0 "$(cat "$R/$1.pid")" 2>/dev/null; }
start() { # name, command...
	local n=$1; shift
	if running $n; then echo "$n already running (pid $(cat "$R/$n.pid"))"; return; fi
	nohup "$@" >> "$R/$n.log" 2>&1 &
	echo $! > "$R/$n.pid"
	echo "$n started (pid $!, log stubs/run/$n.log)"
}

for part in ${@:-pcscd card taxcore vendor ntp}; do
	case $part in
	pcscd)
		if ! running pcscd && pidof pcscd >/dev/null; then echo "pcscd already running outside stubs"; continue; fi
		start pcscd pcscd -f ;;
	card) start card java stubs/card/VirtualCard.java "$R" ;;
	taxcore) start taxcore java stubs/taxcore/TaxCoreServer.java stubs ;;
	vendor) # the program finds licences.myoffice.rs here through -Djdk.net.hosts.file=stubs/run/hosts
		{ cat /etc/hosts; echo "127.0.0.1 licences.myoffice.rs"; } > "$R/hosts"
		start vendor java stubs/vendor/VendorServer.java stubs ;;
	ntp)
		printf 'port 123\nbindaddress 127.0.0.1\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\nbindcmdaddress /\npidfile %s/chronyd.pid\n' "$R" > "$R/chrony.conf"
		start ntp chronyd -n -x -f "$R/chrony.conf" ;;
	*) echo "unknown part $part"; exit 1 ;;
	esac
done
for i in $(seq 30); do curl -s -o /dev/null http://127.0.0.1:18080/ && break; running taxcore || break; sleep 1; done
echo "PIN $PIN, UID $UID_. Run the program with:"
echo "  JAVA_TOOL_OPTIONS=-Djdk.net.hosts.file=stubs/run/hosts SOFTHSM2_CONF=stubs/run/softhsm2.conf SPRING_CONFIG_ADDITIONAL_LOCATION=file:stubs/stubs.properties ./myLPFR.sh"
