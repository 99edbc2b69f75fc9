/*
 * Starts the desktop application. It stops when another instance holds the lock file, resets a
 * local "temp" working directory, takes the lock, sets the Swing look and feel, shows a splash
 * screen, then boots Spring Boot with AWT enabled. As a web MVC configurer it opens CORS on every
 * path and keeps request paths undecoded so encoded slashes survive routing. The FileLock kept in
 * a static field acts as the single-instance guard for the life of the process.
 */
package rs.rensania.opensdc;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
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

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.ui.SplashScreen;
import rs.rensania.sdcagent.AgentConfig;

@SpringBootApplication(scanBasePackageClasses = {OpenSDC.class, AgentConfig.class})
public class OpenSDC implements WebMvcConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenSDC.class);

	// Stays in force while its channel is open, which keeps other instances out for as long as
	// this process runs.
	private static FileLock instanceLock;

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		// Any origin and header may call any path with these four methods, and browsers may cache
		// the preflight answer for 3600 seconds.
		registry.addMapping("/**")
			.allowedOrigins("*")
			.allowedHeaders("*")
			.maxAge(3600)
			.allowedMethods("GET", "POST", "PUT", "OPTIONS");
	}

	@Override
	public void configurePathMatch(PathMatchConfigurer configurer) {
		UrlPathHelper urlPathHelper = new UrlPathHelper();
		// With decoding off, a path such as "/a%2Fb" is matched as one segment; together with the
		// Tomcat property set in main, encoded slashes reach the handlers.
		urlPathHelper.setUrlDecode(false);
		configurer.setUrlPathHelper(urlPathHelper);
	}

	public static void main(String[] args) throws IOException {
		// Must run before the temp directory is deleted, because the lock file lives inside it. If
		// another process holds the lock, lock(File) exits with status 1.
		checkLocked();
		deleteTempDir();
		// The directory was just deleted, so it is normally recreated here and java.io.tmpdir is
		// pointed at it.
		createTempDir();
		lock();
		setLookAndFeel();
		SplashScreen.showSplashScreen();
		// Set before Spring starts so the embedded Tomcat sees it when it starts.
		System.setProperty("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");
		SpringApplicationBuilder builder = new SpringApplicationBuilder(OpenSDC.class);
		// headless(false) overrides Spring Boot's headless default so Swing windows can be shown.
		builder.registerShutdownHook(true)
			.headless(false)
			.run(args);
	}

	private static void createTempDir() {
		File tempDir = new File("temp");
		if (!tempDir.exists()) {
			try {
				tempDir.mkdir();
				// java.io.tmpdir is redirected only when this call had to create the directory.
				System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());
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
			if (!GraphicsEnvironment.isHeadless()) {
				UIManager.setLookAndFeel(new FlatDarkLaf());
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to set Look and Feel", e);
		}
	}

	@PostConstruct
	private static void registerFont() {
		// Every FontUIResource entry in the Swing defaults is replaced by this font at 13 points,
		// so standard components share one font.
		Font font = FontRegistry.ROBOTO;
		GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
		LOGGER.debug("Font registered [{}]", font);
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, font.deriveFont(13f));
			}
		}

	}

	private static void lock() {
		File fileToLock = new File("temp" + File.separator + "lock");
		try {
			if (!fileToLock.exists()) {
				fileToLock.createNewFile();
			}
			instanceLock = lock(fileToLock);
		} catch (Exception e) {
			// A failure here is only logged; startup continues without the single-instance lock.
			LOGGER.warn("Lock failed");
		}
	}

	private static FileLock lock(File fileToLock) throws IOException {
		FileChannel channel = new RandomAccessFile(fileToLock, "rw").getChannel();
		// tryLock does not block; it returns null when another process already holds the file.
		FileLock lock = channel.tryLock();
		if (lock == null) {
			LOGGER.warn("Multiple instances are not allowed");
			System.exit(1);
		}
		return lock;
	}

	// Probes the lock. If it can be taken, it is released and its channel closed at once so lock()
	// can take it again later; if it cannot, the process exits.
	public static void checkLocked() throws IOException {
		File fileToLock = new File("temp" + File.separator + "lock");
		if (!fileToLock.exists()) {
			return;
		}
		FileLock lock = lock(fileToLock);
		lock.release();
		lock.channel()
			.close();
	}

}
