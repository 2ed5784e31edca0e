/* Stand-in for the telemetry client library: uploads payloads now (sendPayload) or buffers items
 * for the next periodic upload (add). */
package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.util.concurrent.Future;

public interface PhClient {
   /**
    * Starts the upload of one payload; the future completes when the service has answered and
    * fails when it refused the upload or could not be reached.
    */
   Future<?> sendPayload(Payload payload, PayloadEnvelope envelope, String uploadId)
         throws PhClientConnectionException;

   /** Buffers the items; they go out with the next periodic upload. */
   void add(CdfAble[] items);
}
