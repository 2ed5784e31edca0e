/*
 * Builds trust stores and SHA-256 thumbprints from base64-encoded X.509 certificates.
 * keyStoreFromSslTrust starts from a clone of the platform CA keystore cache, adds each given
 * certificate, and wraps any failure as a runtime exception. calcThumbprintFromPem decodes one
 * certificate, hashes its DER encoding, and formats the digest as colon-separated upper-case hex
 * pairs.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.util.ApplicationContextProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

public class SslUtil {

   private static  String SIGNATURE_ALGORITHM = "SHA-256";

   public  static KeyStore keyStoreFromSslTrust(String[] sslTrust) {
      
      KeyStore trustStore;
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         X509Certificate cert;
         int certIndex = 0;
         
         ISslService sslService = ApplicationContextProvider.getBean(ISslService.class);
         trustStore = sslService.getCAKeystoreCache().cloneAsKeystore(); 
         
         
         // add certs from sslTrust
         trustStore.load(null,null);

         // Each string is ASCII base64 of a DER certificate. Entries are stored under the aliases
         // "0", "1" and so on, in array order. A null array throws, and the exception is rethrown
         // through ExceptionsDecorator.
         for(String pem :sslTrust){
            cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(
                    Base64.decodeBase64(pem.getBytes(Charset.forName("ASCII")))));
            
            trustStore.setCertificateEntry(Integer.toString(certIndex++), cert);
         }
      } catch (Exception e) {
         throw ExceptionsDecorator.getRuntimeException(e);
      }
      return trustStore;
      
   } 
	
	public static String calcThumbprintFromPem(String pem)
			throws NoSuchAlgorithmException, CertificateException {

		// For SHA-256 the result has 32 hex pairs joined by 31 colons, 95 characters in all.
		return calcThumbprint(base64ToCert(pem), SIGNATURE_ALGORITHM);
	}

	private static X509Certificate base64ToCert(String pem)
			throws CertificateException {
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(
						//decode base64 data to bytes data (that represents DER encoding of asn1)
						Base64.decodeBase64(pem.getBytes(
								Charset.forName("ASCII")))));
		return cert;
	}

	public static String calcThumbprint(X509Certificate cert, String algorithm)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest messageDigest = MessageDigest
				.getInstance(algorithm);
		byte[] digest = messageDigest
				.digest(cert.getEncoded());
		return byteArrayToThumbprint(digest);
	}

	private static String byteArrayToThumbprint(byte[] digest) {
		StringBuilder thumbprint = new StringBuilder();
		int len = digest.length;
		for (int i = 0; i < len; ++i) {
			// A colon goes before every pair but the first.
			if (i > 0) {
				thumbprint.append(':');
			}
			byte b = digest[i];
			// Masking before the shift stops negative bytes from sign-extending. Byte 0xFF is -1;
			// b & 0xf0 gives 0xF0, shifting right by 4 gives 15, so 'F', and b & 0x0f gives 15
			// again. Bytes {0x0A, 0xFF} become "0A:FF".
			thumbprint.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4));
			thumbprint.append("0123456789ABCDEF".charAt((b & 0x0f)));
		}
		return thumbprint.toString();
	}


}
