/*
 * Base class for admin commands. processCMD pairs positional argument values with the keys from
 * getArgumentKeys, checks that every key has a non-null value, then hands the map to the
 * subclass's doProcessCMD. Subclasses call methods on the adminClient field, so setAdminClient
 * must be called before processCMD.
 */
package de.welreren.rs.client.admin.command;

import de.welreren.rs.client.admin.AdminClient;

import java.util.HashMap;
import java.util.Map;

public abstract class AdminClientCMD {
    
    protected AdminClient adminClient;
    
    public abstract String getCommand();
    
    public abstract String getDescription();
    
    protected abstract void doProcessCMD(Map<String, String> aArguments) throws Exception;
    
    public abstract String[] getArgumentKeys();
    
    /**
     * Throws a plain Exception on the first key whose value is absent or null; with no keys the
     * check always passes.
     */
    private void checkRequiredArguments(final Map<String, String> aArguments, final String[] aRequiredArguments) throws Exception {
        for (String next : aRequiredArguments) {
            if (aArguments.get(next) == null) {
                throw new Exception(new StringBuilder("missing required argument[").append(next).append("]").toString());
            }
        }
    }
        
    /**
     * Values are matched to keys by position, e.g. keys {destination-dir, bundle-id} and values
     * {"/tmp","42"} give destination-dir=/tmp and bundle-id=42. A count mismatch throws
     * IllegalArgumentException, and a repeated key keeps the later value.
     */
    private Map<String, String> getArgumentMap(final String[] aArgumentKeys, final String[] aArgumentValues) throws IllegalArgumentException {
        if (aArgumentKeys.length != aArgumentValues.length) {
            throw new IllegalArgumentException(new StringBuilder("required arguments[")
            .append(aArgumentKeys.length)
            .append("] found[")
            .append(aArgumentValues.length)
            .append("]")
            .toString());
        }

        Map<String, String> arguments = new HashMap<String, String>();

        for (int i = 0; i < aArgumentValues.length; i++) {
            arguments.put(aArgumentKeys[i], aArgumentValues[i]);
        }

        return arguments;
    }
    
    public void processCMD(String[] aArgumentValues) throws Exception {
        // Null values become an empty map, which passes the required check only for commands
        // without keys.
        processCMD(aArgumentValues != null ? getArgumentMap(getArgumentKeys(), aArgumentValues) : new HashMap<String, String>());
    }

    public void processCMD(Map<String, String> aArguments) throws Exception {
        checkRequiredArguments(aArguments, getArgumentKeys());
        doProcessCMD(aArguments);
    }

    public void setAdminClient(AdminClient aAdminClient) {
        this.adminClient = aAdminClient;
    }
}
