/*
 * Logback file appender that writes events through a LazyFileOutputStream and, after each write,
 * forwards ERROR events to a RemoteService once one has been set. Every instance adds itself to a
 * static list when it is constructed, so code outside logback's configuration can find the
 * appenders and attach the service through setRemoteService. Until then, no errors are forwarded.
 */
package rs.rensania.opensdc.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rs.rensania.opensdc.exception.SDCException;
import rs.rensania.opensdc.model.error.ErrorDTO;
import rs.rensania.opensdc.service.RemoteService;

public class LazyErrorFileAppender<E> extends FileAppender<E> {

	private static final List<LazyErrorFileAppender<?>> instances = new ArrayList<LazyErrorFileAppender<?>>();

	private RemoteService service;

	public LazyErrorFileAppender() {
		instances.add(this);
	}

	public static List<LazyErrorFileAppender<?>> getInstances() {
		return instances;
	}

	public void setRemoteService(RemoteService service) {
		this.service = service;
	}

	public void openFile(String file_name) throws IOException {
		// The appender's lock is held while the output stream is replaced, so no append can
		// interleave with the switch.
		lock.lock();
		try {
			File file = new File(file_name);
			boolean result = FileUtil.createMissingParentDirectories(file);
			// A failure to create the directories is only reported to logback's status, and the
			// stream is still created.
			if (!result) {
				addError("Failed to create parent directories for [" + file.getAbsolutePath() + "]");
			}

			LazyFileOutputStream lazyFos = new LazyFileOutputStream(file, append);
			setOutputStream(lazyFos);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void doAppend(E eventObject) {
		super.doAppend(eventObject);
		if (eventObject instanceof ILoggingEvent) {
			ILoggingEvent event = (ILoggingEvent) eventObject;
			// With no throwable, or a throwable other than SDCException, the error is reported; an
			// SDCException is reported only when isCritical is true. A plain error message
			// therefore goes to the service, while a non-critical SDCException does not.
			if (event.getLevel() == Level.ERROR && service != null) {
				if (event.getThrowableProxy() instanceof ThrowableProxy) {
					ThrowableProxy proxy = (ThrowableProxy) event.getThrowableProxy();
					if (proxy.getThrowable() instanceof SDCException) {
						SDCException exception = (SDCException) proxy.getThrowable();
						if (exception.isCritical()) {
							reportError(event);
						}
					} else {
						reportError(event);
					}
				} else {
					reportError(event);
				}
			}
		}
	}

	private void reportError(ILoggingEvent event) {
		service.reportError(ErrorDTO.builder()
				.withMessage(event.getFormattedMessage())
				.withStackTrace(ThrowableProxyUtil.asString(event.getThrowableProxy())));
	}
}
