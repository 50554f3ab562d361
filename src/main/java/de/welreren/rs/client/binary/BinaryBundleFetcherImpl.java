/*
 * Downloads a binary bundle's zip over HTTP and unpacks it into a directory under the caller's
 * destination. Both public entry points look up the bundle through the provider and then share
 * fetchBinaryBundle. That method checks for the cached directory, calls download into a temp dir
 * under workDir, unzips into a second dir and renames that into place. start() must run before any
 * fetch not flagged as authenticated: authenticate puts the Authentication kept by start() into
 * the SecurityContextHolder, and download reads its token back from there.
 */
package de.welreren.rs.client.binary;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.bin.api.bin.BinaryBundleProvider;
import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches binary bundles from the RS server: the bundle over the BinaryBundleProvider, its data
 * from the download servlet ({@code url?binarybundle=<id>}), unzipped into {@code <destination>/<id>}.
 * A directory that is already there is a cache hit. Logs in once, at start, unless a call says it
 * runs authenticated.
 */
public class BinaryBundleFetcherImpl extends AbstractClientService implements BinaryBundleFetcher {
	/**
	 * 64 KiB per read; download checks for an interrupt once per chunk read.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private BinaryBundleProvider binaryBundleProvider;
	private AuthenticationService authService;
	private FileSystemService fileSystemService;
	private String workDir;
	private String url;
	private String user;
	private String password;
	/**
	 * Set by start() and reused by every call not flagged as authenticated; null until start()
	 * succeeds.
	 */
	private Authentication auth;

	@Override
	public void start() throws Exception {
		try {
			auth = authService.authenticate(new UsernamePasswordAuthenticationToken(user, password));
		} catch (BadCredentialsException e) {
			throw new Exception("bad credentials", e);
		}
		// Login happens first, so a BadCredentialsException ends start() before super.start() is
		// reached.
		super.start();
	}

