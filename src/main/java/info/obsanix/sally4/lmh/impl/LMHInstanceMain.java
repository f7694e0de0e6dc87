package info.obsanix.sally4.lmh.impl;

import info.obsanix.sally4.processors.TypedCallback;

import java.io.File;

class LMHInstanceMain {
	public static void main(String[] args) throws Exception {
		String root = "/home/user/localmh";
		LMHImpl lmh = new LMHImpl(root, "test");
		lmh.start();
		
		System.out.println(lmh.getRepo("smglom/smglom/test.tex"));
		
		for (String s : lmh.getRepositories()) {
			System.out.println(s);
		}
		
		// Resolved against the same root given to LMHImpl, so execLMH runs on the repository
		// whose file path was looked up above.
		File f = new File(root, "smglom/smglom");
		
		lmh.execLMH(f, new String[]{"omdoc"}, new TypedCallback<String>() {
			@Override
			public boolean run(String obj) {
				System.out.println(obj);
				return false;
			}
		}, new TypedCallback<String>() {
			
			@Override
			public boolean run(String obj) {
				System.out.println(obj);
				return false;
			}
		});
	}
}
