/* Stand-in for the helper library's property-update listener of a property collector manager
 * subscription; the manager waits for the returned future before it hands over the next update. */
package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.concurrent.CompletableFuture;

public interface AsyncUpdateHandler {

   CompletableFuture<Void> handleObjectUpdate(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate,
         Object callbackObject);

   CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, Throwable fault, Object callbackObject);
}
