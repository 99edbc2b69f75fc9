/*
 * Holds a tax group as read from JSON or XML: when it becomes valid, its id, and its categories,
 * each with a name, a calculation type, an order number and a list of rates. The classes expose
 * only getters. In XML, categories are wrapped as taxCategories/taxCategory and rates as
 * taxRates/taxRate.
 */
package rs.rensania.opensdc.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import rs.rensania.opensdc.serialization.LocalDateTimeDeserializer;

public class TaxGroup {

    /**
     * Uses the project's LocalDateTimeDeserializer instead of Jackson's default date handling.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @ApiModelProperty(position = 1, value = "${model.tax-group.valid-from}", example = "2021-10-07T13:19:45.704")
    private LocalDateTime validFrom;

    @ApiModelProperty(position = 2, value = "${model.tax-group.id}")
    private int groupId;

    /**
     * The XML annotations make a list read as taxCategories containing repeated taxCategory
     * elements.
     */
    @ApiModelProperty(position = 3, value = "${model.tax-group.categories}")
    @JacksonXmlElementWrapper(localName = "taxCategories")
    @JacksonXmlProperty(localName = "taxCategory")
    private List<TaxCategory> taxCategories;

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public int getGroupId() {
        return groupId;
    }

    public List<TaxCategory> getTaxCategories() {
        return taxCategories;
    }

    public static class TaxCategory {

        @ApiModelProperty(position = 1, value = "${model.tax-category.id}")
        private int categoryId;

        @ApiModelProperty(position = 2, value = "${model.tax-category.name}")
        private String name;

        @ApiModelProperty(position = 3, value = "${model.tax-category.type}")
        private Type categoryType;

        @ApiModelProperty(position = 4, value = "${model.tax-category.order-id}")
        private int orderId;

        @ApiModelProperty(position = 5, value = "${model.tax-category.rates}")
        @JacksonXmlElementWrapper(localName = "taxRates")
        @JacksonXmlProperty(localName = "taxRate")
        private List<TaxRate> taxRates;

        public int getCategoryId() {
            return categoryId;
        }

        public String getName() {
            return name;
        }

        public Type getCategoryType() {
            return categoryType;
        }

        public int getOrderId() {
            return orderId;
        }

        public List<TaxRate> getTaxRates() {
            return taxRates;
        }

        /**
         * Each constant keeps its wire code as a string. It is compared as a string when reading
         * and turned into a number when writing.
         */
        public enum Type {
            TaxOnNet("0"), TaxOnTotal("1"), AmountPerQty("2");

            private String val;

            private Type(String val) {
                this.val = val;
            }

            @JsonValue
            public int getVal() {
                return Integer.parseInt(val);
            }

            /**
             * The incoming value is handed over whole as a String and matched exactly, so "1"
             * gives TaxOnTotal. Any unmatched value, including null, yields null instead of an
             * error, which leaves categoryType null.
             */
            @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
            public static Type of(@JsonProperty("type") String val) {
                for (Type type : Type.values()) {
                    if (type.val.equals(val)) {
                        return type;
                    }
                }
                return null;
            }
        }

        public static class TaxRate {

            @ApiModelProperty(position = 1, value = "${model.tax-rate.id}")
            private int rateId;

            @ApiModelProperty(position = 2, value = "${model.tax-rate.rate}")
            private BigDecimal rate;

            @ApiModelProperty(position = 3, value = "${model.tax-rate.label}")
            private String label;

            public int getRateId() {
                return rateId;
            }

            public BigDecimal getRate() {
                return rate;
            }

            public String getLabel() {
                // Returns the label upper-cased using the JVM default locale; a missing label
                // stays null.
                if (label != null) {
                    return label.toUpperCase();
                }
                return label;
            }

        }

    }

}
