/*
 * Puts the application in the system tray. On startup it sets the status window icon, creates the
 * tray icon, and builds a menu with status, local audit and exit items. It removes the icon when
 * the context is destroyed. The icon uses its disabled image when enable-sdc is false. When an
 * UpdateAvailableEvent arrives, an update item and a separator are inserted at the top of the
 * menu. The application context comes from ApplicationContextAware and is used to shut down from
 * the exit item.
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.event.EventListener;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.UpdateAvailableEvent;
import rs.rensania.opensdc.tray.Tray;
import rs.rensania.opensdc.ui.StatusFrame;

@Service
public class TrayService implements ApplicationContextAware {
    /**
     * Icons load from the classpath through Toolkit.getImage, which may finish loading the image
     * later.
     */
    public static final Image ICON_16 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/img/icon16x16.png"));
    public static final Image ICON_16_DISABLED = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/img/icon16x16-disabled.png"));
    public static final Image ICON_16_WARNING = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/img/icon16x16-warn.png"));
    public static final Image ICON_32 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/img/icon32x32.jpg"));
    public static final Image ICON_64 = Toolkit.getDefaultToolkit().getImage(TrayService.class.getResource("/img/icon64x64.jpg"));

    private ApplicationContext applicationContext;
    private MessageSource messageSource;
    private StatusFrame statusFrame;
    private LocalAuditService localAuditService;
    private UpdateService updateService;
    private Tray tray;

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${enable-sdc:true}")
    private boolean enableSdc;

    @Autowired
    public TrayService(MessageSource messageSource, @Nullable StatusFrame statusFrame,
                       LocalAuditService localAuditService, UpdateService updateService, Tray tray) {
        this.messageSource = messageSource;
        this.statusFrame = statusFrame;
        this.localAuditService = localAuditService;
        this.updateService = updateService;
        this.tray = tray;
    }

    @PostConstruct
    private void init() {
        if (statusFrame != null) {
            statusFrame.setIconImage(ICON_32);
        }
        // Initialize Tray
        tray.createTrayIcon(enableSdc ? ICON_16 : ICON_16_DISABLED, getMessage("e-sdc"));
        // Items are appended in order, so exit stays last, below the separator.
        tray.addMenuItem(getMessage("status"), e -> showStatusFrame());
        tray.addMenuItem(getMessage("local-audit"), e -> executeLocalAudit());
        tray.addSeparator();
        tray.addMenuItem(getMessage("exit"), e -> exitApplication());
    }

    @PreDestroy
    private void removeTrayIcon() {
        // Runs during context close, including the close triggered by the exit item.
        tray.removeTrayIcon();
    }

    public void addMenuItem(String label, int index, ActionListener listener) {
        // Passes index straight through to the tray, which decides how an out-of-range position is
        // handled.
        tray.insertMenuItem(label, index, listener);
    }

    public void removeMenuItem(String label) {
        tray.removeMenuItem(label);
    }

    public void addSeparator(int index) {
        tray.insertSeparator(index);
    }

    private String getMessage(String message) {
        // Looks up the key with no arguments; this overload throws NoSuchMessageException when the
        // key is missing.
        return messageSource.getMessage(message, null, null);
    }

    private void exitApplication() {
        // Windows are disposed before the context closes.
        Stream.of(Window.getWindows()).forEach(Window::dispose);
        // SpringApplication.exit closes the context, which runs @PreDestroy hooks such as
        // removeTrayIcon, and returns the generator's code, here always 0.
        int exitCode = SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
            @Override
            public int getExitCode() {
                return 0;
            }
        });
        // Ends the JVM even if non-daemon threads remain.
        System.exit(exitCode);
    }

    private void showStatusFrame() {
        if (statusFrame == null) {
            return;
        }
        // Swing components are touched on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            statusFrame.setLocationRelativeTo(null);
            statusFrame.pack();
            // Keeps the packed height but fixes the width at 580 pixels.
            statusFrame.setSize(580, statusFrame.getHeight());
            statusFrame.setVisible(true);
        });
    }

    private void executeLocalAudit() {
        localAuditService.executeLocalAudit();
    }

    @EventListener
    private void listenForUpdates(UpdateAvailableEvent event) {
        // Inserted at index 0 with a separator at 1, so the update item sits above the standard
        // items.
        addMenuItem(getMessage("execute-update"), 0, e -> updateService.downloadUpdate(event.getLink(), false));
        addSeparator(1);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
