/*
 * Spring application event published by the session manager after a user has logged in. The
 * privilege cache listens for it and refreshes that user's privileges.
 */
package com.vmware.hms.security.authorization;

import org.springframework.context.ApplicationEvent;

public class UserLoginEvent extends ApplicationEvent {
   private static final long serialVersionUID = 1L;

   private final String userName;

   /**
    * @param source   the object that published the event
    * @param userName the user who logged in
    */
   public UserLoginEvent(Object source, String userName) {
      super(source);
      this.userName = userName;
   }

   public String getUserName() {
      return userName;
   }
}
