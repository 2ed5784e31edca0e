/*
 * Carries a findRemotePeerEntity call into the around advice and runs its body there.
 */
package com.vmware.hms.job.impl;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure running the transactional body of findRemotePeerEntity.
 */
public class PrimaryVc2VcConfigureReplicationWorkflow$AjcClosure1 extends AroundClosure {
   public PrimaryVc2VcConfigureReplicationWorkflow$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = (Object[])this.state;
      // The workflow comes from the passed args at index 0, but the id comes from the stored state
      // at index 1; both feed the static body method.
      PrimaryVc2VcConfigureReplicationWorkflow workflow = (PrimaryVc2VcConfigureReplicationWorkflow)args[0];
      String id = (String)state[1];
      return PrimaryVc2VcConfigureReplicationWorkflow.findRemotePeerEntityBody(workflow, id);
   }
}
