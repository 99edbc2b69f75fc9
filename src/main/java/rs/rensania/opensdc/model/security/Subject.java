/*
 * Read-only record of a certificate subject's fields, from serial number and TIN to address and
 * email, created only through its nested Builder. Code calls Subject.builder(), chains
 * with-methods that each store one field and return the same builder, and ends with build().
 * Jackson follows the same path through the JsonDeserialize annotation. Any field never set stays
 * null.
 */
package rs.rensania.opensdc.model.security;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * By default Jackson's builder support matches JSON properties to the with-prefixed methods and
 * calls build() at the end, so the Builder needs no setters or annotations of its own.
 */
@JsonDeserialize(builder = Subject.Builder.class)
public class Subject {

    /**
     * LocalAuditService reads this as the UID that names the audit folder and its files.
     */
    private String serialNumber;
    private String tin;
    private String businessName;
    private String locationName;
    private String address;
    private String district;
    private String city;
    private String country;
    private String state;
    private String email;

    /**
     * Copies each field, so changing the builder afterwards leaves an already built Subject
     * unchanged.
     */
    private Subject(Builder builder) {
        this.serialNumber = builder.serialNumber;
        this.tin = builder.tin;
        this.businessName = builder.businessName;
        this.locationName = builder.locationName;
        this.address = builder.address;
        this.district = builder.district;
        this.city = builder.city;
        this.country = builder.country;
        this.state = builder.state;
        this.email = builder.email;
    }

    public String getSerialNumber() {
        return serialNumber;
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

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getEmail() {
        return email;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and unsynchronized; one builder can produce several Subjects, each holding the
     * values set at the time of its build call.
     */
    public static class Builder {

        private String serialNumber;
        private String tin;
        private String businessName;
        private String locationName;
        private String address;
        private String district;
        private String city;
        private String country;
        private String state;
        private String email;

        private Builder() {
        }

        public Builder withSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder withTin(String tin) {
            this.tin = tin;
            return this;
        }

        public Builder withBusinessName(String businessName) {
            this.businessName = businessName;
            return this;
        }

        public Builder withLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public Builder withAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder withDistrict(String district) {
            this.district = district;
            return this;
        }

        public Builder withCity(String city) {
            this.city = city;
            return this;
        }

        public Builder withCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder withState(String state) {
            this.state = state;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * Valid even with nothing set, giving a Subject whose getters all return null.
         */
        public Subject build() {
            return new Subject(this);
        }
    }
}
