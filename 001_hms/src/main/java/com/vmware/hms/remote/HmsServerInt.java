/*
 * Abstract base for a paired HMS site managed object whose persistent state is an HmsServerEntity
 * held in the inherited entity field. A new site starts with a fresh entity and an empty
 * VmomiServerEntity, while a stored site is rebuilt from its entity, which also supplies the
 * object ID. Subclasses supply site identity, pairing, start and stop, and connection lookups; the
 * base getInfo, getInfoInternal, getServerInfo and updateSite only throw NotImplemented.
 */
package com.vmware.hms.remote;

import com.vmware.hms.NotInitializedException;
import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * HMS server managed object
 */
public abstract class HmsServerInt extends PersistentManagedObject<HmsServerEntity> implements HmsServer, RemoteSiteInt {

   /**
    * Computed once from the HmsServer binding interface and passed as the managed object type by
    * both constructors.
    */
   public static final String MO_TYPE = getVmodlTypeName(HmsServer.class);
   
   /**
    * Constructor for a newly created Site
    * 
    * @param id - string ID
    */
   public HmsServerInt(String id) {
      super(HmsServerEntity.class, MO_TYPE, id);
      entity = new HmsServerEntity();
      // Gives the new entity a server record from creation, before any site details are filled in.
      entity.setServer(new VmomiServerEntity());
   }
   
   /**
    * Constructor inflating the M.O. from a given entity
    * 
    * @param state the entity to inflate from
    */
   public HmsServerInt(HmsServerEntity state) {
      // The entity supplies both the ID, through getMoValue, and the initial state; a null state
      // throws NullPointerException while the super arguments are evaluated.
      super(HmsServerEntity.class, MO_TYPE, state.getMoValue(), state);
   }

   public abstract String getSiteName();

   public abstract UUID getSiteUuid();

   /**
    * Break the pairing between this site and the remote (peer) site
    * 
    * @throws Exception
    */
   public abstract void breakPairing(boolean waitForLagCleanup) throws Exception;

   public abstract void enable();

   /**
    * Start the connection with the remote (peer) site
    * 
    * @throws Exception
    */
   public abstract void start() throws Exception;

   /**
    * Stop the connection to the remote (peer) site
    * 
    * @throws Exception
    */
   public abstract void stop() throws Exception;

   public abstract boolean isPaired();

   public abstract boolean isEnabled();

   /**
    * Both connection getters declare the same exceptions, so callers handle
    * HmsServerNotRegistered, NotInitializedException, InterruptedException and ExecutionException
    * alike for either one.
    */
   public abstract VcServer getVcServer() throws HmsServerNotRegistered, NumberFormatException, NotInitializedException, InterruptedException, ExecutionException;

   /**
    * Fully qualified because the simple name HmsServer in this file refers to the imported binding
    * interface.
    */
   public abstract com.vmware.hms.net.HmsServer getHmsServer() throws HmsServerNotRegistered, NumberFormatException, NotInitializedException, InterruptedException, ExecutionException;

   public abstract boolean hasLiveGroups();

   /*
    * (non-Javadoc)
    * @see com.vmware.hms.PersistentManagedObject#getInternalState()
    */
   @Override
   public HmsServerEntity getInternalState() {
      // Returns the live entity reference rather than a copy, so changes made by the caller alter
      // this object's persistent state.
      return entity;
   }

   @Override
   public HmsServer.Info getInfo() {
      throw new NotImplemented();
   }

   public HmsServer.Info getInfoInternal() {
      throw new NotImplemented();
   }
   
   /**
    * Get the information on remote ("peer") server
    * @return
    */
   public RemoteServerInfo getServerInfo() {
      throw new NotImplemented();
   }

   public ManagedObjectReference updateSite(ForeignSiteParams siteParams) throws SitePairingFault {
      throw new NotImplemented();
   }
}
