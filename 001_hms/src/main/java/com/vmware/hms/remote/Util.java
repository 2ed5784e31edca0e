/*
 * Static helpers for remote connection settings. They supply the default HMS port 8043 and HBR
 * port 8123 when no port is given, and build "host:port" thumbprint keys. URIs are parsed or built
 * with syntax errors turned into InvalidArgument. A further check tells whether a site still has
 * configured primary or secondary groups.
 */
package com.vmware.hms.remote;

import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.transaction.annotation.Transactional;

public class Util {

   public static final int DEFAULT_HMS_PORT = 8043;
   public static final int DEFAULT_HBR_PORT = 8123;

   public static String formatThumbprintKey(final String ip, final int port) {
      // For host "hostA" and port 443 this yields "hostA:443".
      return String.format("%1$s:%2$d", ip, port); //$NON-NLS-1$
   }

   public static int getHbrPort(final Integer hbrPort) {

      // Only null falls back to 8123; zero or negative values are returned as they are, unlike
      // SiteManagerInt.getVcPort.
      return hbrPort != null ? hbrPort : DEFAULT_HBR_PORT;
   }

   public static ExtURI parseUri(final ConnectionParams connParams) {

      return parseUri(connParams.getUri());
   }

   public static ExtURI parseUri(final String uri) {
      try {
         return new ExtURI(uri);
      } catch (final URISyntaxException e) {
         // Any syntax error becomes InvalidArgument naming "ConnectionParams.uri", even when the
         // string did not come from ConnectionParams.
         throw new InvalidArgument("ConnectionParams.uri"); //$NON-NLS-1$
      }
   }

   public static URI makeUri(final String host, final int port) {
      try {
         // Builds an https URI with host and port only, with no user info, path, query or
         // fragment.
         return new URI("https", null, host, port, null, null, null); //$NON-NLS-1$
      } catch (final URISyntaxException e) {
         throw new InvalidArgument();
      }
   }

   public static int getHmsPort(final Integer hmsPort) {

      // Only null falls back to 8043.
      return hmsPort != null ? hmsPort : DEFAULT_HMS_PORT;
   }

   @Transactional(readOnly = true)
   public static boolean siteContainsLiveGroups(final PrimaryGroupRepository primaryGroupRepository,
         final SecondaryGroupRepository secondaryGroupRepository, final String siteMoId) {

      // Both repositories are always queried; the site counts as live if it has configured groups
      // in either role.
      final boolean haveConfiguredGroupsAsPrimary = primaryGroupRepository.haveConfiguredGroupsForSite(siteMoId);
      final boolean haveConfiguredGroupsAsSecondary = secondaryGroupRepository.haveConfiguredGroupsForSite(siteMoId);
      if (haveConfiguredGroupsAsPrimary || haveConfiguredGroupsAsSecondary) {
         return true;
      }
      return false;
   }

   /**
    * Private so the class is used only through its static members.
    */
   private Util() {
      super();
   }
}
