#!/bin/sh
# Two hosts on this machine, so that the app's search never leaves it (see README.md, "Start the
# app"): the stand-in server runs in namespace psjoy-server-PID at 10.77.0.1, the given command in
# psjoy-app-PID at 10.77.0.2, joined by a veth pair; both namespaces are deleted afterwards. Run as
# root after `mvn -B -q test-compile`:
#   build/netns/two-hosts.sh [stand-in server options and image files] -- command [args]
# The command sees PSJOY_SERVER=10.77.0.1 (build/netns/bin/java then runs java as it is, in the app's);
# the app finds the server by its own search (or through its settings). The server's output goes to
# target/standin.log.
set -u
cd "$(dirname "$0")/../.."
server_args=""
while [ $# -gt 0 ] && [ "$1" != "--" ]; do server_args="$server_args '$(printf %s "$1" | sed "s/'/'\\\\''/g")'"; shift; done
[ $# -gt 0 ] && shift
[ $# -gt 0 ] || { echo "usage: $0 [server options] -- command [args]" >&2; exit 2; }

srv=psjoy-server-$$ app=psjoy-app-$$
cleanup() {
    [ -n "${server_pid:-}" ] && kill "$server_pid" 2>/dev/null
    ip netns del $srv 2>/dev/null
    ip netns del $app 2>/dev/null
}
trap cleanup EXIT INT TERM
ip netns add $srv && ip netns add $app || exit 1
ip link add psjs$$ netns $srv type veth peer name psja$$ netns $app || exit 1
ip -n $srv addr add 10.77.0.1/24 brd + dev psjs$$
ip -n $app addr add 10.77.0.2/24 brd + dev psja$$
for ns in $srv $app; do ip -n $ns link set lo up; done
ip -n $srv link set psjs$$ up
ip -n $app link set psja$$ up
ip -n $app route add default via 10.77.0.1

mkdir -p target
eval "exec ip netns exec $srv java -cp target/test-classes standin.StandInServer $server_args" > target/standin.log 2>&1 &
server_pid=$!
for i in $(seq 100); do grep -qs '^stand-in server on' target/standin.log && break; sleep 0.2; done
PSJOY_SERVER=10.77.0.1 ip netns exec $app "$@"
rc=$?
exit $rc
