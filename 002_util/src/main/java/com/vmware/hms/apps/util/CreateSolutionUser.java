/*
 * Registers an SSO solution user for this tool's certificate and ties it to one or more VCs.
 * doWork builds a SolutionUserRegistrationSpec from either a single vc, vcport and vcthumbprint
 * triple or a vclist file read by buildVcList. When overwrite is set, it first removes earlier
 * registrations, then creates the user through admin. main hands the arguments to the inherited
 * run inside an ExceptionHandlerRunnable.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.SolutionUserAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.sso.SolutionUserRegistrationSpec;
import com.vmware.jvsl.sso.SolutionUserRegistrationSpec.Vc;
import com.vmware.jvsl.sso.StsService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CreateSolutionUser extends SolutionUserAction {
   private static final String VCLIST = "vclist";
   private static final String VCTHUMBPRINT = "vcthumbprint";
   private static final String VCPORT = "vcport";
   private static final String VC = "vc";

   /**
    * The VC options are not required here because either of two forms may be given; doWork checks
    * which one is present.
    */
   protected String[] getRequiredArgs() {
      return new String[] { "ls", "lsthumbprint", "user", "pass", "username", "description", "keystore", "keystorealias", "keystorepass" };
   }

   public void doWork(ArgParser argParser) {
      SolutionUserRegistrationSpec user;

      // The single-VC form wins when all three keys are present, even if vclist is also given. A
      // partial triple falls through to vclist or to the error below.
      if (argParser.getArgs().containsKey(VC) && argParser.getArgs().containsKey(VCPORT) && argParser.getArgs().containsKey(VCTHUMBPRINT)) {
         // Integer.parseInt throws NumberFormatException if vcport is not numeric.
         user = new SolutionUserRegistrationSpec(argParser.getArg("user"), argParser.getArg("pass"), cert, argParser.getArg("username"),
               argParser.getArg("description"),
               new Vc[] { new Vc(argParser.getArg(VC), Integer.parseInt(argParser.getArg(VCPORT)), argParser.getArg(VCTHUMBPRINT)) });
      } else if (argParser.getArgs().containsKey(VCLIST)) {
         final List<Vc> vcList = buildVcList(argParser.getArg(VCLIST));
         user = new SolutionUserRegistrationSpec(argParser.getArg("user"), argParser.getArg("pass"), cert, argParser.getArg("username"),
               argParser.getArg("description"),
               vcList.toArray(new Vc[0]));
      } else {
         throw new IllegalArgumentException("Either ['" + VC + "', '" + VCPORT + "', '" + VCTHUMBPRINT + "'] or '" + VCLIST + "' must be specified.");
      }
      
      StsService sts = new StsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts());
      String overwrite = argParser.getArg("overwrite");
      // Only a case-insensitive "true" turns on deletion; a missing value or any other value skips
      // both delete steps.
      boolean deletePrincipal = !StringUtil.isTrimmedEmptyOrNull(overwrite) && "true".equalsIgnoreCase(overwrite);
      if (deletePrincipal) {
         // Remove any earlier solution user registered with our certificate.
         try {
             // The holder-of-key token is built from pkey and cert, so this removes whichever
             // solution user owns our certificate. Failures in either delete are printed and
             // swallowed so that creation still runs.
             HokStsService hokSts = new HokStsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts(), pkey, cert);
             admin.deleteSolutionUser(hokSts);
         } catch (Exception e) {
            System.err.println("Did not delete pre-existing solution user with the same certificate as ours due to: " + e);
         }
         
         // Remove any existing principal with the same username.
         try {
             // Deleting by username with the admin credentials also covers a principal of the same
             // name registered under a different certificate.
             admin.deleteLocalPrincipal(user.getSsoAdminUser(), user.getSsoAdminPass(), user.getUsername(), sts);
         } catch (Exception e) {
             System.err.println("Unable to delete principal with username " + user.getUsername() + " due to: " + e);
         }
      }
      
      admin.createSolutionUser(sts, user);
      System.out.println("Solution User " + user.getUsername() + " has been created successfully.");
   }

   private List<Vc> buildVcList(String vcListFilePath) {
      File vcListFile = new File(vcListFilePath);
      if (vcListFile.exists()) {
         try (BufferedReader fileReader = new BufferedReader(new FileReader(vcListFile))) {
            List<Vc> result = new ArrayList<>();
            for (String currentLine = fileReader.readLine(); currentLine != null; currentLine = fileReader.readLine()) {
               String[] split = currentLine.split("\\|");
               if (split.length < 2) {
                  throw new IllegalArgumentException("Cannot parse line '" + currentLine + "', the format should be '<vc-address>:<vc-port> | <vc thumbprint>'");
               }

               URL vcAddress = new URL("http://" + split[0].trim());
               // getPort returns -1 when no port is written, so "vc1 | AB" gets port 80.
               int port = vcAddress.getPort() > 0 ? vcAddress.getPort() : 80;
               Vc vcToAdd = new Vc(vcAddress.getHost(), port, split[1].trim());
               result.add(vcToAdd);
            }
            return result;
         } catch (IOException e) {
            throw new RuntimeException("Cannot process file " + vcListFilePath, e);
         }
      } else {
         throw new IllegalStateException("File '" + vcListFilePath + "' does not exist.");
      }
   }
   
   public static void main(final String args[]) {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         public void run() throws Exception {
            new CreateSolutionUser().run(args);
         }
      });
   }
}
