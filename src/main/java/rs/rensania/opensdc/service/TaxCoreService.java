/*
 * Talks to the tax core server over REST for initialization commands, online status, command
 * results and audits. Every request first checks that the internet is available, then takes a
 * RestTemplate from getRestTemplate, which is refreshed from SecurityService when its token has
 * expired, and sends JSON. processException turns any failure into a TaxCoreServiceException and
 * publishes user notifications for security and keystore problems. The secure-connection warning
 * is limited to one per five minutes through lastNotificationTime.
 */
package rs.rensania.opensdc.service;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.config.Endpoints;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.SecurityServiceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.audit.AuditPackage;
import rs.rensania.opensdc.model.audit.AuditStatus;
import rs.rensania.opensdc.model.audit.ProofOfAuditRequest;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;

@Service
public class TaxCoreService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaxCoreService.class);

    private SecurityService securityService;
    private Endpoints endpoints;
    private ApplicationEventPublisher eventPublisher;

    /**
     * Time the last secure-connection warning was shown; null until the first one.
     */
    private LocalDateTime lastNotificationTime;

    /**
     * Cached template, replaced only when SecurityService reports the token expired.
     */
    private RestTemplate _rest;

    @Autowired
    public TaxCoreService(SecurityService securityService, Endpoints endpoints, ApplicationEventPublisher eventPublisher) {
        this.securityService = securityService;
        this.endpoints = endpoints;
        this.eventPublisher = eventPublisher;
    }

    public List<Command> getInitializationCommands() throws TaxCoreServiceException {
        LOGGER.debug("getInitializationCommands()");
        List<Command> response = get(endpoints.commands(), new ParameterizedTypeReference<List<Command>>() {
        }).getBody();
        return response;
    }

    public List<Command> notifyOnlineStatus(boolean online) throws TaxCoreServiceException {
        LOGGER.debug("notifyOnlineStatus({})", online);
        // The flag is sent as the JSON body "true" or "false", and the reply body is read as a
        // list of commands.
        List<Command> response = put(endpoints.onlineStatus(), String.valueOf(online), new ParameterizedTypeReference<List<Command>>() {
        }).getBody();
        return response;
    }

    public boolean notifyCommandProcessed(CommandExecutionResult result) throws TaxCoreServiceException {
        LOGGER.debug("notifyCommandProcessed{}", result);

        // The {commandId} placeholder in the endpoint is replaced literally with the id of the
        // result.
        String uri = endpoints.commandProcessed().replace("{commandId}", result.getCommandId());

        ResponseEntity<?> response = put(uri, String.valueOf(result.isSuccess()), new ParameterizedTypeReference<Object>() {
        });

        // Success is judged only by the status code; the body is read as a generic Object and
        // ignored.
        return !response.getStatusCode().isError();
    }

    public void requestProofOfAudit(ProofOfAuditRequest request) throws TaxCoreServiceException {
        LOGGER.debug("requestProofOfAudit({})", request);
        post(endpoints.auditRequestPayload(), request, new ParameterizedTypeReference<Object>() {
        });
    }

    public AuditStatus submitAuditPackage(AuditPackage audit) throws TaxCoreServiceException {
        LOGGER.debug("submitAuditPackage()");
        ResponseEntity<AuditStatus> response = post(endpoints.audit(), audit, AuditStatus.class);
        return response.getBody();
    }

    private RestTemplate getRestTemplate() throws RestClientException, SecurityServiceException {
        // Each call asks SecurityService, and the template is reused until it reports expiry;
        // exceptions from getting a new one reach processException through the callers.
        if (securityService.isTokenExpired()) {
            this._rest = securityService.getRestTemplate();
        }
        return this._rest;
    }

    private <T> ResponseEntity<T> get(String uri, ParameterizedTypeReference<T> responseType) throws TaxCoreServiceException {
        // Runs before getting the template, so no connection is attempted offline.
        checkInternetConnection();

        try {
            return this.getRestTemplate().exchange(uri, HttpMethod.GET, null, responseType);
        } catch (Exception e) {
            throw processException(uri, e);
        }
    }

    private <T> ResponseEntity<T> put(String uri, Object request, ParameterizedTypeReference<T> responseType) throws TaxCoreServiceException {
        checkInternetConnection();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // PUT and the Class-typed POST ask for a JSON reply, while the POST taking a
        // ParameterizedTypeReference sets only the content type.
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);

        try {
            return this.getRestTemplate().exchange(uri, HttpMethod.PUT, entity, responseType);
        } catch (Exception e) {
            throw processException(uri, e);
        }
    }

    private <T> ResponseEntity<T> post(String uri, Object request, ParameterizedTypeReference<T> responseType) throws TaxCoreServiceException {
        checkInternetConnection();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);

        try {
            return this.getRestTemplate().exchange(uri, HttpMethod.POST, entity, responseType);
        } catch (Exception e) {
            throw processException(uri, e);
        }
    }

    private <T> ResponseEntity<T> post(String uri, Object request, Class<T> responseType) throws TaxCoreServiceException {
        checkInternetConnection();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);

        try {
            return this.getRestTemplate().exchange(uri, HttpMethod.POST, entity, responseType);
        } catch (Exception e) {
            throw processException(uri, e);
        }
    }

    private TaxCoreServiceException processException(String uri, Exception e) {
        // Non-keystore security errors log a warning, may notify, and return an exception with the
        // second argument true. Keystore errors publish an error notification unless the cause
        // chain mentions CKR_GENERAL_ERROR, and then fall through to a plain exception.
        if (e instanceof SecurityServiceException) {
            if (!((SecurityServiceException)e).isKeystoreError()) {
                if (isShowNotification()) {
                    eventPublisher.publishEvent(Notification.warning("error.secure-connection-failed", this));
                }

                LOGGER.warn("Error in security layer", e);
                return new TaxCoreServiceException(e, true);
            } else if (!isCkrError(e)) {
                eventPublisher.publishEvent(Notification.error("error.keystore-error", this));
            }
        } else if (e instanceof RestClientException) {
            // Other REST client failures are logged with the URI and message only, without a stack
            // trace, and marked with the same true argument.
            LOGGER.warn("Error while accessing resource [location = {}, message = {}]", uri, e.getMessage());
            return new TaxCoreServiceException(e, true);
        }

        // Anything else, including keystore errors, is wrapped without the true argument.
        return new TaxCoreServiceException(e);
    }

    private boolean isShowNotification() {
        // The five-minute window is inclusive: a last warning at 10:00 blocks calls up to and
        // including 10:05:00, while at 10:06 the method returns true and stores 10:06 as the new
        // time. Calling it records a warning, so it belongs right before publishing one.
        if (lastNotificationTime != null && lastNotificationTime.plusMinutes(5).compareTo(LocalDateTime.now()) >= 0) {
            return false;
        }
        lastNotificationTime = LocalDateTime.now();
        return true;
    }

    /**
     * Walks the cause chain until a message containing CKR_GENERAL_ERROR is found or the chain
     * ends in null.
     */
    private boolean isCkrError(Throwable e) {
        if (e == null) {
            return false;
        }
        if (e.getMessage() != null && e.getMessage().contains("CKR_GENERAL_ERROR")) {
            return true;
        }
        return isCkrError(e.getCause());
    }

    private void checkInternetConnection() throws TaxCoreServiceException {
        if (!StatusService.isInternetAvailable()) {
            // Thrown with no cause and the true argument, the same marking used for connection
            // failures.
            throw new TaxCoreServiceException(null, true);
        }
    }
}
