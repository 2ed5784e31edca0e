/* Stand-in for the telemetry client library: the items of one upload, in the order added. */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Payload {
   private final List<CdfAble> items;

   public Payload(List<? extends CdfAble> items) {
      this.items = Collections.unmodifiableList(new ArrayList<>(items));
   }

   public List<CdfAble> getItems() {
      return items;
   }
}
