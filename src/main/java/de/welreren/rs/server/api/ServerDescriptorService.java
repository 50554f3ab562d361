/*
 * Local contract for the server descriptor and configuration properties; reading the properties
 * needs ROLE_RS_ADMIN through Spring Security.
 */
package de.welreren.rs.server.api;

import java.util.Map;

import org.springframework.security.access.annotation.Secured;

public abstract interface ServerDescriptorService
{
   public ServerDescriptor getServerDescriptor() throws RSServerException;
   
   public @Secured("ROLE_RS_ADMIN") Map<String,String> getConfigProperties() throws RSServerException;
}
