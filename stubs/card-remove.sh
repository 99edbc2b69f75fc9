#!/bin/bash
# "Pulls" the secure element card out of the virtual reader: stops the card stand-in (stubs/card/VirtualCard.java).
exec "$(dirname "$0")/stop.sh" card
