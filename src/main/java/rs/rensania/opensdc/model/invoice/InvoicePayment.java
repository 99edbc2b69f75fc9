/*
 * Wraps one payment DTO. The amount passes through unchanged, and the type text is resolved into
 * an InvoicePaymentType on every call.
 */
package rs.rensania.opensdc.model.invoice;

import java.math.BigDecimal;

public class InvoicePayment {
    private InvoiceRequestDTO.PaymentDTO dto;

    private InvoicePayment(Builder builder) {
        this.dto = builder.dto;
    }

    public BigDecimal getAmount() {
        return dto.getAmount();
    }

    public InvoicePaymentType getPaymentType() {
        // Accepts a constant's name or its number, such as "card" or "2"; other values make
        // InvoicePaymentType.of throw.
        return InvoicePaymentType.of(dto.getPaymentType());
    }

    public static Builder builder() {
        return new Builder();
    }

    public final static class Builder {
        private InvoiceRequestDTO.PaymentDTO dto;

        private Builder() { }

        public Builder withDto(InvoiceRequestDTO.PaymentDTO dto) {
            this.dto = dto;
            return this;
        }

        public InvoicePayment build() {
            return new InvoicePayment(this);
        }
    }

}
