/*
 * Fetches files under the servlet's /compile/static/ path: an existing PNG comes back with 200,
 * type image/png and PNG data, and a missing file gives 404.
 */
package info.obsanix.sally4.mhw.compilers.factories;

import static org.junit.Assert.*;

import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.framing.FramingTest;
import info.obsanix.sally4.servlet.SallyServlet;

import java.net.http.HttpResponse;

import org.junit.Test;

public class StaticContentTest {
	@Test
	public void compileStaticFilesAreServedAndMissingOnesAre404() throws Exception {
		String base = TestHost.get().getService(SallyServlet.class, null).getURL() + "/compile/static/";
		HttpResponse<String> icon = FramingTest.get(base + "compileStatus.png");
		assertEquals(200, icon.statusCode());
		assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(null));
		// The first PNG byte is not valid UTF-8, so the string body begins with the replacement
		// character.
		assertTrue(icon.body().startsWith("\ufffdPNG"));
		assertEquals(404, FramingTest.get(base + "missing.png").statusCode());
	}
}
