/*
 * Formats datastore path strings from a datastore name, path and file name, builds the datacenter
 * folder path used for the HTTP file API, splits paths into directory and file name, and checks
 * lengths. The Datastore and view overloads first fetch the name from the server and then call the
 * string version. splitDatastorePath breaks a datastore path string back into its name, path and
 * file name.
 */
package com.vmware.hms.util;

import com.vmware.hms.HmsException;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.DatastoreFile;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreNotFound;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.util.StringUtils;

@Deprecated
public class PathHelper {
   /**
    * validatePathLength and validateFileNameLength check against these same values, and a length
    * equal to the limit passes.
    */
   public static final int MAX_ALLOWED_PATH_LEN = 1880;
   public static final int MAX_ALLOWED_FILENAME_LEN = 122;

   /**
    * No separator goes between the bracketed name and the path; one is added before fileName only
    * if the result doesn't already end with it. For example ds1, /vm, a.vmx gives [ds1]/vm/a.vmx,
    * and ds1, vm/, a.vmx gives [ds1]vm/a.vmx; a null or empty fileName leaves just [ds1]/vm.
    */
   public static String formatDatastorePath(String datastoreName, String path, String fileName) {
      if (datastoreName != null && path != null) {
         String result = "[" + datastoreName + "]" + path;
         if (fileName != null && fileName.length() != 0) {
            if (!result.endsWith("/")) {
               result = result + "/";
            }

            result = result + fileName;
         }

         return result;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public static String formatDatastorePath(Datastore datastore, String path, String fileName) throws HmsException {
      if (datastore != null && path != null) {
         String datastoreName;
         try {
            datastoreName = datastore.getName();
         } catch (Exception e) {
            // The fault is unpacked first, so a ManagedObjectNotFound wrapped in another exception
            // still becomes DatastoreNotFound; every other failure becomes an HmsException that
            // keeps the original cause.
            Exception unpacked = FaultFactory.unpackFault(e);
            if (unpacked instanceof ManagedObjectNotFound) {
               throw new DatastoreNotFound(unpacked.getMessage(), datastore._getRef().getValue());
            }

            throw new HmsException("Can not get name of datastore:" + datastore._getRef().getValue(), e);
         }

         return formatDatastorePath(datastoreName, path, fileName);
      } else {
         throw new IllegalArgumentException();
      }
   }

   public static String formatDatastorePath(VcServerView vcView, ManagedObjectReference datastoreRef, String path, String fileName) throws HmsException {
      Datastore datastore = (Datastore)vcView.createStub(Datastore.class, datastoreRef);
      return formatDatastorePath(datastore, path, fileName);
   }

   public static String formatDatastorePath(VcServerView vcView, String datastoreMoid, String path, String fileName) throws HmsException {
      // The MoRef is built from the type and id only, without a server GUID.
      return formatDatastorePath(vcView, new MoRef(Datastore.class, datastoreMoid), path, fileName);
   }

   public static DatastoreFile formatDatastorePathForHttpApi(VcServerView vcView, DatastorePath datastoreFilePath) {
      ManagedObjectReference datastoreRef = datastoreFilePath.getDatastore();
      Datastore datastore = (Datastore)vcView.createStub(Datastore.class, datastoreRef);

      String datastoreName;
      String datacenterPath;
      try {
         datastoreName = datastore.getName();
         ManagedObjectReference moRef = ManagedEntityHelper.getDatacenter(vcView, datastoreRef);
         List<String> datacenterPathComponents = new ArrayList();

         // Walks up from the datacenter and adds an entity's name only if it has a parent, so the
         // parentless root is left out. For example, datacenter DC in folder F under the root
         // gives the list DC, F, which is reversed and joined as F/DC.
         while(moRef != null) {
            ManagedEntity me = (ManagedEntity)vcView.createStub(ManagedEntity.class, moRef);
            String name = me.getName();
            moRef = me.getParent();
            if (moRef != null) {
               datacenterPathComponents.add(name);
            }
         }

         Collections.reverse(datacenterPathComponents);
         datacenterPath = StringUtils.collectionToDelimitedString(datacenterPathComponents, "/");
      } catch (Exception ee) {
         throw FaultFactory.newHmsRuntimeFault("Failed to retrieve datacenter path to datastore with managed object id " + datastoreFilePath.getDatastore().getValue() + ".", ee);
      }

      // The path and file name are joined with one separator even if the path already ends with
      // one.
      String filePath = datastoreFilePath.getPath() + "/" + datastoreFilePath.getFileName();
      return new DatastoreFile(filePath, datacenterPath, datastoreName);
   }

   public static String getFileName(String filePath) {
      // Null or empty input throws IllegalArgumentException. The split is at the last character
      // with code 47: if there is none, the whole string is the name, and if it is the last
      // character, the name is empty.
      if (filePath != null && filePath.length() != 0) {
         int lastSlashPos = filePath.lastIndexOf(47);
         if (-1 == lastSlashPos) {
            return filePath;
         } else {
            return lastSlashPos + 1 < filePath.length() ? filePath.substring(lastSlashPos + 1, filePath.length()) : "";
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   public static String getPath(String filePath) {
      if (filePath != null && filePath.length() != 0) {
         // With no code-47 character the path is empty; if the only match is at index 0 the path
         // is "/", and otherwise it is everything before the last match, without that match.
         int lastSlashPos = filePath.lastIndexOf(47);
         if (lastSlashPos == -1) {
            return "";
         } else {
            return lastSlashPos == 0 ? "/" : filePath.substring(0, lastSlashPos);
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * The first character with code 91 has to come before the first with code 93, and the trimmed
    * remainder after the latter must not be empty; otherwise a ParseException with offset -1 is
    * thrown. A null strPath throws NullPointerException.
    */
   public static PathHelper.PathComponents splitDatastorePath(String strPath) throws ParseException {
      int dsStartPos = strPath.indexOf(91);
      if (-1 == dsStartPos) {
         throw new ParseException("Invalid datastore path format", -1);
      } else {
         int dsEndPos = strPath.indexOf(93);
         if (-1 == dsEndPos) {
            throw new ParseException("Invalid datastore path format", -1);
         } else if (dsStartPos > dsEndPos) {
            throw new ParseException("Invalid datastore path format", -1);
         } else {
            String path = strPath.substring(dsEndPos + 1).trim();
            if (path.isEmpty()) {
               throw new ParseException("Invalid datastore path format:path is not specified", -1);
            } else {
               PathHelper.PathComponents pathComponents = new PathHelper.PathComponents();
               // The datastore name is taken untrimmed while the path and file name are trimmed. A
               // remainder ending in a separator gives an empty file name, and one with no
               // separator gives an empty path with the whole remainder as the file name.
               pathComponents.setDatastoreName(strPath.substring(dsStartPos + 1, dsEndPos));
               int lastSlashPos = path.lastIndexOf(47);
               if (-1 != lastSlashPos) {
                  pathComponents.setPath(path.substring(0, lastSlashPos).trim());
                  pathComponents.setFileName(path.substring(lastSlashPos + 1).trim());
               } else {
                  pathComponents.setPath("");
                  pathComponents.setFileName(path);
               }

               return pathComponents;
            }
         }
      }
   }

   public static void validatePathLength(String path, String propertyName) {
      // Null passes; only a length above MAX_ALLOWED_PATH_LEN fails, with an InvalidArgument that
      // names the property.
      if (path != null && path.length() > MAX_ALLOWED_PATH_LEN) {
         InvalidArgument fault = new InvalidArgument(propertyName);
         fault.setMessage("Path specified in " + propertyName + " is too long.");
         throw fault;
      }
   }

   public static void validateFileNameLength(String fileName, String propertyName) {
      // Same rule as validatePathLength, checked against MAX_ALLOWED_FILENAME_LEN.
      if (fileName != null && fileName.length() > MAX_ALLOWED_FILENAME_LEN) {
         InvalidArgument fault = new InvalidArgument(propertyName);
         fault.setMessage("Filename specified in " + propertyName + " is too long.");
         throw fault;
      }
   }

   public static String backSlashToSlash(String path) {
      // The regex matches runs of one or more backslashes, so each run becomes a single slash: a,
      // two backslashes, b turns into a/b. A null path throws NullPointerException.
      return path.replaceAll("\\\\+", "/");
   }

   /**
    * Mutable holder that splitDatastorePath fills in; equals compares all three fields with
    * StringUtil.equalStrings, and hashCode hashes the same three.
    */
   public static class PathComponents {
      private String datastoreName;
      private String path;
      private String fileName;

      public PathComponents() {
      }

      public void setDatastoreName(String datastoreName) {
         this.datastoreName = datastoreName;
      }

      public String getDatastoreName() {
         return this.datastoreName;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getPath() {
         return this.path;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      public String getFileName() {
         return this.fileName;
      }

      public int hashCode() {
         return Objects.hash(this.datastoreName, this.path, this.fileName);
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof PathHelper.PathComponents)) {
            return false;
         } else {
            PathHelper.PathComponents other = (PathHelper.PathComponents)obj;
            return !StringUtil.equalStrings(this.getDatastoreName(), other.getDatastoreName()) || !StringUtil.equalStrings(this.getPath(), other.getPath()) || !StringUtil.equalStrings(this.getFileName(), other.getFileName()) ? false : true;
         }
      }
   }
}
