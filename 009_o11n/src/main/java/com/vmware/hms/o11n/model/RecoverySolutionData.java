/*
 * Carries a recovery solution's name together with two status flags, login required and error,
 * that callers can set or read. The static factories give an unnamed instance with exactly one
 * flag raised, so a caller can return a status marker in place of real data.
 */
package com.vmware.hms.o11n.model;

/**
 * Represents the data of the recovery solution
 */
public class RecoverySolutionData extends ScriptingObjectExt {

   /**
    * getName and setName are overridden to read and write this field instead of the inherited
    * accessors.
    */
   private String _name;

   /**
    * Shows whether the user has to log in
    */
   private boolean _loginRequired;

   /**
    * Shows whether an error has occurred
    */
   private boolean _hasError;

   /**
    *
    * @return an instance informing the user that the login is required
    */
   public static RecoverySolutionData notAuthenticated() {
      RecoverySolutionData data = new RecoverySolutionData();
      // Only the login flag is raised; the name stays null and the error flag stays false.
      data._loginRequired = true;
      return data;
   }

   /**
    *
    * @return an instance marked as having an error
    */
   public static RecoverySolutionData withError() {
      RecoverySolutionData data = new RecoverySolutionData();
      // Only the error flag is raised; the name stays null and the login flag stays false.
      data._hasError = true;
      return data;
   }

   /**
    * @return the name of the data item
    */
   @Override
   public String getName() {
      return _name;
   }

   /**
    * @param name the name of the data item
    */
   @Override
   public void setName(String name) {
      _name = name;
   }

   /**
    * Gets the login required status
    * @return the login required state
    */
   public boolean isLoginRequired() {
      return _loginRequired;
   }

   /**
    * Sets the login required status
    * @param value the login required status
    */
   public void setLoginRequired(boolean value) {
      _loginRequired = value;
   }

   /**
    * Gets the has error status
    * @return The has error status
    */
   public boolean getHasError() {
      return _hasError;
   }

   /**
    * Sets the has error status
    * @param value the has error status
    */
   public void setHasError(boolean value) {
      _hasError = value;
   }

   /**
    * Default empty constructor.
    */
   public RecoverySolutionData() {
   }

   /**
    *
    * @param name name of the data object
    */
   public RecoverySolutionData(String name) {
      // Both flags start false for a named instance.
      _name = name;
   }
}
