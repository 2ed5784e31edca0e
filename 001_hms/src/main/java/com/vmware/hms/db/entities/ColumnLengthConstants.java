package com.vmware.hms.db.entities;

/**
 * Column length constants for DB entity types
 * 
 *
 */
public interface ColumnLengthConstants {
   /**
    * The default column length if the user does not specify.
    */
   public static final int DEFAULT_LEN = 255;

   /**
    * Maximum length of a path column.
    */
   public static final int MAX_PATH_LEN = 1880;

   /**
    * Maximum length of an adapter type column.
    */
   public static final int MAX_ADAPTER_TYPE_LEN = 16;

   /**
    * Maximum length of a virtual disk type column.
    */
   public static final int MAX_VIRTUALDISK_TYPE_LEN = 32;

}
