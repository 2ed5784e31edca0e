/*
 * The transaction aspect runs this closure to carry on with persist(): run casts its first
 * argument to the object, calls persistBody and returns null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class PersistentManagedObject$AjcClosure1 extends AroundClosure {

    public PersistentManagedObject$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        PersistentManagedObject.persistBody((PersistentManagedObject) args[0]);
        return null;
    }
}
