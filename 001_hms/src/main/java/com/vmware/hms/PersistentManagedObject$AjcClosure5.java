/*
 * The transaction aspect runs this closure to carry on with remove(): run casts its first argument
 * to the object, calls removeBody and returns null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class PersistentManagedObject$AjcClosure5 extends AroundClosure {

    public PersistentManagedObject$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        PersistentManagedObject.removeBody((PersistentManagedObject) args[0]);
        return null;
    }
}
