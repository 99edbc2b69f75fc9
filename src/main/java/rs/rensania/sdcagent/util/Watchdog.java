/*
 * Watches one directory on a background daemon thread and handles each newly created file whose
 * name matches a regular expression. Calling whenFileChanged stores the consumer and starts the
 * thread. For each match the thread waits until the file can be locked, passes it to the consumer,
 * and then deletes it. stop only sets a flag, which the loop checks before it waits for the next
 * batch of events.
 */
package rs.rensania.sdcagent.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Watchdog {
	
	public interface EventListener {
		void fileChanged(File f);
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);
	
	private final String directory;
	private String fileRegex;
	private Consumer<File> onFileChanged;
	/**
	 * Read only at the top of the watch loop, so after stop the thread still waits for one more
	 * event batch before it exits.
	 */
	private boolean watch = true;
	private int readTimeout;
	
	public Watchdog(String directory, String fileRegex, int readTimeout) {
		this.directory = directory;
		this.fileRegex = fileRegex;
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Each call starts a further watching thread.
	 */
	public void whenFileChanged(Consumer<File> consumer) {
		this.onFileChanged = consumer;
		startWatching();
	}
	
	/**
	 * Implements a watchdog service.
	 */
	private void startWatching() {
		Runnable r = new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					WatchService watcher = FileSystems.getDefault().newWatchService();
					Path dir = Paths.get(directory);
					// Only creations are reported; changes to files already present raise no
					// event.
					dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
					LOGGER.info("Watchdog service registered for directory: " + dir.toFile().getPath());
					while (true) {
						if (!watch) break;
						WatchKey key;
				        try {
				            key = watcher.take();
				        } catch (InterruptedException ex) {
				            return;
				        }
				        for (WatchEvent<?> event: key.pollEvents()) {
				        	WatchEvent.Kind<?> kind = event.kind();
				            WatchEvent<Path> ev = (WatchEvent<Path>) event;
				            // The event context is a path relative to the watched directory, so
				            // the full path is rebuilt from the directory string.
				            File file = new File(directory + File.separator + ev.context().toFile().getName());
				            // String.matches needs the whole file name to match the regex, not
				            // only part of it.
				            if (kind == StandardWatchEventKinds.ENTRY_CREATE && 
				            		file.getName().matches(fileRegex) && onFileChanged!=null) {
				            	try {
				            		// Any failure here (consumer or delete) is logged and the loop
				            		// goes on, so the file can stay in the directory.
				            		waitUntilFileIsReadable(file);
									onFileChanged.accept(file);
									LOGGER.debug("Removing request file " + file.getPath());
									Files.delete(file.toPath());
								} catch (Exception e) {
									LOGGER.warn(e.getMessage(), e);
								}
				            }
				        }
				        // A key that is not reset receives no more events; false means the
				        // directory can no longer be watched, which ends the thread.
				        boolean valid = key.reset();
				        if (!valid) {
				            break;
				        }
					}
				} catch (Exception e) {
					LOGGER.error("Watchdog service error", e);
					return;
				}
			}
		};
		
		Thread t = new Thread(r, "WatchService");
		// As a daemon the thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
    }

	public void stop() {
		watch=false;
	}
	
	/**
	 * Probes every 100 ms with an exclusive lock; any exception counts as busy and adds 100 ms, so
	 * a readTimeout of 1000 allows up to ten failed tries. After the timeout it only logs and
	 * returns, and the caller goes on processing the file anyway.
	 */
	private void waitUntilFileIsReadable(File f) {
		RandomAccessFile raf = null;
		FileChannel channel = null;
		FileLock fileLock = null;
		int timeout = 0, step = 100;
		while (fileLock==null && timeout<readTimeout) {
			try {
				Thread.sleep(step);
				raf = new RandomAccessFile(f, "rw");
				channel = raf.getChannel();
				// The lock only proves the file is free; it is released at once.
				fileLock = channel.lock();
				if (fileLock!=null) fileLock.release();
			} catch (Exception e) {
				if (timeout==0) LOGGER.warn("File is being used. Waiting ...");
				timeout += step;
			}
			finally {
				// fileLock stays non-null after closing, and that is what ends the loop after a
				// successful try.
				if (fileLock!=null) try {fileLock.close();} catch (IOException e) {LOGGER.warn(e.getMessage(), e);}
				if (channel!=null) try {channel.close();} catch (IOException e) {LOGGER.warn(e.getMessage(), e);}
				if (raf!=null) try {raf.close();} catch (IOException e) {LOGGER.warn(e.getMessage(), e);} 
			}
		}
		if (timeout>=readTimeout) {
			LOGGER.warn("File read timeout reached [{}ms]", readTimeout);
		}
	}
	
}
