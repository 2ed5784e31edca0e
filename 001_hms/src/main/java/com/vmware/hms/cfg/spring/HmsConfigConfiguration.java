/*
 * Builds the persistence layer from injected properties: a c3p0 connection pool, a
 * Hibernate-backed JPA EntityManagerFactory over that pool, and a transaction manager and
 * SchemaChecker over that factory, plus the file-backed ConfigService. The dbType string goes
 * through HibernateDbType twice, once for the JDBC driver class and once for the Hibernate
 * dialect, so both always follow the same setting. Spring passes the factory to the transaction
 * manager and schema checker as a parameter.
 */
package com.vmware.hms.cfg.spring;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.db.HmsDbConnectionCustomizer;
import com.vmware.hms.db.validation.SchemaChecker;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.persistence.impl.hibernate.HibernateJpaVendorAdapter;
import com.vmware.jvsl.persistence.transaction.HmsJpaTransactionManager;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * ASPECTJ mode weaves transactional advice into the classes themselves instead of wrapping beans
 * in proxies, so a bean calling its own transactional methods is covered too; this needs AspectJ
 * weaving to be active.
 */
@EnableTransactionManagement(mode = AdviceMode.ASPECTJ)
@Configuration
public class HmsConfigConfiguration {

   @Value("${javax-persistence-jdbc-url}")
   private String jdbcUrl;

   @Value("${hms-db-max-connections}")
   private int maxPoolSize;

   @Value("${hms-db-user}")
   private String user;

   @Value("${hms-db-password}")
   private String pass;

   @Value("${javax-persistence-database}")
   private String dbType;

   @Value("${javax-persistence-unit}")
   private String persistenceUnitName;

   @Value("${config-file-location}")
   private String configFile;

   /**
    * Spring calls close at context shutdown, which releases the pooled connections and the pool's
    * helper threads.
    */
   @Bean(destroyMethod = "close")
   public ComboPooledDataSource dataSource() throws PropertyVetoException, SQLException {
      ComboPooledDataSource dataSource = new ComboPooledDataSource();

      dataSource.setDriverClass(HibernateDbType.fromValue(dbType).getJdbcDriverClassName());
      dataSource.setJdbcUrl(jdbcUrl);

      dataSource.setMinPoolSize(5);
      dataSource.setMaxPoolSize(maxPoolSize);
      dataSource.setLoginTimeout(300); // relevant for getConnection()
      // In c3p0 this is the size of the prepared statement cache shared by the whole pool, not a
      // per-connection limit.
      dataSource.setMaxStatements(50);
      dataSource.setIdleConnectionTestPeriod(600); // 10min
      dataSource.setMaxIdleTime(1200); // 20min
      // Helper threads carry out c3p0's slow work, such as acquiring, testing and closing
      // connections, off the caller's thread.
      dataSource.setNumHelperThreads(20);

      // The customizer is given by class name, so c3p0 creates the instance itself and applies it
      // to the connections it opens.
      dataSource.setConnectionCustomizerClassName(HmsDbConnectionCustomizer.class.getName());

      Properties properties = new Properties();
      // These properties go to the JDBC driver on every connection attempt.
      properties.setProperty("oracle.jdbc.timezoneAsRegion", "false");
      dataSource.setProperties(properties);

      // Set after setProperties, so replacing the driver properties cannot drop the credentials
      // that c3p0 keeps among them.
      dataSource.setUser(user);
      dataSource.setPassword(pass);

      return dataSource;
   }

   @Bean
   public EntityManagerFactory entityManagerFactory() throws PropertyVetoException, SQLException {
      LocalContainerEntityManagerFactoryBean entityManagerFactory = new LocalContainerEntityManagerFactoryBean();
      // Inside a @Configuration class this call goes through Spring's proxy and returns the
      // singleton pool, not a second pool.
      entityManagerFactory.setDataSource(dataSource());

      HibernateJpaVendorAdapter jpaAdapter = new HibernateJpaVendorAdapter();
      jpaAdapter.setDatabasePlatform(HibernateDbType.fromValue(dbType).getDialect());
      jpaAdapter.setShowSql(false);
      entityManagerFactory.setJpaVendorAdapter(jpaAdapter);

      entityManagerFactory.setPersistenceUnitName(persistenceUnitName);
      // The factory bean is created with new and is not registered with Spring, so its init
      // callback is run here by hand; getObject returns the built factory only after
      // afterPropertiesSet.
      entityManagerFactory.afterPropertiesSet();

      return entityManagerFactory.getObject();
   }

   @Bean
   public HmsJpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
      HmsJpaTransactionManager transactionManager = new HmsJpaTransactionManager();
      transactionManager.setEntityManagerFactory(entityManagerFactory);
      return transactionManager;
   }

   @Bean
   public ConfigService hmsConfigService() throws ConfigurationException {
      return new HmsConfigService(configFile);
   }

   @Bean
   public SchemaChecker schemaChecker(EntityManagerFactory entityManagerFactory) {
      return new SchemaChecker(
            jdbcUrl, user, pass, dbType, entityManagerFactory.getMetamodel());
   }

}
