/*
 * Downloads an update archive, unpacks it and hands the copy step to an external jar once the
 * Spring context closes. On startup, a stored update config with force set to "true" starts a
 * download on its own. downloadUpdate fetches the file in a SwingWorker with a progress frame,
 * then unpackUpdate extracts it in a second worker. That worker stores copyParams and exits the
 * application. Closing the context fires onApplicationEvent, which starts the copier process. The
 * isUpdating and isCanceled flags are shared between these steps and the UI threads.
 */
package rs.rensania.opensdc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.MessageSource;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.command.executor.internal.UpdateCommandExecutor;
import rs.rensania.opensdc.ui.UpdateFrame;

@Service
public class UpdateService implements ApplicationContextAware, ApplicationListener<ContextClosedEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateService.class);

	/**
	 * Name of the downloaded archive inside the per-application temp directory.
	 */
	private final String FILE_NAME = "update.zip";
	/**
	 * Format string whose %s is the application name, so each application gets its own hidden
	 * directory under the base.
	 */
	public static final String TEMP_DIRECTORY;
	/**
	 * Path of the update config JSON inside the temp directory, and also a format string taking
	 * the application name.
	 */
	public static final String UPDATE_CONFIG;
	/**
	 * Relative path of the jar that copies the unpacked update over the install; resolved against
	 * the working directory.
	 */
	public static final String UPDATE_SHELL_COMMAND = "." + File.separator + "lib" + File.separator + "copy-dir-1.0.jar";

	private ConfigService configService;
	private MessageSource messages;

	private ObjectMapper mapper;
	
    /**
     * Set only when the download worker reports a cancellation, and reset at the start of each
     * download.
     */
    private boolean isCanceled;
    /**
     * True from the start of a download until unpacking or a failure ends it; read by callers
     * through isUpdating().
     */
    private boolean isUpdating;
    /**
     * Source and target of the pending copy, set only after a successful unpack; a non-null value
     * is what makes the close listener start the copier.
     */
    private CopyParams copyParams;
    
    private ApplicationContext applicationContext;

	static {
		// With home "/home/u" and application name "app", TEMP_DIRECTORY becomes "/home/u/.app"
		// and UPDATE_CONFIG "/home/u/.app/update.json" once formatted.
		String targetBase = getUpdateDirectoryBase();
		TEMP_DIRECTORY = targetBase + File.separator + ".%s";
		UPDATE_CONFIG = TEMP_DIRECTORY + File.separator + "update.json";
	}

	/**
	 * Uses the user home only if it exists and is pure ASCII; otherwise falls back to the
	 * directory "update", relative to the working directory.
	 */
	private static String getUpdateDirectoryBase() {
		return SystemUtils.USER_HOME != null && StandardCharsets.US_ASCII.newEncoder().canEncode(SystemUtils.USER_HOME)
				? SystemUtils.USER_HOME
				: "update";
	}

	@Autowired
	public UpdateService(ConfigService configService, MessageSource messages, ObjectMapper mapper) {
		this.configService = configService;
		this.messages = messages;
		this.mapper = mapper;
	}

	/**
	 * Runs once the application is ready, so a forced update starts without any user action; with
	 * no config file it does nothing.
	 */
	@EventListener
	private void applicationReady(ApplicationReadyEvent event) {
		File configFile = getConfigFile();
		if(configFile.exists()) {
			try {
				UpdateCommandExecutor.UpdateConfig config = mapper.readValue(configFile, UpdateCommandExecutor.UpdateConfig.class);
				// Compares against the string "true", so any other value, or null, skips the
				// forced download.
				if("true".equals(config.getForce())) {
					LOGGER.debug("Forcing application update");
					downloadUpdate(new URL(config.getLink()), true);
				}
			} catch (MalformedURLException e) {
				// A bad link is only logged; the config file is kept, so the same check runs again
				// on the next start.
				LOGGER.error("Invalid update link");
			} catch (Exception e) {
				LOGGER.error("Failed to read update config file", e);
			}
		}
	}

	private File getConfigFile() {
		return new File(String.format(UPDATE_CONFIG, configService.getApplicationName()));
	}
	
	public boolean isUpdating() {
		return isUpdating;
	}
	
	/**
	 * Returns silently when there is no Internet, leaving both flags unchanged. Otherwise it
	 * starts the download asynchronously and returns before it ends. Success chains into
	 * unpackUpdate.
	 */
	public void downloadUpdate(URL link, boolean force) {
		if(!StatusService.isInternetAvailable()) {
			return;
		}
		
        isUpdating = true;
        isCanceled = false;
        
        // This check runs after isUpdating is already set, so a null link throws with the flag
        // left true.
        if (link == null) {
            throw new IllegalArgumentException("Download link can't be null");
        }

        UpdateFrame.Controller controller = UpdateFrame.controller()
                .withTitle(getMessage("execute-update"))
                .withMessage(getMessage("info.update-in-progres")).withCancel(getMessage("cancel"))
                .withUndeterminate(false);


        File targetDir = new File(String.format(TEMP_DIRECTORY, configService.getApplicationName()));
        if(!targetDir.exists()) {
        	targetDir.mkdirs();
        }
        final String targetFile = targetDir.getAbsolutePath() + File.separator + FILE_NAME;

        try {
            // A HEAD request reads only the content length for the progress bar;
            // getContentLengthLong gives -1 when the server sends no length.
            HttpURLConnection httpConnection = (HttpURLConnection) link.openConnection();
            httpConnection.setRequestMethod("HEAD");
            long totalSize = httpConnection.getContentLengthLong();
            httpConnection.disconnect();
            
            // The long length is narrowed to int for the progress frame.
            controller.withMaximum((int)totalSize);

            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    LOGGER.debug("Downloading update [{}]", link.toExternalForm());
                    // Checked again on the worker thread because the connection may have dropped
                    // since the call began.
                    if(!StatusService.isInternetAvailable()) {
                		throw new RuntimeException("No Internet connection.");
                	}
                    try (BufferedInputStream in = new BufferedInputStream(link.openStream());
                            FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                        byte dataBuffer[] = new byte[1024];
                        int bytesRead;
                        int totalBytes = 0;
                        // Copies in 1024-byte chunks until end of stream or until isCanceled is
                        // set. Each chunk publishes the running byte count.
                        while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1 && !isCanceled) {
                            fileOutputStream.write(dataBuffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            publish(totalBytes);
                        }
                    }
                    return null;
                }

                @Override
                protected void process(List<Object> chunks) {
                    // Swing may merge several published values into one call, so only the newest
                    // count is shown.
                    controller.update((Integer) chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any failure from doInBackground, and throws
                        // CancellationException if the worker was cancelled, which picks the
                        // branch below.
                        this.get();
                        LOGGER.debug("Update is ready [{}]", targetFile);
                        unpackUpdate(targetFile);
                    } catch(CancellationException e) {
        				isUpdating = false;
        				isCanceled = true;
                		controller.showMessageDialog(getMessage("info.update-canceled"), JOptionPane.INFORMATION_MESSAGE);
                		LOGGER.warn("Update canceled by user");
                		// The partial archive is removed after a cancel, so a later download
                		// starts from an empty file.
                		new File(targetFile).delete();
                		return;
                    } catch (Exception e) {
        				isUpdating = false;
                		controller.showMessageDialog(getMessage("error.update-failed"), JOptionPane.ERROR_MESSAGE);
                		LOGGER.warn("Failed to download update", e);
                		return;
                    } finally {
                    	// Disposes the download frame on every path; on success, unpackUpdate has
                    	// already built its own frame.
                    	controller.dispose();
                    }
                }
            };

            // Cancel in the frame interrupts the worker, which brings done() to the
            // CancellationException branch.
            controller.onCancel(() -> worker.cancel(true));
            controller.createFrame();
            worker.execute();
        } catch (IOException e) {
    		controller.showMessageDialog(getMessage("error.update-failed"), JOptionPane.ERROR_MESSAGE);
    		LOGGER.warn("Failed to download update", e);
        }

	}

	private String getMessage(String code) {
		return messages.getMessage(code, null, null);
	}

    /**
     * Builds its frame before checking the input, so a null or missing archive returns without
     * showing it. The archive is extracted into its own directory, the temp directory.
     */
    private void unpackUpdate(String fileZip) {
        UpdateFrame.Controller controller = UpdateFrame.controller()
                .withTitle(getMessage("execute-update"))
                .withMessage(getMessage("info.installation-in-progres"))
                .withCancel(getMessage("cancel"))
                .withUndeterminate(true);


        if(fileZip == null) {
        	return;
        }

        File file = new File(fileZip);

        if(!file.exists()) {
        	return;
        }

        File destDir = new File(file.getParent());

        SwingWorker<String, Object> worker = new SwingWorker<String, Object>() {
            @Override
            protected String doInBackground() throws Exception {
            	String sourceDir = unzip(fileZip, destDir);
                publish(sourceDir);
                return sourceDir;
            }

            @Override
            protected void process(List<Object> chunks) {
                // Moves the indeterminate frame to step 1 once extraction has produced a
                // directory.
                controller.update(1);
            }

			@Override
            protected void done() {
                try {
                	// Rethrows extraction errors so the catch below shows the install-failed
                	// dialog.
                	String sourceDir = get();
                    controller.update(2);
                    // Target is the current working directory, where the running install is
                    // assumed to be.
                    String targetDir = new File(".").getAbsolutePath().replace("\\.", "");
                    // Fails early if the copier jar is absent, before any state changes and before
                    // the application exits.
                    checkCopyDirLib();
                    
                	copyParams = new CopyParams(sourceDir, targetDir);
                    
                	// Deleting the config stops the next start from forcing the same update again.
                	File config = getConfigFile();
        			if(config.exists()) {
        				config.delete();
        			}
                    
                 	// Must come last: copyParams is already set, so the context close inside
                 	// stopApplication starts the copier.
                 	stopApplication();
                } catch (Exception e) {
					isUpdating = false;
                	LOGGER.warn("Failed to unpack update", e);
                	controller.showMessageDialog(getMessage("error.update-instalation-failed"), JOptionPane.ERROR_MESSAGE);
                	return;
                } finally {
    				// Runs after the catch too, so isUpdating ends false on every path.
    				isUpdating = false;
                	controller.dispose();
                }
            }
        };

        controller.createFrame();
        worker.execute();

    }

    /**
     * Returns the absolute path of the first entry's top-level folder, for example destDir +
     * "/app-2" for entry "app-2/lib/x.jar", or null for an empty archive.
     */
    private String unzip(String fileZip, File destDir) throws IOException {
    	LOGGER.debug("Unpacking uppdate [{} -> {}] ", fileZip, destDir.getAbsolutePath());

        byte[] buffer = new byte[1024];
        String firstEntry = null;
    		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip))){
    			
	            ZipEntry zipEntry = zis.getNextEntry();
	            while (zipEntry != null) {
	            	
	            	// Checked before anything is written, so an entry that resolves outside
	            	// destDir aborts the whole extraction.
	            	File newFile = newFile(destDir, zipEntry);
	            	
	            	if(firstEntry == null) {
	            		firstEntry = destDir.getAbsolutePath() + File.separator + zipEntry.getName().split("/")[0];
	            	}
	            	
	            	if (zipEntry.isDirectory()) {
	                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
	                        throw new IOException("Failed to create directory " + newFile);
	                    }
	                } else {
	                    File parent = newFile.getParentFile();
	                    if (!parent.isDirectory() && !parent.mkdirs()) {
	                        throw new IOException("Failed to create directory " + parent);
	                    }
	
	                    FileOutputStream fos = new FileOutputStream(newFile);
	                    int len;
	                    while ((len = zis.read(buffer)) > 0) {
	                        fos.write(buffer, 0, len);
	                    }
	                    fos.close();
	                }
	                zipEntry = zis.getNextEntry();
	            }
	            zis.closeEntry();
    		}
    		
    		return firstEntry;
    }

	/**
	 * Compares canonical paths, so names with ".." or symlinks that resolve outside the
	 * destination throw. Adding the separator also rejects sibling folders that share a prefix,
	 * such as "dest2" for "dest".
	 */
	private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());

	    String destDirPath = destinationDir.getCanonicalPath();
	    String destFilePath = destFile.getCanonicalPath();

	    if (!destFilePath.startsWith(destDirPath + File.separator)) {
	        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
	    }

	    return destFile;
	}

	   /**
	    * Starts the copier jar with the source and target directories and does not wait for it, so
	    * the copy can continue after this JVM exits.
	    */
	   private void copyUpdate(String sourceDir, String targetDir) throws IOException {
		   String copyDir = UPDATE_SHELL_COMMAND;
		   
		   if(!new File(copyDir).exists()) {
			   throw new IOException("Copy-dir library not found");
		   }
		   
		   String javaCommand = "java"; 
		   String jrePath =  "." + File.separator + "jre"; 
		   
		   // Prefers the bundled ./jre when present; otherwise it relies on "java" being found on
		   // the PATH.
		   if(new File(jrePath).exists()) {
			   javaCommand = jrePath + File.separator + "bin" + File.separator + javaCommand; 
		   }
		   
	       ProcessBuilder pb = new ProcessBuilder(javaCommand, "-jar", copyDir, sourceDir, targetDir);
	       LOGGER.debug("Copying update files");
	       pb.directory(new File("."));
	       pb.start();
	   }
	
	   /**
	    * Only reports whether the jar exists, throwing rather than returning false, so callers can
	    * use it inside the unpack try block.
	    */
	   private boolean checkCopyDirLib() throws IOException {
		   String copyDir = UPDATE_SHELL_COMMAND;

		   if(!new File(copyDir).exists()) {
			   throw new IOException("Copy-dir library not found");
		   }
		   return true;
	   }

	   @Override
	   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		   this.applicationContext = applicationContext;
	   }
	   
	   /**
	    * SpringApplication.exit closes the context, which runs onApplicationEvent and starts the
	    * copier. System.exit then ends the JVM with code 0.
	    */
	   private void stopApplication() {
		   SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
				@Override
				public int getExitCode() {
					return 0;
				}
			});
           System.exit(0);
	   }

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		try {
			if(this.copyParams != null) {
	        	LOGGER.debug(copyParams.toString());
				copyUpdate(copyParams.sourceDir, copyParams.targetDir);
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to copy update", e);
			// Uses a parentless dialog because the update frames may already be disposed while the
			// context closes.
			JOptionPane.showMessageDialog(null, getMessage("error.update-instalation-failed"), "", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Holds the directory pair from unpack until the close event; toString is used only for the
	 * debug log.
	 */
	private static class CopyParams{
		private String sourceDir;
		private String targetDir;
		
		public CopyParams(String sourceDir, String targetDir) {
			this.sourceDir = sourceDir;
			this.targetDir = targetDir;
		}
		
		@Override
		public String toString() {
			return String.format("CopyParams [sourceDir=%s, targetDir=%s]", sourceDir, targetDir);
		}
	}
}
