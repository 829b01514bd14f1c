/*
 * Starts one StandInHost with three bundle jars before all tests and records each bundle's id by
 * symbolic name. Each test then calls a REST endpoint over HTTP and checks it against known
 * wiring: guava needs failureaccess as mandatory, jsr305 as optional, and bundle 0 as both. Every
 * test shares the static host and ids, so they all rely on startHost having run, and the host
 * closes once after all of them.
 */
package com.atlassian.depview.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import host.StandInHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Goes through the plugin as the stand-in host joins it: a real framework with guava, failureaccess
 * and jsr305 installed, and the REST module served over HTTP.
 */
class BundlesResourceTest
{
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Filled once in startHost. Ids are compared because the framework assigns them at install
     * time, with 0 being its own bundle.
     */
    private static final Map<String, Long> IDS = new HashMap<>();
    private static StandInHost host;
    private static long guava;
    private static long failureAccess;
    private static long jsr305;

    @BeforeAll
    static void startHost() throws Exception
    {
        // Port 0 lets the host pick a free port. Each jar path is found from a class inside it, so
        // the bundles are whatever jars of those libraries are on the test class path.
        host = new StandInHost(0, jar(ImmutableSetMultimap.class), jar(InternalFutureFailureAccess.class), jar(Nonnull.class));
        get("/bundles").get("bundles").forEach(b -> IDS.put(b.get("symbolicName").asText(), b.get("bundleId").asLong()));
        // Unboxing a missing name's null Long throws a NullPointerException here, so startHost
        // fails if a bundle is absent.
        guava = IDS.get("com.google.guava");
        failureAccess = IDS.get("com.google.guava.failureaccess");
        jsr305 = IDS.get("org.jsr-305");
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.close();
    }

    private static String jar(Class<?> type) throws Exception
    {
        return type.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    }

