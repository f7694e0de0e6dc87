package info.obsanix.sally4.lmh.factories;

import info.obsanix.sally4.os.events.EventBusContext;

import java.io.File;
import java.util.List;

/**
 * A localmh root: repositories at GROUP/NAME below it, its program at bin/lmh. Relative paths
 * are relative to the root.
 */
public interface LMH {
	public File getLMHRootFile();

	public String getRootPath();

	public String getInstanceName();

	/**
	 * The repositories, as GROUP/NAME.
	 */
	public List<String> getRepositories();

	public String getAbsolutePath(String relativePath);

	public String getRelativePath(String absolutePath);

	/**
	 * The repository (GROUP/NAME) a relative file path lies in.
	 */
	public String getRepoFromFilePath(String relativePath);

	/**
	 * A bus on which a PathWatchEvent is posted for each file with that extension created,
	 * changed or deleted in the repository.
	 */
	public EventBusContext watchFiles(String repoName, String extension);
}
