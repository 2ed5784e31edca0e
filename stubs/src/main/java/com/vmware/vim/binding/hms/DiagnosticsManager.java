/* Stand-in for the replication server's generated API (hms): DiagnosticsManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

public interface DiagnosticsManager extends ManagedObject {
   void deleteSupportBundle(String key, Future<ManagedObjectReference> f);
   void generateSupportBundle(Future<ManagedObjectReference> f);
   void listSupportBundles(Future<DiagnosticsManager.HmsSupportBundleInfo[]> f);
   void getLogLevel(String category, Future<String> f);
   void retrieveSupportBundleChunk(String key, long offset, int chunkSize, Future<Binary> f);
   void setLogLevel(String category, String level, Future<Void> f);
   void setHbrServerLogLevel(String hbrUuid, String logModule, String level, Future<Void> f);
   void getHbrServerLogModules(String hbrUuid, Future<String[]> f);
   DiagnosticsManager.HmsSupportBundleInfo loadHmsSupportBundleInfo(String key);
   ManagedObjectReference generateSupportBundle();
   Binary retrieveSupportBundleChunk(String key, long offset, int chunkSize) throws NotFound, OutOfBounds, HmsMethodFault, MethodFault;
   ManagedObjectReference deleteSupportBundle(String key) throws NotFound;
   DiagnosticsManager.HmsSupportBundleInfo[] listSupportBundles();
   String getLogLevel(String category) throws HmsMethodFault;
   void setLogLevel(String category, String level) throws HmsMethodFault;
   void setHbrServerLogLevel(String hbrUuid, String logModule, String level) throws HmsMethodFault;
   String[] getHbrServerLogModules(String hbrUuid) throws HmsMethodFault;

   public static class HbrSupportBundleInfo {
      public Exception error;
      public ManagedObjectReference hbr;
      public DiagnosticsManager.SupportBundleInfo info;

      public HbrSupportBundleInfo() {
      }

      public HbrSupportBundleInfo(ManagedObjectReference hbr, Exception error, DiagnosticsManager.SupportBundleInfo info) {
         this.hbr = hbr;
         this.error = error;
         this.info = info;
      }

      public Exception getError() {
         return error;
      }
      public void setError(Exception error) {
         this.error = error;
      }
      public ManagedObjectReference getHbr() {
         return hbr;
      }
      public void setHbr(ManagedObjectReference hbr) {
         this.hbr = hbr;
      }
      public DiagnosticsManager.SupportBundleInfo getInfo() {
         return info;
      }
      public void setInfo(DiagnosticsManager.SupportBundleInfo info) {
         this.info = info;
      }
   }

   public static class HmsSupportBundleInfo extends DiagnosticsManager.SupportBundleInfo {
      public String downloadLink;
      public DiagnosticsManager.HbrSupportBundleInfo[] hbrBundles;

      public HmsSupportBundleInfo() {
      }

      public HmsSupportBundleInfo(String key, Calendar timeCreated, long size, String md5, DiagnosticsManager.HbrSupportBundleInfo[] hbrBundles, String downloadLink) {
         this.key = key;
         this.timeCreated = timeCreated;
         this.size = size;
         this.md5 = md5;
         this.hbrBundles = hbrBundles;
         this.downloadLink = downloadLink;
      }

      public String getDownloadLink() {
         return downloadLink;
      }
      public void setDownloadLink(String downloadLink) {
         this.downloadLink = downloadLink;
      }
      public DiagnosticsManager.HbrSupportBundleInfo[] getHbrBundles() {
         return hbrBundles;
      }
      public void setHbrBundles(DiagnosticsManager.HbrSupportBundleInfo[] hbrBundles) {
         this.hbrBundles = hbrBundles;
      }
   }

   public static class SupportBundleInfo {
      public String key;
      public String md5;
      public long size;
      public Calendar timeCreated;
      public Calendar timestamp;

      public SupportBundleInfo() {
      }

      public SupportBundleInfo(String key, Calendar timeCreated, long size, String md5) {
         this.key = key;
         this.timeCreated = timeCreated;
         this.size = size;
         this.md5 = md5;
      }

      public String getKey() {
         return key;
      }
      public void setKey(String key) {
         this.key = key;
      }
      public String getMd5() {
         return md5;
      }
      public void setMd5(String md5) {
         this.md5 = md5;
      }
      public long getSize() {
         return size;
      }
      public void setSize(long size) {
         this.size = size;
      }
      public Calendar getTimeCreated() {
         return timeCreated;
      }
      public void setTimeCreated(Calendar timeCreated) {
         this.timeCreated = timeCreated;
      }
      public Calendar getTimestamp() {
         return timestamp;
      }
      public void setTimestamp(Calendar timestamp) {
         this.timestamp = timestamp;
      }
   }
}
