#!/bin/bash
# Stops the stand-in servers that stubs/start.sh started (pids in $STUBS_PIDFILE, default /tmp/eon-stubs.pids).
PIDFILE=${STUBS_PIDFILE:-/tmp/eon-stubs.pids}
[ -f "$PIDFILE" ] && kill $(cat "$PIDFILE") 2>/dev/null
rm -f "$PIDFILE"
exit 0
