/* Stand-in for the remote-call runtime's thumbprint verifier that names its digest algorithm
 * (e.g. "SHA-256"); plain verifiers are asked with SHA-1 and then SHA-256 thumbprints. */
package com.vmware.vim.vmomi.client.http;

public interface ThumbprintVerifierExt extends ThumbprintVerifier {
   String getDigestAlgorithm();
}
