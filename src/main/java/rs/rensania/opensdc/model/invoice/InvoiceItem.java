/*
 * Wraps one item DTO and exposes its numeric text fields as BigDecimal, converting again on every
 * call; the other getters pass values through unchanged.
 */
package rs.rensania.opensdc.model.invoice;

import java.math.BigDecimal;
import java.util.List;

public class InvoiceItem {
    private InvoiceRequestDTO.ItemDTO dto;

    private InvoiceItem(Builder builder) {
        this.dto = builder.dto;
    }

    public String getGtin() {
        return dto.getGtin();
    }

    public String getName() {
        return dto.getName();
    }

    public BigDecimal getQuantity() {
        // new BigDecimal keeps the text's scale, so "2.50" gives 2.50 with scale 2; text that is
        // not a number throws NumberFormatException.
        return new BigDecimal(dto.getQuantity());
    }

    public List<String> getLabels() {
        return dto.getLabels();
    }

    public BigDecimal getUnitPrice() {
        return new BigDecimal(dto.getUnitPrice());
    }

    public BigDecimal getTotalAmount() {
        return new BigDecimal(dto.getTotalAmount());
    }

    public static Builder builder() {
        return new Builder();
    }

    public final static class Builder {
        private InvoiceRequestDTO.ItemDTO dto;

        private Builder() { }

        public Builder withDto(InvoiceRequestDTO.ItemDTO dto) {
            this.dto = dto;
            return this;
        }

        /**
         * Performs no check on the DTO, unlike the request builder.
         */
        public InvoiceItem build() {
            return new InvoiceItem(this);
        }
    }

}
