/*
 * Builds the launcher window, runs an update in the background, then lists the installed games and
 * starts the chosen one as a separate Java process. main sets up logging, then on the event thread
 * builds the frame, shows it and calls startUpdate. The UpdateWorker reports back through
 * propertyChange, which passes the finished run to onUpdateDone. onUpdateDone lays out either the
 * game cards or a retry screen, and the retry button starts the cycle again. Clicking a card calls
 * play, which spawns the game in the install folder with the launcher's own java and then exits
 * the launcher.
 */
package com.prinonex.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicScrollBarUI;

import com.prinonex.launcher.GameButton.Theme;

public class Launcher extends JFrame implements PropertyChangeListener {

    private static final long serialVersionUID = 2815949153426047254L;

    /**
     * The launcher's own version, read from {@code build.properties} in the
     * launcher jar. A local build shows {@code 2.0-dev}.
     */
    public static final String VERSION = buildProperty("version", "2.0-dev");

    /** The build id from {@code build.properties}, or {@code "dev"} for a local build. */
    public static final String BUILD = buildProperty("build", "dev");

    /** The page the launcher points you at when a newer version has been announced. */
    public static final String DOWNLOAD_URL = "https://games.example/play/";

    public static final String NAME = "Jonia";

    public static final String DEFAULT_UPDATE_URL = "https://games.example/play/update/";

    /**
     * Main class passed to the child JVM; launchGame finds it on the bin classpath of the install
     * folder.
     */
    public static final String GAME_CLASS = "com.prinonex.jonia.Application";

    /** The Java version the games themselves need. */
    public static final int GAME_JAVA_VERSION = 21;

    /**
     * Pixel gap between cards, both across and down.
     */
    private static final int GAP = 16;

    /**
     * Cards per grid row; GridLayout adds rows as needed, so 7 games give 3 rows of 3, 3 and 1.
     */
    private static final int COLUMNS = 3;

    /**
     * Holds the single window created in main.
     */
    private static Launcher _mainWindow;

    private JLabel _statusLabel;
    private JProgressBar _progressBar;
    private JPanel _body;
    /**
     * First card added by grid, focused once the games are shown; later cards never replace it.
     */
    private GameButton _firstButton;

    /**
     * The current update run; startUpdate replaces it on each retry, and propertyChange ignores
     * events from any other worker.
     */
    private UpdateWorker _updater;
    /**
     * Set while a launch is in progress so a second click cannot start a second game.
     */
    private boolean _launching = false;
    /**
     * True once the current worker's DONE state has been handled; it also stops late status
     * messages from overwriting the note onUpdateDone sets.
     */
    private boolean _updateDone = false;

    private final File _installFolder;
    private final String _updateUrl;
    private final String[] _gameArgs;

