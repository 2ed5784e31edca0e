/*
 * Exposes a primary virtual machine's stored record through the VirtualMachine interface. NIC
 * network info and general info are read by loading the entity from the injected repository inside
 * a transaction, and callers get results either directly or through a Future. Transactional calls
 * go through the Spring transaction aspect, with a closure and a static join point that call back
 * into static bodies. The constructor asks the configurer aspect to inject dependencies, so
 * autowired fields are filled only when construction returns.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.vmomi.core.Future;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class PrimaryVirtualMachineImpl extends VirtualMachineImpl<PrimaryVirtualMachineEntity> implements
      VirtualMachine {

   @Autowired
   private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;

   private static JoinPoint.StaticPart targetNicNetworkInfoJoinPoint;
   private static JoinPoint.StaticPart getInfoJoinPoint;
   private static JoinPoint.StaticPart initializationJoinPoint;

   static {
      initJoinPoints();
   }

   public PrimaryVirtualMachineImpl(PrimaryVirtualMachineEntity vm) {
      super(PrimaryVirtualMachineEntity.class, vm);
      // Spring dependency injection once construction has finished
      JoinPoint point = Factory.makeJP(initializationJoinPoint, this, this, vm);
      // Injection runs only when both aspect checks pass, one on this class's Configurable
      // annotation and one on this construction join point. The aspect then fills the autowired
      // fields, including the repository that both bodies use.
      if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(getClass().getAnnotation(Configurable.class))
            && AbstractDependencyInjectionAspect.ajc$if$6f1(point)) {
         ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf())
               .ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
      }
   }

   public void getDisksSpaceRequirementInfo(Future<DiskSpaceRequirementInfo[]> f) {
      // Always completes the Future with an empty array; nothing is read from the entity.
      f.set(new DiskSpaceRequirementInfo[0]);
   }

   // TODO: entry and exit log messages (starting new transaction)
   @Override
   @Transactional
   public NicNetworkInfo[] getTargetNicNetworkInfo() {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[1];
      args[0] = this;
      return (NicNetworkInfo[]) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
            new PrimaryVirtualMachineImpl$AjcClosure1(args), targetNicNetworkInfoJoinPoint);
   }

   @Override
   public void getTargetNicNetworkInfo(Future<NicNetworkInfo[]> f) {
      // Any exception, including one raised in the transaction, goes to setException instead of
      // propagating. A null result, meaning no NICs, is passed to set as it is.
      try {
         f.set(getTargetNicNetworkInfo());
      } catch (Exception e) {
         f.setException(e);
      }
   }

   @Transactional(readOnly = true)
   @Override
   public void getInfo(Future<Info> f) {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      // The Future travels at index 1 of the aspect's argument array so that the closure can hand
      // it to getInfoBody. The body completes the Future, and nothing is returned.
      Object[] args = new Object[2];
      args[0] = this;
      args[1] = f;
      aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
            new PrimaryVirtualMachineImpl$AjcClosure3(args), getInfoJoinPoint);
   }

   static final NicNetworkInfo[] getTargetNicNetworkInfoBody(PrimaryVirtualMachineImpl vm) {
      // Reloads the entity on every call so the NIC data matches the repository; a missing VM
      // raises ManagedObjectNotFound out of the transaction.
      vm.load(vm.primaryVirtualMachineRepository);

      List<RecoveryVmNicEntity> nics = vm.entity.getRecoveryVmNics();
      // A null list and an empty list both count as zero and give a null result, not an empty
      // array. Example: three NIC entities give a three-element array that carries only their MAC
      // addresses, in list order.
      int nicsCount = nics == null ? 0 : nics.size();

      if (nicsCount == 0) {
         return null;
      }

      NicNetworkInfo[] result = new NicNetworkInfo[nicsCount];

      for (int i = 0; i < nicsCount; i++) {
         NicNetworkInfo nic = new NicNetworkInfo();
         nic.setMacAddress(nics.get(i).getMac());

         result[i] = nic;
      }

      return result;
   }

   static final void getInfoBody(PrimaryVirtualMachineImpl vm, Future<Info> f) {
      // Failures, including a missing VM on load, are logged with the moid and then passed through
      // FaultFactory.unpackFault into the Future. They reach the caller through the Future, not as
      // exceptions thrown from the body.
      try {
         vm.load(vm.primaryVirtualMachineRepository);
         Info result = vm.entity.getInfo();
         f.set(result);
      } catch (Exception e) {
         vm.log.error("Exception while retrieving info for VM " + vm._getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   // Static join point descriptors handed to the aspects.
   private static void initJoinPoints() {
      // The initialization descriptor covers the one constructor; the other two cover the
      // transactional methods passed to the transaction aspect.
      Factory factory = new Factory("PrimaryVirtualMachineImpl.java", PrimaryVirtualMachineImpl.class);
      targetNicNetworkInfoJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getTargetNicNetworkInfo", "com.vmware.hms.PrimaryVirtualMachineImpl", "",
                  "", "", "[Lcom.vmware.vim.binding.hms.VirtualMachine$NicNetworkInfo;"), 41);
      getInfoJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getInfo", "com.vmware.hms.PrimaryVirtualMachineImpl",
                  "com.vmware.vim.vmomi.core.Future", "f", "", "void"), 69);
      initializationJoinPoint = factory.makeSJP("initialization",
            factory.makeConstructorSig("1", "com.vmware.hms.PrimaryVirtualMachineImpl",
                  "com.vmware.hms.db.entities.PrimaryVirtualMachineEntity", "entity", ""), 30);
   }
}
