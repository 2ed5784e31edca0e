/*
 * Implements the VC authorization checks by taking the privilege checks from VcAuthorizationUtils
 * and running them against the session of the parent VC Gateway's view, so callers pass only the
 * VM reference.
 */
package com.vmware.hms.gateway.vc.impl;

import com.vmware.hms.gateway.vc.VcAuthorizationService;
import com.vmware.jvsl.util.VcAuthorizationUtils;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VcAuthorizationServiceImpl extends VcAuthorizationUtils implements
   VcAuthorizationService {

   /**
    * A reference to the parent VC Gateway.
    */
   private VcGatewayImpl vcGateway;

   /**
    *
    * Create an instance of VcAuthorizationServiceImpl.
    * @param vcGateway the parent VC Gateway.
    * @param authorizationManager : stub for AuthorizationManager.
    */
   public VcAuthorizationServiceImpl(VcGatewayImpl vcGateway,
                                     AuthorizationManager authorizationManager) {
      super(authorizationManager);
      this.vcGateway = vcGateway;
   }

   @Override
   public void verifyVmUnregisterPrivilege(ManagedObjectReference vmRef) {
      // The session id is read from the gateway's view on every call rather than kept, so each
      // check uses whatever session the view holds at that moment.
      verifyVmUnregisterPrivilege(vmRef, vcGateway.getView().getSessionId());
   }

   @Override
   public void verifyVmConfigureReplicationPrivilege(ManagedObjectReference vmRef) {
      verifyVmConfigureReplicationPrivilege(vmRef, vcGateway.getView().getSessionId());
   }
}
