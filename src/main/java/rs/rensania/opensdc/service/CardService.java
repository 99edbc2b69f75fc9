/*
 * Connects to a smart card that holds a secure element applet through javax.smartcardio and
 * exposes the applet's commands: PIN check, invoice signing, audit export and start/end, amount
 * status, public key and certificate export. A background monitor thread and the initialize path
 * find a reader whose card answers the applet select with an OK status, cache its certificate
 * details and point the endpoints at the base URI taken from that certificate. Every command goes
 * through execute, which selects the applet first, replays the stored PIN before PIN-protected
 * commands and reconnects after a card reset. The fields _card, _pin, _certificateInfo and
 * _terminal are shared by the monitor thread and callers. They drive the three published states,
 * so verifyPIN must succeed before PIN-protected commands can run.
 */
package rs.rensania.opensdc.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.command.SECommand;
import rs.rensania.opensdc.config.Endpoints;
import rs.rensania.opensdc.event.CardEvent;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.model.audit.SignatureData;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceRequest;
import rs.rensania.opensdc.model.invoice.se.SignInvoiceResponse;
import rs.rensania.opensdc.model.security.CertificateInfo;
import rs.rensania.opensdc.model.status.AmountStatus;
import rs.rensania.opensdc.util.ISO7816Response;
import rs.rensania.opensdc.util.StringUtil;

/**
 * Card presence and the service state depend only on _card and _pin; _certificateInfo and
 * _terminal are filled alongside them and emptied together by clear.
 */
