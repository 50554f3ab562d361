/*
 * Builds a version string from the release name and build number in a build.properties classpath
 * resource, returning "0.0.dev" if reading it fails.
 */
package de.welreren.rs.core.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class VersionUtil
{
	public static String getVersion()
	{
		String result = "0.0.dev";
		try
		{
			Properties p = new Properties();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(VersionUtil.class.getResourceAsStream("/de/welreren/rs/server/build.properties")))) {
				p.load(reader);
			}
			String release = p.getProperty("release.name", "1.0");
			String build = p.getProperty("build.number", "dev");
			try {
				// Normalises a numeric build such as "007" to "7"; a non-numeric one like the
				// default "dev" stays as it is.
				build = String.valueOf(Integer.parseInt(build));
			}
			catch (Exception e) {
			}
			result = new StringBuilder()
				.append(release)
				.append(".")
				.append(build)
				.toString();
		}
		catch (Exception e) {
		}
		return result;
	}
}
