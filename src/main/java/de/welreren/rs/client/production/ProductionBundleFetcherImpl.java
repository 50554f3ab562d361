/*
 * Resolves a production bundle by docxworld contract, by production-bundle link name or by bundle
 * ID, and gathers its schema, txform, libraries and their revisions into a
 * ProductionBundleFetchResult. It then puts the bundle's data in a directory named by the bundle
 * ID under the caller's destination, and that directory serves as a cache. On a miss, the zip is
 * downloaded into a temp directory under workDir, unzipped into a second temp directory and
 * renamed into place, and every temp path is removed afterwards. The lookups run under the
 * Authentication that only start() sets, unless the caller says it is already authenticated.
 */
package de.welreren.rs.client.production;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkProvider;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkProvider;
import de.welreren.rs.workspace.api.production.ProductionBundleProvider;

import java.io.File;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProductionBundleFetcherImpl extends AbstractClientService implements ProductionBundleFetcher {
	/**
	 * Never reports an interrupt. It stands in for a null controller when unzipping.
	 */
	private static InterruptController DEFAULT_CONTROLLER = new InterruptController() {
		@Override
		public boolean isInterrupted() {
			return false;
		}
	};
	
	private DocxworldLinkProvider docxworldLinkProvider;
	private ProductionBundleLinkProvider productionBundleLinkProvider;
	private ProductionBundleProvider productionBundleProvider;
	private FileSystemService fileSystemService;
	/**
	 * Parent directory for both temp directories a fetch creates. The unzipped one is later
	 * renamed to the destination directory.
	 */
	private String workDir;
	private DownloadDataProductionBundleServletClient downloadDataProductionBundleServletClient;
	private AuthenticationService authService;
		
	private String user;
	private String password;
	
	/**
	 * Set only by start(). Each fetch whose caller passes aAuthenticated=false installs it into
	 * the security context.
	 */
	private Authentication auth;
	
	/**
	 * Decides what happens when the destination directory appears while this fetch is still
	 * downloading or unzipping: true throws an RSException, false logs a warning and reports a
	 * cache hit.
	 */
	private boolean failOnConcurrentCacheUpdate;
	
	/**
	 * Authenticates the configured user and password once. A BadCredentialsException becomes a
	 * plain Exception, and super.start() runs only after authentication succeeds.
	 */
	@Override
	public void start() throws Exception {
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(user, password);
		try {
			auth = authService.authenticate(token);
		} catch (BadCredentialsException e) {
			throw new Exception("bad credentials",e);
		}
		log.info("fail-on-concurrent-cache-update: "+failOnConcurrentCacheUpdate);
		super.start();
	}

	/**
	 * Stores the bundle and resolves each ID it references through aRemoteBundle.get, casting each
	 * result to the expected type. Libraries and library revisions are added in the order the
	 * bundle lists them. If the bundle is null, only the null bundle is stored.
	 */
	private void addBundleWithReferences(ProductionBundleFetchResult aResult,
			                             RSEntityRemote<RSProductionBundle> aRemoteBundle) {
		RSProductionBundle bundle = aRemoteBundle.getObject();
		aResult.setProductionBundle(bundle);
		if (bundle!=null) {
			aResult.setSchema((RSSchema)aRemoteBundle.get(bundle.getSchema()));
			aResult.setTxform((RSTXForm)aRemoteBundle.get(bundle.getTxform()));
			for (String next:bundle.getLibraries())
				aResult.addLibrary((RSLibrary)aRemoteBundle.get(next));
			aResult.setSchemaRevision((RSRevision)aRemoteBundle.get(bundle.getSchemaRevision()));
			aResult.setTxformRevision((RSRevision)aRemoteBundle.get(bundle.getTxformRevision()));
			for (String next:bundle.getLibraryRevisions())
				aResult.addLibraryRevision((RSRevision)aRemoteBundle.get(next));
		}
	}
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination,
			                                                              String aContract,
			                                                              InterruptController aController) throws Exception {
		return fetchProductionBundleByDocxworldContract(aDestination, 
				                                        aContract,
				                                        aController,
				                                        false);
	}
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination,
                                                                         String aContract,
                                                                         InterruptController aController,
                                                                         boolean aAuthenticated) throws Exception {
		// The Authentication stays set in the security context after this method returns; nothing
		// here clears it.
		if (!aAuthenticated)
			SecurityContextHolder.getContext().setAuthentication(auth);
		RSDocxworldLink link = docxworldLinkProvider.getByContract(aContract);
		if (link==null)
			throw new RSUnknownEntityException("docxworld-contract",aContract);
		
		RSEntityRemote<RSProductionBundle> remote;
		// The link's bundle value picks the lookup. "TEST" in any case selects the test bundle for
		// the link's schema, "PRODUCTION" selects the productive one, and any other value is used
		// as a bundle ID. For example, "test" calls getWithReferencesTestBySchema. A null value
		// falls back to the productive bundle for the schema.
		if (link.getBundle()!=null) {
			if (link.getBundle().equalsIgnoreCase("TEST"))
					remote = productionBundleProvider.getWithReferencesTestBySchema(link.getSchema());
			else if (link.getBundle().equalsIgnoreCase("PRODUCTION"))
					remote = productionBundleProvider.getWithReferencesProductiveBySchema(link.getSchema());
			else	
					remote = productionBundleProvider.getWithReferencesByID(link.getBundle());
			// A missing remote and a remote with no object are both treated as not found.
			if (remote==null || remote.getObject()==null)			
				throw new RSException("can't find production-bundle["+link.getBundle()+"] for docxworld-contract["+aContract+"]");
		} else {
			remote = productionBundleProvider.getWithReferencesProductiveBySchema(link.getSchema());
			if (remote==null || remote.getObject()==null)			
				throw new RSException("can't find production-bundle in status[PRODUCTIVE] for schema["+link.getSchema()+"] and docxworld-contract["+aContract+"]");
		}
	
		ProductionBundleFetchResult result = new ProductionBundleFetchResult();
		// Only the docxworld link is recorded; the production-bundle link stays unset in this
		// result.
		result.setDocxworldLink(link);
		addBundleWithReferences(result,remote);
		return fetchProductionBundle(aDestination,result,aController);
	}
	
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination,
			                                                     String aName,
			                                                     InterruptController aController) throws Exception {
		return fetchProductionBundleByLinkName(aDestination, 
						                       aName,
						                       aController,
						                       false);
	}
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination,
                                                                String aName,
                                                                InterruptController aController,
                                                                boolean aAuthenticated) throws Exception {
		if (!aAuthenticated)
			SecurityContextHolder.getContext().setAuthentication(auth);
		RSProductionBundleLink link = productionBundleLinkProvider.getByName(aName);
		if (link==null)
			throw new RSUnknownEntityException("productionbundle-linkname",aName);
		
		RSEntityRemote<RSProductionBundle> remote;
		// Same selection rules as the contract lookup, but the link comes from
		// productionBundleLinkProvider and errors name the link name.
		if (link.getBundle()!=null) {
			if (link.getBundle().equalsIgnoreCase("TEST"))
					remote = productionBundleProvider.getWithReferencesTestBySchema(link.getSchema());
			else if (link.getBundle().equalsIgnoreCase("PRODUCTION"))
					remote = productionBundleProvider.getWithReferencesProductiveBySchema(link.getSchema());
			else	
					remote = productionBundleProvider.getWithReferencesByID(link.getBundle());
			if (remote==null || remote.getObject()==null)			
				throw new RSException("can't find production-bundle["+link.getBundle()+"] for productionbundle-linkname["+aName+"]");
		} else {
			remote = productionBundleProvider.getWithReferencesProductiveBySchema(link.getSchema());
			if (remote==null || remote.getObject()==null)			
				throw new RSException("can't find production-bundle in status[PRODUCTIVE] for schema["+link.getSchema()+"] and productionbundle-linkname["+aName+"]");
		}
	
		ProductionBundleFetchResult result = new ProductionBundleFetchResult();
		// Only the production-bundle link is recorded; the docxworld link stays unset.
		result.setProductionBundleLink(link);
		addBundleWithReferences(result,remote);
		return fetchProductionBundle(aDestination,result,aController);
	}
	
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination,
                                                           String aBundleID,
                                                           InterruptController aController) throws Exception {
		return fetchProductionBundleByID(aDestination,
				                         aBundleID,
				                         aController,
				                         false);
	}
	
	@Override
	public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination,
                                                           String aBundleID,
                                                           InterruptController aController,
													       boolean aAuthenticated) throws Exception {
		if (!aAuthenticated)
			SecurityContextHolder.getContext().setAuthentication(auth);
		
		// Direct ID lookup with no link. An unknown ID throws RSUnknownEntityException rather than
		// RSException.
		RSEntityRemote<RSProductionBundle> remote = productionBundleProvider.getWithReferencesByID(aBundleID);
		if (remote==null || remote.getObject()==null)		
			throw new RSUnknownEntityException("production-bundle",aBundleID);
		
		ProductionBundleFetchResult result = new ProductionBundleFetchResult();
		result.setDocxworldLink(null);
		addBundleWithReferences(result,remote);
		return fetchProductionBundle(aDestination,result,aController);
	}
	
	/**
	 * Shared final step of every public fetch. It either returns at once on a cache hit or
	 * downloads, unzips and moves the bundle into aDestination/bundleID, setting cacheHit and
	 * productionBundleDir on aResult either way.
	 */
	protected ProductionBundleFetchResult fetchProductionBundle(File aDestination, 
			                                              ProductionBundleFetchResult aResult,
			                                              InterruptController aController) throws Exception {
		
		InterruptController controller = aController!=null ? aController : DEFAULT_CONTROLLER;
		// For example, destination /cache and bundle ID b1 give /cache/b1.
		File dir = getProductionBundleDir(aDestination,aResult.getProductionBundle());
		aResult.setProductionBundleDir(dir);
		// Any existing directory counts as a hit, whatever it contains, and no download happens.
		if (dir.exists()) {
			aResult.setCacheHit(true);
			return aResult;
		} else
			aResult.setCacheHit(false);
		
		// first fetch to temp
		if (aResult.getProductionBundle()==null)
			throw new RSException("cannot fetch null-production-bundle");
		
		File tempDir = null;
		File tempDirFile = null;
		File tempDirZipFile = null;
		File unzipTempDirFile = null;
		File unzipTempDir = null;
		try {
			// createTempFile makes an empty file only to get a unique name. The actual temp
			// directory is created under workDir with that name, and both are removed in the
			// finally block.
			tempDirFile = File.createTempFile("tempdir", "");
			tempDir = new File(workDir,tempDirFile.getName());
			tempDir.mkdirs();
			
			tempDirZipFile = new File(tempDir,"production-bundle.zip");
			// The download is handed the caller's controller as given, not the defaulted one.
			downloadDataProductionBundleServletClient.getProductionBundleData(aResult.getProductionBundle().getID(),
																			  tempDirZipFile,
																			  aController);
			
			// A missing or zero-length zip is treated as a failed download.
			if (!tempDirZipFile.exists() || tempDirZipFile.length()==0)
				throw new Exception("download to temp-file["+tempDirZipFile.getAbsolutePath()+"] failed");
			
			unzipTempDirFile = File.createTempFile("unziptempdir", "");
			unzipTempDir = new File(workDir,unzipTempDirFile.getName());
			unzipTempDir.mkdirs();
			
			// Unzips into a separate temp directory, so a half-extracted bundle never sits at the
			// destination path.
			ZipUtil.unzip(tempDirZipFile, unzipTempDir, controller);
			
			// Checks again because the download and unzip take time, and another fetch may have
			// created the destination meanwhile. The temp directories are still removed in the
			// finally block.
			if (dir.exists()) {
				if (failOnConcurrentCacheUpdate)
					throw new RSException("failed to fetch production-bundle (destination-dir["+dir.getAbsolutePath()+"] already exists)");
				else {
					log.warn("production-bundle (destination-dir["+dir.getAbsolutePath()+"] already exists -> concurrent cache-update, discarding my results and taking from the cache");
					aResult.setCacheHit(true);
					return aResult;
				}
			}
		
			// The boolean result of renameTo is ignored. Success is judged by checking that the
			// destination exists right after.
			unzipTempDir.renameTo(dir);
			
			if (!dir.exists())
				throw new RSException("failed to fetch production-bundle (can't move result-dir["+unzipTempDir.getAbsolutePath()+"] to destination-dir["+dir.getAbsolutePath()+"])");				
		
		} finally {
			// Runs on success and on failure alike. Variables that were never assigned because an
			// earlier step threw are still null here. After a successful rename, unzipTempDir no
			// longer exists at its old path.
			fileSystemService.safeRemove(tempDir);
			fileSystemService.safeRemove(tempDirFile);
			fileSystemService.safeRemove(tempDirZipFile);
			fileSystemService.safeRemove(unzipTempDir);
			fileSystemService.safeRemove(unzipTempDirFile);
		}
		
		return aResult;
	}

	
	/**
	 * The destination directory is a child of aDestination named by the bundle ID. Fetches use
	 * this both for the cache check and as the rename target.
	 */
	public File getProductionBundleDir(File aDestination, RSProductionBundle aBundle) throws Exception {
		return new File(aDestination, 
				        aBundle.getID());
	}
	
	
	/**
	 * Each setter injects a dependency. The providers, services and client must be set before a
	 * fetch, and authService, user and password before start().
	 */
	public void setDocxworldLinkProvider(DocxworldLinkProvider aDocxworldLinkProvider) {
		docxworldLinkProvider = aDocxworldLinkProvider;
	}

	
	public void setProductionBundleLinkProvider(ProductionBundleLinkProvider aProductionBundleLinkProvider) {
		productionBundleLinkProvider = aProductionBundleLinkProvider;
	}

	
	public void setProductionBundleProvider(ProductionBundleProvider aProductionBundleProvider) {
		productionBundleProvider = aProductionBundleProvider;
	}

	
	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	
	/**
	 * Directory used as the parent of the download and unzip temp directories.
	 */
	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	
	public void setDownloadDataProductionBundleServletClient(
			DownloadDataProductionBundleServletClient aDownloadDataProductionBundleServletClient) {
		downloadDataProductionBundleServletClient = aDownloadDataProductionBundleServletClient;
	}

	
	public void setAuthService(AuthenticationService aAuthService) {
		authService = aAuthService;
	}
	
	
	public void setUser(String aUser) {
		user = aUser;
	}

	
	public void setPassword(String aPassword) {
		password = aPassword;
	}

	
	/**
	 * Chooses between failing and taking the cached copy when a concurrent fetch fills the
	 * destination first.
	 */
	public void setFailOnConcurrentCacheUpdate(boolean aFailOnConcurrentCacheUpdate) {
		failOnConcurrentCacheUpdate = aFailOnConcurrentCacheUpdate;
	}

}
