/*
 * Polls connectivity on a daemon timer started once the application is ready, and publishes an
 * InternetStatusEvent only when the result differs from the previous run. Each run first asks
 * InetAddress.isReachable about a configured address. If that fails, it sends HEAD requests to two
 * configured URLs in turn, and any success counts as available. The last result stays readable
 * through isInternetAvailable. A static helper returns the hardware address of the first network
 * interface that reports one.
 */
package rs.rensania.opensdc.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.InternetStatusEvent;

@Component
public class InternetTool extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternetTool.class);
    private final ApplicationEventPublisher eventPublisher;
    private final String checkAddress;
    private final URL primaryUrl;
    private final URL secondaryUrl;
    /**
     * Limits the reachability probe and each HTTP connect and read.
     */
    private static final int TIMEOUT = 3000; // 3 seconds
    private static final int CHECK_FREQUENCY = 30000; // 30 seconds

    /**
     * A malformed URL yields null, and the HTTP check for a null URL always returns false.
     */
    private static URL createUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private Boolean internetAvailable = false;
    /**
     * Starts as null, so the first run always differs from it and publishes an initial event.
     */
    private InternetStatusEvent.Status status;

    public InternetTool(ApplicationEventPublisher eventPublisher,
            @Value("${internet.check.address:8.8.8.8}") String checkAddress,
            @Value("${internet.check.primary-url:http://203.0.113.10}") String primaryUrl,
            @Value("${internet.check.secondary-url:http://203.0.113.20}") String secondaryUrl) {
        this.eventPublisher = eventPublisher;
        this.checkAddress = checkAddress;
        this.primaryUrl = createUrl(primaryUrl);
        this.secondaryUrl = createUrl(secondaryUrl);
    }

    // started once the context is up, so that the listeners receive the first status
    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        // A daemon timer does not keep the JVM running on its own. A delay of 0 runs the first
        // check at once. A TimerTask can be scheduled only once, so calling init again would throw
        // IllegalStateException.
        Timer timer = new Timer(true);
        timer.schedule(this, 0, CHECK_FREQUENCY);
    }

    @Override
    public void run() {
        internetAvailable = checkInternetAvailable();
        InternetStatusEvent.Status current = internetAvailable ? InternetStatusEvent.Status.Available : InternetStatusEvent.Status.Unavailable;
        if (current != status) {
            status = current;
            eventPublisher.publishEvent(new InternetStatusEvent(this, current));
        }
    }

    private boolean checkInternetAvailable() {
        // Short-circuits in order: reachability probe, primary URL, secondary URL. Leaving out
        // name lookups, the worst case is 3 s plus two times (3 s connect + 3 s read), which is 15
        // s and fits inside the 30-second period.
        return isInternetAvailablePrimaryMethod() ? true
                : isInternetAvailableSecondatyMethod(primaryUrl) ? true //
                        : isInternetAvailableSecondatyMethod(secondaryUrl);
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    private boolean isInternetAvailableSecondatyMethod(URL url) {
        HttpURLConnection huc = null;
        try {
            if (url != null) {
                huc = (HttpURLConnection) url.openConnection();
                huc.setConnectTimeout(TIMEOUT);
                huc.setReadTimeout(TIMEOUT);
                // Redirects are not followed and the response code is not inspected, so any answer
                // from the server, error or 3xx included, counts as reachable.
                huc.setInstanceFollowRedirects(false);
                huc.setRequestMethod("HEAD");
                // Reading the response code sends the request. A timeout or any other exception
                // falls through to false.
                huc.getResponseCode();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
    }

    private boolean isInternetAvailablePrimaryMethod() {
        try {
            if (InetAddress.getByName(checkAddress).isReachable(TIMEOUT)) {
                return true;
            } else {
                return false;
            }
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** Hardware address of the first network interface that has one, or null. */
    public static String getMacAddress() {
        byte[] mac = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first interface, in enumeration order, whose hardware address is
            // non-null. A failure on one interface is logged and the loop moves on to the next.
            while (interfaces.hasMoreElements() && mac == null) {
                NetworkInterface nic = interfaces.nextElement();
                try {
                    if (nic.getHardwareAddress() != null) {
                        mac = nic.getHardwareAddress();
                    }
                } catch (SocketException e) {
                    LOGGER.warn("Failed to get network interface hardware address: " + e.getMessage());
                }
            }
        } catch (SocketException e) {
            LOGGER.warn("Couldn't access network interfaces: " + e.getMessage());
        }

        // The bytes are joined by StringUtil.byteArrToString with an empty separator.
        return mac != null ? StringUtil.byteArrToString(mac, "") : null;
    }

}
