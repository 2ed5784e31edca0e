/*
 * Handles certificate change events for VR servers by combining the shared
 * CertificateChangedEventHandler logic with the VR-server variant of HbrServerIdExtractor. The
 * constructor only supplies a logger named after this class.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.VrServerCertificateChangedEvent;

import org.slf4j.LoggerFactory;

public class VrServerCertificateChangedEventHandler
   extends CertificateChangedEventHandler<VrServerCertificateChangedEvent>
   implements AsyncEventHandler<VrServerCertificateChangedEvent>,
              HbrServerIdExtractor.VrServerIdExtractor<VrServerCertificateChangedEvent> {

   public VrServerCertificateChangedEventHandler() {
      super(LoggerFactory.getLogger(VrServerCertificateChangedEventHandler.class));
   }
}
