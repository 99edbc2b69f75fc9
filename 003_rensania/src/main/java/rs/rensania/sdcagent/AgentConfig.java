/*
 * Keeps agent settings in one static Properties table backed by config/agent.properties, and the
 * bean is created only when enable-agent is true. After construction, loadProperties creates the
 * file and its folder if they are absent, then loads the file. put changes memory only, while
 * setParams replaces every entry and writes the file at once, and saveProperties writes the
 * current table. Lookups fall back to a given default, and the SDC URL falls back to a local /api
 * address on server.port.
 */
package rs.rensania.sdcagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="enable-agent", havingValue="true")
public class AgentConfig {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(AgentConfig.class);
  public static final String PROP_SDC_URL = "sdc.url";
  /**
   * The table is static, so every instance shares it, and all reads and writes go through it.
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
  private void loadProperties () {
    if (!CONFIG_FILE.exists()) {
      try {
        CONFIG_FILE.getParentFile().mkdirs();
        CONFIG_FILE.createNewFile();
      } catch (IOException e) {
        LOGGER.error("Failed to create configuration file " + CONFIG_FILE.getPath(), e);
        // Without a file there is nothing to load, so the method stops here.
        return;
      }
    }
    try(FileInputStream is = new FileInputStream(CONFIG_FILE)) {
      PROPERTIES.load(is);
      LOGGER.debug("Agent properties loaded");
    } catch (IOException e) {
      LOGGER.error("Failed to load printer configuration data from file " + CONFIG_FILE.getPath(), e);
    }
  }

  public void setParams(Map<String, String> params) {
    // Clearing first drops keys that are absent from params, so the file ends up holding exactly
    // the given map.
    PROPERTIES.clear();
    PROPERTIES.putAll(params);
    this.saveProperties();
  }

  public void saveProperties() {
    try (FileOutputStream os = new FileOutputStream(CONFIG_FILE)) {
      PROPERTIES.store(os, "Printer Configuration");
    } catch (IOException e) {
      LOGGER.error("Failed to store properties file " + CONFIG_FILE.getPath(), e);
    }
  }
  
  /**
   * This changes memory only; call saveProperties to persist the change.
   */
  public void put(String key, String value) {
    PROPERTIES.put(key, value);
  }

  public String get(String key, String defaultValue) {
    String value = PROPERTIES.getProperty(key);
    return value == null ? defaultValue : value; 
  }

  public String get(String key) {
    return get(key, null);
  }

  public String getDefaultSdcUrl() {
    return defaultSdcUrl;
  }

  public String getSdcUrl() {
    return get(PROP_SDC_URL, defaultSdcUrl);
  }

  public String getMessage(String key) {
    return messages.getMessage(key, null, null);
  }

}
