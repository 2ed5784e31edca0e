/*
 * Deletes the solution user that owns the keystore certificate, then revokes that principal's
 * permissions on the root folder of every VC the lookup service lists. Revocation runs on each VC
 * with a bearer token for the SSO admin. A permission failure on one VC does not stop the loop; it
 * is rethrown after all VCs are tried.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.SolutionUserAction;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.sso.SsoAdminService;
import com.vmware.jvsl.sso.StsService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.AuthMinimumAdminPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

public class DeleteSolutionUser extends SolutionUserAction {
   /**
    * Every VC is reached on this port, whatever port its lookup URI carries.
    */
   protected static final int VC_PROXY_PORT = 80;
   // Last permission revocation failure seen on any VC; rethrown once all VCs are processed.
   protected RuntimeException lastFailure = null;
   
   protected String[] getRequiredArgs() {
      return new String[] { "ls", "lsthumbprint", "keystore", "keystorealias", "keystorepass", "user", "pass" };
   }

   public void doWork(ArgParser argParser) {
      HokStsService sts = new HokStsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts(), pkey, cert);
      // The subject is read before the delete so its domain and name are still known for the
      // permission cleanup.
      final PrincipalId principalId = sts.acquireSolutionToken().getSubject();
      admin.deleteSolutionUser(sts);
      System.out.println("Solution user deleted successfully.");
      
      // Revoke the solution user's permissions on all VCs;
      // only the last failure is rethrown at the end.
      final StsService bearerSts = new StsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts());
      // The admin bearer token is what logs in to each VC; the deleted solution user's own token
      // is not used there.
      final SamlToken ssoAdmin = bearerSts.acquireBearer(argParser.getArg("user"), argParser.getArg("pass")); 
      
      HmsLookupService finder = HmsLookupServiceFactory.getLookupService(lookupSvc.getLsUri().toString(),
         lookupSvc.getThumbprint());
      for (PlatformService vc : finder.findAllVcs()) {
         String address = vc.getUri().getHost(); 
         String thumbprint = vc.getThumbprint();
         
         SsoAdminService.VcRunnable.with(address, VC_PROXY_PORT, thumbprint, ssoAdmin, new SsoAdminService.VcRunnable() {
            @Override
            public void run(Client vc, ServiceInstanceContent content) {
               AuthorizationManager am = vc.createStub(AuthorizationManager.class, content.getAuthorizationManager());
               String username = principalId.getDomain() + "\\" + principalId.getName();
               try {
                  // The false argument marks the name as a user rather than a group.
                  am.removeEntityPermission(content.getRootFolder(), username, false);
               } catch(NotFound ignored) {
                  // No permission to remove.
               } catch (AuthMinimumAdminPermission e) {
                  e.printStackTrace();
                  // lastFailure is a field because the anonymous class cannot assign a local. Each
                  // failure overwrites the previous one, so only the last is kept.
                  lastFailure = new RuntimeException("VC permission revocation failure", e);
               }
            }
         });
      }
      
      // The solution user is already gone at this point; the throw only reports that revocation
      // failed somewhere.
      if (lastFailure != null) {
         throw lastFailure;
      }
   }

   public static void main(final String args[]) {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         public void run() throws Exception {
            new DeleteSolutionUser().run(args);
         }
      });
   }
}
