/*
 * Keeps the agent's key/value settings in one static Properties map. The map is loaded from
 * config/agent.properties once the bean is built and written back to that file on a bulk change or
 * an explicit save. The bean exists only when the property enable-agent is "true". Reads go
 * through get, which falls back to a supplied default. The typed getters turn that default into
 * text, parse the result and, for AgentParameter, check it against the allowed options.
 */
package rs.rensania.sdcagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/***
 * This class is responsible for loading and writing agent configuration.
 * Agent can be configured using following file: <code>config/agent.properties</code>.
 * 
 */
@Component
@ConditionalOnProperty(name = "enable-agent", havingValue = "true")
public class AgentConfig {

    private final static Logger LOGGER = LoggerFactory.getLogger(AgentConfig.class);

    /**
     * SDC application base url. Agent will use this url to access SDC APIs.
     */
    public static final String PROP_SDC_URL = "sdc.url";

    /**
     * Static, so every instance shares one map, which serves both as the in-memory cache and as
     * the content saveProperties writes.
     */
    private static final Properties PROPERTIES = new Properties();
    private static final File CONFIG_FILE = new File("config" + File.separator + "agent.properties");

    @Value("http://localhost:${server.port}/api")
    private String defaultSdcUrl;

    private MessageSource messages;

    public AgentConfig(MessageSource messages) {
        this.messages = messages;
    }

    @PostConstruct
    private void loadProperties() {
        // A missing file is created empty first so the load below has something to read. If
        // creation fails the method returns early, and every getter returns its default until
        // values are put.
        if (!CONFIG_FILE.exists()) {
            try {
                CONFIG_FILE.getParentFile().mkdirs();
                CONFIG_FILE.createNewFile();
            } catch (IOException e) {
                LOGGER.error("Failed to create configuration file " + CONFIG_FILE.getPath(), e);
                return;
            }
        }

        try (FileInputStream is = new FileInputStream(CONFIG_FILE)) {
            PROPERTIES.load(is);
            LOGGER.debug("Agent properties loaded");
        } catch (IOException e) {
            LOGGER.error("Failed to load printer configuration data from file " + CONFIG_FILE.getPath(), e);
        }
    }

    /**
     * Replace configuration with the given parameters and save it to file.
     * 
     * @param params Configuration parameters.
     */
    public void setParams(Map<String, String> params) {
        // Clearing first makes this a full replacement, so keys absent from params are dropped,
        // while updateParams keeps them. Properties is a Hashtable, so a null key or value in
        // params throws NullPointerException.
        PROPERTIES.clear();
        PROPERTIES.putAll(params);
        saveProperties();
    }

    public void updateParams(Map<String, String> params) {
        PROPERTIES.putAll(params);
        saveProperties();
    }

    /**
     * Save current configuration to file.
     */
    public void saveProperties() {
        // Opening the stream truncates the file and the whole map is rewritten. A write failure is
        // only logged, and the in-memory values stay changed.
        try (FileOutputStream os = new FileOutputStream(CONFIG_FILE)) {
            PROPERTIES.store(os, "Printer Configuration");
        } catch (IOException e) {
            LOGGER.error("Failed to store properties file " + CONFIG_FILE.getPath(), e);
        }
    }

    /**
     * Save parameter to memory cache.
     * 
     * @param key   Parameter key.
     * @param value Parameter value.
     */
    public void put(String key, String value) {
        // Changes memory only; the value reaches the file on a later saveProperties, setParams or
        // updateParams call.
        PROPERTIES.put(key, value);
    }

    /**
     * Get parameter value.
     * 
     * @param key          Parameter key.
     * @param defaultValue Parameter default value.
     * @return Parameter value.
     */
    public String get(String key, String defaultValue) {
        String value = PROPERTIES.getProperty(key);
        return value == null ? defaultValue : value;
    }

    public String get(String key) {
        return get(key, null);
    }

    public int getInt(String key, int defaultValue) {
        // The default is passed as text so a missing key parses back to it. With the key absent
        // and default 5, the lookup yields "5" and the result is 5; a stored "abc" fails to parse,
        // is logged and also gives 5.
        String value = get(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            LOGGER.warn(String.format("Failed to parse '%s' as integer, using default value", value), e);
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, String.valueOf(defaultValue));
        try {
            // Boolean.parseBoolean does not throw and yields true only for "true" in any letter
            // case, so a stored "yes" gives false even when the default is true.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            LOGGER.warn(String.format("Failed to parse '%s' as boolean, using default value", value), e);
            return defaultValue;
        }
    }

    /**
     * Get printer parameter.
     * 
     * @param parameter Printer parameter.
     * @return Parameter value.
     */
    public String get(AgentParameter parameter) {
        final String value = get(parameter.getName(), parameter.getDefaultValue());
        // Without an option list any stored text is returned. Otherwise the value must equal one
        // option exactly: with options A and B, a stored C gives the parameter's default.
        if (parameter.getOptions() == null) {
            return value;
        }
        return Stream.of(parameter.getOptions())
                .filter(opt -> opt.equals(value))
                .findAny()
                .orElse(parameter.getDefaultValue());
    }

    /**
     * Get printer parameter.
     * 
     * @param parameter Printer parameter.
     * @return Parameter value.
     */
    public int getInt(AgentParameter parameter) {
        // A default that is not a number leaves 0 as the fallback.
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(parameter.getDefaultValue());
        } catch (NumberFormatException e) {
            LOGGER.warn("Failed to parse default value", e);
        }
        return getInt(parameter.getName(), defaultValue);
    }

    /**
     * Get printer parameter.
     * 
     * @param parameter Printer parameter.
     * @return Parameter value.
     */
    public boolean getBoolean(AgentParameter parameter) {
        boolean defaultValue = false;
        try {
            defaultValue = Boolean.parseBoolean(parameter.getDefaultValue());
        } catch (Exception e) {
            LOGGER.warn("Failed to parse default value", e);
        }
        return getBoolean(parameter.getName(), defaultValue);
    }

    public String getDefaultSdcUrl() {
        return defaultSdcUrl;
    }

    public String getSdcUrl() {
        // A stored sdc.url overrides the URL built from server.port.
        return get(PROP_SDC_URL, defaultSdcUrl);
    }

    public String getMessage(String key) {
        return messages.getMessage(key, null, null);
    }
}
