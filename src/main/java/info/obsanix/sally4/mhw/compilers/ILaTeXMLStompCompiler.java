package info.obsanix.sally4.mhw.compilers;

import info.obsanix.sally4.lmh.factories.LMH;

import org.apache.camel.builder.RouteBuilder;

/**
 * LaTeXMl compiler over STOMP protocol, creates routes for LaTeXML compilation over any messaging service client
 */
public interface ILaTeXMLStompCompiler {

    /**
     * Get the queue on which the compilation result message will be sent
     * @param repo - the repository identifier
     * @return result queue for compilation result
     */
    public String getResultQueue (String repo);
    
    /**
     * Get the queue on wich to send compilation request
     * @return request queue for compilation
     */
    public String getRequestQueue (String repo);

    /**
     * Create routes for this compilers
     * 
     * @param repo the repository identifier: the routes take its requests from getRequestQueue(repo)
     * and send its results (LaTeXMLStatus) to getResultQueue(repo)
     * @param profile the LaTeXML profile to compile with
     * @param lmh LaTeXMLHandlerl. Handler used for actually creating the compilation message
     * @param mhwid the MathHub worker whose LaTeXML workers compile
     * 
     * @return camel RouteBuilder that contains all the routes necessary for the compiler to function
     */
    public RouteBuilder createRoutes (final String repo, final String profile, final LMH lmh, final String mhwid);

}
