/*
 * Connects to host:port, takes the server's certificate chain and prints one JSON object that
 * summarises the first certificate and says whether the chain validates. run parses the arguments,
 * loads a truststore and fetches the chain. It fills a map through getInfo and then adds a "valid"
 * entry from CertificateValidator. getInfo builds the thumbprint by passing the SHA-256 digest
 * from getFingerprint to formatFingerprint. A validation failure does not stop the output; it only
 * changes the "valid" value.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.security.HmsTrustStoreFactory;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.SslUtil;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

/**
 * Retrieves certificate from hostname:port and computes summary information.
 */
public class GetCertificate extends App {


    /*--------------------------------------------------------
    - Constants
    --------------------------------------------------------*/

    protected static final String []REQUIRED_ARGS = {
        "host",
        "port",
        "truststorepasswd",
        "allowlegacyhashalgo"
    };


    /*--------------------------------------------------------
    - Public
    --------------------------------------------------------*/

    /**
     * Get Service Certificate.
     */
    @Override
    public void run( String[] args ) throws Exception {
        ArgParser argParser = new ArgParser( args, REQUIRED_ARGS );

        // Args
        String host = argParser.getArg( "host" );
        // A non-numeric port throws NumberFormatException before any connection is attempted.
        int port = Integer.parseInt( argParser.getArg( "port" ) );
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
        // including null, means false.
        boolean allowLegacyAlgo = Boolean.parseBoolean( argParser.getArg( "allowlegacyhashalgo" ) );

        // A JVM truststore that contains either CA certificates or
        // a snapshot of a trusted certificate that identifies the
        // target server
        KeyStore trustStore = KeyStoreUtil.loadTruststoreWithJdkCacerts
            (
              HmsTrustStoreFactory.getTrustStoreLocation(),
              argParser.getArg( "truststorepasswd" )
            );

        // Retrieve certificate
        Map<String, String> certInfo = new HashMap<String, String>();
        // The chain is fetched with an empty TrustManager array. Checking it against the loaded
        // truststore happens only in the validation step below.
        X509Certificate[] certChain = SslUtil.getServerCert( host, port, new TrustManager[0] );
        // Only the first certificate of the chain (index 0) is summarised; an empty chain would
        // throw ArrayIndexOutOfBoundsException here.
        getInfo( certInfo, certChain[ 0 ] );

        // Validate
        try {
            CertificateValidator.validate( host, certChain, trustStore, allowLegacyAlgo );
            certInfo.put( "valid", "true" );
        } catch ( Exception e ) {
            System.err.println( "Unable to validate certificate: " + e );
            e.printStackTrace();
            // getSslError may return null, and then the exception's own toString text is used
            // instead.
            String sslError = CertificateValidator.getSslError( e );
            if ( sslError == null ) {
                sslError = e.toString();
            }
            // "valid" holds either the literal "true" or an error description, so any value other
            // than "true" means the chain did not validate.
            certInfo.put( "valid", sslError );
        }

        // Output certInfo
        ObjectMapper mapper = new ObjectMapper();
        // With Jackson's default AUTO_CLOSE_TARGET setting, System.out is closed after the map is
        // written, so this must be the last stdout output.
        mapper.writeValue( System.out, certInfo );
    }


    /**
     * Extract summary information from a certificate.
     *
     * @param certInfo caller initialized Map
     * @param cert raw certificate to extract info from, if null return "N/A".
     */
    public void getInfo( Map<String, String> certInfo, X509Certificate cert )
        throws CertificateEncodingException, NoSuchAlgorithmException {

        // Use "N/A" when no certificate is given
        String subject = "N/A";
        String issuer = "N/A";
        String signature = "N/A";
        String notBefore = "N/A";
        String notAfter = "N/A";

        // With a null certificate all five keys are still written, each as "N/A".
        if ( cert != null ) {
            subject = cert.getSubjectDN().toString();
            issuer = cert.getIssuerDN().toString();

            // The "thumbprint" key holds the colon-separated hex SHA-256 digest of the DER
            // encoding: 32 bytes give 64 hex digits and 31 colons.
            signature = formatFingerprint( getFingerprint( cert ) );

            // Date.toGMTString renders the validity bounds in GMT, whatever the JVM's default time
            // zone is.
            notBefore = cert.getNotBefore().toGMTString();
            notAfter = cert.getNotAfter().toGMTString();
        }

        certInfo.put( "subject", subject );
        certInfo.put( "issuer", issuer );
        certInfo.put( "thumbprint", signature );
        certInfo.put( "notBefore", notBefore );
        certInfo.put( "notAfter", notAfter );
    }


    /**
     * Retrieve the SHA-256 hash of the 'cert'.
     *
     * NOTE:  "SHA-256" is hard-coded.
     *
     * @param cert certificate to retrieve the hash for.
     */
    protected byte[] getFingerprint( X509Certificate cert )
        throws NoSuchAlgorithmException, CertificateEncodingException {

        // Compute the SHA-256 hash of the certificate
        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
        byte[] der = cert.getEncoded();
        md.update( der );
        return md.digest();
    }


    /**
     * Format the specified 'signatureBytes' in typical fingerprint notation.
     *
     * @param signatureBytes Bytes to be used.
     */
    protected String formatFingerprint( byte[] signatureBytes ) {
        // The Formatter writes into its own buffer; the finally block closes it after toString has
        // produced the result.
        Formatter signature = new Formatter();
        try {
            for ( int i = 0; i < signatureBytes.length; i++ ) {
                // %02X prints each byte as two upper-case hex digits and treats negative bytes as
                // unsigned, so {0x0A, (byte) 0xFF, 0x03} becomes "0A:FF:03".
                signature.format( "%02X", signatureBytes[ i ] );
                // No colon follows the last byte, and an empty array yields an empty string.
                if ( i < signatureBytes.length - 1 ) {
                    signature.format( ":" );
                }
            }
            return signature.toString();
        } finally {
            signature.close();
        }
    }


    /**
     * Entry point; exceptions from run are passed to ExceptionHandlerRunnable.withExceptionHandler
     * instead of leaving main directly.
     */
    public static void main( final String[] args ) {
        ExceptionHandlerRunnable.withExceptionHandler( new ExceptionHandlerRunnable () {
            public void run() throws Exception {
                new GetCertificate().run( args );
            }
        } );
    }
}
