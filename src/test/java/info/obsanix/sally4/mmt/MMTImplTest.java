/*
 * Builds a one-file archive under target/mmttest with a manifest id and an sTeX module, then
 * starts an MMTImpl with default settings. The test registers the archive, resolves archive ids
 * from paths, runs build and archive commands, and queries theories, constants, notations,
 * definitions, verbalizations, autocompletion and module lookup. Commands go in as text through
 * handleLine and produce files under export/, which the test reads back. The MMT is stopped in a
 * finally block, so it does not outlive a failed assertion.
 */
package info.obsanix.sally4.mmt;

import static org.junit.Assert.*;

import info.obsanix.sally4.mmt.impl.MMTImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** MMT per worker: MMTImpl runs the MMT stand-in and answers from an archive's files. */
public class MMTImplTest {
	@Test
	public void answersFromTheArchive() throws Exception {
		Path repo = Paths.get("target/mmttest/MathHub/grp/repo").toAbsolutePath();
		Files.createDirectories(repo.resolve("META-INF"));
		Files.createDirectories(repo.resolve("source"));
		// The manifest's id line gives the archive id grp/repo.
		Files.writeString(repo.resolve("META-INF/MANIFEST.MF"), "id: grp/repo\n");
		Files.writeString(repo.resolve("source/nat.tex"), "\\begin{module}[id=natural-numbers]\n"
				+ "\\symdef{Nat}{\\mathbb{N}}\n"
				+ "\\begin{definition}A \\defi[Nat]{natural number} is a count.\\end{definition}\n"
				+ "\\end{module}\n");

		MMTImpl mmt = new MMTImpl(); // as the indexer makes it: no port, the default command
		mmt.start();
		try {
			mmt.addReloadRepository(repo.toString());
			// Both the archive directory and a file inside it resolve to the same id.
			assertEquals("grp/repo", mmt.getArchiveID(repo.toString()));
			assertEquals("grp/repo", mmt.getArchiveID(repo.resolve("source/nat.tex").toString()));

			// Without a file name the whole archive is built.
			mmt.handleLine("build grp/repo stex-omdoc");
			Path omdoc = repo.resolve("export/omdoc/nat.omdoc");
			assertTrue(Files.readString(omdoc).contains("<constant name=\"Nat\"/>"));
			Files.delete(omdoc);
			// After the output is deleted, building just that file by its OMDoc name recreates it;
			// the theory is named after the module id.
			mmt.handleLine("build grp/repo stex-omdoc nat.omdoc");
			assertTrue(Files.readString(omdoc).contains("<theory name=\"natural-numbers\">"));
			mmt.handleLine("archive grp/repo relational");
			assertTrue(Files.readString(repo.resolve("export/relational/relations.txt"))
					.contains("grp/repo/natural-numbers\tdeclares\tgrp/repo/natural-numbers/Nat"));
			mmt.handleLine("build grp/repo planetary");
			assertEquals("nat.omdoc\n", Files.readString(repo.resolve("export/planetary/index.txt")));
			try {
				// An archive that was never added raises IllegalArgumentException.
				mmt.handleLine("build grp/other stex-omdoc");
				fail("unknown archive");
			} catch (IllegalArgumentException expected) {
			}

			String nat = "grp/repo/natural-numbers/Nat";
			assertEquals(List.of("grp/repo/natural-numbers"), mmt.getMMTTheories());
			assertEquals(List.of(nat), mmt.getMMTConstants());
			// The notation is the symdef body; the presentation wraps it in dollar signs.
			assertEquals(List.of("\\mathbb{N}"), mmt.getNotation(nat));
			assertEquals("$\\mathbb{N}$", mmt.getPresentation(nat));
			// Definitions and verbalizations are keyed by the file path relative to the archive.
			assertEquals(Map.of("source/nat.tex", "A \\defi[Nat]{natural number} is a count."), mmt.getDefinitions(nat));
			assertEquals(Map.of("source/nat.tex", "natural number"), mmt.getVerbalizations(nat));
			// An empty prefix with a null type matches constants and theories alike, while a type
			// restricts matches to that kind. Matching is on local names.
			assertEquals(List.of("Nat", "natural-numbers"), mmt.getAutocomplete("", null));
			assertEquals(List.of("Nat"), mmt.getAutocomplete("Na", "constant"));
			assertEquals(List.of("natural-numbers"), mmt.getAutocomplete("nat", "theory"));
			assertEquals("grp/repo/natural-numbers", mmt.getModuleAssociatedWithPath(repo.resolve("source/nat.tex").toString()));
		} finally {
			mmt.stop();
		}
	}
}
