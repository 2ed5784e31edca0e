package com.vmware.hms.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

/**
 * A VMOMI server.
 */
public interface IVmomiServer extends IServer<IUserToken> {

   /**
    * Gets the VMOMI server GUID.
    *
    * @return the VMOMI server GUID.
    */
   String getServerGuid();

   /**
    * Gets VMOMI server SDK endpoint.
    *
    * @return the VMOMI server SDK endpoint.
    */
   Client getVmomiClient();

   /**
    * Creates VMOMI local service from a remote managed object.
    *
    * @param clazz The class type that the new stub must implement.
    * @param moRef The {@link ManagedObjectReference} of the remote object.
    * @param <T>   The type of the stub implementation.
    * @return The stub implementation.
    */
   <T extends ManagedObject> T createStub(final Class<T> clazz, final ManagedObjectReference moRef);

   /**
    * Creates VMOMI local service from a remote managed object.
    *
    * @param clazz The class type that the new stub must implement.
    * @param moId The {@link ManagedObjectReference} id of the remote object.
    * @param <T>   The type of the stub implementation.
    * @return The stub implementation.
    */
   <T extends ManagedObject> T createStub(final Class<T> clazz, final String moId);
}
