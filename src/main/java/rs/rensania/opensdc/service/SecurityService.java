/*
 * Obtains an authentication token from the token endpoint by mutual TLS with the smart card's key,
 * then hands out RestTemplates that attach that token to every request. initService stores the PIN
 * and card serial number, and getRestTemplate refuses to work until a PIN is set. When the token
 * is missing or expired, requestToken registers a SunPKCS11 provider for the card terminal's slot,
 * opens a PKCS11 KeyStore with the PIN, and fetches the token. In its finally block it finalizes
 * and removes that provider again. Token state changes are published as SecureTokenEvent so other
 * components can follow them.
 */
package rs.rensania.opensdc.service;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.config.Endpoints;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.SecureTokenEvent;
import rs.rensania.opensdc.exception.SecurityServiceException;
import rs.rensania.opensdc.model.security.TokenDTO;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

@Service
public class SecurityService
{
    private static final Logger                 LOGGER           = LoggerFactory.getLogger(SecurityService.class);
    private              RestTemplateBuilder    templateBuilder;
    private              Endpoints              endpoints;
    private              ClockService           clockService;
    private              ConfigService          configService;
    private              CardService            cardService;
    private              ApplicationEventPublisher eventPublisher;

    /**
     * PIN for the card's PKCS11 key store; non-null means the service counts as initialized, and
     * clear() resets it to null.
     */
    private String   _pin;
    /**
     * Last token received; null counts as expired and is reset whenever the card serial number
     * changes or a new request starts.
     */
    private TokenDTO _token;
    /**
     * Serial number of the card the current token belongs to, compared in initService to detect a
     * card change.
     */
    private String   _serialNumber;

    /**
     * True only while requestToken runs, because the finally block always resets it, so callers
     * can see that a token fetch is under way.
     */
    private boolean requestInProgres;

