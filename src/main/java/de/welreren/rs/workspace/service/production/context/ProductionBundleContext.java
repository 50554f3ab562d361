package de.welreren.rs.workspace.service.production.context;

import de.welreren.rs.workspace.service.schema.context.SchemaContext;

/**
 * Context for production bundle validation.
 * @see de.welreren.rs.workspace.api.validation.RSValidationContext
 */
public class ProductionBundleContext extends SchemaContext {
	
	private static final long serialVersionUID = 1L;
	private String rsDirname;
	
	/** Getter
	 * @return name of the rs-directory 
	 */
	public String getRsDirname() {
		return rsDirname;
	}
	
	/** Setter
	 * @param aRsDirname name of the rs-directory
	 */
	public void setRsDirname(String aRsDirname) {
		rsDirname = aRsDirname;
	}
}
