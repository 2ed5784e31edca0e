#!/usr/bin/env bash
# Install step of the appliance stand-in (the scripts beside this file): puts the appliance's
# programs, its hms service and its files at the paths the code names, on this machine, which plays
# the appliance (run as root, as the tools run on an appliance; .ci/run runs it):
#   HMS_PG_PORT=5432 bash stubs/appliance/install.sh
# It writes a path only where it is absent, but for the stand-in's own programs (written anew) and
# what names this checkout or the site's PostgreSQL: the links /opt/vmware/hms/lib (to this
# checkout's target/: the programs and the service run target/hms.jar with target/lib/*) and
# /opt/vmware/hms/locale, and embedded_db.cfg while it is the stand-in's (it names a database vrmsdb
# on the PostgreSQL the site uses: 127.0.0.1, port HMS_PG_PORT, default 5432, programs in
# HMS_PG_BIN, default the newest /usr/lib/postgresql/*/bin).
# Where /usr/bin/systemctl is there but systemd does not run, the install sets it aside (dpkg-divert,
# as systemctl.distrib) for the stand-in, which hands it every call but those for hms.
set -euo pipefail
SRC=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$SRC/../.." && pwd)
RES=$ROOT/001_hms/src/main/resources
HMS=/opt/vmware/hms
PG_PORT=${HMS_PG_PORT:-5432}
PG_BIN=${HMS_PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)}
STANDIN="appliance stand-in"

absent() { [ ! -e "$1" ] && [ ! -L "$1" ]; }
# put SOURCE TARGET MODE: copies SOURCE to TARGET where TARGET is absent or an earlier stand-in's
put() { if absent "$2" || grep -qi "$STANDIN" "$2"; then mkdir -p "$(dirname "$2")"; cp "$1" "$2"; chmod "$3" "$2"; fi; }
# link TARGET LINK: LINK points at TARGET, where LINK is absent or a link
link() { if absent "$2" || [ -L "$2" ]; then mkdir -p "$(dirname "$2")"; ln -sfn "$1" "$2"; fi; }

id vrms >/dev/null 2>&1 || useradd --system --user-group --no-create-home --home-dir $HMS \
   --shell /usr/sbin/nologin vrms
# va-util runs as vrms (sudo -u vrms): its folders keep the group vrms for what root writes there
for d in conf:2775 security:2770 logs:2775 rrd:2775 bin:755; do
   if absent "$HMS/${d%:*}"; then
      mkdir -p "$HMS/${d%:*}"; chgrp vrms "$HMS/${d%:*}"; chmod "${d#*:}" "$HMS/${d%:*}"
   fi
done
link "$ROOT/target" $HMS/lib
link "$ROOT/001_hms/src/main/locale" $HMS/locale

for f in va-util.sh hms-configtool embedded-db.sh disable-ssh-pass-auth.sh; do
   put "$SRC/$f" $HMS/bin/$f 755
done
put "$SRC/cmd_executor.py" /opt/vmware/share/htdocs/service/hms/cgi/cmd_executor.py 755
put "$SRC/hms" /etc/init.d/hms 755
if [ ! -d /run/systemd/system ] && [ -e /usr/bin/systemctl ] && ! grep -qi "$STANDIN" /usr/bin/systemctl; then
   dpkg-divert --local --rename --divert /usr/bin/systemctl.distrib --add /usr/bin/systemctl
fi
put "$SRC/systemctl" /usr/bin/systemctl 755
link "$(readlink -f "$(command -v keytool)")" /usr/java/default/bin/keytool
absent /etc/ssh/ssh_host_rsa_key && ssh-keygen -q -t rsa -b 2048 -N '' -f /etc/ssh/ssh_host_rsa_key

cfg=$HMS/conf/embedded_db.cfg
if absent $cfg || grep -q "$STANDIN" $cfg; then
   cat > $cfg <<CFG
# $STANDIN: the embedded database, on the PostgreSQL the site uses (written by install.sh)
EMB_DB_INSTANCE='//127.0.0.1:$PG_PORT/vrmsdb'
EMB_DB_USER='vrmsdb'
EMB_DB_PASSWORD='$(openssl rand -hex 16)'
EMB_DB_INSTALL_DIR='$PG_BIN'
CFG
   chmod 640 $cfg
fi

conf=$HMS/conf/hms-configuration.xml
if absent $conf; then
   pw=$(openssl rand -hex 12)
else
   pw=$(sed -n 's#.*<hms-keystore-password>\(.*\)</hms-keystore-password>.*#\1#p' $conf)
fi
ks=$HMS/security/hms-keystore.jks
if absent $ks; then
   keytool -genkeypair -alias jetty -keyalg RSA -keysize 2048 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
      -validity 3650 -storetype JKS -keystore $ks -storepass "$pw" -keypass "$pw" 2>/dev/null
   chmod 640 $ks
fi
ts=$HMS/security/hms-truststore.jks
if absent $ts; then
   keytool -exportcert -alias jetty -keystore $ks -storepass "$pw" -file $HMS/security/hms.cer 2>/dev/null
   keytool -importcert -noprompt -alias hms -file $HMS/security/hms.cer -storetype JKS -keystore $ts \
      -storepass "$pw" 2>/dev/null
   chmod 640 $ts
fi
# the shipped settings, for a freshly deployed appliance: no server uuid nor VC yet
if absent $conf; then
   sed -e "s#<\(hms-keystore-password\|hms-truststore-password\)>[^<]*<#<\1>$pw<#" \
      -e 's#<\(hms-server-uuid\|hms-localvc-address\)>[^<]*<#<\1><#' \
      -e "s#<hms-sa-file>[^<]*<#<hms-sa-file>$HMS/security/.sa<#" \
      -e "s#<\([a-z]*locale-dir\)>001_hms/src/main/locale#<\1>$HMS/locale#" \
      -e "s#</config>#   <vcextension-config-file>$HMS/conf/extension.xml</vcextension-config-file>\n</config>#" \
      $RES/hms-configuration.xml > $conf
   chmod 640 $conf
fi
put "$RES/extension-template.xml" $HMS/conf/extension-template.xml 644
if absent $HMS/conf/config.lock; then
   printf '0\n\n' > $HMS/conf/config.lock
   chown vrms:vrms $HMS/conf/config.lock
fi
