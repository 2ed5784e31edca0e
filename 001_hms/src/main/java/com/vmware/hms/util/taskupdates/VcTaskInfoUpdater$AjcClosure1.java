/*
 * AspectJ around closure whose run passes its first argument to doRecordMirroredTaskInfo and
 * returns null, since that method returns nothing.
 */
package com.vmware.hms.util.taskupdates;

import org.aspectj.runtime.internal.AroundClosure;

public class VcTaskInfoUpdater$AjcClosure1 extends AroundClosure
{
    public VcTaskInfoUpdater$AjcClosure1(Object[] args)
    {
        super(args);
    }

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        VcTaskInfoUpdater.doRecordMirroredTaskInfo((VcTaskInfoUpdater)args[0]);
        return null;
    }
}
