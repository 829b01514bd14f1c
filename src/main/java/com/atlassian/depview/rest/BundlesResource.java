/*
 * Exposes bundle data over REST at /bundles: a listing, single bundles, their wires, services,
 * declarations and owning plugin, plus a map of all bundles to plugins. Each per-bundle endpoint
 * hands a lambda to doWithBundleId, which answers 400 for a negative id, 404 when the context has
 * no such bundle, and otherwise runs the lambda to build the response. Only the listing takes a
 * query; the per-bundle endpoints build a BundleExplorer without one, so their lists come back
 * unfiltered.
 */
package com.atlassian.depview.rest;

import com.atlassian.depview.osgi.BundleExplorer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.osgi.util.OsgiHeaderUtil;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import static com.atlassian.depview.osgi.WireDirection.PROVIDED;
import static com.atlassian.depview.osgi.WireDirection.REQUIRED;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

/**
 * RESTful access to a bundle explorer.
 */
@Singleton
@Path("/bundles")
public class BundlesResource
{
    private final BundleContext bundleContext;
    private final UriGenerator uriGenerator;
    private final PluginAccessor pluginAccessor;

    @Inject
    public BundlesResource(BundleContext bundleContext, UriGenerator uriGenerator, PluginAccessor pluginAccessor)
    {
        this.bundleContext = bundleContext;
        this.uriGenerator = uriGenerator;
        this.pluginAccessor = pluginAccessor;
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response getBundles(@QueryParam("q") String query)
    {
        // A missing q parameter and an empty one both mean no filter.
        Optional<String> q = query == null || query.equals("") ? Optional.empty() : Optional.of(query);
        return Response.ok(new BundleListBean(uriGenerator, bundleContext, q)).build();
    }

    private Optional<Response> wrongBundleId(@Nonnull Long bundleId)
    {
        // Negative ids are rejected with 400 and a plain-text message before any result is chosen.
        if (bundleId < 0)
        {
            return Optional.of(Response.status(BAD_REQUEST).entity("Wrong Bundle ID").build());
        }
        return Optional.empty();
    }

    private Optional<Response> bundleFound(@Nonnull Long bundleId, Function<Bundle, Response> action)
    {
        // getBundle returns null for an unknown id, in which case the action is not run and the
        // result is empty.
        return Optional
                .ofNullable(bundleContext.getBundle(bundleId))
                .map(action);
    }

    private Response doWithBundleId(@Nonnull Long bundleId, Function<Bundle, Response> action)
    {
        // orElse takes an already evaluated argument, so the lookup and action run even for a
        // negative id, yet the 400 response still wins. Example: -1 gives 400, an unknown 42 gives
        // 404, an existing id gives the action's response.
        return wrongBundleId(bundleId)
                .orElse(bundleFound(bundleId, action)
                        .orElse(Response.status(NOT_FOUND).build()));
    }

    @GET
    @Path("/{bundleId}")
    @Produces(APPLICATION_JSON)
    public Response getBundle(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        // The bean gets no query, so nothing in it is filtered.
        return doWithBundleId(bundleId, b -> Response.ok(new BundleBean(uriGenerator, b, Optional.empty())).build());
    }

    @GET
    @Path("/{bundleId}/requiredWires")
    @Produces(APPLICATION_JSON)
    public Response getRequiredWires(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId, b -> Response.ok(new BundleExplorer(b)
                .getWires(REQUIRED)).build());
    }

    @GET
    @Path("/{bundleId}/providedWires")
    @Produces(APPLICATION_JSON)
    public Response getProvidedWires(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId, b -> Response.ok(new BundleExplorer(b)
                .getWires(PROVIDED)).build());
    }

    @GET
    @Path("/{bundleId}/servicesInUse")
    @Produces(APPLICATION_JSON)
    public Response getServicesInUse(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId, b -> Response
                .ok(new BundleExplorer(b)
                        .getServices(REQUIRED))
                .build());
    }

    @GET
    @Path("/{bundleId}/registeredServices")
    @Produces(APPLICATION_JSON)
    public Response getRegisteredServices(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId, b -> Response
                .ok(new BundleExplorer(b)
                        .getServices(PROVIDED))
                .build());
    }

    @GET
    @Path("/{bundleId}/declaredRequirements")
    @Produces(APPLICATION_JSON)
    public Response getDeclaredRequirements(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId,
                b -> Response.ok(new BundleExplorer(b)
                        .getDeclaredRequirements()).build());
    }

    @GET
    @Path("/{bundleId}/declaredCapabilities")
    @Produces(APPLICATION_JSON)
    public Response getDeclaredCapabilities(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        return doWithBundleId(bundleId,
                b -> Response.ok(new BundleExplorer(b)
                        .getDeclaredCapabilities()).build());
    }

    @GET
    @Path("/{bundleId}/plugin")
    @Produces(APPLICATION_JSON)
    public Response getPlugin(@Nonnull @PathParam("bundleId") Long bundleId)
    {
        // The plugin key is read from the bundle's headers and handed, with the accessor, to
        // PluginBean.
        return doWithBundleId(bundleId, b ->
                Response.ok(new PluginBean(OsgiHeaderUtil.getPluginKey(b), pluginAccessor)).build());
    }

    @GET
    @Path("/plugins")
    @Produces(APPLICATION_JSON)
    public Response getToPlugins()
    {
        // Every installed bundle appears, plugin or not; keys are bundle ids, which OSGi keeps
        // unique within a framework, so toMap meets no duplicate key.
        return Response.ok(Arrays.stream(bundleContext.getBundles())
                .collect(Collectors.toMap(Bundle::getBundleId,
                        b -> new PluginBean(OsgiHeaderUtil.getPluginKey(b), pluginAccessor)))).build();
    }
}
