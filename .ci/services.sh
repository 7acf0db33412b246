#!/usr/bin/env bash
# Installs and starts the local stand-ins that the tests and the example talk to:
# dynalite (DynamoDB, in memory) on 4567, Debian's redis-server on 6379 and the social networks
# stand-in of stubs/ on 8089, all on 127.0.0.1. "stop" ends what an earlier run started.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN_DIR=/tmp/dna-services
mkdir -p "$RUN_DIR"

if [ "${1:-start}" = stop ]; then
    for service in dynalite redis social-networks; do
        if [ -f "$RUN_DIR/$service.pid" ]; then
            kill "$(cat "$RUN_DIR/$service.pid")" 2>/dev/null || true
            rm -f "$RUN_DIR/$service.pid"
        fi
    done
    exit 0
fi

if ! command -v redis-server >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
fi
if ! npm ls -g --depth=0 dynalite@4.0.0 >/dev/null 2>&1; then
    npm install -g --silent dynalite@4.0.0
fi

listening() {
    (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start() {
    local name=$1 port=$2
    shift 2
    if listening "$port"; then
        echo "$name: already listening on $port"
        return
    fi
    nohup "$@" > "$RUN_DIR/$name.log" 2>&1 &
    echo $! > "$RUN_DIR/$name.pid"
    for _ in $(seq 100); do
        listening "$port" && echo "$name: started on $port" && return
        sleep 0.2
    done
    echo "$name did not start, see $RUN_DIR/$name.log" >&2
    exit 1
}

start redis 6379 redis-server --bind 127.0.0.1 --port 6379 --save '' --appendonly no
start dynalite 4567 dynalite --host 127.0.0.1 --port 4567 --createTableMs 0 --deleteTableMs 0 --updateTableMs 0
start social-networks 8089 node stubs/social-networks.js
