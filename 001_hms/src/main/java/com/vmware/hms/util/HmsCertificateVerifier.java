/*
 * Keeps an in-memory set of peer X.509 certificates that can be added, removed, swapped and
 * queried from several threads. A single ReentrantLock guards every access to the HashSet, which
 * has no synchronization of its own. Membership depends on X509Certificate.equals.
 */
package com.vmware.hms.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public final class HmsCertificateVerifier {
   private final static Logger logger = LoggerFactory.getLogger(HmsCertificateVerifier.class);
   private final Set<X509Certificate> trustStore;
   private final Lock lock;

   public HmsCertificateVerifier() {
      trustStore = new HashSet<>();
      lock = new ReentrantLock();
   }

   /**
    * A null certificate is silently ignored; adding an equal certificate twice leaves a single
    * entry.
    */
   public void addPeerCertificate(final X509Certificate cert) throws CertificateException {
      if (cert != null) {
         try {
            lock.lock();
            trustStore.add(cert);
         } finally {
            lock.unlock();
         }
      }
   }

   public void delPeerCertificate(final X509Certificate cert) {
      if (cert != null) {
         try {
            lock.lock();
            trustStore.remove(cert);
         } finally {
            lock.unlock();
         }
      }
   }

   /**
    * Unlike add and delete, this rejects nulls. Removal and insertion happen under one lock hold,
    * so no other thread sees the set with neither certificate in it.
    */
   public void swapPeerCertificate(final X509Certificate newCert, final X509Certificate oldCert) {
      if (newCert == null || oldCert == null) {
         logger.error("Illegal Argument Exception");
         throw new IllegalArgumentException("Arguments cannot be null");
      }

      try {
         lock.lock();
         trustStore.remove(oldCert);
         trustStore.add(newCert);
      } finally {
         lock.unlock();
      }
   }

   public boolean isPeerCertificate(final X509Certificate cert) {
      boolean result = false;
      if (cert != null) {
         lock.lock();
         try {
            // A linear scan with equals, so the answer depends only on equals and never on the
            // certificates' hash codes.
            for (X509Certificate c : trustStore) {
               if (c.equals(cert)) {
                  result = true;
                  break;
               }
            }
         } finally {
            lock.unlock();
         }
      }

      return result;
   }
}
