/*
 * Stand-in for the generated API's localizable message of a fault: a message key and its
 * default text. Read back from JSON as LocalizableMessageImpl.
 */
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;

@JsonDeserialize(as = LocalizableMessageImpl.class)
public interface LocalizableMessage {
   String getKey();

   void setKey(String key);

   String getMessage();

   void setMessage(String message);
}
