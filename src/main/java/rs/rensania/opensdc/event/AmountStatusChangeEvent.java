/*
 * Spring application event that carries an AmountStatus value from its source to listeners. The
 * status is set in the constructor and has no setter.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

import rs.rensania.opensdc.model.status.AmountStatus;

public class AmountStatusChangeEvent extends ApplicationEvent {

    private static final long serialVersionUID = -8440599015008800002L;

    private AmountStatus amountStatus;

    public AmountStatusChangeEvent(Object source, AmountStatus amountStatus) {
        super(source);
        this.amountStatus = amountStatus;
    }

    public AmountStatus getAmountStatus() {
        return amountStatus;
    }

}
