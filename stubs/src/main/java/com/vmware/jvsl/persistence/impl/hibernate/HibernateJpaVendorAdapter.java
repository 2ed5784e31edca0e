/* Stand-in for the persistence library's Hibernate vendor adapter: Spring's adapter for Hibernate,
 * configured by the caller (database platform, SQL logging). */
package com.vmware.jvsl.persistence.impl.hibernate;

public class HibernateJpaVendorAdapter extends org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter {
}
