/*
 * Holds journal layout settings: a row length and format patterns for prices, quantities, amounts,
 * dates and times. Only getters exist, and getDateTimeFormat derives one combined pattern from two
 * of them.
 */
package rs.rensania.opensdc.model.params;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class JournalParams {

    private int rowLength;
    private String priceFormat = "###,###.00";
    /**
     * Unlike the price and amount patterns, no default quantity pattern is set, so this reads as
     * null unless configured.
     */
    private String qtyFormat = null;
    private String amountFormat = "###,###.00";

    private String dateFormat = "dd.MM.yyyy.";
    private String timeFormat = "HH:mm:ss";

    public int getRowLength() {
        return rowLength;
    }

    public String getPriceFormat() {
        return priceFormat;
    }

    public String getQtyFormat() {
        return qtyFormat;
    }

    public String getAmountFormat() {
        return amountFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    @JsonIgnore
    public String getDateTimeFormat() {
        return getDateFormat() + " " + getTimeFormat();
    }
}
