/*
 * Declares a single callback that compiles one file using a map of named parameters.
 */
package info.obsanix.sally4.mhw.compilers.latexml;

import java.util.HashMap;

public interface LaTeXMLCompileCommand {
	void run(String file,HashMap<String,String> parameters);
}
