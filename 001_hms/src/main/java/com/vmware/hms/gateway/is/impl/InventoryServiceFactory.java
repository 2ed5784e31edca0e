/*
 * The contract for obtaining a query client for the inventory service.
 */
package com.vmware.hms.gateway.is.impl;

import com.vmware.vim.query.client.Client;

/**
 * Creates {@link Client} for LS Inventory Service
 */
public interface InventoryServiceFactory {
  
   Client createClient();
   
}
