#!/bin/sh
# Starts myLPFR from its install folder (config/, lib/ and the optional bundled jre/ lie beside this script)
cd "$(dirname "$0")" || exit 1
JAVA=java
[ -x jre/bin/java ] && JAVA=./jre/bin/java
exec "$JAVA" --add-modules jdk.crypto.cryptoki \
	--add-exports java.base/sun.security.x509=ALL-UNNAMED \
	--add-exports jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
	--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	--add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	--add-opens jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
	-jar lib/myLPFR.jar "$@"
