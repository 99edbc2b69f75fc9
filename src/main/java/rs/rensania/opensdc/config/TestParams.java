/*
 * Holds optional test overrides read from config/test.properties. The file may be absent, and any
 * key that resolves nowhere becomes null instead of failing startup.
 */
package rs.rensania.opensdc.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = "file:config/test.properties", ignoreResourceNotFound = true)
public class TestParams {
	/**
	 * The #{null} default makes each getter return null when its key is unset, so callers must
	 * null-check.
	 */
	@Value("${version:#{null}}")
	private String testVersion;
	@Value("${registration-code:#{null}}")
	private String testRegistrationCode;
	@Value("${name:#{null}}")
	private String testName;
	@Value("${vendor:#{null}}")
	private String testVendor;
	
	public String getTestVersion() {
		return testVersion;
	}
	public String getTestRegistrationCode() {
		return testRegistrationCode;
	}
	public String getTestName() {
		return testName;
	}
	public String getTestVendor() {
		return testVendor;
	}

	
}
