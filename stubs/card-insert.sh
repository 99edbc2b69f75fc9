#!/bin/bash
# "Inserts" the secure element card into the virtual reader: starts the card stand-in (stubs/card/VirtualCard.java).
exec "$(dirname "$0")/start.sh" card