    @Autowired
    public SecurityService(RestTemplateBuilder templateBuilder, Endpoints endpoints, ClockService clockService, ConfigService configService,
                           CardService cardService, ApplicationEventPublisher eventPublisher) {
        this.templateBuilder = templateBuilder;
        this.endpoints = endpoints;
        this.clockService = clockService;
        this.configService = configService;
        this.cardService = cardService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Registers the card provider only once per registration cycle, because logout() and clear()
     * remove it. The SunPKCS11 provider names a configured instance "SunPKCS11-" plus the
     * configured name, so "name = SmartCard" yields the name checked here.
     */
    private void initPKCS11Provider() throws Exception
    {
        if (Security.getProvider("SunPKCS11-SmartCard") == null) {
            String pkcs11Location = new File(configService.getPkcs11LibPath()).getAbsolutePath();
            LOGGER.debug("PKCS#11 library = " + pkcs11Location);
            // A null slot means no PKCS11 slot description matched the terminal, and "-1" is then
            // written into the config instead.
            String slot = getSlot(pkcs11Location);
            if (slot == null) {
                // fallback
                slot = "-1";
                LOGGER.warn("Couldn't detect the slot. Fallback to default [ slot = {} ]", slot);
            } else {
                LOGGER.debug("Slot detected [ slot = {} ]", slot);
            }

            String configString = "name = SmartCard\n" +
                    "library = " + escapePath(pkcs11Location.trim()) + "\nslot = " + slot;

            // The "--" prefix makes SunPKCS11 read the argument as inline configuration text
            // rather than as a file name.
            Provider provider = Security.getProvider("SunPKCS11").configure("--" + configString);
            Security.addProvider(provider);
        }
    }

    /**
     * Quotes the path and doubles its backslashes only when it contains a parenthesis, for example
     * C:\a (x)\lib.dll becomes "C:\\a (x)\\lib.dll" in quotes; other paths are returned unchanged.
     */
    private String escapePath(String path) {
        return path.contains("(") || path.contains(")") ? "\"" + path.replace("\\", "\\\\") + "\"" : path;
    }

    /**
     * Loads the PKCS11 library directly and returns, as a string, the first slot with a present
     * token whose trimmed description equals the card service's trimmed terminal description.
     * Returns null if the library can't be loaded, the slot list fails, or nothing matches.
     */
    private String getSlot(String libraryPath) {
        sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS initArgs = new sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS();
        String functionList = "C_GetFunctionList";
        initArgs.flags = 0;

        sun.security.pkcs11.wrapper.PKCS11 pkcs11 = null;
        String slotSelected = null;

        try {
            pkcs11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(libraryPath, functionList, initArgs, false);
        } catch (PKCS11Exception e) {
            // A PKCS11Exception from the first attempt triggers a second one with null init args
            // and the last flag set to true; if that fails too, pkcs11 stays null.
            try {
                pkcs11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(libraryPath, functionList, null, true);
            } catch (Exception ex) {
                LOGGER.warn("Failed to instantiate PKCS#11 wrapper", ex);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to instantiate PKCS#11 wrapper", e);
        }

        if (pkcs11 != null) {
            try {
                long[] slotList = pkcs11.C_GetSlotList(true);
                String terminalDesc = cardService.getTerminalInfo().trim();
                // iterate over all slots and find the one matching the card terminal
                for (long slot : slotList) {
                    CK_SLOT_INFO slotInfo;
                    try {
                        slotInfo = pkcs11.C_GetSlotInfo(slot);

                        if (slotInfo != null && slotInfo.slotDescription != null) {
                            String slotDesc = new String(slotInfo.slotDescription).trim();
                            if (slotDesc.equals(terminalDesc)) {
                                slotSelected = String.valueOf(slot);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to get slot info [ slot = {}, message = {} ]", slot, e.getMessage());
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to get slot list", e);
            }
        }

        return slotSelected;
    }

    /**
     * Wraps every failure, including provider setup, in a SecurityServiceException; the PIN must
     * already be set, or the toCharArray call throws and is wrapped as well.
     */
    private KeyStore createKeyStore() throws SecurityServiceException {
        try {
            initPKCS11Provider();

            KeyStore ks = KeyStore.getInstance("PKCS11");
            // A null stream with the PIN makes the PKCS11 key store log in to the card instead of
            // reading a file.
            ks.load(null, _pin.toCharArray());

            return ks;
        } catch (Throwable e) {
            throw new SecurityServiceException("Error while initializing KeyStore", e, true);
        }
    }

    /**
     * Empties the wrapper's private moduleMap through reflection and then calls C_Finalize on the
     * native module, so that a later provider can initialize the library again.
     */
    private void finalizePKCS11Wrapper(sun.security.pkcs11.wrapper.PKCS11 pkcs11) {
        try {
            Field f = sun.security.pkcs11.wrapper.PKCS11.class.getDeclaredField("moduleMap");
            f.setAccessible(true);
            Map<?, ?> moduleMap = (Map<?, ?>) f.get(pkcs11);
            moduleMap.clear();
            pkcs11.C_Finalize(sun.security.pkcs11.wrapper.PKCS11Constants.NULL_PTR);
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException
                | sun.security.pkcs11.wrapper.PKCS11Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes initPKCS11Provider: finalizes the native wrapper held in the provider's private p11
     * field, clears the provider and its callback handler, and removes it. It returns at once when
     * no card provider is registered.
     */
    private void logout() {
        sun.security.pkcs11.SunPKCS11 sunPKCS11 = (sun.security.pkcs11.SunPKCS11) Security.getProvider("SunPKCS11-SmartCard");

        if (sunPKCS11 == null) {
            return;
        }

        try {
            Field f = sun.security.pkcs11.SunPKCS11.class.getDeclaredField("p11");
            f.setAccessible(true);
            sun.security.pkcs11.wrapper.PKCS11 objectPKCS11 = (sun.security.pkcs11.wrapper.PKCS11) f.get(sunPKCS11);
            finalizePKCS11Wrapper(objectPKCS11);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        sunPKCS11.clear();
        sunPKCS11.setCallbackHandler(null);
        Security.removeProvider(sunPKCS11.getName());
    }

    /**
     * Returns a supplier that builds an Apache HttpClient whose TLS client key material comes from
     * the given key store and password. If building fails, the error is logged and the supplier
     * yields null.
     */
    private Supplier<ClientHttpRequestFactory> getRequestFactory(KeyStore keystore, String password) {
        return () -> {
            HttpComponentsClientHttpRequestFactory requestFactory = null;
            try {
                SSLContextBuilder builder = new SSLContextBuilder();
                SSLContext sslContext = builder
                        .loadKeyMaterial(keystore, password.toCharArray()).build();

                SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
                CloseableHttpClient httpClient = HttpClientBuilder.create().setSSLSocketFactory(socketFactory).build();
                requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
                // With buffering off, request bodies are streamed to the connection instead of
                // being held in memory first.
                requestFactory.setBufferRequestBody(false);
            } catch (Exception e) {
                LOGGER.error("Couldn't create ClientHttpRequestFactory", e);
            }
            return requestFactory;
        };
    }

    /**
     * Fetches a new token over client-certificate TLS. A missing PIN throws, and no Internet
     * connection returns early with the old token kept. Otherwise the token is cleared and a
     * Missing event is published before the call, and Granted plus a success notification follow
     * only when a body arrives.
     */
    private void requestToken() throws SecurityServiceException, RestClientException {
        requestInProgres = true;

        try {
            if (_pin == null) {
                throw new SecurityServiceException("Can't request token because the PIN code is not set");
            }

            LOGGER.debug("Requesting token from {}", endpoints.token());

            if (!StatusService.isInternetAvailable()) {
                return;
            }

            _token = null;
            eventPublisher.publishEvent(new SecureTokenEvent(this, SecureTokenEvent.State.Missing));

            KeyStore keyStore = createKeyStore();

            RestTemplate template = templateBuilder
                    .requestFactory(getRequestFactory(keyStore, _pin))
                    .setReadTimeout(Duration.ofSeconds(10))
                    .setConnectTimeout(Duration.ofSeconds(10))
                    .build();
            ResponseEntity<TokenDTO> response = template.getForEntity(endpoints.token(),
                    TokenDTO.class);
            _token = response.getBody();
            if (_token != null) {
                eventPublisher.publishEvent(new SecureTokenEvent(this, SecureTokenEvent.State.Granted));
                eventPublisher.publishEvent(Notification.info("info.secure-connection-success", this));
                LOGGER.debug("Token received {}", _token);
            }
        } finally {
            // Runs on every path, including the early return and exceptions, so the card provider
            // never stays registered after a request.
            logout();
            requestInProgres = false;
        }
    }

    /**
     * Synchronized so that concurrent callers can't start overlapping token requests. Each call
     * builds a new template that has no client key material but adds the token header.
     */
    public synchronized RestTemplate getRestTemplate() throws SecurityServiceException, RestClientException {
        if (!isInitialized()) {
            throw new SecurityServiceException(
                    String.format("Can't obtain RestTemplate because the service is not initialized"));
        }

        try {
            // An empty in-memory key store of the default type, loaded from a null stream; it only
            // lets the shared request factory code run without card keys.
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(null, "changeit".toCharArray());

            // An expired or missing token is refreshed first; if the refresh still leaves no
            // token, for example when offline, the next check throws.
            if (isTokenExpired()) {
                LOGGER.debug("Token expired");
                requestToken();
            }

            if (_token == null) {
                throw new SecurityServiceException("Couldn't obtain RestTemplate because token is missing");
            }

            return templateBuilder
                    .requestFactory(getRequestFactory(keystore, "changeit"))
                    .additionalInterceptors((request, body, execution) -> {
                        // Reads the _token field when each request is sent, so templates built
                        // earlier use the token as it was most recently refreshed.
                        request.getHeaders().add("TaxCoreAuthenticationToken", _token.getToken());
                        return execution.execute(request, body);
                    })
                    .additionalMessageConverters(new StringHttpMessageConverter(StandardCharsets.UTF_8))
                    .setReadTimeout(Duration.ofSeconds(10))
                    .setConnectTimeout(Duration.ofSeconds(10))
                    .build();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
                | IOException e1) {
            throw new SecurityServiceException("Couldn't obtain RestTemplate", e1);
        }
    }

    /**
     * A token counts as expired when it is null or its expiry time lies strictly before the clock
     * service's current time.
     */
    public boolean isTokenExpired() {
        return _token == null || _token.getExpiresAt().isBefore(clockService.getCurrentTime());
    }

    /**
     * Always stores the PIN. A different serial number drops the token and publishes Missing,
     * while the same serial with a held token republishes Granted. A null serial number throws
     * inside the try and is only logged.
     */
    public void initService(String pin, String serialNumber) {
        try {
            _pin = pin;
            if (!serialNumber.equals(_serialNumber)) {
                _serialNumber = serialNumber;
                _token = null;
                eventPublisher.publishEvent(new SecureTokenEvent(this, SecureTokenEvent.State.Missing));
            } else if (_token != null) {
                eventPublisher.publishEvent(new SecureTokenEvent(this, SecureTokenEvent.State.Granted));
            }

        } catch (Exception e) {
            LOGGER.error("Coundn't initialize service", e);
        }
    }

    /**
     * Drops the PIN and any registered card provider, but keeps the token and serial number, so
     * initService with the same serial can report Granted again.
     */
    public void clear() {
        _pin = null;
        if (Security.getProvider("SunPKCS11-SmartCard") != null) {
            Provider provider = Security.getProvider("SunPKCS11-SmartCard");
            provider.clear();
            Security.removeProvider("SunPKCS11-SmartCard");
        }

        LOGGER.info("Clear");
    }

    public boolean isInitialized() {
        return _pin != null;
    }

    public boolean isRequestInProgres() {
        return requestInProgres;
    }

}
