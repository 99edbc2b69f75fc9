/*
 * Keeps a corrected wall clock for the service. syncTime asks an NTP server for the local clock's
 * offset, and the current-time getters add that offset to System.currentTimeMillis, falling back
 * to plain local time in ZONE_ID until a sync succeeds. A background monitor watches for jumps in
 * the local clock between its periodic runs and raises a sticky flag, reported by isSyncRequired,
 * which only a successful syncTime clears.
 */
package rs.rensania.opensdc.service;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.exception.ClockServiceException;

@Service
public class ClockService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClockService.class);
    /**
     * Used both as the monitor's scheduling period and as the gap it expects between two runs.
     */
    public static final int CHECK_FREQUENCY_MILLS = 30000;
    public static final ZoneId ZONE_ID = ZoneId.of("Europe/Belgrade");

    /**
     * Both volatile fields are written only inside the synchronized syncTime and are read without
     * the lock by the getters.
     */
    private volatile TimeInfo timeInfo;

    private volatile Long offset;

    private ClockChangeMonitor clockMonitor;

    /**
     * Besides returning the scheduler, this assigns clockMonitor, which syncTime and
     * isSyncRequired dereference, so they rely on this method having run; plusMillis(0) makes the
     * first check start at once.
     */
    @Bean
    private ThreadPoolTaskScheduler initMonitor() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setThreadNamePrefix("ClockMonitor");
        threadPoolTaskScheduler.initialize();
        threadPoolTaskScheduler.setDaemon(true);
        clockMonitor = new ClockChangeMonitor(CHECK_FREQUENCY_MILLS, 3000);
        threadPoolTaskScheduler.scheduleAtFixedRate(clockMonitor,
            Instant.now().plusMillis(0), Duration.ofMillis(CHECK_FREQUENCY_MILLS));

        return threadPoolTaskScheduler;
    }

    public synchronized void syncTime(String ntpAddress) throws ClockServiceException {
        NTPUDPClient client = null;
        try {
            LOGGER.debug("Trying to synchronize time with the NTP server [{}]", ntpAddress);
            // With no internet the method returns without error and any earlier offset stays in
            // use.
            if (StatusService.isInternetAvailable()) {
                client = new NTPUDPClient();
                client.setDefaultTimeout(10000);
                InetAddress inetAddress = InetAddress.getByName(ntpAddress);
                TimeInfo timeInfo = client.getTime(inetAddress);
                timeInfo.computeDetails();
                // Throwing before the assignments keeps the previous timeInfo and offset intact on
                // a failed computation.
                if (timeInfo.getOffset() == null) {
                    throw new ClockServiceException("Unable to compute NTP time, local time will be used instead", null);
                }
                this.timeInfo = timeInfo;
                offset = timeInfo.getOffset();
                LOGGER.debug("Time synchronization successful [time = {}, offset = {}ms]",
                    getCurrentTime(), offset);
                // Clears the changed flag and lastCheck, so the monitor takes a fresh baseline on
                // its next run.
                clockMonitor.reset();
            }
        } catch (IOException e) {
            throw new ClockServiceException("Couldn't synchronize time", e);
        } finally {
            if (client != null) client.close();
        }
    }

    public ZonedDateTime getCurrentTime() {
        ZonedDateTime time = null;
        if (!isComputed()) {
            time = ZonedDateTime.now(ZONE_ID);
        } else {
            time = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(System.currentTimeMillis() + offset), ZONE_ID);
        }
        return time;
    }

    public Long getCurrentTimeInMills() {
        return getCurrentTime().toInstant().toEpochMilli();
    }

    public ZonedDateTime getCurrentTimeRoundedToSeconds() {
        ZonedDateTime now = getCurrentTime();
        int nanos = now.getNano();
        // Rounds half up to whole seconds: 0.4 s of nanos is dropped, while 0.7 s adds 0.3 s and
        // moves to the next second.
        if (nanos < 500000000) {
            now = now.minusNanos(nanos);
        } else {
            now = now.plusNanos(1000000000 - nanos);
        }
        return now;
    }

    public Long getOffsetMillis() {
        // Reports 0 before any successful sync, matching getCurrentTime's use of uncorrected local
        // time.
        return offset != null ? offset : new Long(0);
    }

    public boolean isComputed() {
        return timeInfo != null && offset != null;
    }

    public boolean isSyncRequired() {
        return clockMonitor.isClockChanged();
    }

    private static class ClockChangeMonitor implements Runnable {

        private long lastCheck;

        private int checkFrequency;

        private int tolerance;

        private long diff;

        ClockChangeMonitor(int checkFrequency, int tolerance) {
            this.checkFrequency = checkFrequency;
            this.tolerance = tolerance;
        }

        @Override
        public void run() {
            // Once a jump is detected, runs stop updating state, so the flag holds until reset.
            if (isClockChanged()) return;
            // lastCheck of 0 means no baseline yet; the first run after start or reset only
            // records the time.
            if (lastCheck != 0) {
                long lastCheckApprox = System.currentTimeMillis() - checkFrequency;
                // Example: last check at 100000, this run at 135000 after a 5000 ms forward jump;
                // 135000 - 30000 = 105000, so diff is 5000, over the 3000 tolerance. Scheduling
                // delay is counted in diff as well.
                diff = lastCheckApprox - lastCheck;
                if (isClockChanged()) {
                    ClockService.LOGGER.warn("Local clock out of sync. Synchronization required.");
                }
            }
            lastCheck = System.currentTimeMillis();
        }

        void reset() {
            diff = 0;
            lastCheck = 0;
        }

        boolean isClockChanged() {
            // The clock counts as changed only when the drift is strictly beyond ±tolerance;
            // exactly 3000 passes.
            return (diff > tolerance || diff < -1 * tolerance);

        }
    }
}
