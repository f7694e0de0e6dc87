/*
 * Publishes static compile resources through the Sally servlet: on validation it creates a Camel
 * context, maps the static resource folder under compile/static, and starts the context, and
 * invalidation stops it. The status icon that CompilationStatusUI links to,
 * compile/static/compileStatus.png, falls under this path.
 */
package info.obsanix.sally4.mhw.compilers.factories;

import info.obsanix.sally4.servlet.SallyServlet;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate
public class CompileServicesStaticContentProvider {
    @Requires
    SallyServlet servlet;
    
    CamelContext context;
    
    @Validate
    public void start () throws Exception {
        context = new DefaultCamelContext();
        servlet.init(context, getClass().getClassLoader()).serveStaticFiles("compile/static", "static");
        context.start();
    }
    
    @Invalidate
    public void stop () throws Exception {
        context.stop();
    }
}
