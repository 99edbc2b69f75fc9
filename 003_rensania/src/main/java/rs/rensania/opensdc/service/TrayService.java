/*
 * Gives the desktop application its system tray presence. After construction it sets the status
 * window icon, creates the tray icon and adds Status, Local audit and Exit menu entries; each
 * entry hands off to another service or to the status frame. The bean is registered only when the
 * OnNotHeadless condition matches. It removes the tray icon when the context is destroyed, and
 * inserts an update entry at the top of the menu whenever an UpdateAvailableEvent is published.
 */
package rs.rensania.opensdc.service;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.swing.SwingUtilities;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.UpdateAvailableEvent;
import rs.rensania.opensdc.tray.OnNotHeadless;
import rs.rensania.opensdc.tray.Tray;
import rs.rensania.opensdc.ui.StatusFrame;

@Service
@Conditional(OnNotHeadless.class)
public class TrayService implements ApplicationContextAware {

    /**
     * Icons are loaded from the classpath root; ICON_32 also serves as the status frame icon.
     */
    public static final Image ICON_16 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/icon16x16.png"));
    public static final Image ICON_32 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/icon32x32.jpg"));
    public static final Image ICON_64 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/icon64x64.jpg"));

    /**
     * Spring sets this through setApplicationContext, and exitApplication uses it to close the
     * context.
     */
    private ApplicationContext applicationContext;
    private MessageSource messageSource;
    private StatusFrame statusFrame;
    private LocalAuditService localAuditService;
    private UpdateService updateService;
    private Tray tray;

    @Autowired
    public TrayService(MessageSource messageSource,
                       StatusFrame statusFrame,
                       LocalAuditService localAuditService,
                       UpdateService updateService,
                       Tray tray) {
        this.messageSource = messageSource;
        this.statusFrame = statusFrame;
        this.localAuditService = localAuditService;
        this.updateService = updateService;
        this.tray = tray;
    }

    /**
     * Menu items appear in the order they are added: status, local audit, exit. Their labels come
     * from the message source by key.
     */
    @PostConstruct
    private void init() {
        statusFrame.setIconImage(ICON_32);
        tray.createTrayIcon(ICON_16, getMessage("e-sdc"));
        tray.addMenuItem(getMessage("status"), (e) -> showStatusFrame());
        tray.addMenuItem(getMessage("local-audit"), (e) -> executeLocalAudit());
        tray.addMenuItem(getMessage("exit"), (e) -> exitApplication());
    }

    @PreDestroy
    private void removeTrayIcon() {
        tray.removeTrayIcon();
    }

    /**
     * Inserts rather than appends, so the caller chooses the position; index 0 puts the item
     * first.
     */
    public void addMenuItem(String label, int index, ActionListener listener) {
        tray.insertMenuItem(label, index, listener);
    }

    private String getMessage(String message) {
        return messageSource.getMessage(message, null, null);
    }

    private void exitApplication() {
        Stream.of(Window.getWindows()).forEach(Window::dispose);
        int exitCode = SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
            @Override
            public int getExitCode() {
                return 0;
            }
        });
        System.exit(exitCode);
    }

    /**
     * Runs on the Swing event thread. pack works out the preferred height, and the width is then
     * fixed at 580 pixels.
     */
    private void showStatusFrame() {
        SwingUtilities.invokeLater(() -> {
            statusFrame.setLocationRelativeTo(null);
            statusFrame.pack();
            statusFrame.setSize(580, statusFrame.getHeight());
            statusFrame.setVisible(true);
        });
    }

    private void executeLocalAudit() {
        localAuditService.executeLocalAudit();
    }

    /**
     * Each event received inserts another entry at index 0; choosing it starts a non-forced
     * download of the event's link.
     */
    @EventListener
    private void listenForUpdates(UpdateAvailableEvent event) {
        addMenuItem(getMessage("execute-update"), 0, (e) -> updateService.downloadUpdate(event.getLink(), false));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
