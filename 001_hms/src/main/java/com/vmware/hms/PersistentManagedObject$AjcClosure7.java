/*
 * The transaction aspect runs this closure to carry on with checkExistence(): run casts its first
 * argument to the object and boxes the boolean from checkExistenceBody so the caller can unbox it.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PersistentManagedObject$AjcClosure7 extends AroundClosure {

    public PersistentManagedObject$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.booleanObject(PersistentManagedObject.checkExistenceBody((PersistentManagedObject) args[0]));
    }
}
