/*
 * Tracks whether the network is reachable, probing both on a background timer and on demand. init
 * schedules this task to run at once and then every CHECK_FREQUENCY milliseconds. Each run stores
 * the result of a two-step probe in internetAvailable inside a synchronized block. The probe first
 * sends an HTTP HEAD to CHECK_URL, then falls back to InetAddress.isReachable on a fixed address.
 */
package rs.rensania.opensdc.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tool for checking internet connection status
 *
 */
public class InternetTool extends TimerTask {
	
    private static final URL CHECK_URL = createCheckUrl();
    private static final int TIMEOUT = 3000;
    private static final int CHECK_FREQUENCY = 60000;
	/**
	 * Flag representing availability of the Internet connection
	 */
    private Boolean internetAvailable = false;
    
	private static URL createCheckUrl() {
		try {
			return new URL("http://203.0.113.10");
		} catch (MalformedURLException e) {
		}
		
		return null;
	}
	
	/**
	 * Each call starts a new Timer thread. Call it once per instance, because scheduling the same
	 * TimerTask twice throws IllegalStateException.
	 */
	public void init() {
		Timer timer = new Timer();
		timer.schedule(this, 0, CHECK_FREQUENCY);
	}
    
    @Override
	public void run() {
    	synchronized (internetAvailable) {
    		internetAvailable = checkInternetAvailable();
		}
	}
	
	private boolean checkInternetAvailable() {
    	return this.isInternetAvailablePrimaryMethod() ? 
    			true : 
    				this.isInternetAvailableFallbackMethod();
    }
	
	/**
	 * Re-probes only when the stored result is true, so a false result stays until the next timer
	 * run.
	 */
	public boolean isInternetAvailable() {
		synchronized (internetAvailable) {
			if (internetAvailable) {
				internetAvailable = checkInternetAvailable();
			}
			return internetAvailable;
		}
    }
	
	private boolean isInternetAvailablePrimaryMethod() {
		try {
			if (CHECK_URL == null) {
				return false;
			}
			
			HttpURLConnection huc = (HttpURLConnection) CHECK_URL.openConnection();
        	huc.setConnectTimeout(TIMEOUT);
            huc.setInstanceFollowRedirects(false);
            huc.setRequestMethod("HEAD");
            // Reading the response code forces the request. Any status counts as reachable, while
            // connection failures and timeouts land in the catch.
            huc.getResponseCode();
            huc.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
    }
	
	private boolean isInternetAvailableFallbackMethod() {
        try {
            if (InetAddress.getByName("8.8.8.8").isReachable(TIMEOUT)) {
                return true;
            }
            return false;

        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
	}
}
