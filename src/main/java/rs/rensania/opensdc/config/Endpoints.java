/*
 * Builds absolute URLs of the remote SDC endpoints by joining a base URI, set at runtime through
 * setBaseUri, with fixed relative paths. Every getter goes through path, so none can be used
 * before the base URI is set.
 */
package rs.rensania.opensdc.config;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class Endpoints {
	
	private String baseUri;
	
	private static final String TOKEN = "api/v3/sdc/token";
	private static final String COMMANDS = "api/v3/sdc/commands";
	private static final String ONLINE_STATUS = "api/v3/sdc/status";
	/**
	 * The {commandId} placeholder is returned unexpanded, for the caller to fill in.
	 */
	private static final String COMMAND_PROCESSED = "api/v3/sdc/commands/{commandId}";
	private static final String AUDIT = "api/v3/sdc/audit";
	private static final String AUDIT_REQUEST_PAYLOAD = "api/v3/sdc/audit-proof";
	
	/**
	 * Assert.hasLength throws IllegalArgumentException for a null or empty baseUri. A base "B"
	 * yields "B/api/v3/sdc/token", and a base ending in "/" produces a double slash.
	 */
	public String path(String endpoint) {
		Assert.hasLength(baseUri, "Couldn't construct the endpoint path because the baseUri hasn't been set yet.");
		return baseUri + "/" + endpoint;
	}
	
	public String token() {
		return path(TOKEN);
	}
	
	public String commands() {
		return path(COMMANDS);
	}
	
	public String onlineStatus() {
		return path(ONLINE_STATUS);
	}
	
	public String commandProcessed() {
		return path(COMMAND_PROCESSED);
	}
	
	public String audit() {
		return path(AUDIT);
	}
	
	public String auditRequestPayload() {
		return path(AUDIT_REQUEST_PAYLOAD);
	}
	
	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}
	
	public String getBaseUri() {
		return baseUri;
	}
}
