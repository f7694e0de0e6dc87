package info.obsanix.sally4.mhw.compilers.latexml;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.compilers.ILaTeXMLStompCompiler;

import org.apache.camel.ExchangePattern;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;

/**
 * Compiles through the LaTeXML workers that LaTeXMLProcessPool runs for a MathHub worker: they
 * take requests on the broker's queue latexml_MHWID and answer a LaTeXMLStatus in JSON. A
 * repository's queues are vm queues, which every Camel context of the program reaches; each
 * consumer of the results gets each result.
 */
@Component
@Instantiate
@Provides(specifications = ILaTeXMLStompCompiler.class)
public class LaTeXMLStompCompiler implements ILaTeXMLStompCompiler {
	@Override
	public String getResultQueue(String repo) {
		return "vm:latexml.results." + repo + "?multipleConsumers=true";
	}

	@Override
	public String getRequestQueue(String repo) {
		return "vm:latexml.requests." + repo;
	}

	/**
	 * A request's body is the file to compile. The routes' context has the activemq component.
	 */
	@Override
	public RouteBuilder createRoutes(final String repo, final String profile, final LMH lmh, final String mhwid) {
		return new RouteBuilder() {
			@Override
			public void configure() throws Exception {
				from(getRequestQueue(repo))
					.setHeader("profile", constant(profile))
					.to(ExchangePattern.InOut, "activemq:queue:latexml_" + mhwid)
					.unmarshal(new JacksonDataFormat(LaTeXMLStatus.class))
					.to(getResultQueue(repo));
			}
		};
	}
}
