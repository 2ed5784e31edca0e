/*
 * Names of the fields stored in an endpoint configuration, plus the type value that marks VC
 * entries. EndpointConfigBuilder uses them to write and EndpointConfigWrapper uses them to read.
 */
package com.vmware.hms.o11n.config.impl;

class EndpointConfigConstants {

   public static final String KEY_USERNAME = "username";

   public static final String KEY_PASSWORD = "password";

   public static final String KEY_ORGNAME = "orgName";

   public static final String KEY_URI = "uri";

   public static final String KEY_MOID = "moId";

   public static final String KEY_MOTYPE = "moType";

   public static final String KEY_SERVERGUID = "serverGuid";

   public static final String KEY_CONNECTION_TYPE = "type";

   public static final String CONNECTION_TYPE_VC = "VC";
}
