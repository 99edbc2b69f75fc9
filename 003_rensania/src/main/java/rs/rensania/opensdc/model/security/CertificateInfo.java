/*
 * Reads an X.509 certificate into a CertificateInfo that holds the server base URI, the parsed
 * subject fields, a production flag and the certificate itself. fromCertificate runs the static
 * extractors and feeds their results to the private Builder, and it is the only way for outside
 * code to get an instance. The extractors look up non-critical extensions whose OID matches one of
 * two regex patterns, and they read the subject DN into a map from attribute name to value. An
 * exception from any extractor leaves fromCertificate before build runs, so it never returns a
 * partly filled instance.
 */
package rs.rensania.opensdc.model.security;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import sun.security.x509.X500Name;

/**
 * Contains information retrieved from X509 certificate
 */
public class CertificateInfo {

    private static final String BUSINESS_NAME = "O";
    private static final String SHOP_NAME = "OU";
    private static final String ADDRESS = "STREET";
    private static final String STATE = "S";
    private static final String DISTRICT = "ST";
    private static final String COUNTRY = "C";
    private static final String EMAIL = "E";
    private static final String LOCATION = "L";
    private static final String SERIALNUMBER = "SERIALNUMBER";

    /**
     * Both patterns fix every arc except the two captured as X and Y. They differ only in the
     * final arc: 5 for the URI extension and 6 for the TIN extension.
     */
    private static final String OID_API_PATTERN = "1\\.3\\.6\\.1\\.4\\.1\\.49952\\.(?<X>\\d+)\\.(?<Y>\\d+)\\.5";
    private static final String OID_TIN_PATTERN = "1\\.3\\.6\\.1\\.4\\.1\\.49952\\.(?<X>\\d+)\\.(?<Y>\\d+)\\.6";

    private String baseUri;
    private Subject subject;
    private boolean production;
    private X509Certificate certificate;

    private CertificateInfo(CertificateInfo.Builder builder) {
        this.baseUri = builder.baseUri;
        this.subject = builder.subject;
        this.production = builder.production;
        this.certificate = builder.certificate;
    }

    /**
     * @return All fields retrieved from certificate's DN (Distinguished Name)
     */
    public Subject getSubject() {
        return subject;
    }

    /**
     * @return URL of E-SDC Server
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * @return True for Production, False for Development
     */
    public boolean isProduction() {
        return production;
    }

    /**
     * Checks that the certificate is valid at the given date and time
     *
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     */
    public void checkCertificateValidity(ZonedDateTime dateTime) throws CertificateExpiredException, CertificateNotYetValidException {
        // Only the instant matters because the zone of dateTime is dropped; checkValidity throws
        // if that instant is before the certificate's notBefore or after its notAfter.
        Date currentDate = Date.from(dateTime.toInstant());
        certificate.checkValidity(currentDate);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return The date after which the certificate becomes invalid
     */
    public Date getEndDate() {
        return certificate.getNotAfter();

    }

    /**
     * @return A new builder
     */
    private static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.format("CertificateInfo [production=%s, baseUri=%s, %s]", production, baseUri, subject);
    }

    public static final class Builder {

        private String baseUri;
        private Subject subject;
        private boolean production;
        private X509Certificate certificate;

        private Builder() {
        }

