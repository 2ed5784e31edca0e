/*
 * Builds a SpringService from a small test configuration plus the properties of the shipped
 * configuration file, then checks that placeholder values reach a bean and that a listener sees
 * the context-started event.
 */
package com.vmware.hms.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.util.SpringService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextStartedEvent;

/**
 * The server starts Spring with the configuration file's settings as the values of ${...}
 * placeholders, and its start-up stages run on the context-started event.
 */
class SpringStartTest {

   /**
    * Static because the listener bean cannot reach the test instance; it is never reset, so it
    * only shows that the event fired at least once in this JVM.
    */
   static final AtomicBoolean STARTED = new AtomicBoolean();

   static class Settings {
      final int port;
      final String configFile;

      Settings(int port, String configFile) {
         this.port = port;
         this.configFile = configFile;
      }
   }

   @Configuration
   static class TestConfiguration {
      @Bean
      public Settings settings(@Value("${hms-port}") int port, @Value("${config-file-location}") String configFile) {
         return new Settings(port, configFile);
      }

      @Bean
      public ApplicationListener<ContextStartedEvent> startListener() {
         return event -> STARTED.set(true);
      }
   }

   @Test
   void settingsOfTheConfigurationFileReachTheBeans() throws Exception {
      File file = new File(getClass().getResource("/hms-configuration.xml").toURI());
      HmsConfigService config = new HmsConfigService(file.getPath());
      // Settings reads the path back from this property, which lets the test compare it with the
      // real file path.
      config.setProperty("config-file-location", file.getPath());

      SpringService spring = new SpringService(new Class<?>[] { TestConfiguration.class }, config.getProperties());
      try {
         Settings settings = spring.getContext().getBean(Settings.class);
         assertEquals(config.getIntProperty("hms-port"), settings.port);
         assertEquals(file.getPath(), settings.configFile);
         // Spring publishes ContextStartedEvent only when start() is called, not on refresh, so a
         // true flag shows that SpringService's constructor also started the context.
         assertTrue(STARTED.get());
      } finally {
         // Closing in finally shuts the context down even when an assertion fails.
         spring.close();
      }
   }
}
