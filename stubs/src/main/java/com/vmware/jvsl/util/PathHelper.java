/* Stand-in for the helper library's datastore path helpers: "[datastore] folder/file" paths split
 * into their parts and built from them (by datastore name, or by datastore reference read through a
 * remote-call client). */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.text.ParseException;
import java.util.Objects;

public final class PathHelper {

   private PathHelper() {
   }

   /** The three parts of a datastore path. */
   public static class PathComponents {
      private String datastoreName;
      private String path;
      private String fileName;

      public String getDatastoreName() {
         return datastoreName;
      }

      public void setDatastoreName(String datastoreName) {
         this.datastoreName = datastoreName;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getFileName() {
         return fileName;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      @Override
      public boolean equals(Object o) {
         if (!(o instanceof PathComponents)) {
            return false;
         }
         final PathComponents other = (PathComponents) o;
         return Objects.equals(datastoreName, other.datastoreName) && Objects.equals(path, other.path)
               && Objects.equals(fileName, other.fileName);
      }

      @Override
      public int hashCode() {
         return Objects.hash(datastoreName, path, fileName);
      }

      @Override
      public String toString() {
         return formatDatastorePath(datastoreName, path, fileName);
      }
   }

   /**
    * "[ds] a/b/c.vmx" -> datastore "ds", path "a/b", file "c.vmx"; without a slash the path is ""
    * and the whole remainder is the file. ParseException when the brackets are missing or out of
    * order, or nothing follows them.
    */
   public static PathComponents splitDatastorePath(String datastorePath) throws ParseException {
      if (datastorePath == null) {
         throw new ParseException("No datastore path", -1);
      }
      final int open = datastorePath.indexOf('[');
      final int close = datastorePath.indexOf(']');
      if (open < 0 || close < 0 || open > close) {
         throw new ParseException("Invalid datastore path format: " + datastorePath, -1);
      }
      final String rest = datastorePath.substring(close + 1).trim();
      if (rest.isEmpty()) {
         throw new ParseException("Invalid datastore path format: path is not specified", -1);
      }
      final PathComponents pc = new PathComponents();
      pc.setDatastoreName(datastorePath.substring(open + 1, close));
      final int slash = rest.lastIndexOf('/');
      if (slash >= 0) {
         pc.setPath(rest.substring(0, slash).trim());
         pc.setFileName(rest.substring(slash + 1).trim());
      } else {
         pc.setPath("");
         pc.setFileName(rest);
      }
      return pc;
   }

   /**
    * "[ds] path/fileName"; without a file name "[ds] path". A leading slash of path is dropped.
    * IllegalArgumentException when the datastore name or the path is null.
    */
   public static String formatDatastorePath(String datastoreName, String path, String fileName) {
      if (datastoreName == null || path == null) {
         throw new IllegalArgumentException("datastore name and path are required");
      }
      String p = path.startsWith("/") ? path.substring(1) : path;
      final StringBuilder sb = new StringBuilder("[").append(datastoreName).append("] ").append(p);
      if (fileName != null && !fileName.isEmpty()) {
         if (!p.isEmpty() && !p.endsWith("/")) {
            sb.append('/');
         }
         sb.append(fileName);
      }
      return sb.toString();
   }

   /** As above, with the datastore's name read from the server behind client. */
   public static String formatDatastorePath(Client client, ManagedObjectReference datastoreRef, String path,
         String fileName) {
      final Datastore datastore = client.createStub(Datastore.class, datastoreRef);
      return formatDatastorePath(datastore.getName(), path, fileName);
   }

   /** As above, for the datastore with this managed object id. */
   public static String formatDatastorePath(Client client, String datastoreMoid, String path, String fileName) {
      return formatDatastorePath(client, new MoRef<>(Datastore.class, datastoreMoid), path, fileName);
   }

   /** Every run of backslashes becomes one slash. */
   public static String backSlashToSlash(String path) {
      return path.replaceAll("\\\\+", "/");
   }
}
