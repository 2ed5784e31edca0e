/*
 * Pins SSH host key checking to a single expected key. Both constructors pass one host/port entry,
 * an algorithm name and the raw key bytes through init into an in-memory KnownHosts database.
 * verifyServerHostKey then accepts a server only when that database reports the offered key as
 * matching.
 */
package com.vmware.hms.config.ssh;

import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import com.vmware.hms.config.error.VrConfigException;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class SingleHostVerifier implements ServerHostKeyVerifier {
   protected final KnownHosts knownHosts = new KnownHosts();

   //hostKey: the algorithm name, a space, then the base64 encoded key
   public SingleHostVerifier(String hostAndPort, String hostKey) {
      // A limit of 2 splits only at the first space, so "ssh-rsa AAAA" gives ["ssh-rsa", "AAAA"],
      // and the second term is decoded from base64 into key bytes.
      String[] terms = hostKey.split(" ", 2);
      init(hostAndPort, terms[0], Base64.decodeBase64(terms[1]));
   }

   public SingleHostVerifier(String hostAndPort, String serverHostKeyAlgorithm, byte[] serverHostKey) {
      init(hostAndPort, serverHostKeyAlgorithm, serverHostKey);
   }

   protected final void init(String hostAndPort, String serverHostKeyAlgorithm, byte[] serverHostKey) {
      try {
         this.knownHosts.addHostkey(new String[]{hostAndPort}, serverHostKeyAlgorithm, serverHostKey);
      } catch (IOException ex) {
         throw new VrConfigException("Could not initialize known hosts database.", ex,
               "com.vmware.vr.config.general_failure", null);
      }
   }

   public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
      int result = knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
      // Any other result, such as an unknown host or a changed key, rejects the connection.
      return result == KnownHosts.HOSTKEY_IS_OK;
   }

}
