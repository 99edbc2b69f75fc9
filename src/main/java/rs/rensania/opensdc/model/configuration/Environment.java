/*
 * Holds environment metadata from the SDC configuration: organization and address details, server
 * time zone, NTP server, supported languages and a nested set of service endpoint addresses. There
 * are no setters or constructor arguments, so the fields can only be filled through field-level
 * reflection, as a JSON mapper does. Any getter may return null when the source lacks that entry.
 */
package rs.rensania.opensdc.model.configuration;

import java.util.List;

/**
 * Contains metadata for SDC configuration request
 */

public class Environment {

    private String organizationName;
    private String serverTimeZone;
    private String street;
    private String city;
    private String country;
    private String environmentName;
    private String logo;
    private String ntpServer;
    private Endpoints endpoints;
    private List<String> supportedLanguages;

    public String getOrganizationName() {
        return organizationName;
    }

    public String getServerTimeZone() {
        return serverTimeZone;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getLogo() {
        return logo;
    }

    public String getNtpServer() {
        return ntpServer;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    /**
     * Groups the addresses of the remote services. Each is kept as an unparsed string, so nothing
     * here checks its format.
     */
    public static class Endpoints {

        private String taxpayerAdminPortal;
        private String taxCoreApi;
        private String vsdc;
        private String root;

        public String getTaxpayerAdminPortal() {
            return taxpayerAdminPortal;
        }

        public String getTaxCoreApi() {
            return taxCoreApi;
        }

        public String getVsdc() {
            return vsdc;
        }

        public String getRoot() {
            return root;
        }
    }

}
