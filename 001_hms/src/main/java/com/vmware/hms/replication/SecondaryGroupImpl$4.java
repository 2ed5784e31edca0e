/*
 * Configures replication as a workflow that also carries a progress callback to the task it is
 * given. The constructor passes the spec, id, moRef and three flags to the base workflow and keeps
 * the group and callback. It then runs Spring @Configurable injection through the AspectJ
 * bean-configurer aspect. The class's static initializer must build the join-point static part
 * before any constructor uses it, and class initialization guarantees that order.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsTask;
import com.vmware.hms.job.impl.PrimaryVc2VcConfigureReplicationWorkflow;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

class SecondaryGroupImpl$4 extends PrimaryVc2VcConfigureReplicationWorkflow {
    final SecondaryGroupImpl group;
    private final VimTaskMonitor.ProgressUpdateCallback progressUpdateCallback;
    /**
     * Describes the constructor's initialization join point; it is assigned once by ajc$preClinit
     * and read by every constructor call through Factory.makeJP.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        ajc$preClinit();
    }

    SecondaryGroupImpl$4(SecondaryGroupImpl group, Group.VcReplicationSpec spec, String id,
            ManagedObjectReference moRef, boolean option1, boolean option2, boolean option3,
            VimTaskMonitor.ProgressUpdateCallback callback) {
        super(spec, id, moRef, option1, option2, option3);
        this.group = group;
        this.progressUpdateCallback = callback;
        // The array follows the constructor's parameter order, with the group first. The three
        // flags are boxed through Conversions so that the join point sees every argument as an
        // Object.
        Object[] args = new Object[8];
        args[0] = group;
        args[1] = spec;
        args[2] = id;
        args[3] = moRef;
        args[4] = Conversions.booleanObject(option1);
        args[5] = Conversions.booleanObject(option2);
        args[6] = Conversions.booleanObject(option3);
        args[7] = callback;
        // The new instance is passed as both the this and the target of the join point.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, args);
        // Spring @Configurable dependency injection, woven by AspectJ
        if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(getClass().getAnnotation(Configurable.class))
                && AbstractDependencyInjectionAspect.ajc$if$6f1(point)) {
            ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
        }
    }

    @Override
    public void setTask(HmsTask task) {
        // The base workflow receives the task first. The callback is then attached, so a null task
        // throws NullPointerException only after super.setTask has run.
        super.setTask(task);
        task.setProgressUpdateCallback(progressUpdateCallback);
    }

    private static void ajc$preClinit() {
        // The factory is keyed to the source file name and this class, and it builds the
        // constructor signature from the parameter type and name lists.
        Factory factory = new Factory("SecondaryGroupImpl.java", SecondaryGroupImpl$4.class);
        ajc$tjp_0 = factory.makeSJP("initialization",
                factory.makeConstructorSig("0", "com.vmware.hms.replication.SecondaryGroupImpl$4",
                "com.vmware.hms.replication.SecondaryGroupImpl:com.vmware.vim.binding.hms.Group$VcReplicationSpec:java.lang.String:com.vmware.vim.binding.vmodl.ManagedObjectReference:boolean:boolean:boolean:com.vmware.jvsl.util.VimTaskMonitor$ProgressUpdateCallback",
                "arg0:$anonymous0:$anonymous1:$anonymous2:$anonymous3:$anonymous4:$anonymous5:arg7", ""), 3784);
    }
}