@Service
public class CardService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CardService.class);

    private ApplicationEventPublisher eventPublisher;
    /**
     * The connected card; null means no card, and commands then fail with code 1300 in
     * checkCardPresence.
     */
    private Card _card;
    /**
     * The trimmed PIN from the last successful verifyPIN. It is replayed before each PIN-protected
     * command and reset to null when a new card is found or state is cleared.
     */
    private String _pin;
    /**
     * Certificate details cached from the current card. They are compared with a fresh read after
     * a card reset to tell whether the card was swapped.
     */
    private CertificateInfo _certificateInfo;
    /**
     * Reader of the current card, reused to reconnect after a reset.
     */
    private CardTerminal _terminal;
    /**
     * Last state announced by publishStateEvent, used to send StateChangeEvent only on real
     * changes.
     */
    private State _state;
    private ClockService clockService;
    private Endpoints endpoints;

    @Autowired
    public CardService(
            ApplicationEventPublisher eventPublisher,
            ClockService clockService,
            Endpoints endpoints
    ) {
        this.eventPublisher = eventPublisher;
        this.clockService = clockService;
        this.endpoints = endpoints;
    }

    /**
     * Runs on bean shutdown; disconnect(true) resets the card. If disconnect throws, _card keeps
     * its value and only a warning is logged.
     */
    @PreDestroy
    private void releaseCard() {
        if (_card != null) {
            try {
                _card.disconnect(true);
                _card = null;
            } catch (CardException e) {
                LOGGER.warn("Couldn't disconect from SmartCard");
            }
        }
    }

    /**
     * Fails with 1300 when no card is connected, otherwise fails if no certificate was cached yet.
     */
    public CertificateInfo getCertificateInfo() throws CardServiceException {
        checkCardPresence();
        if (_certificateInfo == null) {
            throw new CardServiceException("Certificate not present");
        }
        return _certificateInfo;
    }

    /**
     * Reads the certificate without storing it, so the reset path can compare it with the cached
     * one before deciding to reinitialize.
     */
    private CertificateInfo loadCertificateInfo() throws CardServiceException {
        try {
            return CertificateInfo.fromCertificate(exportCertificateX509());
        } catch (IOException e) {
            throw new CardServiceException("Couldn't export certificate", e);
        }
    }

    /**
     * Stores the certificate details and redirects the endpoints to the certificate's base URI. An
     * export failure clears all card state and publishes an error notification before rethrowing,
     * while IOException is only wrapped.
     */
    private void loadCertificate() throws CardServiceException {
        try {

            _certificateInfo = CertificateInfo.fromCertificate(exportCertificateX509());
            LOGGER.debug(_certificateInfo.toString());
            endpoints.setBaseUri(_certificateInfo.getBaseUri());
        } catch (IOException e) {
            throw new CardServiceException("Couldn't export certificate", e);
        } catch (CardServiceException e) {
            clear();
            eventPublisher.publishEvent(Notification.error("error.certificate-export-failed", this));

            throw e;
        }
    }

    /**
     * Drops references without disconnecting the card. _state is left as it was, so the next
     * publishStateEvent reports the change to Inactive.
     */
    public void clear() {
        _card = null;
        _pin = null;
        _certificateInfo = null;
        _terminal = null;
        LOGGER.info("Clear");
    }

    /**
     * Builds one regex alternation from the codes. For example "A" and "B" give ".*?(A|B).*",
     * which is matched in full against the exception message and, when present, the cause's
     * message. Codes are inserted unescaped, so they are read as regex text.
     */
    private boolean isError(CardException e, String... code) {
        String messagePattern = ".*?(" + Arrays.asList(code).stream().collect(Collectors.joining("|")) + ").*";
        return e.getMessage().matches(messagePattern) || (e.getCause() != null && e.getCause().getMessage().matches(messagePattern));
    }

    /**
     * Prefers the JNA-based PC/SC provider and falls back to the JDK default factory when creating
     * it throws anything.
     */
    private TerminalFactory getTerminalFactory() {
        TerminalFactory factory = null;
        try {
            factory = TerminalFactory.getInstance("PC/SC", null, new Smartcardio());
        } catch (Exception e) {
            LOGGER.warn("Failed to load jnasmartcardio.Smartcardio", e);
            factory = TerminalFactory.getDefault();
        }

        return factory;
    }

    /**
     * Starts a daemon thread named TerminalMonitor that loops forever reacting to reader changes.
     * It does not stop JVM shutdown.
     */
    public void startListener() {

        final TerminalFactory factory = getTerminalFactory();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                CardTerminals terminals = factory.terminals();
                while (true) {
                    try {
                        // Blocks until some reader changes state. Failures here, such as readers
                        // disappearing, go to the outer catch.
                        terminals.waitForChange();
                        try {
                            // A removal may concern another reader, so the current card is probed
                            // with an applet select. Only a transmit failure counts as this card
                            // being removed.
                            if (terminals.list(CardTerminals.State.CARD_REMOVAL).size() > 0) {
                                if (_card != null) {
                                    _card.getBasicChannel().transmit(SECommand.SelectSeApplet.toCommandAPDU());
                                }
                            }
                        } catch (CardException e) {
                            LOGGER.info("Smart card removed");

                            try {
                                _card.disconnect(false);
                            } catch (Exception e1) {
                                LOGGER.warn("Failed to disconnect card");
                            }

                            // The card event is sent first, then state is cleared, so the
                            // following state event is computed as Inactive.
                            publishCardEvent(new CardEvent(this, CardEvent.EventType.CardRemoved));
                            clear();
                            publishStateEvent();
                        }
                        try {
                            if (terminals.list(CardTerminals.State.CARD_INSERTION).size() > 0) {
                                LOGGER.info("Smart card insertion detected");
                                // Waits a second after insertion before probing. An already
                                // connected card blocks initialization, so only one card is served
                                // at a time.
                                Thread.sleep(1000);
                                if (_card == null) {
                                    initialize();
                                } else {
                                    LOGGER.debug("Skipping initialization because there is one card already present");
                                }

                            }
                        } catch (CardException | CardServiceException | InterruptedException e) {

                            // A CardException here comes from listing terminals. A stopped service
                            // is logged as an unplugged reader, and in both cases the state is
                            // republished before clearing.
                            if (e instanceof CardException) {
                                if (isError((CardException) e, "SCARD_E_SERVICE_STOPPED")) {
                                    LOGGER.debug("Card reader unplugged");
                                } else {
                                    LOGGER.error("Card initialization error", e);
                                }
                                publishStateEvent();
                            } else {
                                LOGGER.error("Card initialization error", e);
                            }
                            // Any failure while handling insertion leaves the service with no
                            // card.
                            clear();
                        }
                    } catch (CardException monitorException) {
                        // With readers or the PC/SC service gone, state is cleared and published.
                        // The one-second sleep keeps the loop from spinning while waitForChange
                        // keeps failing.
                        if (isError(monitorException, "SCARD_E_NO_READERS_AVAILABLE", "SCARD_E_SERVICE_STOPPED", "SCARD_E_NO_SERVICE")) {
                            LOGGER.debug("Card reader unplugged [{}]", monitorException.getMessage());
                            clear();
                            publishStateEvent();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (isError(monitorException, "SCARD_E_SYSTEM_CANCELLED")) {
                            LOGGER.debug("System log off [{}]", monitorException.getMessage());
                            clear();
                            publishStateEvent();
                        } else if (isError(monitorException, "SCARD_E_TIMEOUT")) {
                            LOGGER.warn("Terminals.waitForChange() timeout", monitorException);

                            try {
                                if (_card != null) {
                                    _card.getBasicChannel().transmit(SECommand.SelectSeApplet.toCommandAPDU());
                                }
                            } catch (CardException e) {
                                LOGGER.warn("Smart card not present", e);
                                publishCardEvent(new CardEvent(this, CardEvent.EventType.CardRemoved));
                                clear();
                                publishStateEvent();
                            }
                        } else {
                            LOGGER.error("Terminals.waitForChange() error", monitorException);
                        }

                        // A fresh CardTerminals object is taken after every monitor failure, so
                        // the next wait does not reuse the handle that failed.
                        terminals = factory.terminals();
                    }
                }
            }

        }, "TerminalMonitor");

        t.setDaemon(true);
        t.start();


    }

    /**
     * Synchronized, so the monitor thread and other callers cannot initialize at the same time. If
     * a card is found but its certificate export fails, loadCertificate clears the state and the
     * exception propagates.
     */
    public synchronized void initialize() throws CardServiceException {
        LOGGER.info("Looking for appropriate smart card");
        findAndInitializeCard();

        if (_card != null) {
            LOGGER.info("Smart card detected [{}] ", _terminal.getName());
            loadCertificate();
            publishStateEvent();
        } else {
            eventPublisher.publishEvent(Notification.warning("info.no-card-found", this));
            LOGGER.info("No appropriate card was found.");
        }
    }

    /**
     * Tries readers with a card present in list order, connecting with protocol T=1, and keeps the
     * first card whose applet select returns OK. Per-reader failures are logged at debug and the
     * search moves on. Every failure leaves _card null rather than throwing.
     */
    private void findAndInitializeCard() {
        try {
            TerminalFactory tf = getTerminalFactory();
            Card found = null;

            LOGGER.debug("Detected card readers [{}] ", tf.terminals().list().stream().map(CardTerminal::getName).collect(Collectors.joining(
                    ", ")));

            List<CardTerminal> terminals = tf.terminals().list(CardTerminals.State.CARD_PRESENT);

            LOGGER.debug("Card readers with card present [{}] ", terminals.stream().map(CardTerminal::getName).collect(Collectors.joining(", ")));

            Iterator<CardTerminal> iterator = terminals.iterator();
            while (iterator.hasNext() && found == null) {
                CardTerminal terminal = iterator.next();
                try {
                    Card temp = terminal.connect("T=1");
                    ResponseAPDU response = temp.getBasicChannel().transmit(SECommand.SelectSeApplet.toCommandAPDU());
                    if (ISO7816Response.isOK(response)) {
                        found = temp;
                        _terminal = terminal;
                    }
                } catch (CardException e) {
                    LOGGER.debug("Card recognition failed [{}] : {}, {}", terminal.getName(), e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : "");
                } catch (Exception e) {
                    LOGGER.debug("Transmit error. Terminal = " + terminal.getName(), e);
                }
            }
            // A newly found card always starts without a PIN, so its state is Locked until
            // verifyPIN succeeds.
            if (found != null) {
                _card = found;
                _pin = null;
                publishCardEvent(new CardEvent(this, CardEvent.EventType.CardInserted));
            } else {
                _card = null;
            }
        } catch (CardException | Smartcardio.EstablishContextException ex) {

            // For a context failure the wrapped cause is classified, so the same error-code checks
            // apply to both exception types.
            Object cause = (ex instanceof CardException) ? (CardException) ex : ((Smartcardio.EstablishContextException) ex).getCause();

            if (isError((CardException) cause, "SCARD_E_NO_READERS_AVAILABLE")) {
                LOGGER.warn("Couldn't find any card readers connected to the device", (Throwable) cause);
            } else if (isError((CardException) cause, "SCARD_E_SERVICE_STOPPED")) {
                LOGGER.warn("Couldn't initialize card because card service has been stopped", (Throwable) cause);
            } else if (isError((CardException) cause, "SCARD_E_NO_SERVICE")) {
                LOGGER.warn("Couldn't initialize card because card service is not running", (Throwable) cause);
            } else {
                LOGGER.warn("Card initializaton failed", (Throwable) cause);
            }

            _card = null;
        } catch (Exception e) {
            LOGGER.warn("Card initializaton failed", e);
            _card = null;
        }
    }

    /**
     * Returns the card or throws 1300; used by executeApduCommand before every transmit.
     */
    private Card getCard() throws CardServiceException {
        checkCardPresence();
        return _card;
    }

    public String getCardInfo() throws CardServiceException {
        return getCard().toString();
    }

    /**
     * Returns an empty string instead of null when no reader is known.
     */
    public String getTerminalInfo() {
        return _terminal != null ? _terminal.getName() : "";
    }

    public boolean isCardPresent() {
        return _card != null;
    }

    public void checkCardPresence() throws CardServiceException {
        if (_card == null) {
            throw new CardServiceException("Smart card is not present", "1300", null);
        }
    }

    public String getPin() throws CardServiceException {
        checkCardPresence();
        return _pin;
    }

    /**
     * The certificate is loaded lazily if not cached. Validity is checked against clockService
     * time, not the system clock, and an expired or not-yet-valid certificate maps to code 2120.
     */
    private void validateCertificate() throws CardServiceException {
        try {
            if (_certificateInfo == null) {
                loadCertificate();
            }
            _certificateInfo.checkCertificateValidity(clockService.getCurrentTime());
        } catch (CertificateException e) {
            throw new CardServiceException("Certificate expired or not yet valid", "2120", e);
        }

    }

    /**
     * Both checks are needed: 1300 for no card, then 1500 for a card with no stored PIN.
     */
    public void checkPinEntered() throws CardServiceException {
        checkCardPresence();
        if (_pin == null) {
            throw new CardServiceException("PIN code is required", "1500", null);
        }
    }

    /**
     * Synchronized so APDU exchanges from different threads do not interleave. A non-OK status
     * word is turned into an error code and thrown with the SW attached. For example, SW 0x6302
     * gives "2100", 0x6305 gives "2210", and any unlisted non-OK word such as 0x6A82 gives "2220".
     */
    private synchronized ResponseAPDU executeApduCommand(CommandAPDU request, String commandName) throws CardException, CardServiceException {
        logRequest(request, commandName);
        CardChannel channel = getCard().getBasicChannel();
        ResponseAPDU response = channel.transmit(request);
        logResponse(response);
        if (!ISO7816Response.isOK(response)) {
            // Map the status word to an error code
            String code = null;
            if (response.getSW() == 0x6301) {
                code = "1500";
            } else if (response.getSW() == 0x6302 || response.getSW() == 0x6303) {
                code = "2100";
            } else if (response.getSW() == 0x6310) {
                code = "2110";
            } else if (response.getSW() == 0x6304 || response.getSW() == 0x6305 || response.getSW() == 0x6306) {
                code = "2210";
            } else {
                code = "2220";
            }

            throw new CardServiceException(ISO7816Response.getResponseString(response), code, response.getSW());
        }
        return response;
    }

    private synchronized ResponseAPDU executeCommand(SECommand command, byte[] data) throws CardServiceException, CardException {
        CommandAPDU request = command.toCommandAPDU(data);
        return executeApduCommand(request, command.name());
    }

    /**
     * The applet is selected before every command. PinVerify is sent as given, and PIN-protected
     * commands first replay the stored PIN, failing with 1500 if none is stored. For
     * SelectSeApplet itself, the first select's response is returned. A non-OK status raises
     * CardServiceException from executeApduCommand, which is not caught here.
     */
    private synchronized ResponseAPDU execute(SECommand command, byte[] data, int attempt) throws CardServiceException {
        try {
            LOGGER.debug("Executing SECommand {}, attempt#{}", command.toString(), attempt);

            // Selecting SE applet
            ResponseAPDU response = executeCommand(SECommand.SelectSeApplet, null);

            if (command == SECommand.SelectSeApplet) {

            } else if (command == SECommand.PinVerify) {
                response = executeCommand(command, data);
            } else if (command.isPinProtected()) {
                checkPinEntered();
                executeCommand(SECommand.PinVerify, pinToBytes(_pin));
                response = executeCommand(command, data);
            } else {
                response = executeCommand(command, data);
            }

            return response;

        } catch (CardException e) {
            // On a card reset, the card is reconnected on the same reader and the applet is
            // reselected. If the certificate differs from the cached one, initialization runs
            // again, then the command is retried with attempt + 1. Resets on attempts 1 to 3 are
            // retried, and a reset on attempt 4 ends with code 2220, so a command runs at most
            // four times.
            if (isError(e, "SCARD_W_RESET_CARD")) {

                if (attempt > 3) {
                    throw new CardServiceException("Command execution attempt count reached", "2220", e, true);
                }

                LOGGER.debug("Card reset detected");

                try {
                    if (_card != null) {
                        _card.disconnect(true);
                    }
                    _card = _terminal.connect("T=1");
                    // Selecting SE applet
                    selectSEApplet();
                    CertificateInfo certInfo = loadCertificateInfo();
                    if (cardChanged(certInfo)) {
                        LOGGER.debug("Card changed. Starting the initialization process again.");
                        initialize();
                    } else {
                        LOGGER.debug("Card reconnected");
                    }
                    LOGGER.debug("Repeating last command");

                    checkCardPresence();
                    return execute(command, data, attempt + 1);

                } catch (CardException reconnectException) {
                    throw new CardServiceException("Failed to reconnect card after reset", reconnectException);
                }


            } else {

                // Other transport errors map to 2220; only SignInvoice failures are also logged at
                // error level.
                if (command == SECommand.SignInvoice) {
                    LOGGER.error("SignInvoice command failed", e);
                }

                throw new CardServiceException("Error while executing APDU command " + command.name(), "2220", e, false);
            }

        } catch (IllegalStateException e) {
            throw new CardServiceException("Smart card is in illegal state", "2220", e, false);
        }
    }

    private synchronized ResponseAPDU execute(SECommand command, byte[] data) throws CardServiceException {
        return execute(command, data, 1);
    }

    /**
     * A missing certificate on either side counts as no change, so a failed or skipped read never
     * triggers reinitialization.
     */
    private boolean cardChanged(CertificateInfo certInfo) {
        if (_certificateInfo == null || certInfo == null) {
            return false;
        }
        return !_certificateInfo.equals(certInfo);
    }

    private ResponseAPDU execute(SECommand command) throws CardServiceException {
        return execute(command, null);
    }

    /**
     * The request is built only at trace level, and PinVerify bytes are replaced by "<hidden>".
     */
    private void logRequest(CommandAPDU request, String commandName) {
        if (LOGGER.isTraceEnabled()) {
            // PIN bytes are kept out of the log
            String requestString = SECommand.PinVerify.name().equals(commandName) ? "<hidden>" : StringUtil.byteArrToString(request.getBytes(), " ");
            LOGGER.trace("APDU Request ({}) : {}", commandName, requestString);
        }
    }

    /**
     * Logs the two status bytes and response data at trace level only.
     */
    private void logResponse(ResponseAPDU response) {
        if (!LOGGER.isTraceEnabled()) {
            return;
        }
        String sw1 = StringUtil.byteToHex(response.getSW1());
        String sw2 = StringUtil.byteToHex(response.getSW2());
        String sw1sw2 = sw1 + " " + sw2;
        String responseString = StringUtil.byteArrToString(response.getData(), " ");
        LOGGER.trace("APDU Response ({}) : {}", sw1sw2, responseString);
    }

    public void selectSEApplet() throws CardServiceException {
        execute(SECommand.SelectSeApplet);
    }

    /**
     * Sends caller-supplied bytes as an SeCommand and returns only the response data, without the
     * status word.
     */
    public byte[] executeSecureElementCommand(byte[] data) throws CardServiceException {
        return execute(SECommand.SeCommand, data).getData();
    }

    /**
     * Sent straight through executeApduCommand, skipping the select, PIN and reset handling of
     * execute. Callers therefore rely on the applet having been selected earlier.
     */
    private byte[] exportCertificate() throws CardServiceException, CardException {
        return executeApduCommand(SECommand.ExportCertificate.toCommandAPDU(), SECommand.ExportCertificate.name()).getData();
    }

    /**
     * Parses the exported bytes as one X.509 certificate. Parse and transport errors both map to
     * code 2220.
     */
    private X509Certificate exportCertificateX509() throws CardServiceException {
        ByteArrayInputStream in = null;

        try {
            byte[] response = exportCertificate();

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            in = new ByteArrayInputStream(response);

            return (X509Certificate) cf.generateCertificate(in);
        } catch (CertificateException | CardException e) {
            throw new CardServiceException("Error while exporting certificate", "2220", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.warn("", e);
            }
        }
    }

    /**
     * Expects the response to start with a 256-byte modulus followed by a 3-byte exponent, both
     * read as unsigned big-endian. For example, exponent bytes 01 00 01 give 65537. A shorter
     * response throws an unchecked BufferUnderflowException that is not wrapped.
     */
    public PublicKey exportPublicKey() throws CardServiceException {
        byte[] bytes = execute(SECommand.ExportPublicKey).getData();

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            ByteBuffer buff = ByteBuffer.wrap(bytes);

            buff.position(0);
            byte[] mod = new byte[256];
            buff.get(mod);
            byte[] exp = new byte[3];
            buff.get(exp);

            BigInteger modulus = new BigInteger(1, mod);
            BigInteger exponent = new BigInteger(1, exp);

            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            return keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new CardServiceException("Couldn't export the public key", e);
        }
    }


    /**
     * Reads three big-endian 4-byte integers and joins them with dots. For example, 00 00 00 03 00
     * 00 00 01 00 00 00 00 gives "3.1.0".
     */
    public String getApiVersion() throws CardServiceException {
        ByteBuffer b = ByteBuffer.wrap(execute(SECommand.GetApiVersion).getData());
        String version = "";
        version += b.getInt() + ".";
        version += b.getInt() + ".";
        version += b.getInt();
        return version;
    }

    public byte[] getAuditVersion() throws CardServiceException {
        return execute(SECommand.GetAuditVersion).getData();
    }

    /**
     * The empty check runs before trimming, so a blank PIN reaches pinToBytes and fails there with
     * 2100. After verification the PIN is stored and Active is published before the amount check,
     * so the sum >= limit error is raised with the PIN already kept.
     */
    public void verifyPIN(String pin) throws CardServiceException {
        if (pin == null || "".equals(pin)) {
            throw new CardServiceException("PIN code is empty", "2100", null);
        }
        checkCardPresence();
        execute(SECommand.PinVerify, pinToBytes(pin.trim()));
        _pin = pin.trim();
        publishStateEvent();
        final AmountStatus status = getAmountStatus();
        if (status.getSum() >= status.getLimit()) {
            throw new CardServiceException("Secure Element is locked (sum > limit). Audit is required.", "2210", null);
        }
    }

    /**
     * parseInt only checks that the text is an integer, which also rejects PINs too long for an
     * int, such as 11 digits. Each character is then prefixed with "0", so "1234" becomes
     * "01020304" before it is passed to StringUtil.stringToByteArr.
     */
    private static byte[] pinToBytes(String pin) throws CardServiceException {
        try {
            Integer.parseInt(pin);
        } catch (NumberFormatException e) {
            throw new CardServiceException("PIN code contains illegal characters", "2100", null);
        }
        char[] chars = pin.toCharArray();
        String hex = "";
        for (int i = 0; i < chars.length; i++) {
            hex += "0" + chars[i];
        }
        return StringUtil.stringToByteArr(hex);
    }

    /**
     * The certificate validity check runs first, so an expired certificate stops signing with 2120
     * before anything reaches the card.
     */
    public SignInvoiceResponse signInvoice(SignInvoiceRequest request) throws CardServiceException {
        validateCertificate();
        return SignInvoiceResponse.builder().withBytes(execute(SECommand.SignInvoice, request.getBytes()).getData()).build();
    }

    public SignatureData exportAuditData() throws CardServiceException {
        return SignatureData.builder().withBytes(execute(SECommand.ExportAuditData).getData()).build();
    }

    /**
     * The response holds two 7-byte big-endian counters, sum then limit. Each one is copied into
     * bytes 1 to 7 of a zeroed 8-byte buffer and read as a long. For example, 00 00 00 00 00 01 F4
     * gives 500.
     */
    public AmountStatus getAmountStatus() throws CardServiceException {
        byte[] bytes = execute(SECommand.GetAmountStatus).getData();
        ByteBuffer buff = ByteBuffer.wrap(bytes);
        buff.position(0);
        byte[] sumBytes = new byte[7];
        byte[] limitBytes = new byte[7];
        buff.get(sumBytes);
        buff.get(limitBytes);

        ByteBuffer b = ByteBuffer.allocate(8);
        b.position(1);
        b.put(sumBytes);
        long sum = b.getLong(0);
        b = ByteBuffer.allocate(8);
        b.position(1);
        b.put(limitBytes);
        long limit = b.getLong(0);

        return new AmountStatus(sum, limit);
    }

    public byte[] startAudit() throws CardServiceException {
        return execute(SECommand.StartAudit).getData();
    }

    /**
     * Returns true when the command succeeds. A failure whose cause is a CardException is
     * rethrown, while a status-word failure returns false and is logged when its SW differs from
     * 0x9000.
     */
    public boolean endAudit(byte[] data) throws CardServiceException {
        try {

            execute(SECommand.EndAudit, data);
            return true;
        } catch (CardServiceException e) {
            // Rethrow exception if it comes from the card layer
            if (e.getCause() instanceof CardException) {
                throw e;
            } else if (e.getSW() != 0x9000) {
                LOGGER.warn("EndAudit command failed. This is ok if another Audit Cycle started before this call");
            }
            return false;
        }

    }

    /**
     * Inactive without a card, Locked with a card but no stored PIN, Active when both are present.
     */
    public State getState() {
        if (_card == null) {
            return State.Inactive;
        }

        if (_card != null && _pin == null) {
            return State.Locked;
        }

        return State.Active;
    }

    /**
     * Sends an info notification for the state on every call, even when the state has not changed.
     */
    private void sendNotification(State state) {

        Notification notification = null;

        if (state == State.Inactive) {
            notification = Notification.info("state.inactive", this);
        } else if (state == State.Locked) {
            notification = Notification.info("state.locked", this);
        } else if (state == State.Active) {
            notification = Notification.info("state.active", this);
        }

        eventPublisher.publishEvent(notification);
    }

    /**
     * The notification always goes out, but StateChangeEvent only when the state differs from
     * _state. _state is updated afterwards, so repeated calls with the same state log without
     * firing events.
     */
    private void publishStateEvent() {
        State state = getState();

        sendNotification(state);

        if (state != _state) {
            LOGGER.info("E-SDC State Changed: " + state);

            eventPublisher.publishEvent(new StateChangeEvent(this, getState()));
            _state = state;
        } else {
            LOGGER.info("E-SDC State: " + state);
        }


    }

    private void publishCardEvent(CardEvent event) {
        eventPublisher.publishEvent(event);
    }

    /**
     * Ordered from no card, to card without PIN, to card with a verified PIN.
     */
    public static enum State {
        Inactive,
        Locked,
        Active
    }

}
