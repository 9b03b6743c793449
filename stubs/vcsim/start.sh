#!/usr/bin/env bash
# Stand-in for VMware vCenter, over the govmomi simulator: installs what it needs, builds it and
# starts it in the background on https://127.0.0.1:$VCSIM_PORT/sdk, then waits until it answers.
# Started again, it restarts. "start.sh stop" stops it. Arguments other than "stop" go to the
# stand-in (e.g. -alarm "High CPU:DC0_C0_H0:red").
# Settings (environment): VCSIM_PORT (18443), VCSIM_USER (administrator), VCSIM_PASSWORD (vcsim-pass),
# VCSIM_GUEST_USER (root), VCSIM_GUEST_PASSWORD (guest-pass), VCSIM_ALARMS ("NAME:ENTITY:STATUS;...").
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
BUILD="$DIR/build"
BIN="$BUILD/vcsim-standin"
PIDFILE="$BUILD/vcsim.pid"
LOG="$BUILD/vcsim.log"
export VCSIM_PORT="${VCSIM_PORT:-18443}"
GOPATH_DEB=/usr/share/gocode

stop() {
    [ -f "$PIDFILE" ] || return 0
    local pid
    pid="$(cat "$PIDFILE")"
    if kill -0 "$pid" 2>/dev/null && grep -q vcsim-standin "/proc/$pid/cmdline" 2>/dev/null; then
        kill "$pid"
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$PIDFILE"
}

if [ "${1:-}" = "stop" ]; then
    stop
    exit 0
fi

# what it needs: Go and Debian's govmomi (with its simulator)
if ! command -v go >/dev/null || [ ! -d "$GOPATH_DEB/src/github.com/vmware/govmomi/simulator" ]; then
    SUDO=""
    [ "$(id -u)" -ne 0 ] && SUDO="sudo"
    $SUDO apt-get update
    $SUDO apt-get install -y golang-go golang-github-vmware-govmomi-dev
fi

mkdir -p "$BUILD"
[ -n "${HOME:-}" ] || export GOCACHE="${GOCACHE:-$BUILD/go-cache}" # go needs a build cache
(cd "$DIR" && GO111MODULE=off GOPATH="$GOPATH_DEB" go build -o "$BIN" .)

stop
setsid "$BIN" "$@" >"$LOG" 2>&1 < /dev/null &
echo $! > "$PIDFILE"

url="https://127.0.0.1:$VCSIM_PORT/sdk"
answers() {
    if command -v curl >/dev/null; then
        [ "$(curl -sk -o /dev/null -w '%{http_code}' "$url" || true)" != "000" ]
    else
        (exec 3<>"/dev/tcp/127.0.0.1/$VCSIM_PORT") 2>/dev/null
    fi
}
for _ in $(seq 1 120); do
    if answers; then
        echo "vCenter stand-in up at $url (pid $(cat "$PIDFILE"), log $LOG)"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        break
    fi
    sleep 0.5
done
echo "vCenter stand-in did not come up at $url; its log:" >&2
cat "$LOG" >&2
stop
exit 1
