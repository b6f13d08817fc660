package com.fendanex.ui;

import com.fendanex.sfi.util.Platform;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * This singleton class contains UI related utility methods that don't fit
 * better somewhere else.
 * <P>
 * Use this class to execute Stata commands, and to obtain certain kinds of
 * information about the Stata window.
 */
public final class UITools {
    /**
     * A private constructor to suppress the default constructor.
     */
    private UITools() {
    }

    /*****************************************************************
     * Native methods -- these are implemented in the core code for Stata.
     *******************************************************************/
    /**
     * Native C interface. Adds a command to the Stata command queue.
     *
     * @param s the s string to be added to the Stata command queue
     * @param b the b boolean value for the "try" modifier
     */
    public static native void queue(String s, boolean b);

    public static native boolean isStataBusy();

    /**
     * Executes a Stata command.
     *
     * @param s the command to execute
     * @return the Stata return code
     */

    public static native int execute(String s);

    /**
     * Displays a Stata dialog box.
     *
     * @param title   the caption to place on the dialog box's title bar.
     * @param dlgName the name of the dialog box resource.
     * @param tabs    a comma-separate set of integers indicating which tab-pages to enable on
     *                the dialog.
     * @return true to indicate that the dialog box was successfully opened; false otherwise.
     */
    public static native boolean showDialog(String title, String dlgName, String tabs);

    /**
     * Centers a java window on its parent or Stata window.
     *
     * @param w the Java Window object to center
     */
    public static void centerOnParent(Window w) {
        // A window without an owner is centered on the Stata window instead.
        Container parent = w.getOwner();
        if (parent == null) {
            centerOnStata(w);
        } else {
            // getLocationOnScreen throws IllegalComponentStateException if the owner is not
            // showing.
            Rectangle parentBounds = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
            center(w, parentBounds);
        }
    }

    /**
     * Centers a Java window on the desktop screen.
     *
     * @param w A Java Window object to center
     */
    public static void centerOnScreen(Window w) {
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        Rectangle rcScreen = new Rectangle(toolKit.getScreenSize());
        Dimension size = w.getSize();
        Dimension screenSize = new Dimension(rcScreen.width, rcScreen.height);
        if (size.height > screenSize.height) {
            size.height = screenSize.height;
        }
        if (size.width > screenSize.width) {
            size.width = screenSize.width;
        }
        // Toolkit.getScreenSize covers the whole screen, so taskbars and menu bars are included in
        // the centering area.
        center(w, rcScreen);
    }

    /**
     * Centers a Java window on a rectangle.
     *
     * @param w A Java Window object to center
     * @param r A rectangle for centering
     */
    private static void center(Window w, Rectangle r) {
        if ((w == null) || (r == null)) {
            throw new IllegalArgumentException("null Window or Rectangle passed");
        }
        Dimension size = w.getSize();
        // Example: r = (100, 50, 800, 600) and a 400x300 window give x = 300, y = 200.
        int x = (r.width - size.width) / 2 + r.x;
        int y = (r.height - size.height) / 2 + r.y;
        // A window taller than r would otherwise start above r's top; clamping keeps its top edge
        // inside r. x is not clamped, so a wider window extends past r's left edge.
        if (y < r.y) {
            y = r.y;
        }
        w.setLocation(x, y);
    }

    /**
     * Centers a Java window on the Stata window.
     *
     * @param w A Java Window object to center
     */
    public static void centerOnStata(Window w) {
        // Position and size of the Stata window come from the native getters.
        Rectangle r = new Rectangle(_getWindowX(), _getWindowY(), _getWindowCX(),
                _getWindowCY());
        center(w, r);
    }

    /**
     * Opens a "viewer" window and use it to display a local file or a Web page.
     *
     * @param sWhere The name of the local file or URL to view
     */
    public static native void view(String sWhere);

    /**
     * Native C interface. Gets the system window background color.
     *
     * @return the color of the window background.
     */
    public static native int _getSysWindowBg();

    public static native int _getWindowX();

    public static native int _getWindowY();

    public static native int _getWindowCX();

    public static native int _getWindowCY();

    public static native int _getSnLast();

    /**
     * Native C interface. Opens a native file dialog.
     *
     * @param lpszTitle    the title of the native file dialog to be opened.
     * @param lpszPreload  the file name to preload.
     * @param lpszFilter   a string containing the extension(s) to load in the dialog.
     * @param lpszDft      the default file name for the dialog.
     * @param fSave        true if this is a save dialog; false otherwise
     * @param fMultiSelect true if multiple files can be selected; false otherwise
     * @return the file names selected by the user.
     */
    static native String[] stFileDialog(String lpszTitle, String lpszPreload, String lpszFilter, String lpszDft,
                                        boolean fSave, boolean fMultiSelect);

