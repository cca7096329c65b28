/*
 * Stand-in for the app's backend web service (part of stubs.backend.MobileService): its images.
 * /img/<kind>/<name> with the app's size suffix "=wN" or "=hN" gives a PNG of that size in one
 * plain colour per image; the price chart plots an app's price history (java.awt, headless).
 */
package stubs.backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class Pictures {

	/**
	 * kind/name[=wN|=hN]. Kinds and their width:height: icon, dev, news 1:1, banner 1024:500,
	 * shot 9:16, video 16:9. Without a suffix the image has its default width.
	 */
	static byte[] image(String path) throws Exception {
		String name = path, size = "";
		int eq = path.lastIndexOf('=');
		if (eq >= 0) {
			name = path.substring(0, eq);
			size = path.substring(eq + 1);
		}
		String kind = name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
		double ratio = kind.equals("banner") ? 500 / 1024.0 : kind.equals("shot") ? 16 / 9.0 : kind.equals("video") ? 9 / 16.0 : 1;
		int w = kind.equals("banner") ? 1024 : kind.equals("shot") ? 320 : kind.equals("video") ? 480 : 124;
		int h = (int) Math.round(w * ratio);
		int n = size.length() > 1 ? number(size.substring(1)) : 0;
		if (n > 0 && size.charAt(0) == 'w') {
			w = n;
			h = (int) Math.max(1, Math.round(n * ratio));
		} else if (n > 0 && size.charAt(0) == 'h') {
			h = n;
			w = (int) Math.max(1, Math.round(n / ratio));
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return png(img);
	}

	private static int number(String s) {
		try {
			return Math.min(Integer.parseInt(s), 4096);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The app's price over the last `days` days, drawn at w x h: a step line from 0 to above the highest price. */
	static byte[] chart(Catalogue.App app, long now, int w, int h, int days) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		long start = now - days * Catalogue.DAY;
		double max = 0;
		for (int x = 0; x < w; x++) {
			double p = app.priceAt(start + (now - start) * x / Math.max(1, w - 1));
			if (!Double.isNaN(p))
				max = Math.max(max, p);
		}
		max = max == 0 ? 1 : max * 1.2;
		g.setColor(new Color(0xdddddd));
		for (int i = 1; i < 4; i++)
			g.drawLine(0, h * i / 4, w, h * i / 4);
		g.setColor(new Color(0x2a7fd4));
		g.setStroke(new BasicStroke(2));
		int lastY = -1;
		for (int x = 0; x < w; x++) {
			double p = app.priceAt(start + (now - start) * x / Math.max(1, w - 1));
			if (Double.isNaN(p)) {
				lastY = -1;
				continue;
			}
			int y = (int) Math.round((h - 2) * (1 - p / max)) + 1;
			g.drawLine(Math.max(0, x - 1), lastY < 0 ? y : lastY, x, y);
			lastY = y;
		}
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
