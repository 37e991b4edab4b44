#!/bin/bash
# Starts Debian's Janus (VideoRoom over WebSockets on 127.0.0.1:8188, the meetings' SFU) with this
# folder's config, installing it first where it is missing; returns once it listens.
dir=$(cd "$(dirname "$0")" && pwd)
if ! command -v janus >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq janus >/dev/null || exit 1
fi
(exec 3<>/dev/tcp/127.0.0.1/8188) 2>/dev/null && exit 0
log=${JANUS_LOG:-/tmp/janus.log}
: >"$log"
nohup janus -C "$dir/janus.jcfg" -F "$dir" --disable-colors --log-stdout >"$log" 2>&1 &
for _ in $(seq 100); do
  grep -q "Websockets server started" "$log" && exit 0
  sleep 0.2
done
echo "janus did not start, see $log" >&2; exit 1
