/*
 * Loads the appliance configuration and prints the appliance version, its certificate in PEM form
 * and every configuration setting to standard output. getConfig runs first, before the version,
 * certificate and settings are read from vrConfig.
 */
package com.vmware.hms.config.cli.command;

import com.vmware.hms.config.helper.CertificateHelper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetConfig extends CommandBase {

   @Override
   public String getName() {
      return "getconfig";
   }

   @Override
   protected void run() throws Exception {

      vrConfig.getConfig();

      System.out.println("vSphere Replication Appliance " + vrConfig.getApplianceVersion());

      X509Certificate cert = vrConfig.getApplianceCertificate();
      System.out.println("\nAppliance certificate: ");
      System.out.println(CertificateHelper.toPEM(cert));

      Map<String, String> settings = vrConfig.getVrConfig().getOriginalSettings();
      List<String> sortedSettings = new ArrayList<String>();
      for (Map.Entry<String, String> setting : settings.entrySet()) {
         sortedSettings.add(setting.getKey() + "=" + setting.getValue());
      }
      // Sorting the "key=value" strings orders the settings by key text, so the output does not
      // depend on the map's iteration order.
      Collections.sort(sortedSettings);

      System.out.println("Configuration settings:");
      for(String setting:sortedSettings){
         System.out.println(setting);
      }
   }
}
