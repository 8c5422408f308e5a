/*
 * Draws the early loading window with Java2D in a fixed 480x350 logical layout and scales it to
 * any target size. The layout holds a title bar with minimize and close glyphs, a logo or a text
 * fallback, a centred title, and optionally a detail line, a progress bar and footer counters. The
 * overloads narrow to one private paint, which works on its own Graphics2D copy. titleBaseline is
 * shared with the prompt panel so Swing controls can line up below the painted title. Images load
 * from the classpath, and a load failure only logs a warning and falls back.
 */
package hu.PelneRen.minewild.prelaunch;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Paints the early loading window and loads its images.
 */
final class EarlyLoadingPainter {
	/**
	 * Logical canvas size; every coordinate below is in this space, and the prompt panel derives
	 * its bounds from it.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 350;
	private static final int LOGO_SIZE = 160;
	private static final int COMPACT_LOGO_SIZE = 88;
	static final Color BACKGROUND = new Color(0x111114);
	static final Color BORDER = new Color(0x72655b);
	static final Color TRACK = new Color(0x2d2723);
	static final Color AMBER = new Color(0xc67c12);
	static final Color TEXT = new Color(0xf1eae1);
	static final Color MUTED = new Color(0xa79f97);
	private static final Font TITLE = new Font("Segoe UI", Font.BOLD, 18);
	static final Font DETAIL = new Font("Segoe UI", Font.PLAIN, 12);
	private static final Font SMALL = new Font("Segoe UI", Font.PLAIN, 11);
	private static final System.Logger LOGGER = System.getLogger("MinewildEarlyLoading");
	static final String ICON_RESOURCE = "/assets/minewild/icon.png";
	static final String LOGO_RESOURCE = "/assets/minewild/textures/gui/restart_logo.png";
	/**
	 * Loaded once during class initialisation and already scaled to LOGO_SIZE; null when loading
	 * fails, which switches paint to the text fallback.
	 */
	private static final BufferedImage LOGO = loadLogo();

	private EarlyLoadingPainter() {
	}

	/**
	 * Renders the loader into a new image of the given size.
	 */
	static BufferedImage renderPreview(EarlyLoadingWindow.Snapshot snapshot, int width, int height) {
		// ARGB keeps the rounded corners' antialiased edges translucent instead of blending them
		// onto an opaque colour.
		var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try {
			// The two-flag overload is used, so the preview gets the close glyph and the progress
			// section, but neither button is hovered.
			paint(graphics, snapshot, width, height, false, false);
		} finally {
			graphics.dispose();
		}
		return image;
	}

	/**
	 * Draws the loader with the close button enabled and the progress shown.
	 */
	static void paint(Graphics2D target, EarlyLoadingWindow.Snapshot snapshot, int width, int height,
			boolean closeHovered, boolean minimizeHovered) {
		paint(target, snapshot, width, height, closeHovered, minimizeHovered, true, true);
	}

	/**
	 * Draws the loader with the full-size logo.
	 */
	static void paint(Graphics2D target, EarlyLoadingWindow.Snapshot snapshot, int width, int height,
			boolean closeHovered, boolean minimizeHovered, boolean closeEnabled, boolean showProgress) {
		// compact false selects LOGO_SIZE, so the title sits at the taller baseline.
		paint(target, snapshot, width, height, closeHovered, minimizeHovered, closeEnabled, showProgress, false);
	}

	/**
	 * Logo top 31 plus logo height plus 30: 221 for the full 160 logo, 149 for the compact 88
	 * logo.
	 */
	static int titleBaseline(boolean compact) {
		int logoSize = compact ? COMPACT_LOGO_SIZE : LOGO_SIZE;
		return 31 + logoSize + 30;
	}

	static void paintPrompt(Graphics2D target, String title, int width, int height,
			boolean closeHovered, boolean minimizeHovered, boolean compact) {
		// Progress is switched off below, so only the title of this snapshot is read.
		var heading = new EarlyLoadingWindow.Snapshot(title, "", 0, 0, 0L, false);
		paint(target, heading, width, height, closeHovered, minimizeHovered, true, false, compact);
	}

