/*
 * Root of the plugin's object tree: it keeps a per-type cache of scripting objects keyed by id and
 * reaches the deployment repository registered under the factory's inventory id. Sites come from
 * the cache when a "Site" map exists; otherwise they are built through SiteBuilder from each
 * deployment, and a deployment that fails to build is logged and skipped. clearInventory empties
 * the cache so later reads go back to the deployments.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.impl.DeploymentRepository;
import com.vmware.hms.o11n.model.builder.SiteBuilder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VsoObject(name = "vSphere Replication", description = "Represents root of the inventory tree")
public class Inventory extends ScriptingObject {

   public static final String TYPE = "Inventory";
   private static final Logger _logger = LoggerFactory.getLogger(Inventory.class);
   /**
    * Outer key is a type name such as "Site" or "ConfigurationSettings"; inner key is the object's
    * getId().
    */
   private final Map<String, Map<String, ? extends ScriptingObject>> _inventoryMap =
         new HashMap<String, Map<String, ? extends ScriptingObject>>();

   private HmsPluginFactory factory;

   /**
    * Inventory identifier is used as a key in the deployment repository
    */
   public Inventory(HmsPluginFactory factory) {
      this.factory = factory;
      // This id is also the key for DeploymentRepository.getInstance, so it is set before any
      // repository access.
      setId(factory.getInventoryId());
   }

   public DeploymentRepository getDeploymentRepository() {
      return DeploymentRepository.getInstance(getId());
   }

   public HmsPluginFactory getFactory() {
      return factory;
   }

   @SuppressWarnings("unchecked")
   private List<Site> listSites() {
      Collection<IDeployment> deployments = getDeploymentRepository().listDeployments();
      List<Site> listSites = new ArrayList<Site>(deployments.size());

      SiteBuilder siteBuilder = new SiteBuilder(this);

      for (IDeployment d : deployments) {
         try {
            // One failing deployment does not abort the listing; the returned list is just
            // shorter, for example two sites out of three deployments.
            listSites.add(siteBuilder.buid(d));
         } catch (Exception ex) {
            _logger.error("Failed to load HMS Site", ex);
         }
      }

      return listSites;
   }

   public void clearInventory() {
      if (!_inventoryMap.isEmpty()) {
         _inventoryMap.clear();
      }
   }

   public List<Site> getSites() {
      @SuppressWarnings("unchecked")
      Map<String, Site> siteMap = (Map<String, Site>) _inventoryMap.get("Site");
      // Only the presence of the "Site" map is checked, so an empty map returns an empty list
      // instead of reloading from the deployments.
      if (siteMap != null) {
         return new ArrayList<Site>(siteMap.values());
      }
      return listSites();
   }

   /**
    * Creates the type's map on first use, then stores the object under its id and returns whatever
    * was stored under that id before, or null; a duplicate id replaces the earlier entry.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public <T extends ScriptingObject> T addToInventory(String type, T so) {
      Map<String, T> soMap = (Map<String, T>) _inventoryMap.get(type);

      if (soMap == null) {
         _inventoryMap.put(type, new HashMap<String, T>());
         soMap = (Map<String, T>) _inventoryMap.get(type);
      }
      return soMap.put(so.getId(), so);
   }

   /**
    * Returns null both for an unknown type and for an unknown id; the cast to T is unchecked, so a
    * wrong type shows up only when the caller uses the result.
    */
   @SuppressWarnings("unchecked")
   public <T extends ScriptingObject> T getScriptingObject(String type, String id) {
      Map<String, T> soMap = (Map<String, T>) _inventoryMap.get(type);
      if (soMap != null) {
         return soMap.get(id);
      }
      return null;
   }
}
