/* Stand-in for the virtualization API binding type SearchIndex: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

/**
 * The public SearchIndex also offers lookups by UUID and inventory path, which this stub does not
 * declare.
 */
public interface SearchIndex extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference findByIp(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String ip, boolean vmSearch);
   com.vmware.vim.binding.vmodl.ManagedObjectReference findByDnsName(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String dnsName, boolean vmSearch);
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] findAllByIp(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String ip, boolean vmSearch);
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] findAllByDnsName(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String dnsName, boolean vmSearch);
   com.vmware.vim.binding.vmodl.ManagedObjectReference findChild(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String name);
}
