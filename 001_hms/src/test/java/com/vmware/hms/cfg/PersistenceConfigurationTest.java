package com.vmware.hms.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.hms.cfg.spring.HmsConfigConfiguration;
import com.vmware.jvsl.util.SpringService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * The server's connection pool gets the database password of the configuration file decoded
 * exactly once: the file holds the base64 encoding of "SGVsbG8h", which is itself base64 text.
 */
class PersistenceConfigurationTest {

   @TempDir
   Path dir;

   @Test
   void dataSourceGetsThePasswordDecodedOnce() throws Exception {
      String xml;
      try (InputStream in = getClass().getResourceAsStream("/hms-configuration.xml")) {
         xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      Path file = dir.resolve("hms-configuration.xml");
      Files.write(file, xml.replaceFirst("<hms-db-password>[^<]*</hms-db-password>",
            "<hms-db-password>U0dWc2JHOGg=</hms-db-password>").getBytes(StandardCharsets.UTF_8));
      HmsConfigService config = new HmsConfigService(file.toString());
      config.setProperty("config-file-location", file.toString());

      // The server's settings as App passes them to Spring; only the pool is made (no connection).
      AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
      context.getEnvironment().getPropertySources()
            .addFirst(new PropertiesPropertySource(SpringService.PROPERTY_SOURCE_NAME, config.getProperties()));
      context.register(HmsConfigConfiguration.class);
      context.addBeanFactoryPostProcessor(factory -> {
         for (String name : factory.getBeanDefinitionNames()) {
            factory.getBeanDefinition(name).setLazyInit(true);
         }
      });
      context.refresh();
      try {
         assertEquals("SGVsbG8h", context.getBean(ComboPooledDataSource.class).getPassword());
      } finally {
         context.close();
      }
   }
}
