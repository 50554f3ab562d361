package de.welreren.rs.workspace.service.production.runtime;

import de.welreren.rs.core.exec.ExecRuntime;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Runtime environment for a production bundle of the given descriptor.
 */
public class ProductionBundleRuntime {

	private RSProductionBundleEnvironmentDescriptor descriptor;
	private ExecRuntime exec;
	private File workDir;
	private File input;

	/** @return the descriptor of the production bundle */
	public RSProductionBundleEnvironmentDescriptor getDescriptor() {
		return descriptor;
	}
	
	/** see {@link #getDescriptor()} 
	 */
	public void setDescriptor(RSProductionBundleEnvironmentDescriptor aDescriptor) {
		descriptor = aDescriptor;
	}
	
	/** Set the runtime environment including the binary */
	public void setWorkDir(File aWorkDir) {
		workDir = aWorkDir;
	}
	
	/** Set the test data input file */
	public void setInput(File aInput) {
		input = aInput;
	}

	/** Execute the production bundle with runtime environment, binary and input. */
	public void execute() throws Exception {
		if (input == null) throw new Exception("no input-data");
		// make all files of the work dir executable on non-windows systems
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			String cmd = "chmod -R +x "+workDir.getAbsolutePath();
			ExecRuntime chModRuntime = new ExecRuntime(cmd, workDir);
			chModRuntime.execute();
		}

		String cmd = descriptor.getCommandLine().replace("${home}", workDir.getAbsolutePath())
			.replace("${bin}", workDir.getAbsolutePath())
			.replace("${binary}", workDir.getAbsolutePath())
			.replace("${prod}", workDir.getAbsolutePath())
			.replace("${production}", workDir.getAbsolutePath())
			.replace("${inputdata}", input.getAbsolutePath())
			.replace("${params}", descriptor.getParams());
		exec = new ExecRuntime(cmd, workDir);
		exec.execute();
	}
	
	/** Get all result files created by the production bundle. Determined by the filename patterns in the descriptor.
	 * @return results files, even empty files. 
	 */
	public List<File> getResultFiles() {
		List<File> list = new ArrayList<File>();
		final Set<Pattern> patterns = new HashSet<Pattern>();
		for (String next : descriptor.getResults()) {
			patterns.add(Pattern.compile(next, Pattern.CASE_INSENSITIVE));
		}
		File[] files = workDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File aDir, String aName) {
				for (Pattern next : patterns) {
					if (next.matcher(aName).matches()) {
						return true;
					}
				}
				return false;
			}
		});
		if (files != null) list.addAll(Arrays.asList(files));
		return list;
	}
	
	/** Get all log files created by the production bundle. Determined by the filename patterns in the descriptor
	 * plus std.out and std.error.
	 * @return log files, even empty files. 
	 */
	public List<File> getLogFiles() {
		List<File> list = new ArrayList<File>();
		Set<String> names = new HashSet<String>(descriptor.getLogs()); // copy
		names.add("std.out");
		names.add("std.error");
		final Set<Pattern> patterns = new HashSet<Pattern>();
		for (String next : names) {
			patterns.add(Pattern.compile(next, Pattern.CASE_INSENSITIVE));
		}
		File[] files = workDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File aDir, String aName) {
				for (Pattern next : patterns) {
					if (next.matcher(aName).matches()) {
						return true;
					}
				}
				return false;
			}
		});
		if (files != null) list.addAll(Arrays.asList(files));
		return list;
	}
	
	/** @return process return value.
	 */
	public Integer getReturnCode() {
		return exec.getExitValue();
	}
	
	/** @return true if the process return value is the value from the descriptor (expected value).
	 */
	public boolean isReturnCodeValid() {
		if (descriptor.getReturnCode() == exec.getExitValue().intValue()) return true;
		return false;
	}
}
