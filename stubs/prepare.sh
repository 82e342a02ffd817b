#!/bin/bash
# Stand-in: prepares this machine to play the hosts the service expects (cloud VMs, storage
# servers, COMPSs runtime) on loopback. Run as root; safe to run again (nothing is started twice).
#   - local account pmes (BES user and VM user), RSA key in PEM form at /home/pmes/.ssh/id_dsa
#   - OpenSSH server on 0.0.0.0:22, so every 127.0.0.N answers as a "VM"
#   - FTP server (Debian python3-pyftpdlib) on 127.0.0.1:2121, user pmes/pmes, root /srv/pmes/ftp
#   - CDMI server stand-in on 127.0.0.1:8091 (storage /srv/pmes/cdmi), gcubestorage folder /srv/pmes/gcube
#   - COMPSs runtime stand-in in /opt/pmes/COMPSs, adaptor client jars in /opt/pmes/adaptors
#   - TEMP_DIR /var/tmp/pmes/tmp and the database /var/tmp/pmes/pmes.db from the shipped schema
set -euo pipefail

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
VMUSER=pmes
VMHOME=/home/$VMUSER
FTP_PORT=2121
CDMI_PORT=8091
LOGDIR=/var/log/pmes
say() { echo "prepare: $*"; }

# True when something accepts TCP connections on host $1 port $2.
listening() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

wait_listening() {
	local i
	for i in $(seq 1 50); do listening "$1" "$2" && return 0; sleep 0.2; done
	echo "prepare: nothing listens on $1:$2 after 10 s" >&2
	return 1
}

if [ "$(id -u)" -ne 0 ]; then echo "prepare: must run as root" >&2; exit 1; fi

# ---- packages ------------------------------------------------------------------------------
PKGS="openssh-server openssh-client python3-pyftpdlib sqlite3 graphviz tar gzip"
missing=""
for p in $PKGS; do
	dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
	say "installing$missing"
	apt-get -o DPkg::Lock::Timeout=600 update -qq
	DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y -qq $missing >/dev/null
fi

# ---- account and key -----------------------------------------------------------------------
if ! id "$VMUSER" >/dev/null 2>&1; then
	say "creating account $VMUSER"
	useradd -m -s /bin/bash "$VMUSER"
fi
# useradd leaves the account locked ('!'), and sshd refuses keys of locked accounts
usermod -p '*' "$VMUSER"
install -d -m 700 -o "$VMUSER" -g "$VMUSER" "$VMHOME/.ssh"
if [ ! -f "$VMHOME/.ssh/id_dsa" ]; then
	say "creating key $VMHOME/.ssh/id_dsa"
	ssh-keygen -q -m PEM -t rsa -b 2048 -N '' -C "$VMUSER@pmes" -f "$VMHOME/.ssh/id_dsa"
fi
PUB="$(cat "$VMHOME/.ssh/id_dsa.pub")"
touch "$VMHOME/.ssh/authorized_keys"
grep -qxF "$PUB" "$VMHOME/.ssh/authorized_keys" || echo "$PUB" >> "$VMHOME/.ssh/authorized_keys"
# Logins between the "VMs" (all this machine) must not stop at a host key question
printf 'Host *\n    StrictHostKeyChecking no\n    UserKnownHostsFile /dev/null\n    LogLevel ERROR\n' > "$VMHOME/.ssh/config"
chown -R "$VMUSER:$VMUSER" "$VMHOME/.ssh"
chmod 600 "$VMHOME/.ssh/id_dsa" "$VMHOME/.ssh/authorized_keys" "$VMHOME/.ssh/config"
chmod 644 "$VMHOME/.ssh/id_dsa.pub"

# ---- directories ---------------------------------------------------------------------------
install -d -m 755 /srv/pmes /var/tmp/pmes /opt/pmes "$LOGDIR"
for d in /srv/pmes/ftp /srv/pmes/cdmi /srv/pmes/gcube; do
	install -d -m 755 -o "$VMUSER" -g "$VMUSER" "$d"
done
# TEMP_DIR: written by the service (root) and, through file://pmes@127.0.0.1 copies, by pmes
install -d -m 777 -o "$VMUSER" -g "$VMUSER" /var/tmp/pmes/tmp

# ---- sshd ----------------------------------------------------------------------------------
SSHD_CONF=/etc/ssh/sshd_config.d/pmes.conf
NEW_CONF="# Stand-in: sshd settings for the loopback \"VMs\" (written by stubs/prepare.sh)
UsePAM no
ListenAddress 0.0.0.0
PubkeyAuthentication yes
PasswordAuthentication no
MaxStartups 200:30:400
MaxSessions 100
# A terminated VM address must stop answering: keys come from a command that refuses the
# addresses listed in /var/lib/pmes/gone (see stubs/connector/sshd-vm-keys.sh)
Match User $VMUSER
    AuthorizedKeysFile none
    AuthorizedKeysCommand /usr/local/sbin/pmes-vm-keys %u
    AuthorizedKeysCommandUser root
