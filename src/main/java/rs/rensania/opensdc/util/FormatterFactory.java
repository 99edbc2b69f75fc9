/*
 * Builds a Formatter from the price, quantity, amount and date-time formats that ConfigService
 * supplies at call time. The no-argument form also takes the row length from configuration, while
 * the other lets the caller choose a width.
 */
package rs.rensania.opensdc.util;

import rs.rensania.opensdc.service.ConfigService;

public class FormatterFactory {

    private ConfigService configService;

    public FormatterFactory(ConfigService configService) {
        this.configService = configService;
    }

    public Formatter createFormatter(int rowLength) {
        return new Formatter(rowLength, configService.getPriceFormat(), configService.getQtyFormat(),
                configService.getAmountFormat(), configService.getDateTimeFormat());
    }

    public Formatter createFormatter() {
        return createFormatter(configService.getRowLength());
    }
}