        private Builder withBaseUri(String baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        private Builder withSubject(Subject subject) {
            this.subject = subject;
            return this;
        }

        private Builder withProduction(boolean production) {
            this.production = production;
            return this;
        }

        private Builder withCertificate(X509Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        public CertificateInfo build() {
            return new CertificateInfo(this);
        }
    }

    /**
     * Retrieve useful information from API certificate
     *
     * @param certificate
     * @return An instance of CertificateInfo
     */
    public static CertificateInfo fromCertificate(X509Certificate certificate) throws IOException {
        // The extractors run in the order written. An IllegalArgumentException from extractValue
        // or an IOException from the DN parsing ends this method without building.
        return builder()
                .withCertificate(certificate)
                .withBaseUri(extractBaseUri(certificate))
                .withSubject(extractSubject(certificate))
                .withProduction(isProductionEnvironment(certificate))
                .build();
    }

    public static String extractValue(X509Certificate certificate, String oidPattern) {
        // Returns the value for the first OID, in the order the extension set yields them, that
        // fully matches the pattern. If several OIDs match, the set's iteration order decides
        // which one wins.
        for (String oid : certificate.getNonCriticalExtensionOIDs()) {
            if (oid.matches(oidPattern)) {
                byte[] valueArray = certificate.getExtensionValue(oid);
                // getExtensionValue returns the DER-encoded extension bytes, and these become text
                // in the platform default charset, so the wrapping bytes stay at the front of the
                // string.
                String value = new String(valueArray);
                return value;
            }
        }
        throw new IllegalArgumentException("Couldn't find any certificate value for OID pattern: " + oidPattern);
    }


    /**
     * Only the server address is important, but the extension value also
     * contains leading non-text bytes before the URL
     */
    private static String extractBaseUri(X509Certificate certificate) {
        String value = extractValue(certificate, OID_API_PATTERN);
        Matcher m = Pattern.compile("https?://.*\\S.*", Pattern.CASE_INSENSITIVE).matcher(value);
        // If there is no URL, find returns false and the following group() call throws
        // IllegalStateException.
        m.find();
        String uri = m.group();
        return uri;
    }

    private static boolean isProductionEnvironment(X509Certificate certificate) {
        Pattern p = Pattern.compile(OID_API_PATTERN);
        Matcher m = null;

        String x = null;
        String y = null;
        // Each matching OID overwrites x and y, so the last match in iteration order decides. With
        // no match, both stay null and the result is false.
        for (String oid : certificate.getNonCriticalExtensionOIDs()) {
            m = p.matcher(oid);
            if (m.matches()) {
                x = m.group("X");
                y = m.group("Y");
            }
        }

        // An OID with X = 3 and Y = 8 gives true, while X = 3 and Y = 9 gives false.
        return "3".equals(x) && "8".equals(y);
    }

    private static String extractTin(X509Certificate certificate) {
        String value = extractValue(certificate, OID_TIN_PATTERN);
        // The TIN is the first run of letters, digits or underscores in the decoded text, which
        // skips any leading bytes that are not word characters.
        Matcher m = Pattern.compile("\\w+").matcher(value);
        m.find();
        String tin = m.group();
        return tin;
    }

    private static Subject extractSubject(X509Certificate certificate) throws IOException {
        X500Principal p = certificate.getSubjectX500Principal();
        X500Name name = new X500Name(p.getName());
        // Each RDN's text is split on = into name and value. When an attribute name repeats, the
        // merge function keeps the first value seen.
        Map<String, String> map = name.rdns().stream()
                .map(x -> x.toString())
                .map(x -> x.split("="))
                .collect(Collectors.toMap(x -> x[0], x -> x[1], (first, second) -> first));

        // Some certificates have S, others have ST field for district
        String district = map.containsKey(STATE) ? map.get(STATE) : map.get(DISTRICT);
        // With neither S nor ST present, the district falls back to the locality, which is also
        // used as the city.
        if (district == null) {
            district = map.get(LOCATION);
        }

        // extractTin runs here, so a certificate without the TIN extension makes this method throw
        // IllegalArgumentException.
        Subject subj = Subject.builder()
                .withAddress(map.get(ADDRESS))
                .withBusinessName(map.get(BUSINESS_NAME))
                .withDistrict(district)
                .withCity(map.get(LOCATION))
                .withEmail(map.get(EMAIL))
                .withLocationName(map.get(SHOP_NAME))
                .withCountry(map.get(COUNTRY))
                .withState(map.get(STATE))
                .withTin(extractTin(certificate))
                .withSerialNumber(map.get(SERIALNUMBER))
                .build();

        return subj;
    }
}
