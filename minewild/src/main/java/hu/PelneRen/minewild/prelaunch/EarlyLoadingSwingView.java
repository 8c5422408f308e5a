/*
 * Implements the loading window as a borderless, always-on-top 480×350 frame whose Surface
 * delegates painting to EarlyLoadingPainter. It draws either progress from the snapshot supplier
 * or a question overlay. A 100 ms Swing timer repaints progress only while the window is not
 * minimized and no question is open. A window state listener together with show, prompt and
 * finishPrompt keeps that timer rule. prompt adds an EarlyLoadingPromptPanel, and its callback
 * removes the panel and completes the future. dispose is idempotent and answers any open question
 * with false before closing the frame.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Keret nélküli, lekerekített Swing betöltőablak, kérdés megjelenítésére is képes. */
final class EarlyLoadingSwingView implements EarlyLoadingWindow.View {
    private static final System.Logger LOGGER = System.getLogger("MinewildEarlyLoading");
    /**
     * Runs the task at once on the event thread, otherwise queues it there. A headless environment
     * throws.
     */
    static void execute(Runnable task) {
        if (GraphicsEnvironment.isHeadless())
            throw new IllegalStateException("Fej nélküli Java-környezet.");
        if (SwingUtilities.isEventDispatchThread()) task.run();
        else SwingUtilities.invokeLater(task);
    }

    private final JFrame window;
    private final Timer timer;
    private final Surface surface;
    /**
     * Non-null exactly while a prompt panel is on the surface, and at most one exists at a time.
     */
    private CompletableFuture<Boolean> pending;
    private final AtomicBoolean disposed = new AtomicBoolean();

