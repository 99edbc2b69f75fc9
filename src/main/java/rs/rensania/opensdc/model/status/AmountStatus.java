package rs.rensania.opensdc.model.status;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Sum and limit are held in ten-thousandths.
 */
public class AmountStatus {

    /** Sum of invoice amounts for a currently open audit period */
    private long sum;

    /** The limit for sum of invoices for a currently open audit period */
    private long limit;

    public AmountStatus(long sum, long limit) {
        this.sum = sum;
        this.limit = limit;
    }

    /** Sum of invoice amounts for a currently open audit period */
    public long getSum() {
        return sum;
    }

    /** The limit for sum of invoices for a currently open audit period */
    public long getLimit() {
        return limit;
    }

    /**
     * Scales back to 4 decimals, so 1234567 becomes 123.4567.
     */
    public BigDecimal getSumAsBigDecimal() {
        return new BigDecimal(this.sum).divide(new BigDecimal("10000"), 4, RoundingMode.HALF_UP);
    }

    public BigDecimal getLimitAsBigDecimal() {
        return new BigDecimal(this.limit).divide(new BigDecimal("10000"), 4, RoundingMode.HALF_UP);
    }

    @Override
    public String toString() {
        return String.format("[sum = %s, limit = %s]", getSumAsBigDecimal(), getLimitAsBigDecimal());
    }

}
