#!/bin/sh
# Appliance stand-in for the appliance helper's launcher (/opt/vmware/hms/bin/va-util.sh): runs the
# project's va-util (com.vmware.hms.apps.util.App) of the build linked at /opt/vmware/hms/lib, in
# /opt/vmware/hms, with the appliance's key store.
cd /opt/vmware/hms || exit 1
exec java -Djavax.net.ssl.keyStore=/opt/vmware/hms/security/hms-keystore.jks \
   -cp "/opt/vmware/hms/lib/hms.jar:/opt/vmware/hms/lib/lib/*" com.vmware.hms.apps.util.App "$@"
