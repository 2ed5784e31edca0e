/*
 * Serves one user's view of the VR inventory to Orchestrator. After initialization it builds
 * per-user state: a lifecycle manager, an inventory id equal to the user token's principal, a VC
 * connection repository and a connection cache. It then hands the endpoint configuration service
 * to VcPluginBootstrapper. Lookups go through DeploymentRepository keyed by that inventory id,
 * which supplies both the FinderRegistry used by the find methods and the Inventory itself. Every
 * lookup depends on inventoryId, so initPlugin must run before any finder call. reInitializePlugin
 * clears cached state and the inventory, then repeats the same initialization and bootstrap.
 */
package com.vmware.hms.o11n;

import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.hms.o11n.config.ConnectionRepositoryFactory;
import com.vmware.hms.o11n.config.IConnectionRepository;
import com.vmware.hms.o11n.connection.ConnectionCacheFactory;
import com.vmware.hms.o11n.connection.IConnectionCache;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.connection.impl.DeploymentRepository;
import com.vmware.hms.o11n.connection.impl.server.VcPluginBootstrapper;
import com.vmware.hms.o11n.model.FactoryLifecycleManager;
import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.finder.FinderRegistry;
import com.vmware.hms.o11n.model.finder.ScriptingObjectFinder;
import com.vmware.hms.o11n.model.finder.ScriptingObjectRelationFinder;
import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HmsPluginFactory extends AbstractSpringPluginFactory {

   private FactoryLifecycleManager _factoryLifecycleManager;
   /**
    * Principal name of the user token and the key into DeploymentRepository; it is assigned only
    * in initPlugin.
    */
   private String inventoryId;
   private IConnectionRepository<ManagedObjectReference, IUserToken> vcConnectionRepository;
   private IConnectionCache<Pair<ManagedObjectReference, String>, IVcServer> vcConnectionCache;

   private static final Logger _logger = LoggerFactory.getLogger(HmsPluginFactory.class);

   /**
    * This method is called after the plugin factory is initialized.
    */
   @Override
   protected void afterInitialized() {
      IEndpointConfigurationService endpointConfigurationService = initPlugin();

      _logger.info("vSphere Replication plugin successfully initialized.");

      new VcPluginBootstrapper(this).bootstrap(endpointConfigurationService);
   }

   /**
    * Order matters: the inventory is cleared under the current inventoryId before initPlugin
    * assigns it again.
    */
   public void reInitializePlugin() {
      // Drop all cached state, then clear the inventory of this deployment
      invalidateAll();
      DeploymentRepository.getInstance(getInventoryId()).getInventory().clearInventory();
      _logger.info("Inventory for vSphere Replication plugin successfully cleared.");

      IEndpointConfigurationService endpointConfigurationService = initPlugin();

      _logger.info("vSphere Replication plugin successfully reinitialized.");

      new VcPluginBootstrapper(this).bootstrap(endpointConfigurationService);
   }

   private IEndpointConfigurationService initPlugin() {
      this.inventoryId = getUserTokenUsername();
      this._factoryLifecycleManager = createFactoryLifecycleManager();
      this.vcConnectionRepository = ConnectionRepositoryFactory.createVcRepo(getUserTokenUsername());
      this.vcConnectionCache = ConnectionCacheFactory.createVcConnectionCache();

      // Returned to the caller so the bootstrapper receives the endpointConfigurationService bean
      // from the plug-in's application context.
      return (IEndpointConfigurationService) getApplicationContext().getBean("endpointConfigurationService");
   }

   private String getUserTokenUsername() {
      // The principal is turned into text with toString, and this string becomes both the
      // inventory id and the repository's username.
      return getUserToken().getPrincipal().toString();
   }

   @Override
   public Object find(final InventoryRef ref) {
      ScriptingObjectFinder finder = getFinderRegistry().getFinder(ref.getType());
      return finder.find(ref);
   }

   @Override
   public QueryResult findAll(final String type, final String query) {
      ScriptingObjectFinder finder = getFinderRegistry().getFinder(type);
      return new QueryResult(finder.findAll(type, query));
   }

   @Override
   public List<?> findChildrenInRootRelation(final String type, final String relationName) {
      ScriptingObjectRelationFinder relationFinder = getFinderRegistry().getRelationFinder(type, relationName);
      // If no finder is registered for this type and relation, the result is null rather than an
      // empty list. Otherwise children are resolved with the Inventory as the parent object.
      if (relationFinder == null) {
         return null;
      } else {
         return relationFinder.findChilrenInRelationFor(getInventory(), relationName);
      }
   }

   @Override
   public List<?> findChildrenInRelation(final InventoryRef parent, final String relationName) {
      List<?> scriptingObject = null;
      // The Inventory root to Site relation is answered directly. For any other pair, the parent
      // is first resolved through its type's finder and then passed to the relation finder.
      if (parent.isOfType("Inventory") && relationName.equals("Site")) {
         // sites of the inventory root are taken from the inventory directly
         scriptingObject = getInventory().getSites();
      } else {
         ScriptingObjectRelationFinder relationFinder = getFinderRegistry().getRelationFinder(parent.getType(), relationName);
         ScriptingObject parentObj = getFinderRegistry().getFinder(parent.getType()).find(parent);
         scriptingObject = relationFinder.findChilrenInRelationFor(parentObj, relationName);
      }
      return scriptingObject;
   }

   /**
    * Holds the principal name captured by the last initPlugin call; it is null before
    * afterInitialized runs.
    */
   public String getInventoryId() {
      return inventoryId;
   }

   public IConnectionRepository<ManagedObjectReference, IUserToken> getVcConnectionRepository() {
      return vcConnectionRepository;
   }

   public IConnectionCache<Pair<ManagedObjectReference, String>, IVcServer> getVcConnectionCache() {
      return vcConnectionCache;
   }

   private FactoryLifecycleManager createFactoryLifecycleManager() {
      FactoryLifecycleManager factoryLifeCycleManager = (FactoryLifecycleManager) createScriptingObject(FactoryLifecycleManager.class);
      factoryLifeCycleManager.setId(inventoryId);
      factoryLifeCycleManager.setName(inventoryId);
      return factoryLifeCycleManager;
   }

   /**
    * The registry and inventory are looked up on every call, so they follow whatever inventoryId
    * holds at that moment.
    */
   private FinderRegistry getFinderRegistry() {
      return DeploymentRepository.getInstance(inventoryId).getFinderRegistry();
   }

   public Inventory getInventory() {
      return DeploymentRepository.getInstance(inventoryId).getInventory();
   }
}
