/*
 * Checks how SupportBundleData.extractSupportBundleData turns an HmsSupportBundleInfo into a map
 * of named fields. The nested HbrSupportBundleInfo entries become a list of smaller maps under
 * "hbrBundles". A nested entry that holds a bundle gives its key and size. An entry that holds
 * only an exception gives just its error text.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.hms.DiagnosticsManager.HbrSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.HmsSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.SupportBundleInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The bundle data that generatesupportbundle and listsupportbundles print. */
public class SupportBundleDataTest {

   @Test
   public void serverBundleCarriesItsReplicationServerBundlesAndErrors() {
      // One Calendar serves both levels because the assertions never read the creation time.
      final Calendar created = Calendar.getInstance();
      final HbrSupportBundleInfo ok = new HbrSupportBundleInfo(null, null,
            new SupportBundleInfo("hbr-1", created, 2048L, "md5-hbr"));
      // Only the exception is set here, so this is a failed entry with no SupportBundleInfo to
      // read key, size or md5 from.
      final HbrSupportBundleInfo failed = new HbrSupportBundleInfo(null, new IllegalStateException("unreachable"), null);
      final HmsSupportBundleInfo bundle = new HmsSupportBundleInfo("hms-1", created, 4096L, "md5-hms",
            new HbrSupportBundleInfo[] { ok, failed }, null);

      // The top-level bundle carries two nested entries in array order, one good and one failed,
      // and the list keeps that order.
      final Map<String, Object> data = SupportBundleData.extractSupportBundleData(bundle);

      assertEquals("hms-1", data.get("key"));
      // At the top level the size stays a Long, so it is compared with 4096L rather than a string.
      assertEquals(4096L, data.get("size"));
      assertEquals("md5-hms", data.get("md5"));
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> hbr = (List<Map<String, Object>>) data.get("hbrBundles");
      assertEquals(2, hbr.size());
      assertEquals("hbr-1", hbr.get(0).get("key"));
      // The nested size comes back as the string "2048", not a Long, so the two levels format size
      // differently.
      assertEquals("2048", hbr.get(0).get("size"));
      assertTrue(((String) hbr.get(1).get("error")).contains("unreachable"));
      // A size of 1 proves that the failed entry's map holds the error key alone, with no key,
      // size or md5 entries.
      assertEquals(1, hbr.get(1).size());
   }

   @Test
   public void bundleWithoutReplicationServerBundlesHasAnEmptyList() {
      final Map<String, Object> data = SupportBundleData.extractSupportBundleData(
            new HmsSupportBundleInfo("hms-2", Calendar.getInstance(), 1L, "m", null, null));

      // A null array of nested bundles still yields a present, empty list rather than a missing
      // key, or the cast and size call would throw.
      assertEquals(0, ((List<?>) data.get("hbrBundles")).size());
   }
}
