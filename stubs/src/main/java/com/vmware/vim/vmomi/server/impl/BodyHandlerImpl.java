/* Stand-in for the remote-call runtime's body handler of one API version: finds the target object
 * on the adapter server and the managed method (by Java name and argument count) on the binding
 * interface, decodes the arguments against the declared parameter types and builds the
 * activation. */
package com.vmware.vim.vmomi.server.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.JsonCodec;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.impl.ManagedObjectTypeImpl;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.Session;

import java.lang.reflect.Type;

public class BodyHandlerImpl implements BodyHandler {
   private final VmodlVersion version;
   private final AdapterServer adapterServer;
   private final VmodlContext vmodlContext;

   public BodyHandlerImpl(VmodlVersion version, AdapterServer adapterServer, VmodlContext vmodlContext) {
      this.version = version;
      this.adapterServer = adapterServer;
      this.vmodlContext = vmodlContext;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   @Override
   public AdapterServer getAdapterServer() {
      return adapterServer;
   }

   @Override
   public VmodlContext getVmodlContext() {
      return vmodlContext;
   }

   @Override
   public Activation createActivation(Request request, Session session) throws Exception {
      ManagedObjectReference ref = request.getTarget();
      ManagedObject target = ref == null ? null : adapterServer.lookupManagedObject(ref.getValue());
      if (target == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound(ref);
         fault.setMessage("Unable to find managed object with id " + (ref == null ? null : ref.getValue()));
         throw fault;
      }
      JsonNode encodedArgs = request.getArgs();
      int count = encodedArgs == null ? 0 : encodedArgs.size();
      ManagedMethod method = findMethod(target, ref.getType(), request.getMethodName(), count);
      if (method == null) {
         InvalidRequest fault = new InvalidRequest();
         fault.setMessage("Method " + request.getMethodName() + " with " + count + " argument(s) not found on "
               + ref.getType());
         throw fault;
      }
      Type[] types = method.getParameterTypes();
      Object[] args = new Object[count + 1];
      for (int i = 0; i < count; i++) {
         args[i] = JsonCodec.decode(encodedArgs.get(i), types[i]);
      }
      return new ActivationImpl(version, target, method, args, session, request, null, null);
   }

   /** The method on the interface named by the reference type, else on any binding interface of the target. */
   ManagedMethod findMethod(ManagedObject target, String wsdlType, String javaName, int count) {
      VmodlContext ctx = vmodlContext != null ? vmodlContext : VmodlContext.getContext();
      VmodlType type = wsdlType == null ? null : ctx.getVmodlTypeMap().getVmodlType(wsdlType);
      if (type instanceof ManagedObjectTypeImpl && type.getTypeClass().isInstance(target)) {
         ManagedMethod m = ((ManagedObjectTypeImpl) type).findMethod(javaName, count);
         if (m != null) {
            return m;
         }
      }
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
         for (Class<?> i : c.getInterfaces()) {
            ManagedMethod m = findOnInterface(ctx, i, javaName, count);
            if (m != null) {
               return m;
            }
         }
      }
      return null;
   }

   private static ManagedMethod findOnInterface(VmodlContext ctx, Class<?> iface, String javaName, int count) {
      if (!ManagedObject.class.isAssignableFrom(iface)) {
         return null;
      }
      VmodlType t = ctx.getVmodlTypeMap().getVmodlType(iface);
      if (t instanceof ManagedObjectTypeImpl) {
         ManagedMethod m = ((ManagedObjectTypeImpl) t).findMethod(javaName, count);
         if (m != null) {
            return m;
         }
      }
      for (Class<?> sup : iface.getInterfaces()) {
         ManagedMethod m = findOnInterface(ctx, sup, javaName, count);
         if (m != null) {
            return m;
         }
      }
      return null;
   }
}
