/*
 * Reads named properties of a managed object registered with the adapter server, calling one
 * accessor per property and checking authorization for each. getProperties first checks the
 * reference and looks up the live object. Then, for each name, it builds an activation for that
 * property's accessor from the caller's activation, authorizes it, invokes the accessor
 * reflectively with a future, and collects the value. A failure on one property is logged and
 * added to the failed list without stopping the others, so a result can mix successes and
 * failures. Only a null reference or an object that cannot be found fails the whole call.
 */
package com.vmware.hms.updates;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.impl.ActivationImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of {@link PropertyReader} interface.
 */
public class PropertyReaderImpl implements PropertyReader {

    /**
     * Logger.
     */
    private final Logger log = LoggerFactory.getLogger("hms.updates.propertyReader");

    /**
     * Fetched once per instance and used to map the reference's type name to its managed object
     * type metadata.
     */
    private final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();

    private final AdapterServer adapterServer;

    private final Authorizer authorizer;

    public PropertyReaderImpl(AdapterServer adapterServer, Authorizer authorizer) {
        super();
        this.adapterServer = adapterServer;
        this.authorizer = authorizer;
    }

    @Override
    public ObjectProperties getProperties(ManagedObjectReference object,
            Collection<String> properties, Activation userActivation) throws Exception {

        log.trace("Fetching properties of object: {}. Properties requested: {}", object, properties);

        if (object == null) {
            String message = "Fetching properties failed, object can not be null";
            log.error(message);

            InvalidArgument fault = new InvalidArgument("object");
            fault.setMessage(message);
            throw fault;
        }

        // The lookup uses only the reference's value, not its type. The type is used later, to
        // find the property metadata.
        ManagedObject target = adapterServer.lookupManagedObject(object.getValue());
        if (target == null) {
            String message = "Object not found, moId: " + object.getValue();
            log.error(message);

            ManagedObjectNotFound fault = new ManagedObjectNotFound(object);
            fault.setMessage(message);
            throw fault;
        }

        ObjectProperties result = new ObjectProperties();
        result.setObject(object);

        // With a null or empty name list the object must still exist, and the result holds empty
        // lists rather than nulls.
        if (properties == null || properties.size() == 0) {
            result.setProperties(Collections.<Property>emptyList());
            result.setFailedProperties(Collections.<FailedProperty>emptyList());
            return result;
        }

        String readLock = null;
        try {
            readLock = lockObject(target);
            // This cast runs outside the per-property catch, so an exception from it escapes the
            // whole call instead of marking properties as failed.
            VmodlType vmodlType = typeMap.getVmodlType(object.getType());
            ManagedObjectType moType = (ManagedObjectType) vmodlType;

            //Get all properties and aggregate them in the result.
            //Failures are signaled for each property. Property is considered to be failed if the method
            //for reading it fails or authorization fails.

            List<Property> props = new ArrayList<Property>();
            List<FailedProperty> failedProps = new ArrayList<FailedProperty>();
            // Both lists are attached before the loop and filled in place, so the returned result
            // sees every addition.
            result.setProperties(props);
            result.setFailedProperties(failedProps);

            for (String propertyName : properties) {
                try {
                    // Any exception from here through the add below, including a failed
                    // authorization, lands in the catch and marks only this one property as
                    // failed.
                    ManagedProperty managedProperty = moType.getManagedProperty(propertyName);

                    ManagedMethod propertyManagedMethod = managedProperty.getAccessor();

                    // The accessor takes this future as its only argument and places the value in
                    // it instead of returning it. future.get below reads that value.
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Future<Object> future = new BlockingFuture();
                    Object[] args = new Object[] { future };

                    //Create new activation for the property method as the auth checks will be on the property level
                    Activation methodActivation = new ActivationImpl(userActivation.getVersion(), target, propertyManagedMethod,
                            args, userActivation.getSession(), userActivation.getRequest(), userActivation.getResponse(), null);

                    //May throw security error.
                    authorize(methodActivation);

                    Method propertyMethod = propertyManagedMethod.getMethod();
                    // Reflection errors and exceptions thrown by the accessor both surface here as
                    // exceptions, and the catch below handles them.
                    propertyMethod.invoke(target, args);

                    //get the result from the future filled in by the accessor
                    Object value = future.get();

                    props.add(new Property(propertyName, value));
                } catch (Exception e) {
                    log.error("Failed getting property " + propertyName + " of ManagedObject " + target._getRef(), e);
                    // The fault stored is whatever FaultFactory.unpackFault derives from the
                    // caught exception, paired with the property name.
                    failedProps.add(new FailedProperty(propertyName, FaultFactory.unpackFault(e)));
                }
            }

            return result;
        } finally {
            // Runs both when the loop finishes and when an exception escapes the try. The early
            // returns above come before the try, so this is not reached for them.
            unlockObject(readLock);
        }
    }

    /**
     * Builds a single privilege requirement on the activation's target, asks the authorizer to
     * decide through a local future, and throws the recorded SecurityError when access is refused.
     */
    private void authorize(Activation methodActivation) {
        List<Authorizer.MoRefPrivilege> propertyPrivileges = new ArrayList<Authorizer.MoRefPrivilege>();
        String propertyPrivilege = methodActivation.getMethod().getPrivilegeId();
       
        // A missing privilege id or the value "dynamic" falls back to System.Read. For example, an
        // accessor with no declared privilege is checked against System.Read on the target.
        if (propertyPrivilege == null || "dynamic".equals(propertyPrivilege)) {
            propertyPrivilege = "System.Read";
        }

        propertyPrivileges.add(new Authorizer.MoRefPrivilege(methodActivation.getTarget()._getRef(), propertyPrivilege));

        Authorizer.Future authFuture = new Authorizer.Future() {
            private boolean isAuthorized;

            private SecurityError securityError;

            @Override
            public SecurityError getSecurityError() {
                return securityError;
            }

            @Override
            public boolean isAuthorized() {
                return isAuthorized;
            }

            // Each setter clears the other outcome, so whichever of the two is called last decides
            // the result.
            public void setAuthorized() {
                this.isAuthorized = true;
                this.securityError = null;
            }

            public void setSecurityError(SecurityError error) {
                this.securityError = error;
                this.isAuthorized = false;
            }
        };

        authorizer.authorize(methodActivation, propertyPrivileges, authFuture);
        // The decision is read as soon as authorize returns, so this relies on the authorizer
        // having set the future by then.
        if (!authFuture.isAuthorized()) {
            throw authFuture.getSecurityError();
        }
    }

    private String lockObject(Object object) {
        return null;
    }

    private void unlockObject(String lockToken) {
    }
}
