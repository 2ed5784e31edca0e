/*
 * Supplies, as a Spring singleton, the SHA-256 thumbprint of the certificate stored under
 * SslHelperFactory.KEYSTORE_ALIAS in the injected hmsKeyStore bean.
 */
package com.vmware.hms.security;

import com.vmware.jvsl.util.SslUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.annotation.Resource;

import org.springframework.beans.factory.FactoryBean;

public class HmsThumbprintFactory
   implements
      FactoryBean<String>
{
   @Resource(name = "hmsKeyStore")
   KeyStore hmsKeyStore;

   private String hmsThumbprint;

   @Override
   public String getObject() throws KeyStoreException, CertificateEncodingException,
      NoSuchAlgorithmException
   {
      // Computed on the first getObject call and reused afterwards, so later changes to the key
      // store are not reflected in the returned value.
      if (hmsThumbprint == null) {
         final Certificate cert = hmsKeyStore.getCertificate(SslHelperFactory.KEYSTORE_ALIAS);
         hmsThumbprint = SslUtil.calcThumbprint(cert, "SHA-256");
      }

      return hmsThumbprint;
   }

   @Override
   public Class<?> getObjectType()
   {
      return String.class;
   }

   @Override
   public boolean isSingleton()
   {
      return true;
   }

}
