/*
 * Signals that a lifecycle phase change was refused. The constructor sets a fixed code and a
 * message template whose placeholders match the named parameters it adds. It also keeps the object
 * ID and both phases for callers to read.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSException;

/**
 * Ein Wechsel der Lifecycle-Phase eines Objektes ist nicht zulaessig.
 */
public class RSLifecyclePhaseChangeException extends RSException {
   private static final long serialVersionUID = 1L;

   private String object;
   /**
    * Phases are typed Object, so any phase type can be reported.
    */
   private Object sourcePhase;
   private Object targetPhase;

   public RSLifecyclePhaseChangeException () {
      super();
   }

   public RSLifecyclePhaseChangeException (
            String aObjectType,
            String aObjectID,
            Object aPhaseFrom,
            Object aPhaseTo
         ) {

      // Each {{...}} placeholder matches a key passed to add below. Phases go through
      // String.valueOf, so ACTIVE becomes "ACTIVE" and a null phase becomes "null" instead of
      // failing.
      super("can not change {{obj}}[{{id}}] phase from[{{from}}] to[{{to}}]");
      setCode("rs.invalid-phase-change");
      add("obj", aObjectType);
      add("id", aObjectID);
      add("from", String.valueOf(aPhaseFrom));
      add("to", String.valueOf(aPhaseTo));
      // The object field keeps only the ID; the object type appears only among the message
      // parameters.
      this.object       = aObjectID;
      this.sourcePhase  = aPhaseFrom;
      this.targetPhase  = aPhaseTo;
   }

   public String getObject ( ) {
      return this.object;
   }

   public Object getSourcePhase ( ) {
      return this.sourcePhase;
   }

   public Object getTargetPhase ( ) {
      return this.targetPhase;
   }

}
