/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package info.obsanix.sally4.lmh.impl;

public class LaTeXMLCompiler {
}
