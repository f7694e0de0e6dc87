package info.obsanix.sally4.lmh.impl;

import info.obsanix.sally4.lmh.factories.LMH;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * The parts of the users of a localmh root: each user works on its own root at users/USER below
 * it, which shares the parent's bin/ (its lmh program).
 */
public class LMHMultiUserStore {
	LMHImpl parent;

	public LMHMultiUserStore(LMHImpl parent) {
		this.parent = parent;
	}

	/**
	 * The user's root, made on first use. The private key is not used by this local store.
	 */
	public LMH initUser(String user, String privateKey) {
		Path parentRoot = parent.getLMHRootFile().getAbsoluteFile().toPath();
		Path root = parentRoot.resolve("users").resolve(user);
		try {
			Files.createDirectories(root);
			if (!Files.exists(root.resolve("bin"), LinkOption.NOFOLLOW_LINKS))
				Files.createSymbolicLink(root.resolve("bin"), parentRoot.resolve("bin"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new LMHImpl(root.toString());
	}
}
