/*
 * Unpacks runtime/version.sh as a zip archive into the runtime directory.
 */
package de.welreren.rs.core.util;

import java.io.File;

public class ZipUtilTest {

	public static void main(String[] args) throws Exception {
		ZipUtil.unzip(new File("runtime/version.sh"), new File("runtime"));
	}

}
