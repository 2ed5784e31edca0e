/*
 * Ties a managed object to a stored entity of type T. The public persist, load, remove and
 * checkExistence calls each hand this object to the Spring transaction aspect, together with a
 * closure and a static join point, and the closure calls back into the matching static body. Each
 * body gets a repository for entityType from the injected factory and works through the
 * repository-taking methods, which keep entity and isCreated in step. Changes reach the injected
 * ChangeMonitor as create, update or remove records, so injection must have happened before any of
 * these calls.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.persistence.entities.RepositoryFactory;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import javax.persistence.EntityNotFoundException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public abstract class PersistentManagedObject<T> extends ManagedObjectImpl {
   private final static Logger LOG = LoggerFactory.getLogger(PersistentManagedObject.class);

   /**
    * Decides whether persist creates or updates. It becomes true once the entity is known to be
    * stored: given to the constructor, created, loaded or referenced.
    */
   private boolean isCreated = false;
   /**
    * Null until the constructor, load or getEntityReference supplies it; persist refuses to run
    * while it is null.
    */
   protected T entity;
   protected Class<T> entityType;

   @Autowired
   private RepositoryFactory repositoryFactory;

   @Autowired
   protected ChangeMonitor changeMonitor;

   @Autowired
   private IssueRepository issueRepository;

   /**
    * Built once in the static block before any instance exists; each one is passed to the aspect
    * to describe the matching method.
    */
   private static JoinPoint.StaticPart persistJoinPoint;
   private static JoinPoint.StaticPart loadJoinPoint;
   private static JoinPoint.StaticPart removeJoinPoint;
   private static JoinPoint.StaticPart checkExistenceJoinPoint;

   static {
      initJoinPoints();
   }

   protected PersistentManagedObject(Class<T> entityType, ManagedObjectReference moRef) {
      this(entityType, moRef.getType(), moRef.getValue(), null);
   }

   protected PersistentManagedObject(Class<T> entityType, String type, String value) {
      this(entityType, type, value, null);
   }

   /**
    * The reference is built from type and value alone, with no server id. A non-null entity marks
    * the object as already stored, so its first persist updates rather than creates.
    */
   protected PersistentManagedObject(Class<T> entityType, String type, String value, T entity) {
      super(type, value);

      this.entity = entity;
      this.entityType = entityType;

      if (entity == null) {
         isCreated = false;
      } else {
         isCreated = true;
      }
   }

   // Called after object is created (set/persist).
   public void onCreate() {
      changeMonitor.onObjectChange(_getRef(), ChangeRecord.ChangeType.create);
   }

   public void onUpdate() {
      changeMonitor.onObjectChange(_getRef(), ChangeRecord.ChangeType.update);
   }

   public void onRemove() {
      changeMonitor.onObjectChange(_getRef(), ChangeRecord.ChangeType.remove);
   }

   // Runs persistBody inside the transaction aspect.
   @Transactional
   public synchronized void persist() throws InvalidState {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[1];
      args[0] = this;
      aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
            new PersistentManagedObject$AjcClosure1(args), persistJoinPoint);
   }

   public synchronized void persist(Repository<? super T> repo) throws InvalidState {

      // Example: an object built from a reference alone has no entity, so persist throws
      // InvalidState naming its moid until load or a constructor supplies one.
      if (this.entity == null) {
         InvalidState fault = new InvalidState();
         fault.setMessage("The entity was not set. Object moid:" + this._getRef().getValue());
         throw fault;
      }

      // The instance returned by update replaces the held entity, while create keeps the held one.
      // isCreated flips only after create returns, so a failed create leaves the next call trying
      // create again.
      if (this.isCreated) {
         this.entity = (T) repo.update(this.entity);
         this.onUpdate();

      } else {
         repo.create(this.entity);
         this.onCreate();

         this.isCreated = true;
      }
   }

   public synchronized void load(Repository<? extends T> repo) throws ManagedObjectNotFound {
      // Looks the entity up by the reference's value. On null it throws ManagedObjectNotFound and
      // leaves entity and isCreated unchanged.
      T tempEntity = repo.find(this._getRef().getValue());
      if (tempEntity == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(this._getRef());
         fault.setMessage("Object not found. moId = " + this._getRef().getValue());
         throw fault;
      }

      this.entity = tempEntity;
      this.isCreated = true;
   }

   public synchronized void getEntityReference(Repository<? extends T> repo) throws ManagedObjectNotFound {
      try {
         // Asks the repository for a reference instead of a lookup. Absence arrives as an
         // EntityNotFoundException and becomes the same ManagedObjectNotFound fault that load
         // throws.
         this.entity = repo.getReference(this._getRef().getValue());
         this.isCreated = true;
      } catch (EntityNotFoundException e) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(this._getRef());
         fault.setMessage("Object not found. moId = " + this._getRef().getValue());
         throw fault;
      }
   }

   @Transactional(readOnly = true)
   public synchronized void load() throws ManagedObjectNotFound {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[1];
      args[0] = this;
      aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
            new PersistentManagedObject$AjcClosure3(args), loadJoinPoint);
   }

   @Transactional
   public synchronized void remove() {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[1];
      args[0] = this;
      aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
            new PersistentManagedObject$AjcClosure5(args), removeJoinPoint);
   }

   @Transactional(readOnly = true)
   public boolean checkExistence() {
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[1];
      args[0] = this;
      return Conversions.booleanValue(
            aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                  new PersistentManagedObject$AjcClosure7(args), checkExistenceJoinPoint));
   }

   public T getEntity() {
      return this.entity;
   }

   /**
    * The closures run these static bodies inside the transaction and pass the object in as a
    * parameter. persistBody is reached only through persist().
    */
   static final void persistBody(PersistentManagedObject moi) {
      Class entityType = moi.entityType;
      Repository repository = moi.repositoryFactory.getRepository(entityType);
      moi.persist(repository);
   }

   static final void loadBody(PersistentManagedObject moi) {
      Class entityType = moi.entityType;
      Repository repository = moi.repositoryFactory.getRepository(entityType);
      moi.load(repository);
   }

   /**
    * Issues tied to the object's moid are removed before the entity itself, both inside the same
    * transaction. Any failure is logged and rethrown, so onRemove fires only after both removals
    * succeed. The held entity and isCreated are not reset.
    */
   static final void removeBody(PersistentManagedObject moi) {
      try {
         moi.issueRepository.removeAllForObject(moi._getRef().getValue());

         Class entityType = moi.entityType;
         Repository repository = moi.repositoryFactory.getRepository(entityType);
         repository.removeById(moi._getRef().getValue());

      } catch (Exception e) {
         LOG.error("Error while removing! ", e);
         throw e;
      }

      moi.onRemove();
   }

   static final boolean checkExistenceBody(PersistentManagedObject moi) {
      // The object exists when find by moid returns non-null; entity and isCreated are left
      // unchanged.
      boolean result = false;

      Class entityType = moi.entityType;
      Repository repository = moi.repositoryFactory.getRepository(entityType);
      Object entity = repository.find(moi._getRef().getValue());
      result = entity != null;
      return result;
   }

   // Static join point descriptors handed to the transaction aspect.
   private static void initJoinPoints() {
      // Each descriptor records the method kind, name, declaring type, parameter types and names,
      // thrown types, return type and a source line.
      Factory factory = new Factory("PersistentManagedObject.java", PersistentManagedObject.class);
      persistJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("21", "persist", "com.vmware.hms.PersistentManagedObject", "", "",
                  "com.vmware.vim.binding.vim.fault.InvalidState", "void"), 112);
      loadJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("21", "load", "com.vmware.hms.PersistentManagedObject", "", "",
                  "com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound", "void"), 199);
      removeJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("21", "remove", "com.vmware.hms.PersistentManagedObject", "", "", "", "void"),
            207);
      checkExistenceJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "checkExistence", "com.vmware.hms.PersistentManagedObject", "", "", "",
                  "boolean"), 226);
   }
}
