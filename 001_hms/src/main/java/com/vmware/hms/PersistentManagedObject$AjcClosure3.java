/*
 * The transaction aspect runs this closure to carry on with load(): run casts its first argument
 * to the object, calls loadBody and returns null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class PersistentManagedObject$AjcClosure3 extends AroundClosure {

    public PersistentManagedObject$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        PersistentManagedObject.loadBody((PersistentManagedObject) args[0]);
        return null;
    }
}
