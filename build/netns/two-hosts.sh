#!/bin/sh
# Two hosts on this machine (../shared/GUIDE.md, "Runs and tests that use the network"): the stand-in
# server runs in namespace psjoy-server at 10.77.0.1, the given command in namespace psjoy-app at
# 10.77.0.2, joined by a veth pair; both namespaces are deleted afterwards. Run as root after
# `mvn -B -q test-compile`:
#   build/netns/two-hosts.sh [stand-in server options and image files] -- command [args]
# The command sees PSJOY_SERVER=10.77.0.1 (build/netns/bin/java then runs java as it is, in psjoy-app);
# the app reaches the server only through its settings. The server's output goes to target/standin.log.
set -u
cd "$(dirname "$0")/../.."
server_args=""
while [ $# -gt 0 ] && [ "$1" != "--" ]; do server_args="$server_args '$(printf %s "$1" | sed "s/'/'\\\\''/g")'"; shift; done
[ $# -gt 0 ] && shift
[ $# -gt 0 ] || { echo "usage: $0 [server options] -- command [args]" >&2; exit 2; }

cleanup() {
    [ -n "${server_pid:-}" ] && kill "$server_pid" 2>/dev/null
    ip netns del psjoy-server 2>/dev/null
    ip netns del psjoy-app 2>/dev/null
}
trap cleanup EXIT INT TERM
cleanup
ip netns add psjoy-server && ip netns add psjoy-app || exit 1
ip link add psjoy-s type veth peer name psjoy-a
ip link set psjoy-s netns psjoy-server
ip link set psjoy-a netns psjoy-app
ip -n psjoy-server addr add 10.77.0.1/24 brd + dev psjoy-s
ip -n psjoy-app addr add 10.77.0.2/24 brd + dev psjoy-a
for ns in psjoy-server psjoy-app; do ip -n $ns link set lo up; done
ip -n psjoy-server link set psjoy-s up
ip -n psjoy-app link set psjoy-a up
ip -n psjoy-app route add default via 10.77.0.1

mkdir -p target
eval "ip netns exec psjoy-server java -cp target/test-classes standin.StandInServer $server_args" > target/standin.log 2>&1 &
server_pid=$!
sleep 1
PSJOY_SERVER=10.77.0.1 ip netns exec psjoy-app "$@"
rc=$?
exit $rc
