package rs.rensania.opensdc.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class InternetTool extends TimerTask {

    private static final URL PRIMARY_URL = createUrl("http://203.0.113.10");
    private static final URL SECONDARY_URL = createUrl("http://203.0.113.20");
    private static final int TIMEOUT = 3000; // 3 seconds
    private static final int CHECK_FREQUENCY = 30000; // 30 seconds

    private static URL createUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private Boolean internetAvailable = false;

    public void init() {
        Timer timer = new Timer(true);
        timer.schedule(this, 0, CHECK_FREQUENCY);
    }

    @Override
    public void run() {
        internetAvailable = checkInternetAvailable();
    }

    private boolean checkInternetAvailable() {
        return isInternetAvailablePrimaryMethod() ? true
                : isInternetAvailableSecondatyMethod(PRIMARY_URL) ? true //
                        : isInternetAvailableSecondatyMethod(SECONDARY_URL);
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
                huc.setInstanceFollowRedirects(false);
                huc.setRequestMethod("HEAD");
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
            if (InetAddress.getByName("8.8.8.8").isReachable(TIMEOUT)) {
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

}
