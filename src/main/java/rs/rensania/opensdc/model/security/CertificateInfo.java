/*
 * Builds a read-only view of an X.509 certificate. fromCertificate reads the subject distinguished
 * name into a Subject, pulls a base URI and a tax identifier out of non-critical extensions chosen
 * by OID pattern, and sets the production flag from two numeric OID arcs. The nested Builder's
 * setters are private, so fromCertificate is the only way to fill one. The certificate itself is
 * kept for later validity checks and expiry lookups. Equality and hashing look only at the
 * subject.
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

public class CertificateInfo {

	/**
	 * Keys into the map that extractSubject builds from the subject's relative distinguished
	 * names; each must equal the attribute keyword as the parsed name prints it.
	 */
	private static final String BUSINESS_NAME = "O"; // Name of Company
	private static final String SHOP_NAME = "OU";
	private static final String ADDRESS = "STREET"; // Street and number
	private static final String STATE = "S";
	private static final String DISTRICT = "ST"; // State/province name
	private static final String COUNTRY = "C";
	private static final String EMAIL = "E";
	private static final String LOCATION = "L";
	private static final String SERIALNUMBER = "SERIALNUMBER";
	
	/**
	 * Named groups X and Y capture the two arcs before the final 5; extractBaseUri ignores them
	 * and isProductionEnvironment tests them. The TIN pattern differs only in ending with 6.
	 */
	private static final String OID_API_PATTERN = "1\\.3\\.6\\.1\\.4\\.1\\.49952\\.(?<X>\\d+)\\.(?<Y>\\d+)\\.5";
	private static final String OID_TIN_PATTERN = "1\\.3\\.6\\.1\\.4\\.1\\.49952\\.(?<X>\\d+)\\.(?<Y>\\d+)\\.6";

	private String baseUri;
	private Subject subject;
	private boolean production;
	private X509Certificate certificate;

	private CertificateInfo(Builder builder) {
		this.baseUri = builder.baseUri;
		this.subject = builder.subject;
		this.production = builder.production;
		this.certificate = builder.certificate;
	}

	public Subject getSubject() {
		return this.subject;
	}

	public String getBaseUri() {
		return this.baseUri;
	}
	
	public boolean isProduction() {
		return this.production;
	}

	/**
	 * Only the instant of dateTime is used, so its zone makes no difference; throws if that
	 * instant is after the certificate's end date or before its start date.
	 */
	public void checkCertificateValidity(ZonedDateTime dateTime)
			throws CertificateExpiredException, CertificateNotYetValidException {
		Date currentDate = Date.from(dateTime.toInstant());
		this.certificate.checkValidity(currentDate);
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public Date getEndDate() {
		return this.certificate.getNotAfter();
	}

	private static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return String.format("CertificateInfo [production=%s, baseUri=%s, %s]", this.production, this.baseUri,
				this.subject);
	}

	/**
	 * Uses only subject, matching equals, so two instances built from different certificates with
	 * equal subjects hash and compare as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.subject == null) ? 0 : this.subject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		CertificateInfo other = (CertificateInfo) obj;
		if (this.subject == null) {
			if (other.subject != null)
				return false;
		} else if (!this.subject.equals(other.subject))
			return false;
		return true;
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

		private Builder withProduction(boolean testEnvironment) {
			this.production = testEnvironment;
			return this;
		}

		private Builder withCertificate(X509Certificate cert) {
			this.certificate = cert;
			return this;
		}

		public CertificateInfo build() {
			return new CertificateInfo(this);
		}
	}

	/**
	 * Each step can fail: extractValue throws IllegalArgumentException when no extension matches,
	 * and extractSubject throws IOException when the subject name can't be parsed.
	 */
	public static CertificateInfo fromCertificate(X509Certificate cert) throws IOException {
		return CertificateInfo.builder()
				.withCertificate(cert)
				.withBaseUri(extractBaseUri(cert))
				.withSubject(CertificateInfo.extractSubject(cert))
				.withProduction(isProductionEnvironment(cert))
				.build();
	}
	
	/**
	 * Returns the first non-critical extension whose OID fully matches the pattern, in the set's
	 * iteration order. getExtensionValue yields the DER-encoded octet string, so the decoded text
	 * still carries encoding bytes before the payload, and callers pick their value out with a
	 * regex. The bytes are decoded with the platform default charset.
	 */
	public static String extractValue(X509Certificate cert, String oidPattern) {
		for (String oid : cert.getNonCriticalExtensionOIDs()) {
			if (oid.matches(oidPattern)) {
				byte[] valueArray = cert.getExtensionValue(oid);
				return new String(valueArray);
			}
		}
		throw new IllegalArgumentException("Couldn't find any certificate value for OID pattern: " + oidPattern);
	}

	private static String extractBaseUri(X509Certificate cert) {
		
		String value = extractValue(cert, OID_API_PATTERN);
		
		Matcher m = Pattern.compile("https?://.*\\S.*", Pattern.CASE_INSENSITIVE).matcher(value);
		m.find();
		return m.group();
	}

	private static boolean isProductionEnvironment(X509Certificate cert) {
		String pattern = OID_API_PATTERN;
		Pattern p = Pattern.compile(pattern);

		Matcher m = null;
		String x = null;
		String y = null;

		// The loop keeps the arcs of the last matching OID; if none match, x and y stay null and
		// the result is false. For 1.3.6.1.4.1.49952.3.8.5, x is "3" and y is "8", giving true.
		for (String oid : cert.getNonCriticalExtensionOIDs()) {
			m = p.matcher(oid);
			if (m.matches()) {
				x = m.group("X");
				y = m.group("Y");
			}
		}
		return "3".equals(x) && "8".equals(y);
	}
	
	private static String extractTin(X509Certificate cert) {
		String value = extractValue(cert, OID_TIN_PATTERN);
		// Takes the first run of letters, digits or underscores found anywhere in the decoded
		// extension text; group throws IllegalStateException if there is none.
		Matcher m = Pattern.compile("\\w+").matcher(value);
		m.find();
		return m.group();
	}

	/**
	 * Strips one pair of surrounding double quotes, then trims: "\"Main 1\"" becomes "Main 1" and
	 * " Main 1 " becomes "Main 1". A null input returns null.
	 */
	private static String extractAddress(String string) {

		if (string == null) {
			return null;
		}

		if (string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1).substring(0, string.length() - 2).trim();
		}
		return string.trim();
	}

	private static Subject extractSubject(X509Certificate cert) throws IOException {
		X500Principal p = cert.getSubjectX500Principal();
		// The principal is re-parsed from its string form so that each relative distinguished name
		// can be read as a keyword=value string.
		X500Name name = new X500Name(p.getName());
		// Each RDN is split on "=" and only the first two pieces are kept, so a value that
		// contains "=" is cut at it; if a keyword repeats, the first value wins.
		Map<String, String> map = name.rdns().stream().map(rdn -> rdn.toString()).map(string -> string.split("="))
				.collect(Collectors.toMap(split -> split[0], split -> split[1], (first, second) -> first));

		// District falls back from S to ST and then to L, so a subject with only L gets the same
		// value for district and city.
		String district = map.containsKey(STATE) ? map.get(STATE) : map.get(DISTRICT);
		
		if (district == null) {
			district = map.get(LOCATION);
		}
		
		return Subject.builder()
				.withAddress(extractAddress(map.get(ADDRESS)))
				.withBusinessName(map.get(BUSINESS_NAME))
				.withDistrict(district)
				.withCity(map.get(LOCATION))
				.withEmail(map.get(EMAIL))
				.withLocationName(map.get(SHOP_NAME))
				.withCountry(map.get(COUNTRY))
				.withState(map.get(STATE))
				.withTin(extractTin(cert))
				.withSerialNumber(map.get(SERIALNUMBER))
				.build();
	}
}
