/* Stand-in for the persistence library's database kinds: each with the value written in the
 * configuration (javax-persistence-database), its JDBC driver class and its Hibernate dialect. */
package com.vmware.jvsl.persistence.impl;

public enum HibernateDbType {
   PGSQL("pgsql", "org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL95Dialect"),
   ORACLE("Oracle", "oracle.jdbc.OracleDriver", "org.hibernate.dialect.Oracle12cDialect"),
   MS_SQL_SERVER("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "org.hibernate.dialect.SQLServer2012Dialect");

   private final String value;
   private final String jdbcDriverClassName;
   private final String dialect;

   HibernateDbType(String value, String jdbcDriverClassName, String dialect) {
      this.value = value;
      this.jdbcDriverClassName = jdbcDriverClassName;
      this.dialect = dialect;
   }

   public String getJdbcDriverClassName() {
      return jdbcDriverClassName;
   }

   public String getDialect() {
      return dialect;
   }

   /**
    * A JDBC URL of this kind that names no reachable database, for work that only needs the
    * dialect (e.g. writing the schema as DDL); providers started on it make no connection.
    */
   public String getMockJdbcUrl() {
      return "jdbc:" + (this == PGSQL ? "postgresql" : this == ORACLE ? "oracle:thin" : "sqlserver") + "://mock.invalid:1/mock";
   }

   /** The configuration value, e.g. "pgsql". */
   @Override
   public String toString() {
      return value;
   }

   /**
    * The kind for a configuration value (or the constant's name), ignoring case and surrounding
    * blanks; IllegalArgumentException for anything else, including null.
    */
   public static HibernateDbType fromValue(String v) {
      if (v != null) {
         final String s = v.trim();
         for (HibernateDbType t : values()) {
            if (t.value.equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) {
               return t;
            }
         }
      }
      throw new IllegalArgumentException("Unknown database type: " + v);
   }
}
