/*
 * AspectJ around-closure that runs setConfigurationStateAndErrorTx_aroundBody36 when advice
 * proceeds, with the state and exception taken from constructor state slots 1 and 2.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure37 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure37(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The body returns a primitive long, so Conversions.longObject boxes it to fit run's
        // Object return type.
        return Conversions.longObject(PrimaryGroupImpl.setConfigurationStateAndErrorTx_aroundBody36((PrimaryGroupImpl) objArr[0], (Group.CommonInfo.ConfigurationState) state[1], (Exception) state[2]));
    }
}
