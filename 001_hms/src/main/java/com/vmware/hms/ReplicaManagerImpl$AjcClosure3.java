/*
 * Closure for readGroupsMoIdsForSiteTx's advice. Indices 1 and 2 hold boxed ints unboxed by
 * Conversions.intValue, followed by the site string and the sorters. The manager comes from the
 * run arguments.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure3 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.readGroupsMoIdsForSiteTx_aroundBody2(((ReplicaManagerImpl)args[0]), Conversions.intValue(state[1]), Conversions.intValue(state[2]), (String)state[3], (SortingSpec[])state[4]);
    }
}
