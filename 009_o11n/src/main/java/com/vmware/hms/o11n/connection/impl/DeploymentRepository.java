/*
 * Keeps one repository of deployments per inventory id, shared among callers by reference
 * counting. A static map, guarded by the class lock, holds the instances. createInstance builds an
 * instance on the first request for an id and raises its count on every call. destroyInstance
 * lowers the count; at zero it destroys every deployment and drops the map entry. Each instance
 * owns an Inventory built from the factory and a FinderRegistry over that inventory.
 */
package com.vmware.hms.o11n.connection.impl;

import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.finder.FinderRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeploymentRepository {
    private static final Map<String, DeploymentRepository> repositories = new HashMap<>();

    private Inventory inventory;
    private FinderRegistry finderRegistry;
    private int refCount = 0;

    private final ConcurrentHashMap<String, IDeployment> deployments = new ConcurrentHashMap<>();

    private DeploymentRepository(HmsPluginFactory factory) {
        this.inventory = new Inventory(factory);
        this.finderRegistry = new FinderRegistry(this.inventory);
    }

    public static synchronized DeploymentRepository getInstance(String inventoryId) {
        return repositories.get(inventoryId);
    }

    public static synchronized DeploymentRepository createInstance(HmsPluginFactory factory) {
        if (!repositories.containsKey(factory.getInventoryId())) {
            DeploymentRepository deploymentRepo = new DeploymentRepository(factory);
            repositories.put(factory.getInventoryId(), deploymentRepo);
        }
        return repositories.get(factory.getInventoryId()).countUp();
    }

    public static synchronized void destroyInstance(String inventoryId) {
        // getInstance returns null for an unknown id, so calling this for an id never created
        // throws NullPointerException; each createInstance call should be matched by one
        // destroyInstance.
        if(getInstance(inventoryId).destroy()) {
            repositories.remove(inventoryId);
        }
    }

    public void addDeployment(IDeployment deployment) {
        // putIfAbsent keeps the first deployment registered under an id and ignores later ones
        // with the same id.
        this.deployments.putIfAbsent(deployment.getId(), deployment);
    }

    public Collection<IDeployment> listDeployments() {
        // Read-only view over the live map values, so it reflects later additions and the clear on
        // destroy.
        return Collections.unmodifiableCollection(deployments.values());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FinderRegistry getFinderRegistry() {
        return finderRegistry;
    }

    private DeploymentRepository countUp() {
        // The count is changed only from the synchronized static methods, which is what keeps this
        // unsynchronized increment consistent.
        refCount++;
        return this;
    }

    private boolean destroy() {
        --refCount;
        // For example, two createInstance calls followed by one destroyInstance leave the count at
        // 1 and the repository intact; the second call drops it to 0 and clears it.
        if (refCount < 1) {
            for (IDeployment deployment : deployments.values()) {
                deployment.destroy();
            }
            this.deployments.clear();
            return true;
        } else {
            return false;
        }
    }
}
