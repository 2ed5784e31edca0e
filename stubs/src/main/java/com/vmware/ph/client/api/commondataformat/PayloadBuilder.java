/* Stand-in for the telemetry client library: collects items into a Payload. */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.util.ArrayList;
import java.util.List;

public class PayloadBuilder {
   private final List<CdfAble> items = new ArrayList<>();

   public PayloadBuilder add(CdfAble item) {
      items.add(item);
      return this;
   }

   public Payload build() {
      return new Payload(items);
   }
}
