/*
 * Starts the Spring Boot application alongside a Swing desktop UI and configures its web layer.
 * main clears and recreates a local temp directory, then takes an exclusive file lock inside it so
 * that a second instance exits. It then applies the dark look and feel and boots Spring with
 * headless mode off so windows can be shown. The web configuration opens CORS for every path and
 * matches URL paths without decoding them, which works with the Tomcat encoded-slash property set
 * in main.
 */
package rs.rensania.opensdc;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.UrlPathHelper;

import rs.rensania.sdcagent.AgentConfig;

@SpringBootApplication(scanBasePackageClasses = { OpenSDC.class, AgentConfig.class })
public class OpenSDC implements WebMvcConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenSDC.class);
	// Keeps the acquired lock referenced for the life of the process; lock() leaves it null only
	// when another process already holds the file.
	private static FileLock LOCK;

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		// Any origin and any header are allowed, preflight answers are cached for 3600 seconds,
		// and DELETE is not among the allowed methods.
		registry.addMapping("/**")
				.allowedOrigins("*")
				.allowedHeaders("*")
				.maxAge(3600)
				.allowedMethods("GET", "POST", "PUT", "OPTIONS");
	}

	@Override
	public void configurePathMatch(PathMatchConfigurer configurer) {
		UrlPathHelper urlPathHelper = new UrlPathHelper();
		// Paths are matched while still percent-encoded, so a value such as a%2Fb stays one
		// segment instead of being split at the slash.
		urlPathHelper.setUrlDecode(false);
		configurer.setUrlPathHelper(urlPathHelper);
	}

	public static void main(String[] args) {
		// Order matters: the directory is wiped first and recreated, and only then locked, because
		// the lock file lives inside it.
		deleteTempDir();
		createTempDir();
		lock();
		setLookAndFeel();
		// Must be set before Tomcat starts so that %2F is accepted in request paths.
		System.setProperty("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");
		SpringApplicationBuilder builder = new SpringApplicationBuilder(OpenSDC.class);
		builder.headless(false).run(args);
	}

	private static void createTempDir() {
		File tempDir = new File("temp");
		if(!tempDir.exists()) {
			try {
				tempDir.mkdir();
				// java.io.tmpdir is redirected only when the directory is created here; if
				// deleteTempDir failed and the directory survived, the default temp location stays
				// in effect.
				System.setProperty("java.io.tmpdir", "temp");
			} catch (Exception e) {
				LOGGER.error("Couldn't create temp directory", e);
				throw e;
			}
		}
	}

	private static void deleteTempDir() {
		try {
			FileSystemUtils.deleteRecursively(new File("temp").toPath());
		} catch (IOException e) {
			LOGGER.warn("Couldn't delete temp directory", e);
		}
	}

	private static void setLookAndFeel() {
		try {
			if(!GraphicsEnvironment.isHeadless())
				UIManager.setLookAndFeel(new FlatDarkLaf());
		} catch (Exception e) {
			LOGGER.warn("Failed to set Look and Feel", e);
		}
	}

	@PostConstruct
	private static void loadFonts() {
		// Replaces every FontUIResource in the UI defaults with the bundled font at 13 points, so
		// components created afterwards use it; any failure, including a missing resource, is only
		// logged.
		try(InputStream is = OpenSDC.class.getClassLoader().getResourceAsStream("rs/rensania/opensdc/ui/Roboto-Condensed.ttf")) {
			Font font = Font.createFont(Font.TRUETYPE_FONT, is);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(font);
			LOGGER.debug("Font registered [{}]", font);
			Enumeration<Object> keys = UIManager.getDefaults().keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof FontUIResource) {
					UIManager.put(key, font.deriveFont(13f));
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to register font", e);
		}
	}

	private static void lock()
	{
		File fileToLock = new File("temp" + File.separator + "lock");
		try {

			if (!fileToLock.exists())
				fileToLock.createNewFile();

			FileChannel channel = new RandomAccessFile(fileToLock, "rw").getChannel();
			// tryLock returns null when another process holds the lock, and the program then exits
			// with status 1; any exception is only logged and startup continues without a lock.
			LOCK = channel.tryLock();
			if (LOCK == null) {
				LOGGER.warn("Multiple instances are not allowed");
				System.exit(1);
			}

		} catch (Exception e) {
			LOGGER.warn("Lock failed");
		}
	}
}
