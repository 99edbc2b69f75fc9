/*
 * Stops the application on a Shutdown command, and by default restarts it. The payload is parsed
 * and the copy-dir jar is checked synchronously, so those failures reach the caller. The shutdown
 * itself runs on a separate thread after a pause: it closes the Spring context with exit code 0,
 * optionally launches the copy-dir jar in a new Java process, then exits the JVM. The application
 * context comes through ApplicationContextAware and must be set before execute runs.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.service.UpdateService;

@Component
public class ShutdownCommandExecutor implements CommandExecutor, ApplicationContextAware {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownCommandExecutor.class);
	private ConfigurableApplicationContext applicationContext;
	private ObjectMapper mapper;

	@Autowired
	public ShutdownCommandExecutor(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public String getType() {
		return "Shutdown";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		try {
			ShutdownConfig config = mapper.readValue(command.getPayload(), ShutdownConfig.class);
			// Checked here so a missing jar fails the command at once instead of only being logged
			// by the thread.
			checkCopyDirLib();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// By this point execute has already returned, so shutdown begins about two
						// seconds after the command.
						Thread.sleep(2000);
						boolean sysExit = false;
						if (!config.isRestart()) {
							sysExit = true;
						} else {
							// checkCopyDirLib either returns true or throws. A restart therefore
							// exits unless the jar has vanished, in which case the exception is
							// logged and the process keeps running.
							sysExit = checkCopyDirLib();
						}
						if (sysExit) {
							SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
								public int getExitCode() {
									return 0;
								}
							});

							// The new process is launched after the context is closed but before
							// System.exit. If restart throws, the exception is logged and
							// System.exit is not reached.
							if (config.isRestart()) {
								restart();
							}
							System.exit(0);
						}
					} catch (Exception e) {
						LOGGER.warn("Failed to execute Shutdown command", e);
					}
				}
			}, "ShutDown");
			t.start();
		} catch (JsonProcessingException e) {
			throw new CommandExecutorException("Failed to parse payload: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new CommandExecutorException("Failed to execute Shutdown command: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean checkCopyDirLib() throws IOException {
		String copyDir = UpdateService.UPDATE_SHELL_COMMAND;
		if (!new File(copyDir).exists()) {
			throw new IOException("Copy-dir library not found");
		}
		return true;
	}

	private void restart() throws IOException {
		// The path comes from UpdateService.TEMP_DIRECTORY formatted with "restart"; missing
		// parent directories are created too.
		File targetDir = new File(String.format(UpdateService.TEMP_DIRECTORY, "restart"));
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		String copyDir = UpdateService.UPDATE_SHELL_COMMAND;
		if (!new File(copyDir).exists()) {
			throw new IOException("Copy-dir library not found");
		}

		String java1 = "java";
		// A bundled ./jre is preferred; otherwise "java" is resolved from the PATH.
		String jrePath = "." + File.separator + "jre";
		if (new File(jrePath).exists()) {
			java1 = jrePath + File.separator + "bin" + File.separator + java1;
		}
		// The copy-dir jar gets the target directory and the current install directory as absolute
		// paths. It runs from the working directory and is not waited for.
		ProcessBuilder pb = new ProcessBuilder(java1, "-jar", copyDir, targetDir.getAbsolutePath(),
				new File(".").getAbsolutePath());
		pb.directory(new File("."));
		pb.start();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = (ConfigurableApplicationContext) applicationContext;
	}

	public static class ShutdownConfig {
		/**
		 * Restart happens unless the payload explicitly sets restart to false.
		 */
		private boolean restart = true;

		public boolean isRestart() {
			return restart;
		}
	}

}
