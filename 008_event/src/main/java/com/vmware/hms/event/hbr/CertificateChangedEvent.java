/*
 * Lets handlers read the new certificate from any String-keyed event that implements it.
 */
package com.vmware.hms.event.hbr;

import com.vmware.hms.event.Event;

public interface CertificateChangedEvent extends Event<String> {
   public String getCertificate();
}
