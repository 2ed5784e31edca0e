#!/bin/sh
# Appliance stand-in for the appliance's script that turns SSH password logins off
# (/opt/vmware/hms/bin/disable-ssh-pass-auth.sh): it sets "PasswordAuthentication no" in the SSH
# server configuration of the appliance stand-in's own folder (/opt/vmware/etc/ssh/sshd_config),
# never in this machine's /etc/ssh.
f=/opt/vmware/etc/ssh/sshd_config
mkdir -p "${f%/*}" && touch "$f" || exit 1
if grep -q '^#\?PasswordAuthentication' "$f"; then
   sed -i 's/^#\?PasswordAuthentication.*/PasswordAuthentication no/' "$f"
else
   echo 'PasswordAuthentication no' >> "$f"
fi
