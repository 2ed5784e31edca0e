/*
 * Two integer constants naming a first and a second position.
 */
package com.vmware.hms;

public class Order {

   public final static int FIRST = 1;
   public final static int SECOND = 2;
}
