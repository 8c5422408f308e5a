/*
 * Builds the Swing part of a themed question shown under the painted title: an explanation, an
 * optional file list and one or two answer buttons. Its bounds come from the painter's logical
 * layout, so it lines up with the painted title. Compact mode, chosen when there are files or only
 * an acknowledgement, lifts the panel to the compact title baseline. A single button reports true;
 * with an accept label, that button reports true and the second one reports false. The second
 * button is also what defaultButton returns.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Themed prompt panel with an explanation, an optional file list and answer buttons.
 */
final class EarlyLoadingPromptPanel extends JPanel {
	private static final int SIDE = 36;
	/**
	 * 480 - 72 = 408 logical pixels of usable width.
	 */
	private static final int WIDTH = EarlyLoadingPainter.WIDTH - 2 * SIDE;
	final String title;
	final boolean compact;
	private final JButton defaultButton;

	EarlyLoadingPromptPanel(String title, String detail, List<String> items, String accept,
			Consumer<Boolean> answer) {
		super(new BorderLayout(0, 9));
		this.title = title;
		// Compact when there is a file list or no accept label, that is, an acknowledgement-only
		// prompt.
		compact = !items.isEmpty() || accept == null;
		// Ten pixels below the title baseline: 159 in compact mode and 231 otherwise.
		int top = EarlyLoadingPainter.titleBaseline(compact) + 10;
		// The height leaves a 24 px bottom margin: 167 in compact mode, 95 otherwise.
		setBounds(SIDE, top, WIDTH, EarlyLoadingPainter.HEIGHT - top - 24);
		setOpaque(false);
		getAccessibleContext().setAccessibleName(title);
		getAccessibleContext().setAccessibleDescription(detail);

		// A single line needs no line breaks and must fit in 400 px measured with the painter's
		// detail font.
		boolean singleLine = !detail.contains("\n") && !detail.contains("\r")
				&& getFontMetrics(EarlyLoadingPainter.DETAIL).stringWidth(detail) <= WIDTH - 8;
		if (singleLine) {
			JLabel explanation = new JLabel(detail, SwingConstants.CENTER);
			// This client property stops Swing from rendering a detail that starts with an html
			// tag as markup, so it shows as plain text.
			explanation.putClientProperty("html.disable", Boolean.TRUE);
			explanation.setFont(EarlyLoadingPainter.DETAIL);
			explanation.setForeground(EarlyLoadingPainter.MUTED);
			// With no file list, the explanation takes the centre and fills the space above the
			// buttons.
			add(explanation, items.isEmpty() ? BorderLayout.CENTER : BorderLayout.NORTH);
		} else {
			// Long or multi-line explanations go into a scrollable text area.
			JScrollPane explanation = scrollText(detail, title, false);
			if (!items.isEmpty()) {
				// The height is pinned to 37 px so the file list in CENTER gets the remaining
				// height.
				explanation.setPreferredSize(new Dimension(WIDTH, 37));
			}
			add(explanation, items.isEmpty() ? BorderLayout.CENTER : BorderLayout.NORTH);
		}
		if (!items.isEmpty()) {
			// One file per line in a titled, unwrapped, monospaced area; long paths scroll
			// sideways.
			add(scrollText(String.join("\n", items), "Érintett fájlok", true),
					BorderLayout.CENTER);
		}

		var buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		buttons.setOpaque(false);
		// Accept is true whichever label is shown.
		JButton primary = button(accept == null ? "Rendben" : accept, true,
				() -> answer.accept(true));
		buttons.add(primary);
		// With no accept label, this lone acknowledgement button becomes the default. Otherwise
		// the cancel button is the default.
		if (accept == null) {
			defaultButton = primary;
		} else {
			defaultButton = button("Mégse", false, () -> answer.accept(false));
			buttons.add(defaultButton);
		}
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Exposed so the owning window can choose which button gets focus or the default action; the
	 * field is never null.
	 */
	JButton defaultButton() {
		return defaultButton;
	}

	private static JScrollPane scrollText(String value, String name, boolean files) {
		var text = new JTextArea(value);
		text.setEditable(false);
		text.setFont(files ? new Font(Font.MONOSPACED, Font.PLAIN, 12)
				: EarlyLoadingPainter.DETAIL);
		text.setForeground(files ? EarlyLoadingPainter.TEXT : EarlyLoadingPainter.MUTED);
		text.setBackground(files ? EarlyLoadingPainter.TRACK : EarlyLoadingPainter.BACKGROUND);
		text.setSelectedTextColor(EarlyLoadingPainter.BACKGROUND);
		text.setSelectionColor(EarlyLoadingPainter.AMBER);
		text.setMargin(new Insets(4, 7, 4, 7));
		// Explanations wrap at word boundaries; file lists never wrap, so each entry stays on one
		// line.
		text.setLineWrap(!files);
		text.setWrapStyleWord(!files);
		// Moves the caret to the start so the scroll pane shows the top of the text first.
		text.setCaretPosition(0);
		text.getAccessibleContext().setAccessibleName(name);
		var scroll = new JScrollPane(text);
		scroll.setBorder(files ? BorderFactory.createLineBorder(EarlyLoadingPainter.BORDER)
				: BorderFactory.createEmptyBorder());
		// Matching the viewport colour hides the area below text that is shorter than the view.
		scroll.getViewport().setBackground(text.getBackground());
		styleScrollBar(scroll.getVerticalScrollBar());
		styleScrollBar(scroll.getHorizontalScrollBar());
		return scroll;
	}

	private static void styleScrollBar(JScrollBar bar) {
		bar.setUI(new BasicScrollBarUI() {
			@Override
			protected void configureScrollBarColors() {
				trackColor = EarlyLoadingPainter.TRACK;
				thumbColor = EarlyLoadingPainter.BORDER;
				// Setting the shadows and highlight to the thumb colour gives a flat thumb without
				// bevels.
				thumbDarkShadowColor = thumbColor;
				thumbLightShadowColor = thumbColor;
				thumbHighlightColor = thumbColor;
			}

			@Override
			protected JButton createDecreaseButton(int direction) {
				return arrow(direction);
			}

			@Override
			protected JButton createIncreaseButton(int direction) {
				return arrow(direction);
			}

			// Arrow buttons painted in the track colour with a muted arrow, so they blend into the
			// track.
			private JButton arrow(int direction) {
				return new BasicArrowButton(direction,
						EarlyLoadingPainter.TRACK, EarlyLoadingPainter.TRACK,
						EarlyLoadingPainter.MUTED, EarlyLoadingPainter.TRACK);
			}
		});
	}

	private static JButton button(String label, boolean primary, Runnable clicked) {
		var button = new JButton(label);
		// The basic UI keeps the custom colours and border instead of the look-and-feel's.
		button.setUI(new BasicButtonUI());
		button.setFont(EarlyLoadingPainter.DETAIL.deriveFont(Font.BOLD));
		Color outline = primary ? EarlyLoadingPainter.AMBER : EarlyLoadingPainter.BORDER;
		button.setBorder(BorderFactory.createLineBorder(outline));
		button.setBackground(primary ? EarlyLoadingPainter.AMBER : EarlyLoadingPainter.TRACK);
		button.setForeground(primary ? EarlyLoadingPainter.BACKGROUND : EarlyLoadingPainter.TEXT);
		// A fixed 114x32 size keeps both buttons the same width whatever their labels.
		button.setPreferredSize(new Dimension(114, 32));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.addActionListener(event -> clicked.run());
		// While focused, the border becomes a 2 px light line; on focus loss the original outline
		// colour returns.
		button.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				button.setBorder(BorderFactory.createLineBorder(EarlyLoadingPainter.TEXT, 2));
			}

			@Override
			public void focusLost(FocusEvent event) {
				button.setBorder(BorderFactory.createLineBorder(outline));
			}
		});
		return button;
	}
}
