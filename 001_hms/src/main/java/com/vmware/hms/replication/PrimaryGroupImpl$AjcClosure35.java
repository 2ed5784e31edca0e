/*
 * AspectJ around-closure that runs setConfigurationStateAndError_aroundBody34 when advice proceeds
 * and always returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure35 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure35(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The configuration state, exception and string are read from constructor state slots 1 to
        // 3; a slot of another type fails the cast with ClassCastException.
        PrimaryGroupImpl.setConfigurationStateAndError_aroundBody34((PrimaryGroupImpl) objArr[0], (Group.CommonInfo.ConfigurationState) state[1], (Exception) state[2], (String) state[3]);
        return null;
    }
}
