/*
 * Shows an undecorated, always-on-top startup window with a background image, a status label and a
 * progress bar, all held in one static instance. showSplashScreen creates and shows it,
 * updateProgress advances it only while that instance exists, and disposeSplashScreen closes it
 * and clears the instance. Each static entry point skips the window in a headless environment and
 * prints any Throwable instead of passing it to the caller.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import rs.rensania.opensdc.service.TrayService;

public class SplashScreen extends JFrame {

    private static final long serialVersionUID = -5182963430085435516L;

    /**
     * The bar holds this many steps once it turns determinate. Each updateProgress call adds 1, so
     * after 150 calls the bar is half full.
     */
    private static final int PROGRESS_MAX = 300;

    private JLabel contentPane;
    private JProgressBar progressBar;
    private JLabel lblLoading;
    private JLabel lblProgress;

    /**
     * Any failure to read or parse the resource, including a missing one, yields a bold 12 pt
     * SansSerif font instead.
     */
    public static Font loadFont(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream is = loader.getResourceAsStream(path)) {
            return Font.createFont(Font.TRUETYPE_FONT, is);
        } catch (Exception e) {
            return new Font("SansSerif", Font.BOLD, 12);
        }
    }

    public SplashScreen(Font font) {
        setIconImage(TrayService.ICON_64);
        setAlwaysOnTop(true);
        Image image = Toolkit.getDefaultToolkit().getImage(SplashScreen.class.getResource("/img/splash.png"));
        setUndecorated(true);
        // Closing the splash window ends the whole application.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The image label is the content pane, so pack sizes the window to the image. A
        // transparent panel with no layout manager lies on top, so the bar and labels sit at fixed
        // pixel positions over the picture.
        contentPane = new JLabel();
        contentPane.setIcon(new ImageIcon(image));
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);

        JPanel content = new JPanel();
        content.setOpaque(false);
        getContentPane().add(content);
        content.setLayout(null);

        progressBar = new JProgressBar();
        progressBar.setBounds(40, 194, 321, 9);
        content.add(progressBar);

        lblLoading = new JLabel("Starting... ");
        lblLoading.setFont(font);
        lblLoading.setForeground(Color.LIGHT_GRAY);
        lblLoading.setBounds(40, 22, 66, 14);
        content.add(lblLoading);

        lblProgress = new JLabel();
        lblProgress.setFont(font);
        lblProgress.setForeground(Color.LIGHT_GRAY);
        lblProgress.setBounds(104, 22, 256, 14);
        content.add(lblProgress);

        // The bar animates without a known end until the first progress update.
        progressBar.setIndeterminate(true);
        pack();
        setLocationRelativeTo(null);
    }

    private void setProgressMaximum(int n) {
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(n);
        progressBar.setValue(0);
    }

    private void updateProgress(String progress, int step) {
        lblLoading.setText("Loading... ");
        // The first update switches the bar to a range of 0 to 300 before adding its step.
        if (progressBar.isIndeterminate()) {
            setProgressMaximum(PROGRESS_MAX);
        }
        progressBar.setValue(progressBar.getValue() + step);
        lblProgress.setText(progress);
    }

    private static SplashScreen instance;

	private static SplashScreen getSplashScreen() {
        if (instance == null) {
            // The splash is created lazily on first request. deriveFont(11f) sets size 11 for the
            // loaded font and the fallback alike.
            Font font = loadFont("font/Roboto-Condensed.ttf").deriveFont(11f);
            instance = new SplashScreen(font);
        }
        return instance;
    }

    public static void showSplashScreen() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                getSplashScreen().setVisible(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
		}
	}

    public static void disposeSplashScreen() {
        try {
            if (instance != null && !GraphicsEnvironment.isHeadless()) {
                // The instance is cleared even when headless, so later updateProgress calls do
                // nothing and the next showSplashScreen builds a new window.
                getSplashScreen().dispose();
            }
            instance = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void updateProgress(String progress) {
        try {
            // Only updates an existing instance and never creates one, so progress reported before
            // showSplashScreen or after dispose is dropped.
            if (instance != null && !GraphicsEnvironment.isHeadless()) {
                getSplashScreen().updateProgress(progress, 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