    EarlyLoadingSwingView(Supplier<EarlyLoadingWindow.Snapshot> snapshots, Runnable closeAction,
            Runnable failed) {
        JFrame created = new JFrame("MINEWILD");
        // Declared outside the try so the catch block can stop a timer that was already created.
        Timer animation = null;
        try {
            this.window = created;
            created.setUndecorated(true);
            created.setAutoRequestFocus(false);
            created.setAlwaysOnTop(true);
            created.setType(Window.Type.NORMAL);
            created.setIconImages(EarlyLoadingPainter.loadWindowIcons());
            // Close requests do not close the frame. The window listener below routes them to
            // closeAction.
            created.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            created.setBackground(EarlyLoadingPainter.BACKGROUND);
            created.setSize(EarlyLoadingPainter.WIDTH, EarlyLoadingPainter.HEIGHT);
            created.setResizable(false);
            created.setLocationRelativeTo(null);

            surface = new Surface(snapshots, closeAction, failed, created);
            created.setContentPane(surface);
            created.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent event) { closeAction.run(); }
            });
            // Esc anywhere in the focused window runs closeAction, the same as the × button.
            surface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
            surface.getActionMap().put("close", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) { closeAction.run(); }
            });
            // The rounded shape uses the frame's 480×350 size with 20-pixel corner arcs. Where
            // shaped windows are unsupported the frame stays rectangular.
            try { created.setShape(new RoundRectangle2D.Double(0, 0, EarlyLoadingPainter.WIDTH, EarlyLoadingPainter.HEIGHT, 20, 20)); }
            catch (UnsupportedOperationException ignored) {
                // lekerekítés nélkül is használható
            }

            // A repaint failure is logged and reported through failed instead of being thrown on
            // the event thread.
            animation = new Timer(100, event -> {
                try { surface.repaint(); } catch (Throwable failure) {
                    LOGGER.log(System.Logger.Level.WARNING,
                            "Az előzetes ablak frissítése sikertelen.", failure);
                    failed.run();
                }
            });
            animation.setCoalesce(true);
            Timer refreshTimer = animation;
            // Restoring the window restarts the timer only when it is not disposed and shows no
            // question. Every other state change, minimizing included, stops it.
            created.addWindowStateListener(event -> {
                if (!disposed.get() && pending == null
                        && (event.getNewState() & Frame.ICONIFIED) == 0) refreshTimer.start();
                else refreshTimer.stop();
            });
            this.timer = animation;
        } catch (Throwable failure) {
            try { if (animation != null) animation.stop(); }
            finally { created.dispose(); }
            throw failure;
        }
    }

    @Override public void show() {
        if (disposed.get()) return;
        window.setVisible(true);
        // Skips the timer when the frame is minimized. The state listener starts it on restore.
        if (!disposed.get() && (window.getExtendedState() & Frame.ICONIFIED) == 0) timer.start();
    }

    @Override public CompletableFuture<Boolean> prompt(String title, String detail,
            List<String> items, String accept) {
        // Answers false at once when disposed, not showing, or already asking, so callers never
        // wait on a question nobody can see.
        if (disposed.get() || !window.isShowing() || pending != null) return CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> question = new CompletableFuture<>();
        EarlyLoadingPromptPanel panel = new EarlyLoadingPromptPanel(title, detail, items, accept,
                accepted -> finishPrompt(question, accepted));
        pending = question;
        // The timer stops while the panel is shown, because paintComponent draws the prompt then,
        // not progress.
        timer.stop();
        surface.prompt = panel;
        surface.add(panel);
        surface.revalidate();
        surface.repaint();
        window.getRootPane().setDefaultButton(panel.defaultButton());
        // Clears only the iconified bit, so a minimized window comes back with its other state
        // kept. Focus then goes to the default button, so Enter accepts.
        if ((window.getExtendedState() & Frame.ICONIFIED) != 0)
            window.setExtendedState(window.getExtendedState() & ~Frame.ICONIFIED);
        window.toFront();
        window.requestFocus();
        panel.defaultButton().requestFocusInWindow();
        return question;
    }

    private void finishPrompt(CompletableFuture<Boolean> question, boolean accepted) {
        // Ignores a stale or repeated callback whose question is no longer pending.
        if (pending != question) return;
        pending = null;
        window.getRootPane().setDefaultButton(null);
        surface.remove(surface.prompt);
        surface.prompt = null;
        surface.revalidate();
        surface.repaint();
        if (!disposed.get() && (window.getExtendedState() & Frame.ICONIFIED) == 0) timer.start();
        // The future completes last, after the panel is gone and the timer has restarted.
        question.complete(accepted);
    }

    @Override public void dispose() {
        if (!disposed.compareAndSet(false, true)) return;
        // Nested finally blocks make sure the frame is disposed even if stopping the timer or
        // closing the question throws.
        try { timer.stop(); }
        finally { try { if (pending != null) finishPrompt(pending, false); }
            finally { window.dispose(); } }
    }

    private static final class Surface extends JComponent {
        private final Supplier<EarlyLoadingWindow.Snapshot> snapshots;
        private final Runnable failed;
        private EarlyLoadingPromptPanel prompt;
        /**
         * Set by mouse movement and passed to the painter so it can highlight the hovered button.
         */
        private boolean closeHovered, minimizeHovered;

        private Surface(Supplier<EarlyLoadingWindow.Snapshot> snapshots,
                Runnable closeAction, Runnable failed, JFrame owner) {
            this.snapshots = snapshots;
            this.failed = failed;
            setOpaque(true);
            setBackground(EarlyLoadingPainter.BACKGROUND);
            setToolTipText("A – gomb tálcára teszi, az × vagy az Esc megszakítja az előkészítést.");
            MouseAdapter mouse = new MouseAdapter() {
                private Point dragOrigin;
                @Override public void mouseMoved(MouseEvent event) {
                    closeHovered = overClose(event);
                    minimizeHovered = overMinimize(event);
                    repaint();
                }
                @Override public void mouseExited(MouseEvent event) {
                    closeHovered = false; minimizeHovered = false; repaint();
                }
                // A left press on × cancels and one on – minimizes. Anywhere else it starts a drag
                // from that point.
                @Override public void mousePressed(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) return;
                    dragOrigin = null;
                    if (overClose(event)) closeAction.run();
                    else if (overMinimize(event))
                        owner.setExtendedState(owner.getExtendedState() | Frame.ICONIFIED);
                    else dragOrigin = event.getPoint();
                }
                // Keeps the pressed point under the cursor. With a press at (100,20) and the
                // cursor at screen (600,400), the frame moves to (500,380).
                @Override public void mouseDragged(MouseEvent event) {
                    if (dragOrigin != null) owner.setLocation(
                            event.getXOnScreen() - dragOrigin.x, event.getYOnScreen() - dragOrigin.y);
                }
                @Override public void mouseReleased(MouseEvent event) { dragOrigin = null; }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * The rightmost 42 pixels between y 7 and 41. At width 480 that is x from 438 up.
         */
        private boolean overClose(MouseEvent event) {
            return event.getX() >= getWidth() - 42 && event.getY() >= 7 && event.getY() <= 41;
        }

        /**
         * The 35 pixels just left of the close area. At width 480 that is x from 403 to 437.
         */
        private boolean overMinimize(MouseEvent event) {
            return event.getX() >= getWidth() - 77 && event.getX() < getWidth() - 42
                    && event.getY() >= 7 && event.getY() <= 41;
        }

        @Override public String getToolTipText(MouseEvent event) {
            if (overMinimize(event)) return "Kis méret – a játék indítása folytatódik";
            if (overClose(event)) return "Előkészítés megszakítása";
            return super.getToolTipText(event);
        }

        /**
         * A painting failure is logged and reported through failed rather than thrown.
         */
        @Override protected void paintComponent(Graphics graphics) {
            try {
                if (prompt == null) EarlyLoadingPainter.paint((Graphics2D) graphics,
                        snapshots.get(), getWidth(), getHeight(), closeHovered, minimizeHovered);
                else EarlyLoadingPainter.paintPrompt((Graphics2D) graphics, prompt.title,
                        getWidth(), getHeight(), closeHovered, minimizeHovered, prompt.compact);
            } catch (Throwable failure) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Az előzetes ablak kirajzolása sikertelen.", failure);
                failed.run();
            }
        }
    }
}
