/*
 * Pushes configuration objects into every Configurable bean. At startup each bean gets a freshly
 * built default instance of its type parameter. When a ConfigurationEvent of type Configured
 * arrives, each bean instead gets the instance stored under the CONFIG directory and named by the
 * type's simple name, or a new default one if nothing is stored. The type is resolved from the
 * bean's generic declaration, and configure is called through reflection. Failures are logged for
 * each bean separately and never propagate, so one bad bean does not stop the rest.
 */
package rs.rensania.opensdc.config;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class Configurator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Configurator.class);

    /**
     * Injected by Spring as every bean implementing Configurable.
     */
    private List<Configurable<?>> configurables;
    private PersistenceService persistence;

    @Autowired
    private Configurator(List<Configurable<?>> configurables, PersistenceService persistence) {
        this.persistence = persistence;
        this.configurables = configurables;
    }

    /**
     * Runs once during startup, before any ConfigurationEvent can arrive, so every bean starts
     * from a default instance.
     */
    @PostConstruct
    private void configureDefaults() {

        configurables.forEach(configurable -> {
            // Resolves T from the concrete class, e.g. a class implementing Configurable<Foo>
            // yields Foo; if this entry is null, the bean is skipped by the check below.
            Class<?> configurationType = GenericTypeResolver.resolveTypeArguments(configurable.getClass(), Configurable.class)[0];
            try {
                if (configurationType != null) {
                    // Needs an accessible no-argument constructor on the configuration type;
                    // otherwise the failure is logged and configure is not called.
                    Object configuration = configurationType.newInstance();
                    // getMethod finds a public configure whose parameter is exactly the resolved
                    // type, which the implementing class declares with that type.
                    configurable.getClass().getMethod("configure", configurationType).invoke(configurable, configuration);
                }
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                LOGGER.error("Failed to invoke configure() method", e);
            } catch (InstantiationException e) {
                LOGGER.error("Failed to instantiate configuration object", e);
            }
        });
    }

    private void configureConfigurables() {

        // The cache lives for one pass only: beans sharing a configuration type receive the same
        // instance, and each event reads persistence again.
        Map<Class<?>, Object> configCache = new HashMap<>();

        configurables.forEach(configurable -> {

            Class<?> configurationType = GenericTypeResolver.resolveTypeArguments(configurable.getClass(), Configurable.class)[0];

            if (configurationType != null) {
                try {
                    Object configuration = null;
                    if (configCache.containsKey(configurationType)) {
                        configuration = configCache.get(configurationType);
                    } else {
                        // The stored entry is keyed by the type's simple name, e.g. Foo is read
                        // from CONFIG/Foo.
                        Location location = Location.of(Directory.CONFIG, configurationType.getSimpleName());

                        if (persistence.exists(location)) {
                            configuration = persistence.retrieve(location, configurationType);
                        } else {
                            configuration = configurationType.newInstance();
                        }

                        // Default instances are cached too, so every bean of that type in the pass
                        // shares the same new object.
                        configCache.put(configurationType, configuration);
                    }
                    configurable.getClass().getMethod("configure", configurationType).invoke(configurable, configuration);

                } catch (PersistenceException e) {
                    LOGGER.error("Failed to read configuration", e);
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                    LOGGER.error("Failed to invoke configure() method", e);
                } catch (InstantiationException e) {
                    LOGGER.error("Failed to instantiate configuration object", e);
                }
            }
        });

    }

    @EventListener
    private void onConfigurationEvent(ConfigurationEvent event) {
        // Event types other than Configured are ignored.
        if (event.getType() == ConfigurationEvent.EventType.Configured) {
            configureConfigurables();
        }
    }
}
