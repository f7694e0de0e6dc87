/*
 * Builds a localmh root with TestLMH.makeRoot at the fixed path that LMHInstanceMain reads, runs
 * its main with standard output captured, and checks the printed lines and the generated
 * test.omdoc. The test is skipped when that root already exists.
 */
package info.obsanix.sally4.lmh.impl;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import info.obsanix.sally4.TestLMH;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

public class LMHInstanceMainTest {
	@Test
	public void printsRepositoriesAndWhatLmhOmdocPrints() throws Exception {
		// the root LMHInstanceMain names; one that is there already is left alone
		Path root = Paths.get("/home/user/localmh");
		assumeFalse(Files.exists(root));
		// If the parent directory is missing, makeRoot creates it, so the parent is deleted
		// afterwards as well.
		Path made = Files.exists(root.getParent()) ? root : root.getParent();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TestLMH.makeRoot(root, "smglom/smglom/test.tex");
			// Autoflush makes every line land in the buffer before it is compared.
			System.setOut(new PrintStream(out, true));
			LMHInstanceMain.main(new String[0]);
			assertEquals(List.of("smglom/smglom", "smglom/smglom", "omdoc: ./test.tex -> ./test.omdoc"), out.toString().lines().toList());
			assertTrue(Files.readString(root.resolve("smglom/smglom/test.omdoc")).contains("<symbol name=\"foo\"/>"));
		} finally {
			// Standard output is restored and the created tree is deleted deepest-first even if
			// the checks fail.
			System.setOut(stdout);
			try (Stream<Path> all = Files.walk(made)) {
				all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
