/*
 * Stand-in for the generated API's bean implementation of a localizable fault message.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocalizableMessageImpl implements LocalizableMessage {
   private String key;
   private String message;

   public LocalizableMessageImpl() {
   }

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public String getMessage() {
      return message;
   }

   @Override
   public void setMessage(String message) {
      this.message = message;
   }
}
