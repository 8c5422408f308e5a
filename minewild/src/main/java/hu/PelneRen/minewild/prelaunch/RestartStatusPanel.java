/*
 * Draws the helper's status window on a fixed 480x350 absolute layout, with painting done by
 * EarlyLoadingPainter. Status drives it through showStatus and setMinimized. A dismissible state
 * shows the close button, a scrollable copy of the detail and an OK button. A non-dismissible
 * state hides them and repaints every 100 ms while showing and not minimized.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicButtonUI;

final class RestartStatusPanel extends JPanel {
	static final String WAITING_TITLE = "Várakozás a profil indulására";
	static final String WAITING_DETAIL = "A modok elkészültek. A játék indítása folyamatban…";

	private final JButton minimize;
	private final JButton close;
	private final JButton ok = new JButton("Rendben");
	private final JTextArea message = new JTextArea();
	private final JScrollPane scroll = new JScrollPane(message);
	/**
	 * Repaints only; refreshAnimation alone decides when it runs.
	 */
	private final Timer animation = new Timer(100, event -> repaint());
	/**
	 * The elapsed time since construction goes into each snapshot and drives the painted
	 * animation.
	 */
	private final long opened = System.nanoTime();
	private String title = "";
	private String detail = "";
	private boolean dismissible;
	private boolean minimized;

	RestartStatusPanel(Runnable dismiss, Runnable minimizeAction) {
		// Child bounds below are fixed pixels that assume this 480 px width.
		setLayout(null);
		setPreferredSize(new Dimension(EarlyLoadingPainter.WIDTH, EarlyLoadingPainter.HEIGHT));
		setBackground(EarlyLoadingPainter.BACKGROUND);

		minimize = headerButton("Kis méret", 403, minimizeAction);
		// At x 438 and 35 px wide, close ends at 473, near the right edge, with minimize just to
		// its left.
		close = headerButton("Bezárás", 438, dismiss);

		message.setEditable(false);
		message.setFont(EarlyLoadingPainter.DETAIL);
		message.setForeground(EarlyLoadingPainter.MUTED);
		message.setBackground(EarlyLoadingPainter.BACKGROUND);
		message.setBorder(null);
		message.setMargin(new Insets(0, 0, 0, 0));
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		scroll.setBorder(null);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getViewport().setBackground(EarlyLoadingPainter.BACKGROUND);
		add(scroll);

		ok.setFont(EarlyLoadingPainter.DETAIL.deriveFont(Font.BOLD));
		ok.setUI(new BasicButtonUI());
		ok.setBackground(EarlyLoadingPainter.AMBER);
		ok.setForeground(EarlyLoadingPainter.BACKGROUND);
		ok.setBorder(BorderFactory.createLineBorder(EarlyLoadingPainter.BORDER));
		ok.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// (480 - 108) / 2 = 186 centres the OK button.
		ok.setBounds(186, 295, 108, 30);
		ok.addActionListener(event -> dismiss.run());
		add(ok);

		// Starts or stops the timer whenever the panel becomes shown or hidden.
		addHierarchyListener(event -> {
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) refreshAnimation();
		});
	}

	private JButton headerButton(String name, int x, Runnable action) {
		JButton button = new JButton();
		button.setToolTipText(name);
		button.getAccessibleContext().setAccessibleName(name);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setBounds(x, 7, 35, 34);
		button.addActionListener(event -> action.run());
		// Rollover changes trigger a repaint, because paintComponent draws the hover state from
		// the button models.
		button.getModel().addChangeListener(event -> repaint());
		add(button);
		return button;
	}

	void showStatus(String title, String detail, boolean dismissible) {
		this.title = title;
		this.detail = detail;
		this.dismissible = dismissible;
		close.setVisible(dismissible);
		scroll.setVisible(dismissible);
		ok.setVisible(dismissible);
		if (dismissible) {
			message.setText(detail);
			message.setCaretPosition(0);
			message.getAccessibleContext().setAccessibleName(title);
			// The text width plus 2, capped at 410, is centred. A 200 px detail gives width 202 at
			// x 139; longer text wraps inside 410 px and scrolls vertically in the 51 px height.
			int width = Math.min(410, message.getFontMetrics(message.getFont()).stringWidth(detail) + 2);
			scroll.setBounds((EarlyLoadingPainter.WIDTH - width) / 2, 232, width, 51);
		}
		getAccessibleContext().setAccessibleName(title);
		getAccessibleContext().setAccessibleDescription(detail);
		refreshAnimation();
		repaint();
	}

	void setMinimized(boolean minimized) {
		this.minimized = minimized;
		refreshAnimation();
	}

	private void refreshAnimation() {
		// Animation runs only for non-dismissible states.
		if (isShowing() && !minimized && !dismissible) animation.start();
		else animation.stop();
	}

	@Override protected void paintComponent(Graphics graphics) {
		long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - opened);
		// A snapshot is rebuilt from the current fields on every paint.
		var snapshot = new EarlyLoadingWindow.Snapshot(title, detail, 0, 0, elapsed, true);
		EarlyLoadingPainter.paint((Graphics2D) graphics, snapshot, getWidth(), getHeight(),
				close.getModel().isRollover(), minimize.getModel().isRollover(),
				dismissible, !dismissible);
	}
}
