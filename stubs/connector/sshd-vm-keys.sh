#!/bin/sh
# Stand-in: sshd AuthorizedKeysCommand for the loopback "VMs" (installed by stubs/prepare.sh as
# /usr/local/sbin/pmes-vm-keys, run by sshd as root with the user name: pmes-vm-keys USER).
# Every 127.0.0.N address answers as a VM, except one that localcloud.LoopbackConnector terminated:
# it leaves the file /var/lib/pmes/gone/<address>, and then no key is offered, so logins there fail.
# The address the client connected to is the local end of the TCP connection held by our parent
# (the sshd process that authenticates this connection).
user="$1"
inodes=$(for fd in /proc/$PPID/fd/*; do readlink "$fd"; done 2>/dev/null | sed -n 's/^socket:\[\([0-9]*\)\]$/\1/p')
laddr=$(for i in $inodes; do
	awk -v ino="$i" '
	function byte(h, p) { return (index("0123456789ABCDEF", substr(h, p, 1)) - 1) * 16 + index("0123456789ABCDEF", substr(h, p + 1, 1)) - 1 }
	$10 == ino && $2 ~ /:0016$/ {
		h = toupper(substr($2, 1, 8))
		printf "%d.%d.%d.%d\n", byte(h, 7), byte(h, 5), byte(h, 3), byte(h, 1)
	}' /proc/net/tcp
done | head -n 1)
if [ -n "$laddr" ] && [ -e "/var/lib/pmes/gone/$laddr" ]; then
	exit 0
fi
exec cat "/home/$user/.ssh/authorized_keys"