    public static void main(String[] args) {
        // Installed before anything is printed, so the version line below also reaches
        // launcher.log in a hidden folder under the user's home.
        Log.toFile(new File(new File(System.getProperty("user.home"), ".jonia"), "launcher.log"));
        System.out.println(
            "Jonia launcher " + VERSION + " (build " + BUILD + ") on " + System.getProperty("os.name")
                + " " + System.getProperty("os.arch") + ", Java " + System.getProperty("java.version")
                + " at " + System.getProperty("java.home"));

        // Set up certificate trust and anti-aliased text.
        OsTrust.install();
        System.setProperty("awt.useSystemAAFontSettings", "on");

        // Swing components are built and changed only on the event thread, and startUpdate runs
        // after setVisible so the user sees the window while checking.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    _mainWindow = new Launcher(args);
                    _mainWindow.setVisible(true);
                    _mainWindow.startUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Launcher(String[] args) {
        _gameArgs = args;
        try {
            // Set before initialize builds any component, so every widget uses the cross-platform
            // look.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialize();

        // The game is started with this same java (see javaExecutable), so an old runtime here
        // would fail later; the dialog appears and the process exits with status 1 before any
        // install setting is read.
        if (Runtime.version().feature() < GAME_JAVA_VERSION) {
            showError("The games need Java " + GAME_JAVA_VERSION + " or newer (this is Java "
                + Runtime.version().feature() + ").\n\nGet it from https://adoptium.net/ "
                + "and run the launcher again.");
            System.exit(1);
        }

        // A system property can point at another install folder, made absolute because the game
        // process uses it as its working directory; otherwise a game folder beside launcher.log is
        // used.
        String install = System.getProperty("jonia.installDir");
        _installFolder = (install != null)
            ? new File(install).getAbsoluteFile()
            : new File(new File(System.getProperty("user.home"), ".jonia"), "game");
        // Another system property can replace the update server; it defaults to
        // DEFAULT_UPDATE_URL.
        _updateUrl = System.getProperty("jonia.updateUrl", DEFAULT_UPDATE_URL);

        printMessage(NAME + " " + VERSION);
        printMessage("Install folder: " + _installFolder);
        printMessage("Update server: " + _updateUrl);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // After a retry the previous worker may still fire events; only the current one counts.
        if (evt.getSource() != _updater) {
            return;
        }
        if ("progress".equals(evt.getPropertyName())) {
            // The bar spins until the first progress value arrives, then shows the 0 to 100
            // percentage.
            _progressBar.setIndeterminate(false);
            _progressBar.setValue(_updater.getProgress());
        } else if (UpdateWorker.STATUS_PROPERTY.equals(evt.getPropertyName())) {
            if (!_updateDone) {
                _statusLabel.setText((String)evt.getNewValue());
            }
        } else if ("state".equals(evt.getPropertyName())
            && _updater.getState() == SwingWorker.StateValue.DONE && !_updateDone) {
            // Handle the finished update only once.
            _updateDone = true;
            onUpdateDone();
        }
    }

    private void initialize() {
        setTitle(NAME);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImages(loadIcons());
        getContentPane().setBackground(Theme.BACKGROUND);
        getContentPane().setLayout(new BorderLayout());

        // Header: the mark, the word, and the launcher version
        JPanel header = new JPanel(new BorderLayout(28, 0));
        header.setBackground(Theme.HEADER);
        header.setBorder(BorderFactory.createEmptyBorder(14, 24, 12, 24));

        BufferedImage mark = loadImage("prinonex-mark.png");
        if (mark != null) {
            // Keep the proportions but draw at half the image's height.
            header.add(new ImageView(mark, mark.getHeight() / 2, false), BorderLayout.WEST);
        }
        BufferedImage word = loadImage("prinonex-word.png");
        if (word != null) {
            header.add(new ImageView(word, word.getHeight() / 2, true), BorderLayout.CENTER);
        }
        JLabel version = label("v" + VERSION, Theme.BLURB_FONT, Theme.DIM_TEXT);
        version.setVerticalAlignment(SwingConstants.BOTTOM);
        header.add(version, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Progress bar and status line, above the games
        JPanel bar = new JPanel(new BorderLayout(0, 8));
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(14, 24, 4, 24));
        _statusLabel = label("Starting", Theme.STATUS_FONT, Theme.DIM_TEXT);
        _progressBar = new JProgressBar(0, 100);
        _progressBar.setIndeterminate(true);
        _progressBar.setStringPainted(false);
        _progressBar.setPreferredSize(new Dimension(10, 8));
        _progressBar.setBorderPainted(false);
        _progressBar.setBackground(Theme.CARD);
        _progressBar.setForeground(Theme.ACCENT);
        bar.add(_statusLabel, BorderLayout.NORTH);
        bar.add(_progressBar, BorderLayout.CENTER);

        _body = new JPanel(new BorderLayout());
        _body.setOpaque(false);
        _body.add(bar, BorderLayout.NORTH);
        add(_body, BorderLayout.CENTER);

        // Never taller than the usable screen; the card grid scrolls when
        // it does not fit.
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getMaximumWindowBounds();
        setSize(932, Math.min(780, bounds.height));
        setMinimumSize(new Dimension(480, 360));
        setLocationRelativeTo(null);
    }

    private void startUpdate() {
        _progressBar.setVisible(true);
        _progressBar.setIndeterminate(true);
        _statusLabel.setForeground(Theme.DIM_TEXT);
        _statusLabel.setText("Checking for updates");
        _updateDone = false;
        _updater = new UpdateWorker(_updateUrl, _installFolder);
        _updater.addPropertyChangeListener(this);
        _updater.execute();
    }

    /**
     * Runs once per update run, on the event thread, after the worker reaches DONE.
     */
    private void onUpdateDone() {
        _progressBar.setVisible(false);

        // Offer whatever is installed, even after a failed update. Only
        // with no game installed at all is there nothing to show.
        List<Game> games = new Install(_installFolder).getGames();

        // A failed update is logged here but still falls through to the installed games below.
        String error = _updater.getError();
        if (error != null) {
            printMessage("Update failed: " + error);
        }
        if (games.isEmpty()) {
            _statusLabel.setText(" ");
            showNothingInstalled(error);
            return;
        }

        // The checks run in order, so being offline wins over an error, and an error wins over the
        // count of updated games.
        if (_updater.isOffline()) {
            setNote("Couldn't reach the update server, so these are the games already installed.", true);
        } else if (error != null) {
            setNote("The update stopped part way (" + error + "). These games are ready to play.", true);
        } else if (_updater.getUpdatedCount() > 0) {
            setNote("Everything is up to date. Pick a game.", false);
        } else {
            setNote("Pick a game.", false);
        }
        // The note is set before the cards so it already describes them when they appear.
        showGames(games);

        String launcher = _updater.getLatestLauncher();
        // Replaces the note above and turns the status line into a link; a null or unparsable
        // version offers nothing.
        if (launcher != null && isNewerLauncher(launcher)) {
            setNote("A newer launcher is out: " + launcher + ". Click here to download it.", true);
            offerDownloadPage();
        }
    }

    /**
     * The status line doubling as a link to the download page.
     */
    private void offerDownloadPage() {
        // The hand cursor shows that the status line can now be clicked.
        _statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        _statusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // A failure to open the browser is only logged, so the launcher keeps running.
                    Desktop.getDesktop().browse(new URI(DOWNLOAD_URL));
                } catch (Exception e2) {
                    printMessage("Couldn't open " + DOWNLOAD_URL + ": " + e2);
                }
            }
        });
    }

    /**
     * Whether the update server is advertising a launcher newer than the one
     * running. A dev build is never offered an update.
     */
    static boolean isNewerLauncher(String latest) {
        // Any version ending in -dev, such as the 2.0-dev fallback, is never offered an update.
        if (VERSION.endsWith("-dev")) {
            return false;
        }
        int[] current = parseVersion(VERSION);
        int[] offered = parseVersion(latest);
        // Either version failing to parse means no offer rather than an exception.
        if (current == null || offered == null) {
            return false;
        }
        // Only major and then minor are compared: current 2.4 and offered 2.10 gives true, current
        // 2.9 and offered 3.0 gives true, and offered 2.4.7 against 2.4 gives false.
        if (offered[0] != current[0]) {
            return offered[0] > current[0];
        }
        return offered[1] > current[1];
    }

    /**
     * Returns {major, minor} with a missing minor read as 0: "2.10.3" gives {2, 10} and "3" gives
     * {3, 0}. Text such as "2.x", or a blank string, makes parseInt throw, which returns null.
     */
    private static int[] parseVersion(String version) {
        try {
            String[] parts = version.trim().split("\\.");
            return new int[] {
                Integer.parseInt(parts[0]),
                parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Called from static initialisers, so it cannot rely on any instance state. A missing
     * resource, a missing key, a blank value or a read error all return the fallback.
     */
    private static String buildProperty(String key, String fallback) {
        // try-with-resources: loading a Properties from a stream does not
        // close it.
        try (InputStream stream = Launcher.class.getResourceAsStream("build.properties")) {
            if (stream != null) {
                Properties props = new Properties();
                props.load(stream);
                String value = props.getProperty(key, "").trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        } catch (IOException e) { /* fall through to the fallback */ }
        return fallback;
    }

    /**
     * Emphasised notes use the accent colour, and plain ones the dim text colour.
     */
    private void setNote(String text, boolean emphasise) {
        _statusLabel.setText(text);
        _statusLabel.setForeground(emphasise ? Theme.ACCENT_TEXT : Theme.DIM_TEXT);
    }

    /**
     * Lays the games out in card grids, main games and bonus worlds apart.
     * The list scrolls vertically when it does not fit the window.
     */
    private void showGames(List<Game> games) {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(6, 24, 24, 24));

        // Splits the list in one pass and keeps each game's order within its group.
        List<Game> main = new ArrayList<>();
        List<Game> bonus = new ArrayList<>();
        for (Game game : games) {
            (game.isBonus() ? bonus : main).add(game);
        }
        if (!main.isEmpty()) {
            content.add(section("Games"));
            content.add(grid(main));
        }
        if (!bonus.isEmpty()) {
            // The spacer is added only when a Games section sits above the bonus section.
            if (!main.isEmpty()) {
                content.add(Box.createVerticalStrut(10));
            }
            content.add(section("Bonus worlds"));
            content.add(grid(bonus));
        }

        // Horizontal scrolling is off, so the grid keeps its width and long lists scroll only
        // vertically.
        JScrollPane scroller = new JScrollPane(content,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        // A wheel step moves the list 24 pixels instead of the default single pixel.
        scroller.getVerticalScrollBar().setUnitIncrement(24);
        scroller.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        scroller.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        scroller.getVerticalScrollBar().setOpaque(false);

        // Fills the body's centre below the progress bar, and revalidate makes the layout take in
        // the newly added scroller.
        _body.add(scroller, BorderLayout.CENTER);
        _body.revalidate();
        _body.repaint();
        if (_firstButton != null) {
            _firstButton.requestFocusInWindow();
        }
    }

    private JComponent section(String title) {
        JLabel label = label(title.toUpperCase(), Theme.SECTION_FONT, Theme.DIM_TEXT);
        label.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 0));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        row.add(label);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the maximum height at the preferred height stops the vertical BoxLayout from
        // stretching the heading row into spare space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /**
     * A left-aligned grid whose lines never stretch beyond their cards,
     * however wide the window.
     */
    private JComponent grid(List<Game> games) {
        JPanel grid = new JPanel(new GridLayout(0, COLUMNS, GAP, GAP));
        grid.setOpaque(false);
        for (Game game : games) {
            // Each card's action captures its own game, so a click launches that game.
            GameButton button = new GameButton(game, new Runnable() {
                @Override
                public void run() {
                    play(game);
                }
            });
            if (_firstButton == null) {
                _firstButton = button;
            }
            grid.add(button);
        }
        // A left-aligned one-row wrapper keeps each line the width of its
        // cards instead of the width of the window.
        JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        line.setOpaque(false);
        line.add(grid);
        line.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Same height cap as in section, so extra window height does not spread the grids apart.
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, grid.getPreferredSize().height));
        return line;
    }

    /**
     * Shown only when no game is installed; an error text, if any, is added below the advice.
     */
    private void showNothingInstalled(String error) {
        JPanel message = new JPanel();
        message.setLayout(new BoxLayout(message, BoxLayout.Y_AXIS));
        message.setOpaque(false);
        message.setBorder(BorderFactory.createEmptyBorder(40, 24, 24, 24));

        JLabel title = label("No games are installed yet", Theme.HEADER_FONT, Theme.TEXT);
        JLabel detail = label("<html>The launcher couldn't download the games, so there is nothing "
            + "to play yet. Check your internet connection and try again.<br><br>"
            + (error != null ? "What went wrong: " + escape(error) : "") + "</html>",
            Theme.STATUS_FONT, Theme.ERROR_TEXT);
        detail.setBorder(BorderFactory.createEmptyBorder(12, 0, 18, 0));

        JButton retry = new JButton("Try again");
        retry.setFont(Theme.TITLE_FONT);
        retry.setFocusPainted(false);
        retry.setBackground(Theme.ACCENT);
        retry.setForeground(Theme.HEADER);
        retry.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
        retry.addActionListener(e -> {
            // The message is removed before startUpdate so a later onUpdateDone can put the games
            // or a new message in the same centre slot.
            _body.remove(message);
            _body.revalidate();
            _body.repaint();
            startUpdate();
        });

        for (JComponent item : new JComponent[] { title, detail, retry }) {
            item.setAlignmentX(Component.LEFT_ALIGNMENT);
            message.add(item);
        }
        _body.add(message, BorderLayout.CENTER);
        _body.revalidate();
        _body.repaint();
    }

    private static JLabel label(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    private static String escape(String text) {
        // "&" must be replaced first, or the "&" of "&lt;" and "&gt;" would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void printMessage(String message) {
        // Goes to the launcher's stdout and, via Log, to launcher.log.
        System.out.println(message);
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, NAME, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * On success the launcher exits at once with status 0 and leaves the game running on its own.
     */
    private void play(Game game) {
        if (_launching) {
            return;
        }
        _launching = true;
        try {
            launchGame(game);
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
            showError(game.getTitle() + " couldn't be started.\n\n" + e.getMessage());
            // Cleared only on failure, so after the error dialog the user can pick again.
            _launching = false;
        }
    }

    private void launchGame(Game game) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        // The child's command line is: java, options, the bin wildcard classpath, GAME_CLASS, the
        // world argument, then every argument the launcher itself was given.
        command.add("-Djava.awt.headless=true");
        if (OsUtil.isMacOsX()) {
            // macOS-only JVM options: run main on the first thread and set the dock name to the
            // game's title.
            command.add("-XstartOnFirstThread");
            command.add("-Xdock:name=" + game.getTitle());
        }
        command.add("-cp");
        command.add("bin" + File.separator + "*");
        command.add(GAME_CLASS);
        // Relative path as well, so the game looks for worlds/<id> inside the install folder.
        command.add("--world=worlds/" + game.getId());
        command.addAll(Arrays.asList(_gameArgs));
        printMessage("Launching Game: " + String.join(" ", command));

        // The game's output goes to game.log in the install folder rather
        // than to the launcher's console.
        File log = new File(_installFolder, "game.log");
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(_installFolder);
        pb.redirectErrorStream(true);
        // Redirecting to a file replaces game.log on every launch. With stderr merged, both
        // streams end up in it.
        pb.redirectOutput(log);
        // The process is not waited on; play exits the launcher right after this returns.
        pb.start();
    }

    /**
     * The java the launcher itself is running, as an absolute path.
     * {@code javaw} is preferred on Windows so no console window opens.
     */
    private static String javaExecutable() {
        File bin = new File(System.getProperty("java.home"), "bin");
        // A missing javaw.exe falls back to java.exe in the same bin folder.
        if (OsUtil.isWindows()) {
            File javaw = new File(bin, "javaw.exe");
            if (javaw.isFile()) {
                return javaw.getPath();
            }
            return new File(bin, "java.exe").getPath();
        }
        return new File(bin, "java").getPath();
    }

    private static BufferedImage loadImage(String name) {
        // A missing resource gives a null stream and so a null image; a read error also gives
        // null, so callers skip the image.
        try (InputStream stream = Launcher.class.getResourceAsStream(name)) {
            return stream != null ? ImageIO.read(stream) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static List<Image> loadIcons() {
        List<Image> icons = new ArrayList<>();
        // Sizes with no bundled file are left out, so the list can be empty.
        for (int size : new int[] { 16, 32, 48, 64, 128, 256 }) {
            BufferedImage icon = loadImage("icon-" + size + ".png");
            if (icon != null) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /**
     * Draws an image scaled with bicubic interpolation.
     */
    private static final class ImageView extends JComponent {

        private static final long serialVersionUID = 1L;

        private final BufferedImage _image;

        // In fit mode the image keeps its aspect ratio, fits within the
        // component and is centred vertically; otherwise it is stretched to
        // the component's size.
        private final boolean _fit;

        /**
         * The preferred width keeps the image's proportions at the given height: a 400 by 120
         * image at height 60 asks for 200 by 60. Fit mode also allows a zero minimum size so the
         * layout may squeeze it.
         */
        ImageView(BufferedImage image, int height, boolean fit) {
            _image = image;
            _fit = fit;
            setPreferredSize(new Dimension(image.getWidth() * height / image.getHeight(), height));
            if (fit) {
                setMinimumSize(new Dimension(0, 0));
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (_fit) {
                // Fit mode, 400 by 120 image in a 300 by 60 box: w = min(300, 60*400/120) = 200, h
                // = 60, y = 0. In a 150 by 60 box: w = 150, h = 45, y = (60-45)/2 = 7.
                int w = Math.min(getWidth(), getHeight() * _image.getWidth() / _image.getHeight());
                int h = w * _image.getHeight() / _image.getWidth();
                g2.drawImage(_image, 0, (getHeight() - h) / 2, w, h, null);
            } else {
                g2.drawImage(_image, 0, 0, getWidth(), getHeight(), null);
            }
            // Only the copy made by create is disposed, so the hints never reach the caller's
            // Graphics.
            g2.dispose();
        }
    }

    /**
     * Thin, dark scrollbars for the game list: no arrow buttons, no track,
     * just a rounded thumb.
     */
    private static final class DarkScrollBarUI extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return noButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return noButton();
        }

        /**
         * Empty, so nothing is drawn behind the thumb and the transparent bar shows the
         * background.
         */
        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Theme.SCROLL_THUMB);
            // Inset by 2 pixels on each side, so in the 10-pixel bar the thumb is 6 pixels wide.
            g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6);
            g2.dispose();
        }

        private static JButton noButton() {
            JButton button = new JButton();
            // Zero-size arrow buttons leave the whole bar to the thumb.
            button.setPreferredSize(new Dimension(0, 0));
            return button;
        }
    }

    public static final class OsUtil {
        /**
         * Lower-cased os.name, read on first use and cached after that.
         */
        private static String _osName = null;

        public static String getOsName() {
            if (_osName == null) {
                _osName = System.getProperty("os.name").toLowerCase();
            }
            return _osName;
        }
        public static boolean isWindows() {
            return getOsName().indexOf("windows") != -1;
        }
        public static boolean isMacOsX() {
            // A prefix match, which covers names such as "mac os x".
            return getOsName().startsWith("mac");
        }
        public static boolean isLinux() {
            return getOsName().indexOf("linux") != -1;
        }
    }
}
