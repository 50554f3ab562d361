/*
 * Entity for one protocol entry: which actor took which action on which object, in which workspace
 * and scope, with a message and free-form properties. The ACTION_ and SCOPE_ constants supply
 * named values, but the setters accept any string and nothing checks them. createLoginRecord and
 * createLogoutRecord preset the AUTH scope and the matching action, and actor can be chained onto
 * them to name who logged in or out.
 */
package de.welreren.rs.protocol.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

/**
 * Describes a protocol record
 *
 */
public class RSProtocolRecord extends RSEntity
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Values for the action field, stored as given.
    */
   public static final String ACTION_CREATE = "CREATE";
   public static final String ACTION_UPDATE = "UPDATE";
   public static final String ACTION_DELETE = "DELETE";
   public static final String ACTION_LOGIN = "LOGIN";
   public static final String ACTION_LOGOUT = "LOGOUT";
   public static final String ACTION_PHASE_CHANGE = "PHASE-CHANGE";

   /**
    * Values for the scope field; each REVISION variant is its own literal string.
    */
   public static final String SCOPE_TXFORM = "TXFORM";
   public static final String SCOPE_TXFORM_REVISION = "TXFORM-REVISION";
   public static final String SCOPE_LIBRARY = "LIBRARY";
   public static final String SCOPE_LIBRARY_REVISION = "LIBRARY-REVISION";
   public static final String SCOPE_SCHEMA = "SCHEMA";
   public static final String SCOPE_SCHEMA_REVISION = "SCHEMA-REVISION";
   public static final String SCOPE_PRODUCTION = "PRODUCTION";
   public static final String SCOPE_WORKSPACE = "WORKSPACE";
   public static final String SCOPE_AUTH = "AUTH";
   
   private String workspace;
   private String scope;
   private String object;
   private String actor;
   private String action;
   private String message;
   /**
    * Created on demand by getProperties, so it stays null until first read or set.
    */
   private RSProperties properties;
   
   public String getWorkspace()
   {
      return workspace;
   }
   
   public void setWorkspace(String aWorkspace)
   {
      this.workspace = aWorkspace;
   }
   
   public String getScope()
   {
      return scope;
   }
   
   public void setScope(String aScope)
   {
      this.scope = aScope;
   }
   
   public String getObject()
   {
      return object;
   }
   
   public void setObject(String aObject)
   {
      this.object = aObject;
   }
   
   /**
    * Set actor
    * @param aActor
    */
   public RSProtocolRecord actor(String aActor)
   {
      // Returns this record, so createLoginRecord().actor(name) builds a login entry in one
      // expression.
      setActor(aActor);
      return this;
   }
   
   public String getActor()
   {
      return actor;
   }
   
   public void setActor(String aActor)
   {
      this.actor = aActor;
   }
   
   public String getAction()
   {
      return action;
   }
   
   public void setAction(String aAction)
   {
      this.action = aAction;
   }
   
   public String getMessage()
   {
      return message;
   }
   
   public void setMessage(String aMessage)
   {
      this.message = aMessage;
   }
   
   /**
    * Get property
    * @param aKey
    * @return value or NULL if not exists
    */
   public String getProperty(String aKey)
   {
      // Goes through getProperties, so an unset property map is first replaced by an empty one and
      // the lookup does not meet a null map.
      return getProperties().getProperty(aKey);
   }
   
   /**
    * Add properties to this record
    * @param aProperties
    */
   public void addProperties(RSProperties aProperties)
   {
      // A null argument is ignored; otherwise the entries are copied into this record's map,
      // creating it first if needed.
      if(aProperties!=null)
         getProperties().putAll(aProperties);
   }
   
   /**
    * Get properties of this record
    * @return properties
    */
   public RSProperties getProperties()
   {
      if(properties==null)
         properties = new RSProperties();
      return properties;
   }
   
   /**
    * Set properties for this record
    * @param aProperties
    */
   public void setProperties(RSProperties aProperties)
   {
      // Passing null clears the map; the next getProperties call replaces it with an empty one.
      this.properties = aProperties;
   }
   
   /**
    * Factory method for creating a login record
    * @return login record
    */
   public static RSProtocolRecord createLoginRecord()
   {
      RSProtocolRecord r = new RSProtocolRecord();
      r.setScope(RSProtocolRecord.SCOPE_AUTH);
      r.setAction(RSProtocolRecord.ACTION_LOGIN);
      return r;
   }
   
   /**
    * Factory method for creating a logout record
    * @return logout record
    */
   public static RSProtocolRecord createLogoutRecord()
   {
      RSProtocolRecord r = new RSProtocolRecord();
      r.setScope(RSProtocolRecord.SCOPE_AUTH);
      r.setAction(RSProtocolRecord.ACTION_LOGOUT);
      return r;
   }
}
