/*
 * Gives remote callers the server descriptor by asking the local ServerDescriptorService and
 * keeping only the system properties whose keys start with sun. or user., so the java. and os.
 * entries are dropped. Config properties pass through unchanged.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.server.api.RSServerException;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.ServerDescriptorService;
import de.welreren.rs.server.api.ServerDescriptorServiceRemote;

import java.util.Map;
import java.util.Properties;

public class ServerDescriptorServiceRemoteImpl extends RSAbstractService implements ServerDescriptorServiceRemote {
    private ServerDescriptorService target;

    @Override
    public ServerDescriptor getServerDescriptor() throws RSServerException {
        // The descriptor returned by target is changed in place, so target has to hand out a fresh
        // instance per call, as ServerDescriptorServiceImpl does.
        final ServerDescriptor d = target.getServerDescriptor();
        final Properties p = new Properties();
        final Properties s = d.getProperties();
        for (Object next : s.keySet()) {
            final String key = next.toString().toLowerCase();
            if (key.startsWith("sun.") || key.startsWith("user.")) {
                p.put(next, s.get(next));
            }
        }
        // inject the filtered properties
        d.setProperties(p);
        return d;
    }

    @Override
    public Map<String, String> getConfigProperties() throws RSServerException {
        return target.getConfigProperties();
    }

    public void setTarget(final ServerDescriptorService aTarget) {
        this.target = aTarget;
    }

}
