/*
 * Spring application event carrying a URL to listeners. The link is set at construction and read
 * only through its getter.
 */
package rs.rensania.opensdc.event;

import java.net.URL;

import org.springframework.context.ApplicationEvent;

public class UpdateAvailableEvent extends ApplicationEvent {

    private static final long serialVersionUID = -8859116507901768991L;

    private URL link;

    public UpdateAvailableEvent(Object source, URL link) {
        super(source);
        this.link = link;
    }

    public URL getLink() {
        return link;
    }

}
