/* Stand-in for the SSO client's token request: lifetime, renewability, confirmation and delegation. */
package com.vmware.vim.sso.client;

public final class TokenSpec {

   public enum Confirmation {
      /** Bearer token. */
      NONE,
      /** Token held by the requester's key. */
      REQUESTER
   }

   /** Whether the token may be delegated further, to whom, and on whose behalf (act-as) it is asked. */
   public static final class DelegationSpec {
      private final boolean delegable;
      private final String delegateTo;
      private final SamlToken actAsToken;

      public DelegationSpec(boolean delegable) {
         this(delegable, (String) null);
      }

      public DelegationSpec(boolean delegable, String delegateTo) {
         this.delegable = delegable;
         this.delegateTo = delegateTo;
         this.actAsToken = null;
      }

      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         this.delegable = delegable;
         this.delegateTo = null;
         this.actAsToken = actAsToken;
      }

      public boolean isDelegable() {
         return delegable;
      }

      public String getDelegateTo() {
         return delegateTo;
      }

      public SamlToken getActAsToken() {
         return actAsToken;
      }
   }

   public static final class Builder {
      private final long tokenLifetime;
      private boolean renewable;
      private Confirmation confirmation = Confirmation.REQUESTER;
      private DelegationSpec delegationSpec = new DelegationSpec(false);

      /** @param tokenLifetime in seconds */
      public Builder(long tokenLifetime) {
         this.tokenLifetime = tokenLifetime;
      }

      public Builder renewable(boolean renewable) {
         this.renewable = renewable;
         return this;
      }

      public Builder confirmation(Confirmation confirmation) {
         this.confirmation = confirmation;
         return this;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         this.delegationSpec = delegationSpec;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(tokenLifetime, renewable, confirmation, delegationSpec);
      }
   }

   private final long tokenLifetime;
   private final boolean renewable;
   private final Confirmation confirmation;
   private final DelegationSpec delegationSpec;

   private TokenSpec(long tokenLifetime, boolean renewable, Confirmation confirmation, DelegationSpec delegationSpec) {
      this.tokenLifetime = tokenLifetime;
      this.renewable = renewable;
      this.confirmation = confirmation;
      this.delegationSpec = delegationSpec;
   }

   /** Seconds. */
   public long getTokenLifetime() {
      return tokenLifetime;
   }

   public boolean isRenewable() {
      return renewable;
   }

   public Confirmation getConfirmation() {
      return confirmation;
   }

   public DelegationSpec getDelegationSpec() {
      return delegationSpec;
   }
}
