// Stand-in for the host application, which is the maker's and is not rebuilt: it does only the host's
// part for this plugin. It runs a real Apache Felix framework with the bundle jars it is given,
// registers plain host services, starts the plugin's Spring context and serves the plugin's REST
// module with Jersey on localhost.
package host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.util.OsgiHeaderUtil;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

public class StandInHost implements AutoCloseable
{
    private final HttpServer server;
    private final Framework framework;
    private final ConfigurableApplicationContext pluginContext;
    private final URI restUri;

    /** Usage: StandInHost BUNDLE_JAR...; the port is the system property host.port. */
    public static void main(String[] args) throws Exception
    {
        final StandInHost host = new StandInHost(Integer.getInteger("host.port", 2990), args);
        System.out.println("Serving " + host.getRestUri());
        Thread.currentThread().join();
    }

    /** Port 0 picks a free port. */
    public StandInHost(int port, String... bundleJars) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final String baseUrl = "http://localhost:" + server.getAddress().getPort();

        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        final BundleContext context = framework.getBundleContext();

        // the host's plugins are the bundles it installs
        final List<Bundle> bundles = new ArrayList<>();
        final Map<String, Plugin> plugins = new HashMap<>();
        for (String jar : bundleJars)
        {
            final Bundle bundle = context.installBundle(new File(jar).toURI().toString());
            bundles.add(bundle);
            // Each installed jar maps to an empty BundlePlugin with no members, whereas the host's
            // own plugin objects expose at least their key. The lookup also gives null for the
            // framework bundle and any other key.
            plugins.put(OsgiHeaderUtil.getPluginKey(bundle), new BundlePlugin());
        }
        for (Bundle bundle : bundles)
        {
            bundle.start();
        }

        context.registerService(ApplicationProperties.class, () -> baseUrl, null);
        context.registerService(PluginAccessor.class, plugins::get, null);
        context.registerService(LoginUriProvider.class, new LoginUriProvider() {}, null);
        context.registerService(UserManager.class, new UserManager() {}, null);
        context.registerService(TemplateRenderer.class, new TemplateRenderer() {}, null);
        context.registerService(PageBuilderService.class, new PageBuilderService() {}, null);
        OsgiServices.setBundleContext(context);

        // the host gives each plugin its BundleContext
        final GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("bundleContext", context);
        parent.refresh();
        pluginContext = new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/plugin-context.xml"}, parent);

        final Element rest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml"))
                .getElementsByTagName("rest").item(0);
        final ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(
                rest.getElementsByTagName("package").item(0).getTextContent().trim()))
        {
            resources.register(pluginContext.getAutowireCapableBeanFactory()
                    .createBean(Class.forName(resource.getBeanClassName())));
        }
        restUri = URI.create(baseUrl + "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"));
        server.createContext(restUri.getPath(), ContainerFactory.createContainer(JdkHttpHandlerContainer.class, resources));
        server.start();
    }

    public URI getRestUri()
    {
        return restUri;
    }

    @Override
    public void close() throws Exception
    {
        server.stop(0);
        pluginContext.close();
        framework.stop();
        framework.waitForStop(10000);
    }

    private static class BundlePlugin implements Plugin
    {
    }
}
