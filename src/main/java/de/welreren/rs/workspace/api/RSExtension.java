package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.extension.RSExtensionContent;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Eine <em>Extension</em> ist ein Erweiterungsbaustein einer Anwendung mit einem Namen, einem
 * Inhalt und einer Menge von <em>Targets</em>, fuer die sie zustaendig ist. Siehe hierzu auch
 * <em>RSExtensionPoint</em>.
 */
public class RSExtension<T extends RSExtensionContent> implements Serializable {
   public static final long serialVersionUID = 1L;

   private String                    name;
   /**
    * Eine Extension kann mehr als ein Target bedienen
    */
   private Set<String>               targets;
   /**
    * Der Inhalt der Extension ist von der Implementierung abhaengig
    */
   private T                         content;

   /**
    * Targets form a set, so adding the same target twice has no effect.
    */
   public RSExtension<T> addTarget ( String aTarget ) {
      getTargets().add ( aTarget );
      return this;
   }

   /**
    * Created lazily, so this never returns null. Even after setTargets(null), the next call
    * creates an empty set.
    */
   public Set<String> getTargets ( ) {
      if ( this.targets == null ) {
         this.targets = new HashSet<>();
      }
      return this.targets;
   }

   public boolean containsTarget ( String aTarget ) {
      return getTargets().contains ( aTarget );
   }

   /**
    * Keeps the given set itself, so later changes by the caller show up in this extension.
    */
   public void setTargets ( Set<String> aTargets ) {
      this.targets = aTargets;
   }

   public RSExtension<T> content ( T aContent ) {
      setContent ( aContent );
      return this;
   }

   public T getContent ( ) {
      return this.content;
   }

   public void setContent ( T aContent ) {
      this.content = aContent;
   }

   public RSExtension<T> name ( String aName ) {
      setName ( aName );
      return this;
   }

   public String getName ( ) {
      return this.name;
   }

   public void setName ( String aName ) {
      this.name = aName;
   }

}