"
install -d -m 755 /var/lib/pmes /var/lib/pmes/gone
install -m 755 -o root -g root "$REPO/stubs/connector/sshd-vm-keys.sh" /usr/local/sbin/pmes-vm-keys
changed=no
if [ ! -f "$SSHD_CONF" ] || [ "$(cat "$SSHD_CONF")" != "$(printf '%s' "$NEW_CONF")" ]; then
	printf '%s' "$NEW_CONF" > "$SSHD_CONF"
	changed=yes
fi
mkdir -p /run/sshd
ssh-keygen -A >/dev/null
/usr/sbin/sshd -t
if listening 127.0.0.1 22; then
	if [ "$changed" = yes ] && [ -f /run/sshd.pid ]; then
		say "reloading sshd"
		kill -HUP "$(cat /run/sshd.pid)"
	fi
	say "sshd already listening on port 22"
else
	say "starting sshd"
	/usr/sbin/sshd -E "$LOGDIR/sshd.log"
	wait_listening 127.0.0.1 22
fi

# ---- FTP server ----------------------------------------------------------------------------
if listening 127.0.0.1 $FTP_PORT; then
	say "FTP already listening on 127.0.0.1:$FTP_PORT"
else
	say "starting FTP server on 127.0.0.1:$FTP_PORT"
	# Debian's pyftpdlib belongs to /usr/bin/python3, not to the python3 first on PATH
	nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p $FTP_PORT -w -d /srv/pmes/ftp \
		-u "$VMUSER" -P "$VMUSER" >"$LOGDIR/ftp.log" 2>&1 </dev/null &
	wait_listening 127.0.0.1 $FTP_PORT
fi

# ---- COMPSs runtime stand-in ---------------------------------------------------------------
say "installing COMPSs runtime stand-in into /opt/pmes/COMPSs"
rm -rf /opt/pmes/COMPSs.new
cp -r "$REPO/stubs/compss" /opt/pmes/COMPSs.new
chmod -R a+rX /opt/pmes/COMPSs.new
find /opt/pmes/COMPSs.new/Runtime/scripts -type f -exec chmod 755 {} +
# Per-job COMPSs project/resources files are deployed here by the service, as the VM user
install -d -m 755 -o "$VMUSER" -g "$VMUSER" /opt/pmes/COMPSs.new/Runtime/configuration/xml/projects \
	/opt/pmes/COMPSs.new/Runtime/configuration/xml/resources
rm -rf /opt/pmes/COMPSs
mv /opt/pmes/COMPSs.new /opt/pmes/COMPSs
# The commands the service runs over SSH by name (gengraph ...) must be on the login PATH
for c in runcompss compss_task gengraph; do
	ln -sfn "/opt/pmes/COMPSs/Runtime/scripts/user/$c" "/usr/local/bin/$c"
done

# ---- adaptor client jars (ADAPTORS_CLIENTS_INSTPATH=/opt/pmes/adaptors) -----------------------
install -d -m 755 /opt/pmes/adaptors /opt/pmes/adaptors/CDMI /opt/pmes/adaptors/CYTATO
# The client jars are built here when missing, so one run of this script prepares everything
if [ ! -f "$REPO/stubs/cdmi/target/CDMIClient.jar" ] || [ ! -f "$REPO/stubs/storageclient/target/storageclient.jar" ]; then
	(cd "$REPO" && mvn -B -q install -pl stubs/cdmi,stubs/storageclient -am -DskipTests)
fi
install -m 644 "$REPO/stubs/cdmi/target/CDMIClient.jar" /opt/pmes/adaptors/CDMI/CDMIClient.jar
install -m 644 "$REPO/stubs/storageclient/target/storageclient.jar" /opt/pmes/adaptors/CYTATO/storageclient.jar

# ---- CDMI server stand-in ------------------------------------------------------------------
# Runs from the installed copy, which a rebuild (mvn clean) does not remove under the running server
CDMI_SERVER_JAR=/opt/pmes/adaptors/CDMI/CDMIClient.jar
if listening 127.0.0.1 $CDMI_PORT; then
	say "CDMI server already listening on 127.0.0.1:$CDMI_PORT"
else
	say "starting CDMI server stand-in on 127.0.0.1:$CDMI_PORT"
	nohup java -cp "$CDMI_SERVER_JAR" cdmiclient.server.CDMIServer 127.0.0.1 $CDMI_PORT /srv/pmes/cdmi \
		>"$LOGDIR/cdmi.log" 2>&1 </dev/null &
	wait_listening 127.0.0.1 $CDMI_PORT
fi

# ---- database ------------------------------------------------------------------------------
SCHEMA="$REPO/pmes/src/main/resources/db/schema.sql"
if [ -f /var/tmp/pmes/pmes.db ]; then
	say "database /var/tmp/pmes/pmes.db exists"
else
	say "creating /var/tmp/pmes/pmes.db from $SCHEMA"
	rm -f /var/tmp/pmes/pmes.db.new
	sqlite3 -bail /var/tmp/pmes/pmes.db.new < "$SCHEMA"
	mv /var/tmp/pmes/pmes.db.new /var/tmp/pmes/pmes.db
fi

say "ready"
