/*
 * Compares replica group server mapping specs by value: group id, trusted site, the set of
 * servers, and for each server its id, address, port and authentication spec. Each level treats
 * two nulls as equal and one null as unequal before comparing fields, then calls the overload for
 * the next level down. Server arrays are compared as sets, and authentication specs match only
 * when both are the same one of the three known subtypes.
 */
package com.vmware.hms.vmomifacade;

import com.vmware.vim.binding.hbr.replica.AuthCertificateSpec;
import com.vmware.vim.binding.hbr.replica.AuthNoneSpec;
import com.vmware.vim.binding.hbr.replica.AuthPublicKeySpec;
import com.vmware.vim.binding.hbr.replica.AuthSpec;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;

import java.util.Objects;

public class GroupServerMappingSpecUtil {

	   public static boolean equal(GroupServerMappingSpec a, GroupServerMappingSpec b) {
	      if (a == null && b == null) {
	         return true;
	      }

	      if (a != null && b != null) {
	         if (!Objects.equals(a.getGroupId(), b.getGroupId())) {
	            return false;
	         }
	         if (!Objects.equals(a.getTrustedSite(), b.getTrustedSite())) {
	            return false;
	         }

	         GroupServerMappingSpec.ServerSpec[] aServers = a.getServers();
	         GroupServerMappingSpec.ServerSpec[] bServes = b.getServers();

	         // Server lists are compared without regard to order.
	         return equal(aServers, bServes);
	      }

	      return false;
	   }

	   public static boolean equal(GroupServerMappingSpec.ServerSpec[] a, GroupServerMappingSpec.ServerSpec[] b) {
	      if (a == null && b == null) {
	         return true;
	      }

	      if (a != null && b != null) {
	         // Checking inclusion in both directions ignores order and duplicates: [x, x] equals
	         // [x], while [x, y] differs from [x]. Each element is scanned against the whole other
	         // array, so cost grows with the product of the two lengths.
	         return containsAll(a, b) && containsAll(b, a);
	      }

	      return false;
	   }

	   private static boolean containsAll(GroupServerMappingSpec.ServerSpec[] a, GroupServerMappingSpec.ServerSpec[] b) {
	      for (GroupServerMappingSpec.ServerSpec a1 : a) {
	         boolean match = false;

	         for (GroupServerMappingSpec.ServerSpec b1 : b) {
	            // Uses the ServerSpec overload, so a null entry matches only another null entry.
	            if (equal(a1, b1)) {
	               match = true;
	               break;
	            }
	         }

	         if (!match) {
	            return false;
	         }
	      }

	      return true;
	   }

	   public static boolean equal(GroupServerMappingSpec.ServerSpec a, GroupServerMappingSpec.ServerSpec b) {
	      if (a == null && b == null) {
	         return true;
	      }

	      if (a != null && b != null) {
	         if (!Objects.equals(a.getServerId(), b.getServerId())) {
	            return false;
	         }
	         if (!Objects.equals(a.getAddress(), b.getAddress())) {
	            return false;
	         }
	         // Ports are compared with != on the values returned by getPort.
	         if (a.getPort() != b.getPort()) {
	            return false;
	         }

	         AuthSpec aAuth = a.getAuth();
	         AuthSpec bAuth = b.getAuth();

	         return equal(aAuth, bAuth);
	      }

	      return false;
	   }

	   public static boolean equal(AuthSpec a, AuthSpec b) {
	      // Two null auth specs compare equal, as at every other level; a server pair with no auth
	      // on either side is therefore equal.
	      if (a == null && b == null) {
	         return true;
	      }

	      if (a instanceof AuthNoneSpec && b instanceof AuthNoneSpec) {
	         return equal((AuthNoneSpec) a, (AuthNoneSpec) b);
	      }

	      if (a instanceof AuthCertificateSpec && b instanceof AuthCertificateSpec) {
	         return equal((AuthCertificateSpec) a, (AuthCertificateSpec) b);
	      }

	      if (a instanceof AuthPublicKeySpec && b instanceof AuthPublicKeySpec) {
	         return equal((AuthPublicKeySpec) a, (AuthPublicKeySpec) b);
	      }

	      // Reached when the two specs are different subtypes, some other subtype, or only one is
	      // null.
	      return false;
	   }

	   public static boolean equal(AuthNoneSpec a, AuthNoneSpec b) {
	      // Specs with no authentication carry no fields to compare, so any two are equal.
	      return true;
	   }

	   public static boolean equal(AuthCertificateSpec a, AuthCertificateSpec b) {
	      // Certificates are compared with Objects.equals, so two null certificates match.
	      return Objects.equals(a.getCert(), b.getCert());
	   }

	   public static boolean equal(AuthPublicKeySpec a, AuthPublicKeySpec b) {
	      return Objects.equals(a.getPublicKey(), b.getPublicKey());
	   }

}
