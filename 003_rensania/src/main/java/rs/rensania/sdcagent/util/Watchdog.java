/*
 * Watches one directory on a daemon thread and hands each newly created file whose name matches a
 * regex to a consumer, then deletes that file. Registering the consumer starts the thread, and the
 * loop blocks on the WatchService between batches of events. Before each handoff, the thread waits
 * until it can take a lock on the file so that a writer still filling it has a chance to finish.
 * stop() clears a flag that the loop checks before each wait.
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

	private static final Logger LOGGER = LoggerFactory.getLogger(Watchdog.class);

	private final String directory;
	private String fileRegex;
	private Consumer<File> onFileChanged;
	/**
	 * Read by the watcher thread only at the top of each loop pass, before take() blocks.
	 */
	private boolean watch = true;

	public interface EventListener {
		void fileChanged(File file);
	}

	public Watchdog(String directoryPath, String fileRegex) {
		this.directory = directoryPath;
		this.fileRegex = fileRegex;
	}

	/**
	 * Each call replaces the consumer and also starts a further watcher thread.
	 */
	public void whenFileChanged(Consumer<File> consumer) {
		this.onFileChanged = consumer;
		this.startWatching();
	}

	private void startWatching() {
		Runnable r = new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					WatchService watcher = FileSystems.getDefault().newWatchService();

					Path dir = Paths.get(Watchdog.this.directory);
					// Only file creation is registered, so files that are modified or renamed into
					// place by other event kinds are not reported.
					dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

					LOGGER.info("Watchdog service registered for directory: " + dir.toFile().getPath());

					for (;;) {

						if (watch == false) {
							return;
						}

						// wait for key to be signaled
						WatchKey key;
						try {
							key = watcher.take();
						} catch (InterruptedException ex) {
							return;
						}

						for (WatchEvent<?> event : key.pollEvents()) {
							WatchEvent.Kind<?> kind = event.kind();

							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							// The path is rebuilt from the configured directory string and the
							// event's bare name rather than resolved against the registered Path.
							File file = new File(
									Watchdog.this.directory + File.separator + ev.context().toFile().getName());

							if (kind == StandardWatchEventKinds.ENTRY_CREATE
									&& file.getName().matches(Watchdog.this.fileRegex)
									&& Watchdog.this.onFileChanged != null) {
								try {
									// The file is deleted only if the consumer returns normally;
									// if the lock wait or the consumer throws, the warning is
									// logged and the file stays in the directory.
									waitUntilFileIsReadable(file);
									Watchdog.this.onFileChanged.accept(file);
									LOGGER.debug("Removing request file " + file.getPath());

									Files.delete(file.toPath());

								} catch (Exception e) {
									LOGGER.warn(e.getMessage(), e);
								}
							}
						}

						// reset() returns false once the directory can no longer be watched, which
						// ends the loop and the thread.
						boolean valid = key.reset();
						if (!valid) {
							break;
						}
					}
				} catch (Exception e) {
					LOGGER.error("Watchdog service error", e);
				}
			}
		};
		Thread t = new Thread(r, "WatchService");
		// As a daemon, this thread does not keep the JVM alive on its own.
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		this.watch = false;
	}

	/**
	 * Each attempt sleeps 100 ms and then tries an exclusive lock in read-write mode, releasing
	 * every resource in finally. The method returns after the first successful lock or after ten
	 * failed attempts, and it does not report which one happened.
	 */
	private void waitUntilFileIsReadable(File f) {
		RandomAccessFile raf = null;
		FileChannel channel = null;
		FileLock fileLock = null;
		int count = 0;
		while (fileLock == null && count < 10) {
			try {
				Thread.sleep(100);
				raf = new RandomAccessFile(f, "rw");
				channel = raf.getChannel();
				fileLock = channel.lock();
				if (fileLock != null) {
					fileLock.release();
				}
			} catch (Exception e) {
				// Only failures count toward the limit of ten.
				count++;
			} finally {
				if (fileLock != null) {
					try {
						fileLock.close();
					} catch (IOException e) {
						LOGGER.warn(e.getMessage(), e);
					}
				}
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
						LOGGER.warn(e.getMessage(), e);
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e1) {
						LOGGER.warn(e1.getMessage(), e1);
					}
				}
			}
		}
	}

}
