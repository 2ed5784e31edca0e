/* Stand-in for the helper library's locale resources of an extension: the texts of
 * <localeDir>/<extension key>.properties (UTF-8), when that file exists. */
package com.vmware.jvsl.cfg;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class ResourceLoader {
   private final Properties texts = new Properties();

   public ResourceLoader(String localeDir, String extensionKey) throws ConfigException {
      if (localeDir == null) {
         return;
      }
      File file = new File(localeDir, extensionKey + ".properties");
      if (!file.isFile()) {
         return;
      }
      try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
         texts.load(in);
      } catch (IOException e) {
         throw new ConfigException("Cannot read locale resources " + file, e);
      }
   }

   public String getString(String id, String fallback) {
      return texts.getProperty(id, fallback);
   }
}
