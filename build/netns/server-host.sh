#!/bin/sh
# The stand-in server as a second host for a test JVM that already runs in its own network namespace
# (build/netns/bin/java), so that nothing it sends leaves this machine (see README.md): makes
# namespace psjoy-srv-PID, joins it to the caller's namespace by a veth pair (server 10.78.0.1, caller
# 10.78.0.2), and runs `standin.StandInServer [options]` there with its output on stdout. When stdin
# ends (the test closes it, or the test JVM is gone) the server is stopped and the namespace deleted.
# Run as root from the project directory after test-compile: build/netns/server-host.sh [options]
srv=psjoy-srv-$$
ip netns add $srv || exit 1
ip link add psja$$ type veth peer name psjs$$ netns $srv || { ip netns del $srv; exit 1; }
ip -n $srv addr add 10.78.0.1/24 brd + dev psjs$$
ip addr add 10.78.0.2/24 brd + dev psja$$
ip -n $srv link set lo up
ip -n $srv link set psjs$$ up
ip link set psja$$ up
ip netns exec $srv java -cp target/test-classes standin.StandInServer "$@" </dev/null &
server=$!
cat >/dev/null
kill $server
wait $server
ip netns del $srv
