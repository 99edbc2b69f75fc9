/*
 * No-op Tray registered only when OnHeadless matches, so callers can use the Tray API unchanged
 * without a display. Every method ignores its arguments, and the separator methods keep the
 * interface's empty defaults.
 */
package rs.rensania.opensdc.tray.impl;

import java.awt.Image;
import java.awt.event.ActionListener;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.tray.OnHeadless;
import rs.rensania.opensdc.tray.Tray;

@Component
@Conditional(OnHeadless.class)
public class HeadlessTray implements Tray {


    @Override
    public void createTrayIcon(Image icon, String additionalInfo) {

    }

    @Override
    public void insertMenuItem(String name, int index, ActionListener listener) {

    }

    @Override
    public void addMenuItem(String name, ActionListener listener) {

    }

    @Override
    public void removeMenuItem(String name) {

    }

    @Override
    public void removeTrayIcon() {

    }

}
