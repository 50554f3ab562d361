/*
 * Builds string paths for access-control checks, with one overload per kind of workspace object.
 * Each path is a fixed prefix such as "/s/" or "/txr/" followed by the object's name; some
 * revision overloads also append a version. The methods keep no state and read only their
 * arguments, and several arguments are not read at all. Passing a null schema, TX form, library,
 * font or material throws a NullPointerException from getName.
 */
package de.welreren.rs.workspace.service.security;

import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

public class ACLPathBuilder {
	
	
	/**
	 * The bundle argument is not read. The result is "/pb/" + schema name + "/" + revision
	 * version. Unlike the "/sr/" overload, the version is appended without a null check, so a null
	 * revision throws.
	 */
	public String getPath( RSProductionBundle aBundle, RSRevision<RSSchemaContent> aSchemaRevision, RSSchema aSchema ) {
		StringBuilder ret = new StringBuilder("/pb/");
		ret.append( aSchema.getName() ).append("/").append( aSchemaRevision.getVersion() );
		return ret.toString();
	}

	public String getPath( RSRevision<RSSchemaContent> aSchemaRevision, RSSchema aSchema ) {
		StringBuilder ret = new StringBuilder("/sr/");
		ret.append( aSchema.getName() );
		// The version suffix is added only when both the revision and its version are non-null. A
		// null revision therefore gives "/sr/invoice", which still differs from the plain schema
		// path "/s/invoice".
		ret.append( aSchemaRevision!=null && aSchemaRevision.getVersion()!=null ? "/" + aSchemaRevision.getVersion() : "" );
		return ret.toString();
	}
	
	public String getPath( RSSchema aSchema ) {
		StringBuilder ret = new StringBuilder("/s/");
		ret.append( aSchema.getName() );
		return ret.toString();
	}
	
	public String getPath( RSRevision<RSTXFormContent> aTXFormRevision, RSTXForm aTXForm ) {
		StringBuilder ret = new StringBuilder("/txr/");
		ret.append( aTXForm.getName() );
		// Same rule as for schema revisions: "/txr/<name>" alone when the revision or its version
		// is null.
		ret.append( aTXFormRevision!=null && aTXFormRevision.getVersion()!=null ? "/" + aTXFormRevision.getVersion() : "" );
		return ret.toString();
	}
	
	public String getPath( RSTXForm aTXForm ) {
		StringBuilder ret = new StringBuilder("/tx/");
		ret.append( aTXForm.getName() );
		return ret.toString();
	}
	
	public String getPath( RSRevision<RSLibraryContent> aLibraryRevision, RSLibrary aLibrary ) {
		StringBuilder ret = new StringBuilder("/lr/");
		ret.append( aLibrary.getName() );
		// Same optional version suffix, under the "/lr/" prefix.
		ret.append( aLibraryRevision!=null && aLibraryRevision.getVersion()!=null ? "/" + aLibraryRevision.getVersion() : "" );
		return ret.toString();
	}
	
	public String getPath( RSLibrary aLibrary ) {
		StringBuilder ret = new StringBuilder("/l/");
		ret.append( aLibrary.getName() );
		return ret.toString();
	}
	
	public String getPath( RSWorkspaceFont aFont ) {
		StringBuilder ret = new StringBuilder("/f/");
		ret.append( aFont.getName() );
		return ret.toString();
	}
	
	/**
	 * The workspace argument is not read, so every workspace maps to the single path "/ws".
	 */
	public String getPath( RSWorkspace aWorkspace ) {
		StringBuilder ret = new StringBuilder("/ws");
		return ret.toString();
	}
	
	/**
	 * Only the schema name is used, so every link of one schema shares "/dw/<name>".
	 */
	public String getPath( RSDocxworldLink aDocxworldLink, RSSchema aSchema ) {
		StringBuilder ret = new StringBuilder("/dw/");
		ret.append( aSchema.getName() );
		return ret.toString();
	}
	
	/**
	 * The link argument is unused here too, so all links of a schema share "/pblink/<name>".
	 */
	public String getPath( RSProductionBundleLink aProductionBundleLink, RSSchema aSchema ) {
		StringBuilder ret = new StringBuilder("/pblink/");
		ret.append( aSchema.getName() );
		return ret.toString();		
	}
	
	public String getPath( RSWorkspaceMaterial aMaterial ) {
		StringBuilder ret = new StringBuilder("/m/");
		ret.append( aMaterial.getName() );
		return ret.toString();
	}
}
