/*
 * Hands out JPA entity managers from one of two sources: a Hibernate provider built here from
 * connection settings, or an EntityManagerFactory supplied by a container. Each constructor sets
 * exactly one of emf and provider, and every method branches on which one is present. Spring
 * lifecycle callbacks drive the provider: afterPropertiesSet initializes it, and destroy shuts it
 * down and marks the service destroyed so later createEntityManager calls fail. Property access
 * and schema export only reach the provider.
 */
package com.vmware.hms.db;

import com.vmware.hms.HmsBeanDestroyed;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.impl.Hibernate;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class HmsDatabaseService implements DatabaseService, InitializingBean, DisposableBean {

    /**
     * Schema-sync property key and its values; this class never reads them itself.
     */
    public static final String HIB_SCHEMA_SYNC = "hibernate.hbm2ddl.auto";
    public static final String HIB_SCHEMA_SYNC_VALIDATE = "validate";
    public static final String HIB_SCHEMA_SYNC_CREATE = "create";
    public static final String HIB_SCHEMA_SYNC_NONE = "";

    /**
     * key to the map of database credentials to be used during creation of
     * entity manager
     */
    public static final String DB_CREDENTIALS_KEY = "javax.persistence.credentials"; //$NON-NLS-1$

    /**
     * Non-null only after the container-managed constructor, and then it takes priority over
     * provider.
     */
    private EntityManagerFactory emf;
    /**
     * Null in container mode, which is why the property and schema methods check it first.
     */
    private Hibernate provider;
    /**
     * Once set it never resets; it is read and written under the instance lock, so no manager is
     * created after destroy completes.
     */
    private boolean destroyed = false;

    // for User-managed environment
    public HmsDatabaseService(
        String pcUnitName,
        String dbType,
        String jdbcConnectionString,
        String dbUser,
        String dbPassword)
    {
        this.provider = new Hibernate(pcUnitName, dbType, jdbcConnectionString, dbUser, dbPassword);
    }

    // for Container-managed environment
    public HmsDatabaseService(EntityManagerFactory emf)
    {
        this.emf = emf;
    }

    @Override
    public synchronized EntityManager createEntityManager() {
        if (destroyed)
            throw new HmsBeanDestroyed();
        if (emf != null)
            return emf.createEntityManager();
        return provider.createEntityManager();
    }

    @Override
    public synchronized EntityManager createEntityManager(Map m)
    {
        if (destroyed)
            throw new HmsBeanDestroyed();
        if (emf != null)
            return emf.createEntityManager(m);
        return provider.createEntityManager(m);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // In container mode nothing is initialized here.
        if (provider != null)
            provider.afterPropertiesSet();
    }

    @Override
    public synchronized void destroy() throws Exception
    {
        try {
            if (provider != null)
                provider.destroy();
        } finally {
            // Set in finally so the service counts as destroyed even if the provider's shutdown
            // throws.
            destroyed = true;
        }
    }

    @Override
    public void setProperty(String key, String value)
    {
        // In container mode the value is silently dropped.
        if (provider != null)
            provider.setProperty(key, value);
    }

    @Override
    public String getProperty(String key)
    {
        if (provider != null)
            return provider.getProperty(key);
        // Container mode has no property store, so every key reads as null.
        return null;
    }

    @Override
    public void exportSchema(
        String outputFile,
        String delimiter,
        boolean format,
        boolean script,
        boolean export,
        boolean justDrop,
        boolean justCreate)
    {
        // Unlike setProperty, container mode fails here instead of doing nothing.
        if (provider == null)
            throw new UnsupportedOperationException("operation not supported in spring container managed environment");
        provider.exportSchema(outputFile, delimiter, format, script, export, justDrop, justCreate);
    }
}
