/*
 * Copies the public-facing fields of a Subject into a response object that has only getters; of is
 * the one place where the fields get values.
 */
package rs.rensania.opensdc.model.security;

/**
 * The implicit public constructor lets other code create an instance whose fields are all null.
 */
public class SubjectResponse {

    private String uid;
    private String tin;
    private String businessName;
    private String locationName;
    private String address;
    private String city;
    private String country;
    private String district;

    public String getUid() {
        return uid;
    }

    public String getTin() {
        return tin;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getCountry() {
        return country;
    }

    /**
     * uid comes from the subject's serial number, and the subject's email and state are not
     * carried over.
     */
    public static SubjectResponse of(Subject subject) {
        SubjectResponse response = new SubjectResponse();
        response.address = subject.getAddress();
        response.businessName = subject.getBusinessName();
        response.city = subject.getCity();
        response.district = subject.getDistrict();
        response.country = subject.getCountry();
        response.locationName = subject.getLocationName();
        response.tin = subject.getTin();
        response.uid = subject.getSerialNumber();
        return response;
    }

}
