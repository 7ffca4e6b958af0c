#!/bin/bash
# Starts the stand-in servers in the background (peer.py, alias_service.py, crash_reports.py on
# 127.0.0.1), waits until each port answers and writes their pids to $STUBS_PIDFILE
# (default /tmp/eon-stubs.pids). Stop them with stubs/stop.sh
# Their output goes to $STUBS_LOGDIR (default /tmp)/eon-NAME.log. The peer and the alias service
# need Debian's python3-cryptography, hence /usr/bin/python3 unless $PYTHON says otherwise.
set -e
cd "$(dirname "$0")"
PY=${PYTHON:-/usr/bin/python3}
PIDFILE=${STUBS_PIDFILE:-/tmp/eon-stubs.pids}
LOGDIR=${STUBS_LOGDIR:-/tmp}
STUBS="peer.py:9443 alias_service.py:8888 crash_reports.py:8081"
for s in $STUBS; do
    if (exec 3<>/dev/tcp/127.0.0.1/${s##*:}) 2>/dev/null; then
        echo "port ${s##*:} is already in use (stubs still running?)" >&2
        exit 1
    fi
done
: > "$PIDFILE"
for s in $STUBS; do
    name=${s%%:*} port=${s##*:} log="$LOGDIR/eon-${s%%.py*}.log"
    "$PY" "$name" > "$log" 2>&1 &
    pid=$!
    echo $pid >> "$PIDFILE"
    for i in $(seq 50); do
        kill -0 $pid 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
        sleep 0.2
    done
    echo "$name did not answer on port $port, see $log:" >&2
    cat "$log" >&2
    exit 1
done
