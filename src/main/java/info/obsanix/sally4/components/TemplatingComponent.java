package info.obsanix.sally4.components;

import org.apache.camel.component.freemarker.FreemarkerComponent;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;

/**
 * A freemarker component whose templates are resources under the prefix (e.g. "templates/") of
 * the given class loader.
 */
public class TemplatingComponent extends FreemarkerComponent {
	public TemplatingComponent(String prefix, ClassLoader loader) {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_0);
		configuration.setTemplateLoader(new ClassTemplateLoader(loader, prefix));
		setConfiguration(configuration);
	}
}
