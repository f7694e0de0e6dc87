package info.obsanix.sally4;

import info.obsanix.sally4.mhw.base.IMathHubTool;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import ipojohost.Host;

/**
 * The lmh root of the tests (lmh_root in etc/sally.lmh.cfg), made once per JVM: bin/lmh, the
 * repository smglom/smglom, a tool "testtool" (it records the instances asked of it) and last
 * worker.cfg, which WorkerManager reads whenever it changes: it polls for it every 10 s.
 */
public class TestLMH {
	public static final Path root = Paths.get("target/lmh");
	public static final List<String> toolInstances = new CopyOnWriteArrayList<String>();
	static boolean made;

	public static synchronized Host get() throws Exception {
		if (!made) {
			if (Files.exists(root)) {
				try (Stream<Path> old = Files.walk(root)) {
					old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			makeRoot(root, "smglom/smglom/source/test.tex");
			TestHost.get().registerService(new String[] { IMathHubTool.class.getName() }, fake(IMathHubTool.class,
					(m, a) -> m.equals("createInstance") && toolInstances.add(a[0] + " " + a[1]) ? null : m.equals("getId") ? "testtool" : null), null);
			Files.writeString(root.resolve("worker.cfg"), "{\"workers\": {"
					+ "\"w1\": {\"instantiate\": true, \"allowedUsers\": \"anonymous\", \"toolVersions\": {\"testtool\": \"1.0\"}},"
					+ "\"w2\": {\"instantiate\": true, \"allowedUsers\": \"alice,anonymous\", \"toolVersions\": {}},"
					+ "\"w3\": {\"instantiate\": false, \"allowedUsers\": \"bob,alice\", \"toolVersions\": {}}}}");
			root.resolve("worker.cfg").toFile().deleteOnExit();
			made = true;
		}
		return TestHost.get();
	}

	/**
	 * A localmh root: bin/lmh from stubs/lmh and the repository smglom/smglom with one sTeX file.
	 */
	public static void makeRoot(Path root, String texFile) throws Exception {
		Files.createDirectories(root.resolve("bin"));
		Files.copy(Paths.get("stubs/lmh/lmh"), root.resolve("bin/lmh"), StandardCopyOption.COPY_ATTRIBUTES);
		Files.createDirectories(root.resolve("smglom/smglom/META-INF"));
		Files.writeString(root.resolve("smglom/smglom/META-INF/MANIFEST.MF"), "id: smglom/smglom\n");
		Files.createDirectories(root.resolve(texFile).getParent());
		Files.writeString(root.resolve(texFile), "\\begin{module}[id=test]\n\\symdef{foo}{foo}\n\\end{module}\n");
	}

	/**
	 * An object of the interface whose methods (but equals, hashCode, toString) answer calls(name, args).
	 */
	public static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p)
						: m.getName().equals("toString") ? "fake " + type.getSimpleName() : calls.apply(m.getName(), a)));
	}
}
