/*
 * For runnables that implement DiagnosticContextProvider, before pushes one entry onto the Log4j
 * thread context stack, built from the provider's map as key=value pairs joined by commas, and
 * after clears that stack; any other runnable is left alone. The stack belongs to the current
 * thread, so before and after have to bracket the same runnable on the same thread.
 */
package com.vmware.hms.util;

import com.vmware.vim.vmomi.server.common.DiagnosticContextProvider;
import com.vmware.vim.vmomi.server.common.ThreadConfigurator;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class Log4jThreadConfigurator implements ThreadConfigurator {
   public void before(Runnable r) {
      DiagnosticContextProvider dcp = this.getDiagnosticContext(r);
      if (dcp != null) {
         Map<String, Object> diagnosticContext = dcp.getDiagnosticContext();
         if (diagnosticContext != null) {
            StringBuilder diagnosticMessage = new StringBuilder();
            Iterator<String> keyIterator = diagnosticContext.keySet().iterator();

            while(keyIterator.hasNext()) {
               String key = keyIterator.next();
               // A comma goes before every pair but the first, so a map {op=7, user=x} yields
               // "op=7,user=x" in the map's iteration order; a null value is appended as the text
               // null.
               if (diagnosticMessage.length() > 0) {
                  diagnosticMessage.append(',');
               }

               diagnosticMessage.append(key);
               diagnosticMessage.append('=');
               diagnosticMessage.append(diagnosticContext.get(key));
            }

            ThreadContext.push(diagnosticMessage.toString());
         }
      }

   }

   public void after(Runnable r) {
      DiagnosticContextProvider dcp = this.getDiagnosticContext(r);
      if (dcp != null) {
         // removeStack drops the whole stack for this thread, including entries pushed elsewhere,
         // and it runs even when before pushed nothing because the context map was null.
         ThreadContext.removeStack();
      }

   }

   private DiagnosticContextProvider getDiagnosticContext(Runnable r) {
      if (r instanceof DiagnosticContextProvider) {
         return (DiagnosticContextProvider)r;
      } else {
         return null;
      }
   }
}
