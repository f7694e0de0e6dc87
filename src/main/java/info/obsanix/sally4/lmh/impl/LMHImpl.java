/*
 * Represents one localmh root: it lists the repositories two levels down, converts paths, runs
 * bin/lmh and reports file changes. start opens one watch service and a daemon thread that drains
 * it; watchFiles registers each directory of a repository with it and records a Watch, and the
 * thread posts matching changes to that Watch's bus. stop closes the service, ending the thread.
 */
package info.obsanix.sally4.lmh.impl;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.os.PathWatchEvent;
import info.obsanix.sally4.os.events.EventBusContext;
import info.obsanix.sally4.processors.TypedCallback;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * A localmh root on this machine: its repositories are the folders GROUP/NAME below it that hold
 * META-INF/MANIFEST.MF, its program is bin/lmh. While valid, it watches the folders of the
 * repositories that watchFiles was asked for.
 */
@Component(name = LMHImpl.factory_id)
@Provides(specifications = LMH.class)
public class LMHImpl implements LMH {
	public static final String factory_id = "info.obsanix.sally4.lmh.impl.LMHImpl";

	@Property
	String rootPath;

	@Property
	String lmhid;

	record Watch(Path dir, String extension, EventBusContext context) {
	}

	/**
	 * Shared by every Watch and created in start, so watchFiles must not be called before the
	 * component is validated.
	 */
	WatchService watcher;
	/**
	 * Copy-on-write because the watch thread iterates it while watchFiles adds entries from other
	 * threads.
	 */
	List<Watch> watches = new CopyOnWriteArrayList<Watch>();

	public LMHImpl() {
	}

	public LMHImpl(String rootPath) {
		this(rootPath, rootPath);
	}

	public LMHImpl(String rootPath, String lmhid) {
		this.rootPath = rootPath;
		this.lmhid = lmhid;
	}

	@Validate
	public void start() throws IOException {
		watcher = FileSystems.getDefault().newWatchService();
		Thread thread = new Thread(this::watch, "LMH watch " + rootPath);
		thread.setDaemon(true);
		thread.start();
	}

	@Invalidate
	public void stop() throws IOException {
		// Closing makes the blocked take() throw ClosedWatchServiceException, which ends the watch
		// loop.
		watcher.close();
	}

	void watch() {
		try {
			while (true) {
				WatchKey key = watcher.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					// Overflow events carry no file name, so they cannot be matched to a Watch.
					if (event.kind() == OVERFLOW)
						continue;
					// The event names a file relative to the directory whose key fired, so it is
					// resolved against that directory.
					Path path = ((Path) key.watchable()).resolve((Path) event.context());
					for (Watch w : watches) {
						// Example: for dir /r/g/a and extension tex, /r/g/a/x/b.tex is posted but
						// /r/g/ab/c.tex is not, since startsWith compares whole name elements.
						if (path.startsWith(w.dir()) && path.toString().endsWith("." + w.extension()))
							w.context().post(new PathWatchEvent(event.kind(), path.toString()));
					}
				}
				// Without reset the key stays signalled and its directory reports no further
				// events.
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// stopped
		}
	}

	@Override
	public EventBusContext watchFiles(String repoName, String extension) {
		Watch w = new Watch(Paths.get(getAbsolutePath(repoName)), extension, new EventBusContext());
		// The walk includes the repository directory itself, so files directly in it are watched
		// as well as those in subfolders.
		try (Stream<Path> dirs = Files.walk(w.dir())) {
			for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator)
				dir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		watches.add(w);
		return w.context();
	}

	@Override
	public File getLMHRootFile() {
		return new File(rootPath);
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	@Override
	public String getInstanceName() {
		return lmhid;
	}

	@Override
	public List<String> getRepositories() {
		List<String> repos = new ArrayList<String>();
		// Example: root/g/r/META-INF/MANIFEST.MF yields "g/r"; folders at other depths or without
		// that file are left out.
		for (File group : getLMHRootFile().listFiles(File::isDirectory)) {
			for (File repo : group.listFiles(File::isDirectory)) {
				if (new File(repo, "META-INF/MANIFEST.MF").isFile())
					repos.add(group.getName() + "/" + repo.getName());
			}
		}
		return repos;
	}

	@Override
	public String getAbsolutePath(String relativePath) {
		return new File(getLMHRootFile(), relativePath).getAbsolutePath();
	}

	@Override
	public String getRelativePath(String absolutePath) {
		return getLMHRootFile().getAbsoluteFile().toPath().relativize(Paths.get(absolutePath).toAbsolutePath()).toString();
	}

	@Override
	public String getRepoFromFilePath(String relativePath) {
		Path path = Paths.get(relativePath);
		// Example: "g/r/src/a.tex" gives "g/r"; a path with fewer than two elements makes getName
		// throw IllegalArgumentException.
		return path.getName(0) + "/" + path.getName(1);
	}

	public String getRepo(String relativePath) {
		return getRepoFromFilePath(relativePath);
	}

	/**
	 * Runs bin/lmh with the arguments in the folder dir; each line it prints goes to out, each
	 * line of its errors to err. Answers its exit code; a failing one throws ExecuteException.
	 */
	public int execLMH(File dir, String[] args, TypedCallback<String> out, TypedCallback<String> err) throws IOException {
		CommandLine cmd = new CommandLine(new File(getLMHRootFile(), "bin/lmh").getAbsolutePath());
		// Passing false keeps each argument as given, without Commons Exec adding quotes.
		cmd.addArguments(args, false);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setWorkingDirectory(dir);
		executor.setStreamHandler(new PumpStreamHandler(lines(out), lines(err)));
		return executor.execute(cmd);
	}

	/**
	 * LogOutputStream buffers the stream and calls processLine once per completed line; the level
	 * is ignored.
	 */
	static LogOutputStream lines(final TypedCallback<String> callback) {
		return new LogOutputStream() {
			@Override
			protected void processLine(String line, int level) {
				callback.run(line);
			}
		};
	}
}
