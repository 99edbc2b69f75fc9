package rs.rensania.opensdc.service;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.exception.ClockServiceException;

/**
 * It is responsible for synchronizing time with NTP server. If it cannot
 * connect to the NTP server system date time will be used.
 *
 */
@Service
public class ClockService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClockService.class);
	public static final ZoneId ZONE_ID = ZoneId.of("Europe/Belgrade");

	/**
	 * Volatile so getCurrentTime sees the latest values without taking the lock that syncTime
	 * holds.
	 */
	private volatile TimeInfo timeInfo;
	private volatile Long offset;

	/**
	 * Synchronizes date/time with the NTP server. Should be used only in
	 * exceptional cases to allow refresh of date/time when it is known it has been
	 * changed.
	 */
	public synchronized void syncTime(String ntpAddress)
			throws ClockServiceException {
		NTPUDPClient client = null;
		try {
			LOGGER.debug("Trying to synchronize time with the NTP server [{}]", ntpAddress);
			// When no internet is reported, the method returns without error and any earlier
			// offset stays in use.
			if (StatusService.isInternetAvailable()) {
				client = new NTPUDPClient();
				// Timeout is in milliseconds, so each query waits at most 10 seconds.
				client.setDefaultTimeout(10000);
				InetAddress inetAddress = InetAddress.getByName(ntpAddress);
				TimeInfo timeInfo = client.getTime(inetAddress);
				timeInfo.computeDetails();

				// A null offset throws before any field is written, so the previously synchronized
				// offset is kept.
				if (timeInfo.getOffset() == null) 
					throw new ClockServiceException("Unable to compute NTP time, local time will be used instead", null);
				  
				// Both fields must be set for isComputed to return true; until then local time is
				// used.
				this.timeInfo = timeInfo;
				offset = timeInfo.getOffset();

				LOGGER.debug("Time synchronization successful [time={}]", getCurrentTime());
			}
		} catch (IOException e) {
			throw new ClockServiceException("Couldn't synchronize time", e);
		} finally {
			if (null != client)
				client.close();
		}
	}
	
	/**
	 * Returns date/time synchronized with the NTP server and if no server is
	 * available system date/time.
	 */
	public ZonedDateTime getCurrentTime() {
		ZonedDateTime time = null;
		if (!isComputed()) {
			// Without a sync this uses the JVM default zone, not ZONE_ID.
			time = ZonedDateTime.now();
		} else 
			time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + offset), ZONE_ID);
		
		return time;
	}

	public Long getCurrentTimeInMills() {
		return getCurrentTime().toInstant().toEpochMilli();
	}
	
	public boolean isComputed() {
		return null != timeInfo && null != offset;
	}

}
