#!/bin/bash
# Debian's Samba (smbd) for the SMB tests, inside the project's network namespace ($NS), listening on eth1's
# 10.77.0.1 with everything it keeps in a temporary folder: a user with a password and a writable share of
# test data. Usage (as root): samba.sh start | stop | props (the settings as -D options for the tests).
set -e
NS=${NS:-homeradio}
SMB_HOST=10.77.0.1
SMB_USER=hrsmb
SMB_PASSWORD=radio-Pass1
SMB_SHARE=music
DIR=/tmp/samba-$NS
CONF=$DIR/smb.conf
cd "$(dirname "$0")/.."

stop() {
    [ -d "$DIR" ] || return 0
    # smbd, and the samba-dcerpcd and rpcd_* helpers that it starts, by their ids
    for pid in $(ip netns pids "$NS" 2>/dev/null); do
        case "$(cat /proc/$pid/comm 2>/dev/null)" in smbd|smbd-*|cleanupd|samba-dcerpcd|rpcd_*) kill "$pid" 2>/dev/null || true;; esac
    done
    rm -rf "$DIR"
}

case "$1" in
start)
    stop
    mkdir -p "$DIR"/{private,lock,state,cache,pid,log,ncalrpc} "$DIR/$SMB_SHARE"/{albums/one,empty,hidden-only}
    printf 'test tone\n' > "$DIR/$SMB_SHARE/albums/one/01 intro.mp3"
    printf 'notes\n' > "$DIR/$SMB_SHARE/albums/readme.txt"
    printf 'x\n' > "$DIR/$SMB_SHARE/albums/.thumbs"
    printf 'x\n' > "$DIR/$SMB_SHARE/hidden-only/.index"
    cat > "$CONF" <<CONF
[global]
    interfaces = $SMB_HOST
    bind interfaces only = yes
    disable netbios = yes
    load printers = no
    printcap name = /dev/null
    server role = standalone server
    passdb backend = tdbsam:$DIR/private/passdb.tdb
    private dir = $DIR/private
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    pid directory = $DIR/pid
    ncalrpc dir = $DIR/ncalrpc
    log file = $DIR/log/log.%m
[$SMB_SHARE]
    path = $DIR/$SMB_SHARE
    read only = no
[other]
    path = $DIR/$SMB_SHARE/empty
    read only = no
[backup$]
    path = $DIR/$SMB_SHARE/empty
[queue]
    path = $DIR
    printable = yes
CONF
    id "$SMB_USER" >/dev/null 2>&1 || useradd -M "$SMB_USER"
    chown -R "$SMB_USER" "$DIR/$SMB_SHARE"
    printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$CONF" -s -a "$SMB_USER" >/dev/null
    ./netns.sh exec smbd -D -s "$CONF"
    for i in $(seq 50); do ./netns.sh exec bash -c "echo > /dev/tcp/$SMB_HOST/445" 2>/dev/null && exit 0; sleep 0.2; done
    echo "smbd did not start; see $DIR/log" >&2
    exit 1
    ;;
stop)
    stop
    ;;
props)
    echo "-Dsmb.host=$SMB_HOST -Dsmb.user=$SMB_USER -Dsmb.password=$SMB_PASSWORD -Dsmb.share=$SMB_SHARE"
    ;;
*)
    echo "usage: $0 start | stop | props" >&2
    exit 2
    ;;
esac