	public RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController) throws RSException {
		return fetchRecentBinaryBundle(aDestination, aQuery, aController, false);
	}

	/**
	 * aAuthenticated true keeps whatever Authentication the context already holds; false replaces
	 * it with the one from start().
	 */
	public RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController, boolean aAuthenticated) throws RSException {
		authenticate(aAuthenticated);
		RSBinaryBundleQueryResult queryResult = binaryBundleProvider.getByQuery(aQuery);
		List<RSBinaryBundle> binaries = queryResult.getBundles();
		// A null list and an empty list both end in the rs.binary.no-match error; the query text
		// is empty when aQuery is null.
		if (binaries == null || binaries.isEmpty()) {
			throw new RSException("no matching binary found for[{{query}}]").code("rs.binary.no-match")
				.add("query", aQuery == null ? "" : aQuery.toString());
		}
		// as on the server: the last entry of the query result is the most recent
		RSBinaryBundleFetchResult result = new RSBinaryBundleFetchResult();
		result.setBinaryBundle(binaries.get(binaries.size() - 1));
		result.setQueryResult(queryResult);
		return fetchBinaryBundle(aDestination, result, aController);
	}

	public RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController) throws RSException {
		return fetchBinaryBundleByID(aDestination, aBundleID, aController, false);
	}

	public RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController, boolean aAuthenticated) throws RSException {
		authenticate(aAuthenticated);
		RSBinaryBundle bundle = binaryBundleProvider.getByID(aBundleID);
		if (bundle == null) {
			throw new RSUnknownEntityException("binary-bundle", aBundleID);
		}
		RSBinaryBundleFetchResult result = new RSBinaryBundleFetchResult();
		result.setBinaryBundle(bundle);
		// The query result is left unset here, unlike in fetchRecentBinaryBundle.
		return fetchBinaryBundle(aDestination, result, aController);
	}

	private void authenticate(boolean aAuthenticated) {
		if (!aAuthenticated) {
			// The context keeps this Authentication after the call returns; nothing here restores
			// an earlier value.
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
	}

	protected RSBinaryBundleFetchResult fetchBinaryBundle(File aDestination, RSBinaryBundleFetchResult aResult, InterruptController aController) throws RSException {
		// The directory name is the bundle ID alone; destination bundles and ID 42 give
		// bundles/42. That path merely existing counts as a cache hit.
		File dir = new File(aDestination, aResult.getBinaryBundle().getID());
		aResult.setBinaryBundleDir(dir);
		if (dir.exists()) {
			aResult.setCacheHit(true);
			return aResult;
		}
		aResult.setCacheHit(false);
		// Both dirs sit under workDir, named by a prefix plus System.nanoTime(). The finally block
		// removes them whatever the outcome.
		File tempDir = new File(workDir, "binary" + System.nanoTime());
		File unzipDir = new File(workDir, "unzip" + System.nanoTime());
		try {
			tempDir.mkdirs();
			unzipDir.mkdirs();
			File zip = new File(tempDir, "binary-bundle.zip");
			download(aResult.getBinaryBundle().getID(), zip, aController);
			// A missing file and a zero-length file both count as a failed download.
			if (!zip.exists() || zip.length() == 0) {
				throw new Exception("download to temp-file[" + zip.getAbsolutePath() + "] failed");
			}
			ZipUtil.unzip(zip, unzipDir, aController);
			// unzipped aside and moved into place, so the directory appears only complete
			if (!dir.exists()) {
				unzipDir.renameTo(dir);
			}
			// The boolean from renameTo is not checked; this exists test decides success, and it
			// also passes when another fetch supplied the directory.
			if (!dir.exists()) {
				throw new RSException("failed to fetch binary-bundle (can't create directory[" + dir.getAbsolutePath() + "])");
			}
			return aResult;
		} catch (RSException e) {
			throw e;
		} catch (Exception e) {
			throw new RSException(e.getMessage(), e);
		} finally {
			fileSystemService.safeRemove(tempDir);
			// After a successful rename unzipDir no longer exists, so only a leftover unzip result
			// is removed.
			if (unzipDir.exists()) {
				fileSystemService.safeRemove(unzipDir);
			}
		}
	}

	private void download(String aBundleID, File aDestination, InterruptController aController) throws Exception {
		// The bundle ID is appended to url as the binarybundle query parameter, without encoding.
		GetMethod get = new GetMethod(url + "?binarybundle=" + aBundleID);
		Authentication current = SecurityContextHolder.getContext().getAuthentication();
		// The rs-token header is sent only when the context holds an RSAuthenticationToken with a
		// non-null token; otherwise the request goes out without it.
		if (current instanceof RSAuthenticationToken && ((RSAuthenticationToken) current).getToken() != null) {
			get.setRequestHeader("rs-token", ((RSAuthenticationToken) current).getToken());
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			// Each download uses a new HttpClient, so https requests go through whatever Protocol
			// is registered globally at that moment, such as the one SSLEnvironmentBooter
			// installs.
			int status = new HttpClient().executeMethod(get);
			// Statuses of 400 and above fail. Anything below 400, including redirects, goes on to
			// read the body as the zip.
			if (status >= 400) {
				throw new Exception("data download failed for binary-bundle[" + aBundleID + "] -> (" + status + ")");
			}
			in = get.getResponseBodyAsStream();
			out = new FileOutputStream(aDestination);
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			// The interrupt check runs after each read and before the write, so an interrupt drops
			// the chunk just read. The partial file is then removed along with tempDir.
			while ((len = in.read(buf)) > 0) {
				if (aController != null && aController.isInterrupted()) {
					throw new RuntimeException("interrupted download");
				}
				out.write(buf, 0, len);
			}
		} finally {
			// The connection is released on success, on a bad status and on an interrupt alike.
			get.releaseConnection();
			if (out != null) try { out.close(); } catch (Throwable e) {}
			if (in != null) try { in.close(); } catch (Throwable e) {}
		}
	}

	public void setBinaryBundleProvider(BinaryBundleProvider aBinaryBundleProvider) {
		binaryBundleProvider = aBinaryBundleProvider;
	}

	public void setAuthService(AuthenticationService aAuthService) {
		authService = aAuthService;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	public void setUrl(String aUrl) {
		url = aUrl;
	}

	public void setUser(String aUser) {
		user = aUser;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}
}