    private static HttpResponse<String> send(String uri) throws Exception
    {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode get(String path) throws Exception
    {
        final HttpResponse<String> response = send(host.getRestUri() + path);
        // Any status other than 200 fails the test, with the path as the message. Calls that
        // expect an error status use send instead.
        assertEquals(200, response.statusCode(), path);
        return JSON.readTree(response.body());
    }

    private static JsonNode find(JsonNode array, Predicate<JsonNode> predicate)
    {
        // The no-argument orElseThrow throws NoSuchElementException when nothing matches, which
        // fails the test.
        return StreamSupport.stream(array.spliterator(), false).filter(predicate).findFirst().orElseThrow();
    }

    private static Map<Long, Set<String>> dependencies(JsonNode bundle)
    {
        final Map<Long, Set<String>> byBundle = new HashMap<>();
        bundle.get("dependencies").forEach(d -> byBundle.put(d.get("bundleId").asLong(),
                JSON.convertValue(d.get("resolutionTypes"), Set.class)));
        return byBundle;
    }

    private static Set<String> objectClasses(JsonNode services)
    {
        final Set<String> names = new HashSet<>();
        services.forEach(s -> s.get("properties").get("objectClass").forEach(c -> names.add(c.asText())));
        return names;
    }

    @Test
    void listsBundlesWithTheirDependenciesAndUris() throws Exception
    {
        assertEquals(Set.of("org.apache.felix.framework", "com.google.guava", "com.google.guava.failureaccess", "org.jsr-305"),
                IDS.keySet());
        final JsonNode guavaBean = find(get("/bundles").get("bundles"), b -> b.get("bundleId").asLong() == guava);
        assertEquals(Map.of(failureAccess, Set.of("mandatory"), jsr305, Set.of("optional"), 0L, Set.of("mandatory", "optional")),
                dependencies(guavaBean));
        // This follows the uri field exactly as served to show that it leads back to guava.
        final JsonNode byUri = JSON.readTree(send(guavaBean.get("uri").asText()).body());
        assertEquals("com.google.guava", byUri.get("symbolicName").asText());
    }

    @Test
    void queryNarrowsDependenciesAndServicesInUse() throws Exception
    {
        final JsonNode bundles = get("/bundles?q=javax.annotation").get("bundles");
        assertEquals(Map.of(jsr305, Set.of("optional")), dependencies(find(bundles, b -> b.get("bundleId").asLong() == guava)));

        // The first listed bundle is checked here. The sal query leaves only the three sal
        // interfaces out of the six imported host services checked below.
        final JsonNode system = get("/bundles?q=com.atlassian.sal").get("bundles").get(0);
        assertEquals(Set.of("com.atlassian.sal.api.ApplicationProperties", "com.atlassian.sal.api.auth.LoginUriProvider",
                "com.atlassian.sal.api.user.UserManager"), objectClasses(system.get("servicesInUse")));

        // An empty q must give guava the same dependencies as fetching it alone without q.
        assertEquals(dependencies(get("/bundles/" + guava)),
                dependencies(find(get("/bundles?q=").get("bundles"), b -> b.get("bundleId").asLong() == guava)));
    }

    @Test
    void getsOneBundleAndRejectsWrongIds() throws Exception
    {
        assertEquals("org.jsr-305", get("/bundles/" + jsr305).get("symbolicName").asText());
        // The id -1 gives 400 with a plain-text body and 999 gives 404. send is used because get
        // would fail on these statuses.
        final HttpResponse<String> negative = send(host.getRestUri() + "/bundles/-1");
        assertEquals(400, negative.statusCode());
        assertEquals("Wrong Bundle ID", negative.body());
        assertEquals(404, send(host.getRestUri() + "/bundles/999").statusCode());
    }

    @Test
    void requiredWiresReportTheProviderAndResolution() throws Exception
    {
        final JsonNode wires = get("/bundles/" + guava + "/requiredWires");
        final JsonNode internal = find(wires, w -> w.get("value").asText().equals("com.google.common.util.concurrent.internal"));
        assertEquals("mandatory", internal.get("resolutionType").asText());
        assertEquals(failureAccess, internal.get("bundleId").asLong());
        assertEquals("optional", find(wires, w -> w.get("value").asText().equals("javax.annotation")).get("resolutionType").asText());
    }

    @Test
    void providedWiresReportTheRequirer() throws Exception
    {
        // This takes the first provided wire, which must name guava as the requirer.
        final JsonNode wire = get("/bundles/" + failureAccess + "/providedWires").get(0);
        assertEquals(guava, wire.get("bundleId").asLong());
    }

    @Test
    void servicesInUseAreTheImportedHostServices() throws Exception
    {
        final JsonNode services = get("/bundles/0/servicesInUse");
        assertTrue(objectClasses(services).containsAll(List.of("com.atlassian.sal.api.ApplicationProperties",
                "com.atlassian.plugin.PluginAccessor", "com.atlassian.sal.api.auth.LoginUriProvider",
                "com.atlassian.sal.api.user.UserManager", "com.atlassian.templaterenderer.TemplateRenderer",
                "com.atlassian.webresource.api.assembler.PageBuilderService")));
        // The host hands the framework's own BundleContext to its service import, so bundle 0 is
        // the only user of each imported service.
        services.forEach(s -> assertEquals("[0]", s.get("usingBundles").toString()));
    }

    @Test
    void registeredServicesHoldTheirProperties() throws Exception
    {
        assertTrue(objectClasses(get("/bundles/0/registeredServices")).contains("com.atlassian.sal.api.ApplicationProperties"));
    }

    @Test
    void declaredRequirementsDefaultToMandatory() throws Exception
    {
        final JsonNode requirements = get("/bundles/" + guava + "/declaredRequirements");
        assertEquals("optional", find(requirements, r -> r.get("description").asText().contains("javax.annotation"))
                .get("resolutionType").asText());
        final JsonNode internal = find(requirements, r -> r.get("description").asText().contains("concurrent.internal"));
        // With no resolution directive, the requirement is still reported as mandatory, which is
        // the OSGi default.
        assertFalse(internal.get("directives").has("resolution"));
        assertEquals("mandatory", internal.get("resolutionType").asText());
    }

    @Test
    void declaredCapabilitiesHoldTheExportedPackage() throws Exception
    {
        final JsonNode capability = find(get("/bundles/" + failureAccess + "/declaredCapabilities"),
                c -> c.get("namespace").asText().equals("osgi.wiring.package"));
        assertEquals("com.google.common.util.concurrent.internal", capability.get("value").asText());
    }

    @Test
    void pluginOfABundle() throws Exception
    {
        final JsonNode plugin = get("/bundles/" + guava + "/plugin");
        // The expected key has the symbolic-name-dash-version form that the plugin key helper
        // builds when a bundle has no key header.
        assertEquals("com.google.guava-33.4.0.jre", plugin.get("pluginKey").asText());
        assertFalse(plugin.get("pluginClass").asText().isEmpty());
        // Bundle 0 has no entry in the host's plugin map. It still gets a pluginClass field, but
        // an empty one; a missing field would make asText throw here.
        assertEquals("", get("/bundles/0/plugin").get("pluginClass").asText());
    }

    @Test
    void pluginsOfEveryBundle() throws Exception
    {
        final Set<String> ids = new HashSet<>();
        get("/bundles/plugins").fieldNames().forEachRemaining(ids::add);
        // The response is an object keyed by bundle id as text, and it must cover every bundle,
        // including the framework's own.
        assertEquals(IDS.values().stream().map(String::valueOf).collect(Collectors.toSet()), ids);
    }
}
