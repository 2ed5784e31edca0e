/*
 * Implements the host gateway by calling each host's crypto manager through the admin vCenter
 * view. addKeys and removeKeys both resolve the host's CryptoManagerHostKMS after putting the host
 * in the safe crypto state if needed. They send only the vCenter-provided keys in one ref-counted
 * call tagged "hms" and map the per-key replies to OpResult values with toKeyOpResult. Keys of
 * other provider types are never sent and are always reported as successful. Results and errors
 * both come back as already completed futures.
 */
package com.vmware.hms.vmcrypt.hks.impl;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.vmcrypt.hks.HostKeyService.KeySpec;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.HostGateway;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.OpResult;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.CryptoKeyResult;
import com.vmware.vim.binding.vim.encryption.CryptoManagerHostKMS;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHostGateway implements HostGateway {

   static final Logger LOG = LoggerFactory.getLogger(DefaultHostGateway.class);

   private final ServerRegistryHms servers;

   // Tag/Id of API call
   private final String TAG = "hms";

   public DefaultHostGateway(ServerRegistryHms servers) {
      this.servers = servers;
   }

   @Override
   public CompletableFuture<OpResult[]> addKeys(String hostId, KeySpec[] keyIds) {
      final String msg = "call addKeys...";
      try {
         LOG.debug("addKeys for " + hostId + " : " + Arrays.toString(keyIds));
         CryptoManagerHostKMS cm = getHostCryptoManager(hostId);
         CryptoKeyId[] cryptoKeyIds = toCryptoKeyIds(keyIds);
         CryptoKeyResult[] results = null;
         // When no requested key is vCenter-provided, the host call is skipped and results stays
         // null, so only the non-vCenter keys get results.
         if (cryptoKeyIds.length > 0) {
            LOG.debug(msg);
            results = cm.sendKeysWithRefCnt(cryptoKeyIds, TAG);
            LOG.debug(msg + "OK: " + Arrays.toString(results));
         }
         // isAddKeySuccess treats an AlreadyExists reason as success, so re-adding a key the host
         // already holds does not count as a failure.
         return CompletableFuture.completedFuture(toKeyOpResult(results, this::isAddKeySuccess, keyIds));
      } catch (Throwable t) {
         LOG.debug(msg + "FAILED");
         CompletableFuture<OpResult[]> future = new CompletableFuture<>();
         future.completeExceptionally(t);
         return future;
      }
   }

   @Override
   public CompletableFuture<OpResult[]> removeKeys(String hostId, KeySpec[] keyIds) {
      final String msg = "call removeKeys...";
      try {
         LOG.debug("removeKeys for " + hostId + " : " + Arrays.toString(keyIds));
         CryptoManagerHostKMS cm = getHostCryptoManager(hostId);
         CryptoKeyId[] cryptoKeyIds = toCryptoKeyIds(keyIds);
         CryptoKeyResult[] results = null;
         if (cryptoKeyIds.length > 0) {
            LOG.debug(msg);
            results = cm.removeKeysWithRefCnt(cryptoKeyIds, TAG);
            LOG.debug(msg + "OK: " + Arrays.toString(results));
         }
         return CompletableFuture.completedFuture(toKeyOpResult(results, this::isRemoveKeySuccess, keyIds));
      } catch (Throwable t) {
         LOG.debug(msg + "FAILED");
         CompletableFuture<OpResult[]> future = new CompletableFuture<>();
         future.completeExceptionally(t);
         return future;
      }
   }

   /**
    * Builds one OpResult per requested spec. It adds one per host reply in the host's order,
    * rebuilt as a vCenter spec from the returned ids, then one success per non-vCenter spec. For
    * example, two vCenter keys and one other key give three entries: the two host replies first,
    * then the other key. The length is always originalKeySpecs.length.
    */
   OpResult[] toKeyOpResult(CryptoKeyResult[] rawResults, Predicate<CryptoKeyResult> isSuccess,
                            KeySpec[] originalKeySpecs) {
      int size = rawResults != null ? rawResults.length : 0;
      if (size != originalKeySpecs.length) size = originalKeySpecs.length;
      OpResult[] results = new OpResult[size];
      int i=0;
      if (rawResults != null) {
         for (CryptoKeyResult r : rawResults) {
            CryptoKeyId k = r.getKeyId();
            // The spec comes from the host's reply rather than the request, so callers can match
            // it to a request only through KeySpec equality on key and provider id.
            KeySpec ks = new KeySpec(k.getKeyId(), k.getProviderId().getId(), KeyProviderType.vCenter);
            results[i++] = new OpResult(ks, isSuccess.test(r));
         }
      }
      // including any results for non vc ids
      for (KeySpec ks : originalKeySpecs ) {
         if (ks.keyProviderType != KeyProviderType.vCenter) {
            results[i++] = new OpResult(ks, true);
         }
      }
      return results;
   }

   private boolean isAddKeySuccess(CryptoKeyResult r) {
      return r.success || "AlreadyExists".equals(r.reason); // ignore AlreadyExists error
   }

   /**
    * Unlike adds, every unsuccessful removal counts as a failure, whatever its reason.
    */
   private boolean isRemoveKeySuccess(CryptoKeyResult r) {
      return r.success;
   }

   /**
    * Keeps the request order among vCenter keys and drops every other provider type; a request
    * with no vCenter keys yields an empty array.
    */
   private CryptoKeyId[] toCryptoKeyIds(KeySpec[] keyIds) {
      int size = keyIds.length;
      List<CryptoKeyId> list = new ArrayList<>(size);
      // get all vc keys
      for (KeySpec ks: keyIds) {
         if (ks.keyProviderType == KeyProviderType.vCenter) {
            list.add(new CryptoKeyId(ks.keyId, new KeyProviderId(ks.keyProviderId)));
         }
      }
      return list.toArray(new CryptoKeyId[list.size()]);
   }

   private void ensureHostIsInCryptoSafeMode(String hostId, HostSystem host) {
      // Any runtime state other than safe triggers configureCryptoKey with a null argument before
      // keys are sent.
      if (!host.getRuntime().cryptoState.equals(HostSystem.CryptoState.safe.toString())) {
         LOG.info(hostId + " configureCryptoKey...");
         host.configureCryptoKey(null);
         LOG.info(hostId + " configureCryptoKey..." + "OK");
      }
   }

   private CryptoManagerHostKMS getHostCryptoManager(String hostId) {
      VcServerView view = servers.getAdminVcGateway().getView();
      HostSystem host = view.createStub(HostSystem.class, new MoRef(HostSystem.class, hostId));
      ensureHostIsInCryptoSafeMode(hostId, host); // ensure that the host is ready for work/initialised
      ManagedObjectReference cmId = host.getConfigManager().getCryptoManager();
      // A host without a crypto manager reference cannot take keys; in addKeys and removeKeys this
      // becomes an exceptionally completed future.
      if (cmId == null) {
         throw new IllegalStateException("no CryptoManager found for host ["+hostId+"]");
      }
      return view.createStub(CryptoManagerHostKMS.class, cmId);
   }
}
