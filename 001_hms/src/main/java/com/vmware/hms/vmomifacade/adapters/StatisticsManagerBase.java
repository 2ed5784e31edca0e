/*
 * Provides a base StatisticsManager managed object whose reference uses the fixed id
 * "statistics-manager" qualified by a server GUID. Every query takes a Calendar range, and some
 * also take a VM reference; all of them throw NotImplemented until a subclass overrides them.
 * _getRef is the only method with behaviour, and it returns the reference built in the
 * constructor.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.VmInfoData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.Calendar;

/**
 * This TEMPLATE base class is abstract class derives from ManagedObjectImpl and implements
 * HMS StatisticsManager managed object
 */
public abstract class StatisticsManagerBase extends ManagedObjectImpl implements StatisticsManager {

   /**
    * Because the GUID is part of the reference, instances made for different servers get distinct
    * references while sharing the same id string.
    */
   protected StatisticsManagerBase(
         final String serverGuid) {
      super( new MoRef(StatisticsManager.class, "statistics-manager", serverGuid));
   }

   /*
    * Methods from StatisticsManager
    */

   public VmInfoData[] getVmsInfo(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Only forwards to ManagedObjectImpl, so the reference returned is the one the constructor
    * built.
    */
   @Override
   public ManagedObjectReference _getRef() {
      return super._getRef();
   }

   public HistoricalData[] getTransferredBytes(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

   /**
    * Narrows the query to a single VM reference in addition to the from and to range.
    */
   public HistoricalData[] getTransferredBytesPerVm(ManagedObjectReference vm,
      Calendar from, Calendar to)
   {
      // TODO: implement
      throw new NotImplemented();
   }

   public HistoricalData[] getRpoViolationsCount(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

   public HistoricalData[] getReplicationsCount(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

   public HistoricalData[] getVrServersCount(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

   public HistoricalData[] getTargetSitesCount(Calendar from, Calendar to) {
      // TODO: implement
      throw new NotImplemented();
   }

}
