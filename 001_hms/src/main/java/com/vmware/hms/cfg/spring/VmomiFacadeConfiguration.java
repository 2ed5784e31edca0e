/*
 * Registers three image converters and one group-spec builder as singleton beans, each created
 * with its no-argument constructor. Other components can then inject them by type.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.vmomifacade.converters.hbr.image.HbrDiskImageConverter;
import com.vmware.hms.vmomifacade.converters.hbr.image.HbrGroupImageConverter;
import com.vmware.hms.vmomifacade.converters.hbr.image.HbrVirtualMachineImageConverter;
import com.vmware.hms.vmomifacade.converters.hms.bulid.GroupSpecToGroupEntityBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VmomiFacadeConfiguration {

   @Bean
   public HbrGroupImageConverter hbrGroupImageConverter() {
      return new HbrGroupImageConverter();
   }

   @Bean
   public HbrVirtualMachineImageConverter hbrVirtualMachineImageConverter() {
      return new HbrVirtualMachineImageConverter();
   }

   @Bean
   public HbrDiskImageConverter hbrDiskImageConverter() {
      return new HbrDiskImageConverter();
   }

   /**
    * The builder's package keeps the spelling bulid, so the import must match it exactly.
    */
   @Bean
   public GroupSpecToGroupEntityBuilder groupSpecToGroupEntityBuilder() {
      return new GroupSpecToGroupEntityBuilder();
   }
}
