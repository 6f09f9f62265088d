/*
 * Registers REST resources with Jersey: the constructor adds the WADL resource and then each
 * component instance passed in, and configureSwagger adds the Swagger listing resource and builds
 * its settings from the injected host and port.
 */
package inc.chaos.ally.kafka.config;

import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;

import io.swagger.jaxrs.config.BeanConfig;
import io.swagger.jaxrs.listing.ApiListingResource;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.wadl.internal.WadlResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JerseyConfig extends ResourceConfig {

    @Autowired
    private HostStoreInfo host;

    public JerseyConfig(Object... components) {
        registerEndpoints(components);
    }

    public void registerEndpoints(Object... components) {
        register(WadlResource.class);

        for (Object component : components) {
            this.registerInstances(component);
        }
    }

    /**
     * Call this only after Spring has injected host; field injection happens after the constructor
     * runs, so calling it from the constructor would dereference a null host.
     */
    public BeanConfig configureSwagger() {
        register(ApiListingResource.class);
        BeanConfig beanConfig = new BeanConfig();
        beanConfig.setVersion("1.9.3");
        beanConfig.setSchemes(new String[]{"http"});
        beanConfig.setHost(host.getHost() + ":" + host.getPort());
        beanConfig.setBasePath("/");
        beanConfig.setPrettyPrint(true);
        beanConfig.setScan(true);
        return beanConfig;
    }


}
