package com.vmware.hms.eventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventLogPartsTest {

   @Test
   void longEventIsStoredInPartsAndReadBackWhole() throws Exception {
      StringBuilder sb = new StringBuilder();
      while (sb.length() < 2 * AbstractEventLog.MAX_VARCHAR_LEN + 10) {
         sb.append("\u00e9v\u00e9nement-");
      }
      String event = sb.toString();
      OutgoingEventLogEntity log = new OutgoingEventLogEntity("src", 1L, "site-b", "type", 5L, event);

      assertEquals(event, log.getEvent());
      List<OutgoingEventLogPartEntity> parts = log.getParts();
      assertEquals(log.getPartsCount(), parts.size());
      assertEquals(true, log.getPartsCount() >= 2);
      // The first chunk stays on the log itself; each chunk fits the column in UTF-8 bytes.
      assertEquals(true, log.getPart().getBytes(StandardCharsets.UTF_8).length <= AbstractEventLog.MAX_VARCHAR_LEN);

      // A copy that holds only the stored columns joins the parts in index order.
      java.lang.reflect.Field whole = AbstractEventLog.class.getDeclaredField("wholeEvent");
      whole.setAccessible(true);
      whole.set(log, null);
      assertEquals(event, log.getEvent());
   }
}
