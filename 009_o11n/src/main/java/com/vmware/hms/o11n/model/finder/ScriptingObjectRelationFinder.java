/*
 * Base type for relation finders: maps a parent object and relation name to that relation's
 * children.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.ScriptingObject;

import java.util.List;

public abstract class ScriptingObjectRelationFinder {

   public abstract List<?> findChilrenInRelationFor(ScriptingObject parent, String relationName);
 

}
