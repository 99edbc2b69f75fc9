/*
 * Holds one string value, exposed through a Lombok getter.
 */
package rs.rensania.sdcagent.model;

import lombok.Getter;

public class Text {

    @Getter
    private String value;

}
