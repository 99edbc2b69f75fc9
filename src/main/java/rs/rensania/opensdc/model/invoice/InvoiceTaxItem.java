/*
 * Describes one tax line of an invoice response: its category, label, rate, name and tax amount,
 * plus a category order number kept out of JSON output. Instances come from the Builder, which
 * Jackson also uses when reading them. After construction only the amount can change, through
 * setAmount.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import rs.rensania.opensdc.model.configuration.TaxGroup;

@JsonDeserialize(builder = InvoiceTaxItem.Builder.class)
public class InvoiceTaxItem {
    @ApiModelProperty(value = "${model.invoice-response.tax-item.category-type}")
    private TaxGroup.TaxCategory.Type categoryType;

    @ApiModelProperty(value = "${model.invoice-response.tax-item.label}")
    private String label;

    /**
     * This zero is always replaced by the builder's amount in the constructor, so the default that
     * takes effect is the Builder's own zero.
     */
    @ApiModelProperty(value = "${model.invoice-response.tax-item.amount}")
    private BigDecimal amount = BigDecimal.ZERO;

    @ApiModelProperty(value = "${model.invoice-response.tax-item.rate}")
    private BigDecimal rate;

    @ApiModelProperty(value = "${model.invoice-response.tax-item.category-name}")
    private String categoryName;

    /**
     * Not documented for the API and hidden from JSON by the JsonIgnore on its getter; it stays 0
     * when the builder never sets it.
     */
    private int categoryOrderId;

    private InvoiceTaxItem(Builder builder) {
        this.categoryType = builder.categoryType;
        this.label = builder.label;
        this.amount = builder.amount;
        this.rate = builder.rate;
        this.categoryName = builder.categoryName;
        this.categoryOrderId = builder.categoryOrderId;
    }

    public TaxGroup.TaxCategory.Type getCategoryType() {
        return categoryType;
    }

    public String getLabel() {
        return label;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Replaces the amount after construction; null is stored as given.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @JsonIgnore
    public int getCategoryOrderId() {
        return categoryOrderId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TaxGroup.TaxCategory.Type categoryType;
        private String label;
        /**
         * Amount starts at zero, so an item built without withAmount reports 0 rather than null,
         * while withAmount(null) does store null.
         */
        private BigDecimal amount = BigDecimal.ZERO;
        private BigDecimal rate;
        private String categoryName;
        private int categoryOrderId;

        private Builder() { }

        public Builder withCategoryType(TaxGroup.TaxCategory.Type categoryType) {
            this.categoryType = categoryType;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public Builder withRate(BigDecimal rate) {
            this.rate = rate;
            return this;
        }

        public Builder withCategoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder withCategoryOrderId(int orderId) {
            this.categoryOrderId = orderId;
            return this;
        }

        public InvoiceTaxItem build() {
            return new InvoiceTaxItem(this);
        }
    }
}
