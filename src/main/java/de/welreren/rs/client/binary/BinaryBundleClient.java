/*
 * Client-side service for binary bundles. It authenticates once in start with the configured user
 * and password, then creates, queries, lists and deletes bundles through the injected producer and
 * provider, and delegates fetching to another BinaryBundleFetcher. Creating a bundle unpacks the
 * zip into a temporary directory under workDir, reads metadata from its XML configuration file,
 * streams the zip to storage, commits it and registers the bundle with the storage item as its
 * data locator. Create, query, list and delete with aAuthenticated false install the
 * authentication from start in the SecurityContextHolder, so start must run first.
 */
package de.welreren.rs.client.binary;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.bin.api.bin.BinaryBundleProducer;
import de.welreren.rs.bin.api.bin.BinaryBundleProvider;
import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ImportUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.SAXReader;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class BinaryBundleClient extends AbstractClientService implements BinaryBundleFetcher {

	/**
	 * Path of the configuration file relative to the root of the unpacked zip; a zip without this
	 * file is rejected.
	 */
	private static final String RS_BINARY_CONFIGURATION_FILE = "etc/rs_binary_configuration.xml";
	
	/**
	 * Each metadata element is looked up once, and a missing element leaves the matching bundle
	 * field null.
	 */
	private static final String NAME_PATH = "//binary/name";
	private static final String VERSION_PATH = "//binary/version";
	private static final String PLATFORM_PATH = "//binary/platform";
	private static final String ENVIRONMENT_PATH = "//binary/supported-runtime-environments/environment";
	private static final String DESCRIPTION_PATH = "//binary/description";
	private static final String CMD_PATH = "//binary/cmd";
	private static final String ARGS_PATH = "//binary/args";

	/**
	 * Used when a caller passes no controller, so the upload loop needs no null handling; it never
	 * reports an interruption.
	 */
	private static InterruptController DEFAULT_CONTROLLER = new InterruptController() {public boolean isInterrupted() {return false;}};
	
	private AuthenticationService authService;
	private String user;
	private String password;
	private StorageWriterFactory storageWriterFactory;
	private BinaryBundleProducer binaryBundleProducer;
	private BinaryBundleProvider binaryBundleProvider;
	private BinaryBundleFetcher binaryBundleFetcher;
	private String workDir;
	private FileSystemService fileSystemService;
							  
	/**
	 * Result of authenticating user and password in start; it stays null until start succeeds.
	 */
	private Authentication auth;
			
	/**
	 * Wrong credentials are rethrown as a plain Exception before super.start runs.
	 */
	public void start() throws Exception {

		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(user, password);
		
		try {
			auth = authService.authenticate(token);
		} catch (BadCredentialsException e) {
			throw new Exception("bad credentials", e);
		}
		
		super.start();
	}

	public String createBinaryBundle(File aBinary, InterruptController aController) throws Exception {
		return createBinaryBundle(aBinary, aController, false);
	}
	
	/**
	 * Returns the ID of the new bundle. A failure inside the try block rolls the writer back and
	 * is rethrown as RSException, and the temporary directory and file are removed in either case.
	 */
	public String createBinaryBundle(File aBinary, InterruptController aController, boolean aAuthenticated) throws Exception {

		InterruptController controller = aController != null ? aController : DEFAULT_CONTROLLER;
		
		if(aBinary == null) {
			throw new Exception("illegal null-binary-file");
		}
		if(!aBinary.exists()) {
			throw new Exception("binary file["+aBinary.getAbsolutePath()+"] does not exist");
		}
		
		// With aAuthenticated true, the authentication already in the current thread's context is
		// used unchanged.
		if(!aAuthenticated) {
			//set authentication
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
		
		StorageWriter writer = storageWriterFactory.getWriter(new StorageItemAllocateHint());
		File tempDir = null;
		File tempDirFile = null;
		String item = null;
		try {
			
			//create working-dir
			tempDirFile = File.createTempFile("binary", "");
			// createTempFile only supplies a unique name. The working directory is a new directory
			// of that name under workDir, and the temp file itself is removed with it in the
			// finally block.
			tempDir = new File(workDir, tempDirFile.getName());
			tempDir.mkdirs();
			
			//unzip binary-file
			ZipUtil.unzip(aBinary, tempDir);
			
			//check configuration-file
			File configFile = new File(tempDir, RS_BINARY_CONFIGURATION_FILE);
			if(!configFile.exists()) {
				throw new Exception("invalid zip-file["+aBinary.getAbsolutePath()+"] -> config-file["+configFile.getAbsolutePath()+"] not found");
			}
			
			//read xml
			SAXReader reader = new SAXReader();
			// These two features stop the parser from loading external entities referenced by a
			// configuration file that comes from the uploaded zip.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(configFile);
			document.normalize();
			
			Element nameElement = (Element) document.selectSingleNode(NAME_PATH);
			Element versionElement = (Element) document.selectSingleNode(VERSION_PATH);
			Element platformElement = (Element) document.selectSingleNode(PLATFORM_PATH);
			// Falls back to an empty list so that the loop below runs zero times.
			List<Element> environmentElements = document.selectNodes(ENVIRONMENT_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(ENVIRONMENT_PATH);
			Element descriptionElement = (Element) document.selectSingleNode(DESCRIPTION_PATH);
			Element cmdElement = (Element) document.selectSingleNode(CMD_PATH);
			Element argsElement = (Element) document.selectSingleNode(ARGS_PATH);
			
			String nameElementContent = (nameElement != null) ? nameElement.getTextTrim() : null;
			String versionElementContent = (versionElement != null) ? versionElement.getTextTrim() : null;
			String platformElementContent = (platformElement != null) ? platformElement.getTextTrim() : null;
			String descriptionElementContent = (descriptionElement != null) ? descriptionElement.getTextTrim() : null;
			String cmdElementContent = (cmdElement != null) ? cmdElement.getTextTrim() : null;
			String argsElementContent = (argsElement != null) ? argsElement.getTextTrim() : null;
			
			// The environments go into a set, so two entries with the same trimmed text count
			// once, and document order is not kept.
			Set<String> environments = new HashSet<String>();
			for (Element next : environmentElements) {
				environments.add(next.getTextTrim());
			}
			
			// The API version comes from a processing instruction named pte; any exception from
			// ImportUtil is reported as a missing version.
			ProcessingInstruction pte = (ProcessingInstruction) document.selectSingleNode("processing-instruction('pte')");
			String apiVersion;
			try {
				apiVersion = ImportUtil.getAPIVersion(pte);
			} catch (Exception e) {
				throw new RSException("no version found in binary-config-file["+configFile.getAbsolutePath()+"]");
			}
			
			//create bundle
			RSBinaryBundle bundle = new RSBinaryBundle();
			bundle.setName(nameElementContent);
			bundle.setVersion(versionElementContent);
			bundle.setPlatform(platformElementContent);
			bundle.setSupportedRuntimeEnvironment(environments);
			bundle.setDescription(descriptionElementContent);
			bundle.setCmd(cmdElementContent);
			bundle.setArgs(argsElementContent);
			bundle.getProperties().setProperty("api-version", apiVersion);
			
			//bundle data transfer
			item = writer.store(aBinary, aBinary.getName());

			// store starts the transfer and commit later replaces its returned item. The loop
			// polls every 500 ms; protract fires once more than 5000 ms have passed, about every
			// eleventh poll (11 × 500 = 5500 ms), and interruption is checked on polls 0, 10 and
			// 20.
			long protracted = System.currentTimeMillis();
			int cnt = 0;
			while(!writer.isTransferred()) {
				if(cnt++ % 10 == 0) { // check for interruption only every tenth poll
					if(controller != null && controller.isInterrupted()) break;
				}
				Thread.sleep(500);
				if(System.currentTimeMillis() - protracted > 5000L) {
					writer.protract();
					protracted = System.currentTimeMillis();
				}
			}
			// A break from the loop lands here; the RuntimeException is caught below like any
			// other failure, so the writer is rolled back.
			if(controller != null && controller.isInterrupted()) throw new RuntimeException("interrupted bundle-data-upload");
			
			// Commit runs only after the transfer is complete, and the item it returns becomes the
			// bundle's data locator.
			item = writer.commit(new Properties());
			
			log.info("data transfer complete: file["+aBinary.getAbsolutePath()+"] -> storage-item["+item+"]");
			
			bundle.setDataLocator(item);
			// The producer returns the stored bundle, whose ID is the result; a null return goes
			// through the same rollback path as other failures.
			bundle = binaryBundleProducer.create(bundle);
			
			if(bundle == null) {
				throw new Exception("no binary bundle created for file["+aBinary.getAbsolutePath()+"]");
			}
			
			log.info("binary bundle["+bundle+"] created file["+aBinary.getAbsolutePath()+"]");
			
			return bundle.getID();
			
		} catch (Exception e) {
			// Every exception here, including the RSExceptions thrown above, is wrapped in a new
			// RSException with the same message; a failing rollback is only logged, so it cannot
			// replace the original error.
			log.info("binary-bundle creation failed -> "+e.getMessage());
			try {
				writer.rollback();
			} catch (Throwable t) {
				log.info("can not rollback storage-writer: "+t.getMessage());
			}
			throw new RSException(e.getMessage(), e);
			
		} finally {
			
			// Runs on success and on failure, removing both the working directory and the temp
			// file that named it.
			fileSystemService.safeRemove(tempDir);
			fileSystemService.safeRemove(tempDirFile);
			
		}
	}
	
	public RSBinaryBundleQueryResult getByQuery(RSBinaryBundleQuery aQuery) throws RSException {
		
		return getByQuery(aQuery, false);
	}
	
	/**
	 * Queries through the provider; with aAuthenticated false the authentication from start is
	 * installed first.
	 */
	public RSBinaryBundleQueryResult getByQuery(RSBinaryBundleQuery aQuery, boolean aAuthenticated) throws RSException {

		if (!aAuthenticated) {
			// set authentication
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
		
		return binaryBundleProvider.getByQuery(aQuery);
	}
	
	public List<RSBinaryBundle> getAll() throws RSException {
		
		return getAll(false);
	}
	
	/**
	 * Same authentication rule as getByQuery, then returns the provider's full list.
	 */
	public List<RSBinaryBundle> getAll(boolean aAuthenticated) throws RSException {

		if (!aAuthenticated) {
			// set authentication
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
		
		return binaryBundleProvider.getAll();
	}
	
	public void deleteBinaryBundle(String aID) throws RSException {
		
		deleteBinaryBundle(aID, false);
	}
	
	/**
	 * Installs the stored authentication unless the caller is already authenticated, then deletes
	 * by ID through the producer.
	 */
	public void deleteBinaryBundle(String aID, boolean aAuthenticated) throws RSException {
		
		if(!aAuthenticated) {
			//set authentication
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
		
		binaryBundleProducer.delete(aID);
	}
	
	public RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController) throws RSException {

		return fetchRecentBinaryBundle(aDestination, aQuery, aController, false);
	}
		
	/**
	 * Pure delegation: the flag goes to the injected fetcher, and this client does not set the
	 * context for fetches.
	 */
	public RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController, boolean aAuthenticated) throws RSException {
		
		return binaryBundleFetcher.fetchRecentBinaryBundle(aDestination, aQuery, aController, aAuthenticated);
	}
	
	public RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController) throws RSException {

		return fetchBinaryBundleByID(aDestination, aBundleID, aController, false);
	}
		
	public RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController, boolean aAuthenticated) throws RSException {
		
		return binaryBundleFetcher.fetchBinaryBundleByID(aDestination, aBundleID, aController, aAuthenticated);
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

	public void setStorageWriterFactory(StorageWriterFactory aStorageWriterFactory) {
		storageWriterFactory = aStorageWriterFactory;
	}

	public void setBinaryBundleProducer(BinaryBundleProducer aBinaryBundleProducer) {
		binaryBundleProducer = aBinaryBundleProducer;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setBinaryBundleFetcher(BinaryBundleFetcher aBinaryBundleFetcher) {
		binaryBundleFetcher = aBinaryBundleFetcher;
	}

	public void setBinaryBundleProvider(BinaryBundleProvider aBinaryBundleProvider) {
		binaryBundleProvider = aBinaryBundleProvider;
	}
	
}