    /******************************************
     * HighResolution DPI Scaling Support
     ******************************************/
    /**
     * Determines whether the display device is retina or not.
     *
     * @return true if the display device is a retina; false otherwise.
     */
    public static boolean isRetina() {
        if (Platform.isMac() == false) {
            return false;
        }
        boolean isRetina = false;
        GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Field field;
        try {
            // Reads a non-public "scale" field of the platform device class by reflection. If the
            // field is absent or access is refused, the stack trace is printed and false is
            // returned.
            field = graphicsDevice.getClass().getDeclaredField("scale");
            if (field != null) {
                field.setAccessible(true);
                Object scale = field.get(graphicsDevice);
                // Only an Integer scale of exactly 2 counts.
                if (scale instanceof Integer && ((Integer) scale).intValue() == 2) {
                    isRetina = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (isRetina);
    }

    /**
     * Gets the scale factor of the high-resolution display device.
     *
     * @return the scale factor, at least 1.
     */
    public static double getScaleFactor() {
        final double BASE_DPI = 96.0;
        int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
        double scale = 1.0;
        // On Mac the factor is always 1; Windows and Linux both divide the reported dpi by 96. The
        // value is recomputed on every call.
        if (Platform.isWindows()) {
            //Windows.
            //If the scaling is 150%, then this is BASE_DPI * 1.5 (ie 144 dpi).
            scale = (double) screenRes / BASE_DPI;
        } else if (Platform.isMac()) {
            //OS X.
            scale = 1.f / 1.0;
        } else {
            //Linux.
            scale = (double) screenRes / BASE_DPI;
        }
        // Never below 1: 72 dpi gives 0.75, which is returned as 1.
        return Math.max(scale, 1);
    }

    /**
     * Scales a given x position by the scale factor.
     *
     * @param x x position to be scaled.
     * @return the scaled x position, rounded up.
     */
    public static int scaleX(int x) {
        // Rounds up, e.g. 10 at factor 1.25 gives 13.
        return (int) Math.ceil((double) (x) * getScaleFactor());
    }

    /**
     * Scales a given y position by the scale factor.
     *
     * @param y y position to be scaled.
     * @return the scaled y position, rounded up.
     */
    public static int scaleY(int y) {
        return (int) Math.ceil((double) (y) * getScaleFactor());
    }

    /**
     * Scale dimension by scaling factor.
     *
     * @param v the dimension to scale
     * @return the scaled dimension
     */
    static int scale(int v) {
        return (int) Math.ceil((double) (v) * getScaleFactor());
    }

    /**
     * Flag indicating whether or not global fonts are setup.
     */
    static boolean globalFontsSetup = false;

    /**
     * Setup global fonts to use them in the UI.
     */
    public static void setupGlobalFonts() {
        // Runs once per JVM. The flag is set only after the loops finish, so an exception leaves
        // it false and the next call retries.
        if (globalFontsSetup) {
            return;
        }
        if (Platform.isWindows()) {
            UIDefaults defaults = UIManager.getDefaults();
            Enumeration<Object> keys = defaults.keys();
            Double zoomLevel = null;
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (key instanceof String && ((String) key).endsWith(".font")) {
                    // Every String key ending in ".font" must map to a FontUIResource; any other
                    // value type throws ClassCastException.
                    FontUIResource font = (FontUIResource) UIManager.get(key);
                    if (zoomLevel == null) {
                        // The scale factor is read once, at the first font key.
                        zoomLevel = Double.valueOf(getScaleFactor());
                    }
                    int size = font.getSize();
                    // Sizes above 13 are capped to 12 before scaling, while 13 itself is kept. At
                    // factor 1.5, size 14 becomes 18 but size 13 becomes 19.
                    if ((size > 13)) {
                        size = 12;
                    }
                    if (Platform.isWindows(6d)) {
                        // The int cast truncates, e.g. 13 x 1.5 = 19.5 becomes 19, whereas the
                        // deriveFont branch keeps 19.5.
                        Font f = new Font("Segoe UI", font.getStyle(), (int) (size * zoomLevel.doubleValue()));
                        font = new FontUIResource(f);
                    } else {
                        font = new FontUIResource(font.deriveFont((float) (size * zoomLevel.doubleValue())));
                    }
                    defaults.put(key, font);
                }
            }
        } else if (Platform.isMac()) {
            UIDefaults defaults = UIManager.getDefaults();
            Enumeration<Object> keys = defaults.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (key instanceof String && ((String) key).endsWith(".font")) {
                    FontUIResource font = (FontUIResource) UIManager.get(key);
                    // Mac sizes are not scaled; each font is rebuilt at its current size and
                    // style.
                    int size = font.getSize();
                    Font f = new Font(font.getFamily(), font.getStyle(), size);
                    // When Platform.isMac("10.12") holds, the family is replaced and the size and
                    // style are kept.
                    if (Platform.isMac("10.12")) {
                        f = new Font(".SF NS Text", font.getStyle(), size );

                    }
                    font = new FontUIResource(f);
                    defaults.put(key, font);
                }
            }
        }
        globalFontsSetup = true;
    }
}
