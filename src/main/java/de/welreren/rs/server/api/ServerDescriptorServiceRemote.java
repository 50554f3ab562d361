/*
 * Has the same two methods as ServerDescriptorService, without any @Secured role on either.
 */
package de.welreren.rs.server.api;

import java.util.Map;

public abstract interface ServerDescriptorServiceRemote
{
   public ServerDescriptor getServerDescriptor() throws RSServerException;
   
   public Map<String,String> getConfigProperties() throws RSServerException;
}