	private static void paint(Graphics2D target, EarlyLoadingWindow.Snapshot snapshot, int width, int height,
			boolean closeHovered, boolean minimizeHovered, boolean closeEnabled, boolean showProgress,
			boolean compact) {
		// Working on a copy keeps the scale, hints, stroke and colour from leaking into the
		// caller's context; the finally disposes it even on the early return.
		Graphics2D graphics = (Graphics2D) target.create();
		try {
			// Scale the logical 480x350 layout to the target size.
			graphics.scale(width / (double) WIDTH, height / (double) HEIGHT);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setColor(BACKGROUND);
			graphics.fillRect(0, 0, WIDTH, HEIGHT);
			// The same border hue at alpha 145 of 255, so the outline is partly translucent.
			graphics.setColor(new Color(BORDER.getRed(), BORDER.getGreen(), BORDER.getBlue(), 145));
			graphics.draw(new RoundRectangle2D.Double(0.5, 0.5, WIDTH - 1.0, HEIGHT - 1.0, 20, 20));

			graphics.setFont(SMALL);
			graphics.setColor(MUTED);
			graphics.drawString("MINEWILD", 24, 27);
			// Hover squares span x 406 to 434 and 441 to 469 in logical space; the glyphs are
			// drawn in their centres.
			if (minimizeHovered) {
				graphics.setColor(TRACK);
				graphics.fillRoundRect(406, 10, 28, 28, 10, 10);
			}
			graphics.setColor(minimizeHovered ? TEXT : MUTED);
			graphics.setStroke(new BasicStroke(1.2F));
			graphics.drawLine(416, 26, 425, 26);
			// With close disabled nothing is drawn there, not even on hover.
			if (closeEnabled) {
				if (closeHovered) {
					graphics.setColor(TRACK);
					graphics.fillRoundRect(441, 10, 28, 28, 10, 10);
				}
				graphics.setColor(closeHovered ? TEXT : MUTED);
				graphics.setStroke(new BasicStroke(1.2F));
				graphics.drawLine(451, 20, 460, 29);
				graphics.drawLine(460, 20, 451, 29);
			}

			int logoSize = compact ? COMPACT_LOGO_SIZE : LOGO_SIZE;
			if (LOGO != null) {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// The cached logo is 160 px, so compact mode scales it down again to 88 px,
				// centred at x 196.
				graphics.drawImage(LOGO, (WIDTH - logoSize) / 2, 31, logoSize, logoSize, null);
			} else {
				graphics.setFont(new Font("Segoe UI", Font.BOLD, 28));
				graphics.setColor(AMBER);
				// The fallback baseline sits mid-logo: 127 for the full size, 91 for compact.
				centered(graphics, "MINEWILD", 47 + logoSize / 2, WIDTH - 80);
			}

			graphics.setColor(TEXT);
			graphics.setFont(TITLE);
			centered(graphics, snapshot.title(), titleBaseline(compact), WIDTH - 78);
			// Without progress, the detail line, the bar and the footer are all skipped.
			if (!showProgress) {
				return;
			}

			graphics.setFont(DETAIL);
			graphics.setColor(MUTED);
			centered(graphics, snapshot.detail(), 245, WIDTH - 78);

			int x = 40;
			int y = 270;
			// 400 logical pixels; the inner track is 398 wide because of the 1 px border inset.
			int barWidth = WIDTH - 2 * x;
			graphics.setColor(BORDER);
			graphics.fillRoundRect(x, y, barWidth, 8, 8, 8);
			graphics.setColor(TRACK);
			graphics.fillRoundRect(x + 1, y + 1, barWidth - 2, 6, 6, 6);
			graphics.setColor(AMBER);
			if (snapshot.indeterminate()) {
				int segment = 76;
				// A 2.4 s cycle; cosine easing moves position from 0 to 1 and back, slowing at
				// both ends.
				double cycle = (snapshot.elapsedMillis() % 2400) / 2400.0;
				double position = (1.0 - Math.cos(cycle * Math.PI * 2.0)) / 2.0;
				// The travel is 400 - 76 - 2 = 322; at 600 ms the cycle is 0.25, the position 0.5
				// and the offset 161.
				int offset = (int) Math.round((barWidth - segment - 2) * position);
				graphics.fillRoundRect(x + 1 + offset, y + 1, segment, 6, 6, 6);
			} else if (snapshot.total() > 0) {
				// Computed in double, so a large completed does not overflow: 3 of 4 gives 298.5,
				// rounded to 299. A total of zero or less draws an empty track.
				int fill = (int) Math.round((barWidth - 2.0) * snapshot.completed() / snapshot.total());
				if (fill > 0) {
					// The min clamps completed greater than total to a full bar; a zero fill draws
					// nothing rather than a zero-width shape.
					graphics.fillRoundRect(x + 1, y + 1, Math.min(barWidth - 2, fill), 6, 6, 6);
				}
			}

			graphics.setFont(SMALL);
			graphics.setColor(MUTED);
			graphics.drawString("Eltelt idő  " + snapshot.elapsedText(), x, 309);
			String counter = snapshot.indeterminate() ? "Folyamatban…"
					: snapshot.completed() + " / " + snapshot.total();
			// Right-aligned so the counter ends 40 px from the right edge, mirroring the elapsed
			// text's left margin.
			graphics.drawString(counter, WIDTH - x - graphics.getFontMetrics().stringWidth(counter), 309);
		} finally {
			graphics.dispose();
		}
	}

