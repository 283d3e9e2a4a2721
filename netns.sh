#!/bin/bash
# The project's network namespace: every run that starts the app, its UPnP router or a stand-in runs in it,
# so nothing reaches a real network. Usage (as root): netns.sh up | down | exec CMD...
# Inside: eth0 (the app's side, 10.77.0.2) and eth1 (the stand-ins' side, 10.77.0.1), a veth pair, with
# multicast routed over eth0; /etc/netns/$NS/hosts maps the hosts that the code names to the stand-ins'
# addresses on eth1.
set -e
NS=${NS:-homeradio}
APP_IP=10.77.0.2
HOST_IP=10.77.0.1
# The hosts that the code names, each with an address of its own on eth1 (its stand-in binds it)
HOSTS="10.77.0.10=stream-uk1.radioparadise.com 10.77.0.11=ws.audioscrobbler.com 10.77.0.12=www.googleapis.com"

case "$1" in
up)
    ip netns list | grep -qw "$NS" && exit 0
    ip netns add "$NS"
    ip netns exec "$NS" ip link add eth0 type veth peer name eth1
    ip netns exec "$NS" ip addr add $APP_IP/24 dev eth0
    ip netns exec "$NS" ip addr add $HOST_IP/24 dev eth1
    for h in $HOSTS; do ip netns exec "$NS" ip addr add ${h%%=*}/24 dev eth1; done
    ip netns exec "$NS" ip link set eth0 up
    ip netns exec "$NS" ip link set eth1 up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" ip route add 239.0.0.0/8 dev eth0
    # multicast crossing the veth pair comes from an address of this namespace: accept it (SSDP NOTIFY)
    ip netns exec "$NS" sysctl -qw net.ipv4.conf.all.accept_local=1
    mkdir -p /etc/netns/"$NS"
    { echo "127.0.0.1 localhost"; echo "$APP_IP $(hostname)"; for h in $HOSTS; do echo "${h%%=*} ${h#*=}"; done; } \
        > /etc/netns/"$NS"/hosts
    ;;
down)
    ip netns pids "$NS" 2>/dev/null | xargs -r kill 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    rm -rf /etc/netns/"$NS"
    ;;
exec)
    shift
    exec ip netns exec "$NS" "$@"
    ;;
*)
    echo "usage: $0 up | down | exec CMD..." >&2
    exit 2
    ;;
esac
