/*
 * Describes the running server. On start it logs the build version, the database, selected system
 * properties and the config properties, then logs a problem when the JVM version or vendor looks
 * unsuitable. On request it builds a ServerDescriptor from the name, version, database and a
 * filtered copy of the system properties. The version is read from a build.properties classpath
 * resource on each call, and the config properties come sorted from the injected PropertyService.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.core.service.PropertyService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.VersionComparator;
import de.welreren.rs.server.api.RSServerException;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.ServerDescriptorService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ServerDescriptorServiceImpl extends RSAbstractService implements ServerDescriptorService{
	/**
	 * Accepts only dot-separated groups of digits, such as 1.8.0.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+)*");
	private String serverName="";
	private String database="derby";
    private PropertyService propertyService;

	/**
	 * Cuts the value at the first underscore, then at the first hyphen, and returns null unless
	 * the rest fits the pattern: 1.8.0_292 gives 1.8.0, while 11+28 keeps its plus sign and yields
	 * null.
	 */
	private String getJVMVersion(final Properties aProperties){
		String v=aProperties.getProperty("java.vm.version");
		if(v==null){
			return null;
		}
		if(v.indexOf("_")>=0){
			v=v.substring(0, v.indexOf("_"));
		}
		if(v.indexOf("-")>=0){
			v=v.substring(0, v.indexOf("-"));
		}
		if(!VERSION_PATTERN.matcher(v).matches()){
			return null;
		}
		return v;
	}
	
	private void checkJVMVersion(final Properties aProperties){
		String v=getJVMVersion(aProperties);
		if(v==null){
			log.warn("cannot analyze jvm-version["+v+"]");
		}else{
			// VersionComparator decides the order; a version it ranks below 1.8.0 only logs an
			// error, and start goes on.
			if(new VersionComparator().compare(v, "1.8.0")<0){
				log.error("detected too low jvm-version["+v+"]");
			}
		}
	}
	
	private void checkJVMVendor(final Properties aProperties){
		String v=aProperties.getProperty("java.vm.vendor");
		if(v==null){
			log.warn("no jvm-vendor found");
		}else{
			// Any vendor string that does not start with Oracle, compared case-sensitively, is
			// logged as an error but does not stop start.
			if(!v.startsWith("Oracle")){
				log.error("detected possible incompatible jvm-vendor["+v+"]");
			}
		}
	}
	
	@Override
	public void start() throws Exception {
	    log.info("started version "+getVersion());
	    log.info("database : "+this.database);
	    log.info("system properties : ");
        final Properties s=System.getProperties();
        for(final Object next:s.keySet()){
            // Keys are lower-cased only for the prefix test; the log shows the original key.
            final String key=next.toString().toLowerCase();
            if(key.startsWith("java.") || key.startsWith("os.")){
                log.info(next+"="+s.get(next));
            }
        }
        log.info("");
        log.info("config properties : ");
        final Map<String,String> cfg=doGetConfigProperties();
        for(final Object next:cfg.keySet()){
            log.info(next+"="+cfg.get(next));
        }
        log.info("");
        checkJVMVersion(s);
        checkJVMVendor(s);
	}

	private Map<String,String> doGetConfigProperties() throws Exception {
        // The TreeMap copy sorts the keys, so both the start log and callers see them in order.
        return new TreeMap<>(propertyService.getProperties());
    }

    @Override
	public Map<String,String> getConfigProperties() throws RSServerException{
	    try {
            return doGetConfigProperties();
        } catch (Exception e) {
            throw new RSServerException(e.getMessage(),e);
        }
	}
	
	@Override
	public ServerDescriptor getServerDescriptor() throws RSServerException{
		ServerDescriptor d=new ServerDescriptor();
		d.setName(serverName);
		d.setVersion(getVersion());
		d.setDatabase(database);
        final Properties p=new Properties();
		final Properties s=System.getProperties();
		for(final Object next:s.keySet()){
			final String key=next.toString().toLowerCase();
			// Keeps four prefix families, compared case-insensitively;
			// ServerDescriptorServiceRemoteImpl narrows this set further.
			if(key.startsWith("sun.") || key.startsWith("user.") || key.startsWith("java.") || key.startsWith("os.")){
				p.put(next, s.get(next));
			}
		}
		d.setProperties(p);
		return d;
	}

	/**
	 * Builds release.build from the resource: release.name 2.1 with build.number 007 gives 2.1.7,
	 * because a numeric build is parsed again, while a non-numeric build stays as it is. Any
	 * failure, including a missing resource, falls back to 0.0.dev.
	 */
	private String getVersion() {
		String result="0.0.dev";
		try{
			final Properties p=new Properties();
			try(final BufferedReader r=new BufferedReader(new InputStreamReader(ServerDescriptorServiceImpl.class.getResourceAsStream("/de/welreren/rs/server/build.properties")))){
				p.load(r);
			}
			String release=p.getProperty("release.name", "1.0");
			String build=p.getProperty("build.number","dev");
			try{
				build=String.valueOf(Integer.parseInt(build));
			}catch(Exception e){
				//ignore
			}
			result=release+"."+build;
		}catch(Exception e){
			//ignore
		}
		return result;
	}

	public void setServerName(final String aServerName) {
		this.serverName = aServerName;
	}

	public void setDatabase(final String aDatabase) {
		this.database = aDatabase;
	}

    public void setPropertyService(final PropertyService aPropertyService) {
        this.propertyService = aPropertyService;
    }
}
