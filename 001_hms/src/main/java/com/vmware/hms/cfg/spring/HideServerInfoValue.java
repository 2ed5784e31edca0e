/*
 * Tomcat error valve whose error pages omit the report and server information.
 */
package com.vmware.hms.cfg.spring;

import org.apache.catalina.valves.ErrorReportValve;

public class HideServerInfoValue extends ErrorReportValve {
    public HideServerInfoValue() {
        setShowReport(false);
        setShowServerInfo(false);
    }
}
