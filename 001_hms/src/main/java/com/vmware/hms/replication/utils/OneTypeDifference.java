/*
 * Defines a calculator that compares two values of one type and returns their difference.
 */
package com.vmware.hms.replication.utils;

public interface OneTypeDifference<T> {
   public interface Calculator<T> {

      OneTypeDifference<T> calculateDifference(T t1, T t2);
   }
}
