/*
 * Handles broker-manager certificate-change events asynchronously through the shared
 * certificate-change logic, taking the server id from the broker-manager id extractor it mixes in.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.BrokerManagerCertificateChangedEvent;

import org.slf4j.LoggerFactory;

public class BrokerManagerCertificateChangedEventHandler
   extends CertificateChangedEventHandler<BrokerManagerCertificateChangedEvent>
   implements AsyncEventHandler<BrokerManagerCertificateChangedEvent>, HbrServerIdExtractor.BrokerManagerIdExtractor<BrokerManagerCertificateChangedEvent>
{
   public BrokerManagerCertificateChangedEventHandler(){
      // The base class writes all its log lines through this class-bound logger.
      super(LoggerFactory.getLogger(BrokerManagerCertificateChangedEventHandler.class));
   }
}
