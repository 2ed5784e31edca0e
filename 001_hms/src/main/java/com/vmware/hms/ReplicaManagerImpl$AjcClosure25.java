/*
 * Closure for createFailoverImage's advice. All ten arguments, from the manager at index 0 to the
 * JoinPoint at index 9, come from captured state. Indices 3, 5, 6 and 7 hold boxed booleans
 * unboxed by Conversions.booleanValue, so any change to the state order breaks the casts.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure25 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.createFailoverImage_aroundBody24(((ReplicaManagerImpl)state[0]), (ManagedObjectReference)state[1], (String)state[2], Conversions.booleanValue(state[3]), (DatastorePath)state[4], Conversions.booleanValue(state[5]), Conversions.booleanValue(state[6]), Conversions.booleanValue(state[7]), (Future)state[8], (JoinPoint)state[9]);
        return null;
    }
}
