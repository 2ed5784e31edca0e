/*
 * Each test writes a fault through FaultRepositoryImpl in one EntityManager and reads it back in
 * another, so the check passes only if the data survives the database. The database and its
 * factory are opened once for the class and closed at the end. The shared store helper commits the
 * write and returns the generated id, which the tests then use with find or removeById.
 */
package com.vmware.hms.db.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.TestDatabase;
import com.vmware.hms.db.entities.FaultEntity;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stores faults through the repository on PostgreSQL and reads them back (see TestDatabase). */
class FaultRepositoryImplDbTest {

   /**
    * Shared by every test in the class; set in openDatabase, so no test may run before it.
    */
   private static TestDatabase db;
   private static EntityManagerFactory emf;

   /** A fault with a plain and a fault-valued property, as the API's faults have. */
   public static class TestFault extends Exception {
      private static final long serialVersionUID = 1L;
      private String pathname;
      private int code;
      /**
       * Kept separate from Throwable's own cause, so the round trip must carry a fault-valued
       * property and the standard cause as two distinct values.
       */
      private Exception faultCause;

      public TestFault() {
      }

      public TestFault(String message) {
         super(message);
      }

      public String getPathname() {
         return pathname;
      }

      public void setPathname(String pathname) {
         this.pathname = pathname;
      }

      public int getCode() {
         return code;
      }

      public void setCode(int code) {
         this.code = code;
      }

      public Exception getFaultCause() {
         return faultCause;
      }

      public void setFaultCause(Exception faultCause) {
         this.faultCause = faultCause;
      }
   }

   @BeforeAll
   static void openDatabase() throws Exception {
      db = new TestDatabase();
      emf = db.getEntityManagerFactory();
   }

   @AfterAll
   static void closeDatabase() throws Exception {
      // Null when the TestDatabase constructor threw, so closing is skipped rather than failing a
      // second time.
      if (db != null) {
         db.close();
      }
   }

   /**
    * Uses its own EntityManager, so later reads in a new manager cannot be served from this
    * manager's persistence context.
    */
   private static int store(Exception e) {
      EntityManager em = emf.createEntityManager();
      try {
         FaultRepositoryImpl repository = new FaultRepositoryImpl(em);
         FaultEntity entity = new FaultEntity(e);
         // create runs inside a transaction that is committed here, so the row is in the database
         // before the method returns.
         em.getTransaction().begin();
         repository.create(entity);
         em.getTransaction().commit();
         // The id is read after the commit, once the entity has been stored.
         return entity.getEntityId();
      } finally {
         em.close();
      }
   }

   @Test
   void faultWithPropertiesAndCauseRoundTrips() {
      TestFault fault = new TestFault("disk full");
      fault.setPathname("[ds1] vm/vm.vmdk");
      fault.setCode(28);
      fault.setFaultCause(new IllegalStateException("quota"));
      // initCause works here because the message-only constructor leaves the cause unset; a second
      // call would throw IllegalStateException.
      fault.initCause(new IllegalArgumentException("inner"));

      int id = store(fault);

      EntityManager em = emf.createEntityManager();
      try {
         // A fresh manager, so find loads the fault from the stored row, and the assertions below
         // check the class, the message, both properties and the cause.
         FaultEntity read = new FaultRepositoryImpl(em).find(id);
         assertNotNull(read);
         Exception back = read.getException();
         assertTrue(back instanceof TestFault);
         assertEquals("disk full", back.getMessage());
         assertEquals("[ds1] vm/vm.vmdk", ((TestFault) back).getPathname());
         assertEquals(28, ((TestFault) back).getCode());
         assertTrue(((TestFault) back).getFaultCause() instanceof IllegalStateException);
         assertEquals("quota", ((TestFault) back).getFaultCause().getMessage());
         assertTrue(back.getCause() instanceof IllegalArgumentException);
         assertEquals("inner", back.getCause().getMessage());
      } finally {
         em.close();
      }
   }

   @Test
   void faultWithAMessageLongerThanItsColumnIsStoredCut() {
      // 2500 characters, 500 more than the test expects to read back.
      String message = "x".repeat(2500);

      int id = store(new IllegalStateException(message));

      EntityManager em = emf.createEntityManager();
      try {
         // Only the first 2000 of the 2500 characters come back, and no exception is raised when
         // the message is stored.
         assertEquals(message.substring(0, 2000), new FaultRepositoryImpl(em).find(id).getException().getMessage());
      } finally {
         em.close();
      }
   }

   @Test
   void removedFaultIsGone() {
      int id = store(new IllegalStateException("gone soon"));

      EntityManager em = emf.createEntityManager();
      try {
         FaultRepositoryImpl repository = new FaultRepositoryImpl(em);
         em.getTransaction().begin();
         // Removal is committed before the lookup, and the same manager then finds nothing for the
         // id.
         repository.removeById(id);
         em.getTransaction().commit();
         assertNull(repository.find(id));
      } finally {
         em.close();
      }
   }
}