	/**
	 * Null draws as empty. Text too wide loses one code point at a time (never splitting a
	 * surrogate pair) until it plus an ellipsis fits; if nothing fits, only the ellipsis is drawn.
	 */
	private static void centered(Graphics2D graphics, String text, int baseline, int maxWidth) {
		FontMetrics metrics = graphics.getFontMetrics();
		var visible = text == null ? "" : text;
		if (metrics.stringWidth(visible) > maxWidth) {
			while (!visible.isEmpty() && metrics.stringWidth(visible + "…") > maxWidth) {
				visible = visible.substring(0, visible.offsetByCodePoints(visible.length(), -1));
			}
			visible += "…";
		}
		// Centring uses the logical WIDTH because the graphics is already scaled.
		graphics.drawString(visible, (WIDTH - metrics.stringWidth(visible)) / 2, baseline);
	}

	/** Scales the window icon to the usual icon sizes. */
	static List<Image> loadWindowIcons() {
		// A missing or undecodable resource is turned into an exception so that the single catch
		// below handles it.
		try (InputStream input = EarlyLoadingPainter.class.getResourceAsStream(ICON_RESOURCE)) {
			if (input == null) {
				throw new IllegalStateException("Hiányzik a MINEWILD ablakikon.");
			}
			BufferedImage source = ImageIO.read(input);
			if (source == null) {
				throw new IllegalStateException("A MINEWILD ablakikon nem olvasható.");
			}
			var icons = new ArrayList<Image>();
			// The same source image is redrawn at each of these sizes with bicubic interpolation.
			for (int size : new int[] {16, 24, 32, 48, 64, 128}) {
				var icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = icon.createGraphics();
				try {
					graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					graphics.drawImage(source, 0, 0, size, size, null);
				} finally {
					graphics.dispose();
				}
				icons.add(icon);
			}
			return icons;
		} catch (Exception | LinkageError failure) {
			LOGGER.log(System.Logger.Level.WARNING, "Az előzetes ablak tálcaikonja nem tölthető be.", failure);
			// An empty list means no icons; callers get no null.
			return List.of();
		}
	}

	private static BufferedImage loadLogo() {
		try (InputStream input =
				EarlyLoadingPainter.class.getResourceAsStream(LOGO_RESOURCE)) {
			if (input == null) {
				throw new IllegalStateException("Hiányzik az indítási logó.");
			}
			BufferedImage original = ImageIO.read(input);
			if (original == null) {
				throw new IllegalStateException("Az indítási logó nem olvasható.");
			}
			// Pre-scaling once to the full size avoids resizing the source on every paint.
			var scaled = new BufferedImage(LOGO_SIZE, LOGO_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = scaled.createGraphics();
			try {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.drawImage(original, 0, 0, LOGO_SIZE, LOGO_SIZE, null);
			} finally {
				graphics.dispose();
			}
			return scaled;
		} catch (Exception | LinkageError failure) {
			LOGGER.log(System.Logger.Level.WARNING, "Az előzetes ablak logója nem tölthető be.", failure);
			return null;
		}
	}
}
