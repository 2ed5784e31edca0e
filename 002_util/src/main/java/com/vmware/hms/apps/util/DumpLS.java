/*
 * Command-line dump of every registration held by a lookup service. run connects to the URI in the
 * ls argument, with the server pinned by lsthumbprint, and fetches all registrations through an
 * empty filter. It prints each one as a text block on stdout. serviceToString lays out one block:
 * a *** separator, then the fixed identity fields, then the attributes if any, then the endpoints.
 */
package com.vmware.hms.apps.util;

import com.vmware.jvsl.lookupsvc.adapter.LookupServiceAdapter;
import com.vmware.jvsl.lookupsvc.adapter.LookupServiceBase;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.util.List;

public class DumpLS extends App {

       /**
        * Both arguments are checked by ArgParser before any connection is attempted.
        */
       protected static final String[] REQUIRED_ARGS = {
              "ls", "lsthumbprint"
       };

       @Override
       public void run(String[] args) throws Exception {
          final ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);
          // The vim, sso and lookup binding packages must be registered before the adapter is
          // used, because registration data is built from those types.
          VmodlContext.initContext(
                new String[] {
                   "com.vmware.vim.binding.vim",
                   "com.vmware.vim.binding.sso",
                   "com.vmware.vim.binding.lookup"
               });

          URI lsUri = new URI(argParser.getArg("ls"));
          String lsThumbprint = argParser.getArg("lsthumbprint");

          final LookupServiceAdapter lookupSvc =
                  new LookupServiceAdapter(lsUri, lsThumbprint);
          // with() hands the ServiceRegistration stub to the callback; the callback returns Void
          // because all output goes straight to stdout.
          lookupSvc.with(new LookupServiceBase.LsRunnable<Void, ServiceRegistration>() {

             @Override
             public Void run(ServiceRegistration svc) throws Exception {
                List<ServiceRegistration.Info> services =
                        lookupSvc.findRawServices(svc,
                            new ServiceRegistration.Filter());
                for (ServiceRegistration.Info service : services) {
                   System.out.println(serviceToString(service));
                }

                return null;
             }
          });
       }

       /**
        * Builds a block such as "***", "serviceName: ...", ..., "nodeId: ...", one field per line,
        * followed by bracketed attribute and endpoint lists.
        */
       private String serviceToString(ServiceRegistration.Info service) {
          StringBuilder result = new StringBuilder(
                "***\n" +
                String.format("serviceName: %s\n", service.getServiceNameDefault()) +
                String.format("serviceDescription: %s\n", service.getServiceDescriptionDefault()) +
                String.format("serviceId: %s\n", service.getServiceId()) +
                String.format("type: %s\n", service.getServiceType().toString()) +
                String.format("version: %s\n", service.getServiceVersion()) +
                String.format("ownerId: %s\n", service.getOwnerId()) +
                String.format("siteId: %s\n", service.getSiteId()) +
                String.format("nodeId: %s\n", service.getNodeId()));

          // Attributes may be absent and then produce no "attributes:" section at all, whereas the
          // endpoint section is always written.
          if (service.getServiceAttributes() != null) {
             result.append("attributes: [ \n");
             for (ServiceRegistration.Attribute attr : service.getServiceAttributes()) {
                result.append(String.format("   %s: %s\n", attr.getKey(), attr.getValue()));
             }
             result.append("]\n");
          }
          // Each endpoint adds an indented url line and an indented type line inside the brackets.
          result.append("endpoints: [ \n");
          for (ServiceRegistration.Endpoint endpoint : service.getServiceEndpoints()) {
             result.append(String.format("   url: %s\n", endpoint.getUrl().toString()));
             result.append(String.format("   type: %s\n", endpoint.getEndpointType().toString()));
          }
          result.append("]\n");
          return result.toString();
       }
       public static void main(final String[] args) {

          ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
             @Override
             public void run() throws Exception {
                new DumpLS().run(args);
             }
          });
       }
    }
