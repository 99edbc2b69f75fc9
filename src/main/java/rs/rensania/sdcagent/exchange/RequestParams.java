/*
 * Immutable description of one SDC call (endpoint path, HTTP method, headers), built through
 * Builder inside a processor's processRequest.
 */
package rs.rensania.sdcagent.exchange;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The SDC call made for an exchange command.
 */
public class RequestParams {

    private static final String AGENT_ENDPOINT = "/agent/";

    private final String endPoint;
    private final HttpMethod httpMethod;
    private final HttpHeaders headers;

    private RequestParams(final Builder builder) {
        endPoint = builder.endPoint;
        httpMethod = builder.httpMethod;
        headers = builder.headers;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Agent endpoints are served by this program, so they are called on the local URL rather than the configured SDC.
     */
    public boolean isProxyCall() {
        // Requires an endpoint to have been set, because the builder has no default and a missing
        // one fails here with NullPointerException.
        return endPoint.startsWith(AGENT_ENDPOINT);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public static final class Builder {

        private String endPoint;
        private HttpMethod httpMethod;
        /**
         * Starts empty so that every built instance has a non-null HttpHeaders, even when no
         * header was added.
         */
        private HttpHeaders headers = new HttpHeaders();

        private Builder() {
        }

        public Builder withEndPoint(final String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public Builder withHttpMethod(final HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder withHeader(final String name, final String value) {
            // Null values are dropped, so callers can pass optional values directly; adding the
            // same name twice keeps both values, because add appends.
            if (value != null) {
                headers.add(name, value);
            }
            return this;
        }

        public RequestParams build() {
            return new RequestParams(this);
        }
    }
}
