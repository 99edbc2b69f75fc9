package rs.rensania.opensdc.service;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.ClockEvent;
import rs.rensania.opensdc.exception.ClockServiceException;

@Service
public class ClockService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClockService.class);
	
	public static final int CHECK_FREQUENCY_MILLS = 15000;
	public static final ZoneId ZONE_ID = ZoneId.of("Europe/Belgrade");
	
	private ApplicationEventPublisher eventPublisher;
	
	public ClockService(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
	
	/**
	 * Contains computed TimeInfo from NTP server
	 */
	private volatile TimeInfo timeInfo;
	/**
	 * Difference between the system time and NTP time in mills
	 * (server time) = (Java time in mills) + (offset);
	 */
	private volatile Long offset;

	private ClockChangeMonitor clockMonitor;

	@Bean
	private ThreadPoolTaskScheduler initMonitor() {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setThreadNamePrefix("ClockMonitor");
		threadPoolTaskScheduler.initialize();
		threadPoolTaskScheduler.setDaemon(true);
		clockMonitor = new ClockChangeMonitor(CHECK_FREQUENCY_MILLS, 3000);
		clockMonitor.setOnSyncRequired(() -> eventPublisher.publishEvent(new ClockEvent(this, ClockEvent.Status.OutOfSync)));
		threadPoolTaskScheduler.scheduleAtFixedRate(clockMonitor, Instant.now().plusMillis(0), Duration.ofMillis(CHECK_FREQUENCY_MILLS));
		return threadPoolTaskScheduler;
	}

	/**
	 * Call NTP server and compute difference between the system time and NTP time in mills
	 * (server time) = (Java time in mills) + (offset);
	 * @param ntpAddress NTP server address or domain name
	 * @throws ClockServiceException
	 */
	public synchronized void syncTime(final String ntpAddress) throws ClockServiceException {
		NTPUDPClient client = null;
		TimeInfo timeInfo = null;
		try {
			LOGGER.debug("Trying to synchronize time with the NTP server [{}]", ntpAddress);
			if (StatusService.isInternetAvailable()) {
				client = new NTPUDPClient();
				// We want to timeout if a response takes longer than 10 seconds
				client.setDefaultTimeout(10000);
				InetAddress inetAddress = InetAddress.getByName(ntpAddress);
				timeInfo = client.getTime(inetAddress);
				timeInfo.computeDetails();
				if (timeInfo.getOffset() == null) {
					throw new ClockServiceException("Unable to compute NTP time, local time will be used instead", null);
				}
				// Both fields are set only after the offset is known, so isComputed never sees a
				// response without an offset.
				this.timeInfo = timeInfo;
				offset = timeInfo.getOffset();
				
				// Clears the flag so isSyncRequired is false again; the next run starts a fresh
				// baseline.
				clockMonitor.reset();
				
				LOGGER.debug("Time synchronization successful [time = {}, offset = {}ms]", getCurrentTime(), offset);
				
				eventPublisher.publishEvent(new ClockEvent(this, ClockEvent.Status.Synchronized));
				
			}
		} catch (Exception e) {
			// Also wraps the missing-offset exception thrown above, so callers see only this
			// message.
			throw new ClockServiceException("Couldn't synchronize time", e);
		} finally {
			if (client != null) {
				client.close();
			}
			
			// OutOfSync is published whenever no NTP response was received, including when the
			// internet is unavailable and nothing is thrown.
			if (timeInfo == null) {
				eventPublisher.publishEvent(new ClockEvent(this, ClockEvent.Status.OutOfSync));
			}
		}
	}
	
	/**
	 * Returns server time calculated from the system time and offset
	 * @return Server time as ZonedDateTime.
	 */
	public ZonedDateTime getCurrentTime() {
		ZonedDateTime time = null;
		if (!isComputed()) {
			time = ZonedDateTime.now(ZONE_ID);
		} else {
			// Example: an offset of -250 gives a time 250 ms before the system clock.
			time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + offset),ZONE_ID);	
		}
		return time;
	}
	
	/**
	 * Returns server time calculated from the system time and offset
	 * @return Server time in milliseconds.
	 */
	public Long getCurrentTimeInMills() {
		return getCurrentTime().toInstant().toEpochMilli();
	}
	
	/**
	 * Returns server time rounded to seconds
	 * @return Server time as ZonedDateTime.
	 */
	public ZonedDateTime getCurrentTimeRoundedToSeconds() {
		ZonedDateTime now = getCurrentTime();
		int nanos = now.getNano();
		// Rounds half up, so 12:00:00.500 becomes 12:00:01.
		if (nanos < 500000000) {
			now = now.minusNanos(nanos);
		} else {
			now = now.plusNanos(1000000000 - nanos);
		}
		return now;
	}
	
	public Long getOffsetMillis() {
		// Zero until the first successful sync.
		return offset != null ? offset : new Long(0);
	}
	
	public boolean isComputed() {
		return timeInfo != null && offset != null;
	}
	
	public boolean isSyncRequired() {
		return clockMonitor.isClockChanged();
	}
	
	/**
	 * Detects local clock jumps by comparing the actual gap between scheduled runs with the
	 * period.
	 */
	private static class ClockChangeMonitor implements Runnable {

		private long lastCheck;

		private int checkFrequency;
		private int tolerance;
		private long diff;

		private Runnable onSyncRequired;

		ClockChangeMonitor(int checkFrequency, int tolerance) {
			this.checkFrequency = checkFrequency;
			this.tolerance = tolerance;
		}

		void setOnSyncRequired(Runnable runnable) {
			this.onSyncRequired = runnable;
		}

		public void run() {
			// Once flagged, the monitor stays flagged and fires the callback only once, until
			// syncTime calls reset.
			if (isClockChanged()) {
				// no need to bother anymore
				return;
			}
			// The first run after start or reset only records a baseline. After that, if the
			// previous run was exactly one period ago, diff is zero. Example: a 15000 ms period
			// with the clock jumped 5000 ms ahead gives diff 5000, which exceeds the 3000 ms
			// tolerance.
			if (lastCheck != 0) {
				long lastCheckApprox = System.currentTimeMillis() - checkFrequency;
				diff = lastCheckApprox - lastCheck;
				if (isClockChanged()) {
					LOGGER.warn("Local clock out of sync. Synchronization required.");
					if (onSyncRequired != null) {
						onSyncRequired.run();
					}
				}				
			}
			lastCheck = System.currentTimeMillis();
		}

		void reset() {
			diff = 0;
			lastCheck = 0;
		}

		boolean isClockChanged() {
			return diff > tolerance || diff < -1 * tolerance;
		}
	}

}
