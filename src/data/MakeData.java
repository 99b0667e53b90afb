/*
 * Turns the text sources in the folder given first into the game's binary data files in the folder
 * given second. main runs the steps in a set order: texts comes first because the characters it
 * finds feed font 3's glyphs in images. texts, tables and images all write into the shared static
 * tables t1, t2 and t3, and a later step overwrites an earlier one at the same index. main writes
 * those tables into i only after all three have run, while game builds b0 on its own. A malformed
 * line or an overflowing count ends the build with an exception before i is written.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes the game's data files (read by MrGame.data_openFile from /data/ on the class path) from
 * the readable sources beside it: i (index tables) from tables.txt, texts.txt and images.txt,
 * l (texts) from texts.txt, p and g0..g14 (palettes, images) from images.txt, b0 (game data)
 * from game.txt. Run during the build: java MakeData.java <source folder> <output folder>.
 */
public class MakeData
{
	/**
	 * Absolute path of the TrueType font drawn for words on images and for font 3's glyphs;
	 * createFont throws when the file is not there, which stops images.
	 */
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

	/**
	 * Sized as the game reads them: i holds t1 as bytes, then t2 as big-endian shorts, then t3 as
	 * big-endian ints, 516 + 2 * 1012 + 4 * 86 = 2884 bytes; entries no step sets stay zero.
	 */
	static byte[] t1 = new byte[516];
	static short[] t2 = new short[1012];
	static int[] t3 = new int[86];

	public static void main(String[] args) throws Exception
	{
		// Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException before
		// anything is written.
		File src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		String fontChars = texts(new File(src, "texts.txt"), out);
		// Runs after texts, so a hand-written t2 value at an index texts filled wins; images runs
		// later still and wins over both.
		tables(new File(src, "tables.txt"));
		images(new File(src, "images.txt"), fontChars, out);
		write(new File(out, "b0"), game(new File(src, "game.txt")));
		// i comes last, once every step has filled the tables; DataOutputStream writes shorts and
		// ints high byte first.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(t1);
		for (short s : t2)
			data.writeShort(s);
		for (int v : t3)
			data.writeInt(v);
		write(new File(out, "i"), bytes.toByteArray());
	}

	static void write(File file, byte[] content) throws IOException
	{
		// Files.write with no options creates the file or truncates an existing one, so each build
		// replaces its outputs.
		Files.write(file.toPath(), content);
	}

	/**
	 * Splits a source into words per line, dropping comments and blank lines. The pattern removes
	 * a # only when it starts the line or follows whitespace and is itself followed by whitespace
	 * or the line's end, so a word such as #ff8000 survives: "3 0 8 8 rect #ff8000 # box" gives
	 * six words.
	 */
	static List<String[]> lines(File file) throws IOException
	{
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath()))
		{
			// a comment: a line starting with #, or # and a space after the values
			line = line.replaceFirst("(^|\\s)#(\\s.*)?$", "").trim();
			if (!line.isEmpty())
				result.add(line.split("\\s+"));
		}
		return result;
	}

	/**
	 * \n becomes a newline, \x takes the next two hex digits as one character, and any other
	 * escaped character stands for itself, so \\ gives one backslash: "A\x42\\" becomes "AB\". A
	 * trailing backslash, or fewer than two digits after \x, throws
	 * StringIndexOutOfBoundsException.
	 */
	static String unescape(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '\\')
				b.append(c);
			else if (s.charAt(++i) == 'n')
				b.append('\n');
			else if (s.charAt(i) == 'x')
			{
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				b.append(s.charAt(i));
		}
		return b.toString();
	}

	/**
	 * l: per text a length byte (255: an unsigned short follows) and one character-map byte per
	 * character. Fills the text groups T2[207..215], their offsets T3[0..7] and the character
	 * map T2[216..295]. Returns the printable characters for font 3.
	 */
	static String texts(File file, File out) throws IOException
	{
		// Exactly 214 texts, numbered 0 to 213 in file order.
		String[] texts = new String[214];
		// Slots 0..7 hold the eight groups' first texts and slot 8 the end; -1 marks a group with
		// no "group" line of its own.
		int[] groupStart = new int[9];
		java.util.Arrays.fill(groupStart, -1);
		int index = 0;
		for (String line : Files.readAllLines(file.toPath()))
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("group "))
			{
				// A "group g" line marks the next text's index as group g's start; a g above 8
				// throws ArrayIndexOutOfBoundsException.
				groupStart[Integer.parseInt(line.substring(6).trim())] = index;
				continue;
			}
			int space = line.indexOf(' ');
			// A text line is its number, then one space and the text, or the number alone for an
			// empty text; the number must equal the running count, so texts cannot be skipped or
			// reordered.
			int n = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			if (n != index)
				throw new IOException("texts.txt: text " + index + " expected, " + n + " found");
			texts[index++] = space < 0 ? "" : unescape(line.substring(space + 1));
		}
		if (index != 214)
			throw new IOException("texts.txt: 214 texts expected, " + index + " found");
		groupStart[8] = 214;
		// Runs backwards so that runs of missing groups chain: a group without a line starts where
		// the next one does, and so is empty. Example: with lines for groups 0 and 2 only, and
		// group 2 at text 50, groupStart[1] becomes 50.
		for (int g = 7; g >= 0; g--)
			if (groupStart[g] < 0)
				groupStart[g] = groupStart[g + 1];
		// Codes are given in order of first use, the first character seen getting 0, so each
		// character in l takes one byte.
		Map<Character, Integer> map = new LinkedHashMap<>();
		for (String text : texts)
			for (char c : text.toCharArray())
				map.putIfAbsent(c, map.size());
		// The map fills T2[216..295], which is 80 entries.
		if (map.size() > 80)
			throw new IOException("texts.txt: " + map.size() + " characters, the map holds 80");
		for (Map.Entry<Character, Integer> e : map.entrySet())
			t2[216 + e.getValue()] = (short) e.getKey().charValue();
		ByteArrayOutputStream l = new ByteArrayOutputStream();
		for (int g = 0; g < 8; g++)
		{
			// Example: a group 0 holding "Hi" and an empty text writes 2, code(H), code(i), 0, so
			// t3[1], group 1's offset in l, is 4.
			t2[207 + g] = (short) groupStart[g];
			t3[g] = l.size();
			for (int i = groupStart[g]; i < groupStart[g + 1]; i++)
			{
				// ByteArrayOutputStream.write keeps only the low eight bits, so a 300-character
				// text is prefixed 255, 1, 44 (300 = 0x12C).
				if (texts[i].length() < 255)
					l.write(texts[i].length());
				else
				{
					l.write(255);
					l.write(texts[i].length() >> 8);
					l.write(texts[i].length());
				}
				for (char c : texts[i].toCharArray())
					l.write(map.get(c));
			}
		}
		// End marker after the last group start, which DataTest checks.
		t2[215] = 214;
		write(new File(out, "l"), l.toByteArray());
		// Space comes first, then the printable ASCII characters the texts use, in order of first
		// use, then every other ASCII letter and digit; characters outside 33..126 never get a
		// glyph.
		StringBuilder chars = new StringBuilder(" ");
		for (char c : map.keySet())
			if (c > 32 && c < 127 && chars.indexOf("" + c) < 0)
				chars.append(c);
		for (char c = 33; c < 127; c++)
			if (Character.isLetterOrDigit(c) && chars.indexOf("" + c) < 0)
				chars.append(c);
		return chars.toString();
	}

	/** The hand-written parts of i: t1/t2/t3 values, menu records and elements. */
	static void tables(File file) throws IOException
	{
		// Counts the values written so far into T2[633..704], the 72 entries all menus share.
		int menuPos = 0;
		for (String[] w : lines(file))
		{
			switch (w[0])
			{
				case "t1":
				case "t2":
				case "t3":
					// "t1|t2|t3 at v1 v2 ..." stores the values from index at upward, so "t2 10 5
					// 6" sets t2[10] = 5 and t2[11] = 6. The casts keep only the low bits, so t1
					// keeps eight.
					int at = Integer.parseInt(w[1]);
					for (int k = 2; k < w.length; k++, at++)
					{
						int v = Integer.parseInt(w[k]);
						if (w[0].equals("t1"))
							t1[at] = (byte) v;
						else if (w[0].equals("t2"))
							t2[at] = (short) v;
						else
							t3[at] = v;
					}
					break;
				case "menu":
					// "menu m v1 v2 ..." records where menu m starts and appends its values after
					// the menus before it, so menus are packed in file order. The check comes
					// after the values are stored: a menu that passes 72 has already written into
					// the start slots at T2[705..] when it throws.
					t2[705 + Integer.parseInt(w[1])] = (short) menuPos;
					for (int k = 2; k < w.length; k++)
						t2[633 + menuPos++] = (short) Integer.parseInt(w[k]);
					if (menuPos > 72)
						throw new IOException("tables.txt: the menu records pass T2[704]");
					break;
				case "element":
					for (int k = 0; k < 4; k++)
						t2[719 + Integer.parseInt(w[1]) * 4 + k] = (short) Integer.parseInt(w[2 + k]);
					break;
				default:
					// Any other first word stops the build.
					throw new IOException("tables.txt: unknown line " + String.join(" ", w));
			}
		}
	}

	/**
	 * One image before it is written: index keys its slot in T2[312 + index], group names its g
	 * file, palette indexes p (255 for glyphs), trans lists the copies that follow it, and pixels
	 * holds one byte a pixel, or four for glyphs.
	 */
	static class Image
	{
		int index, group, width, height, palette;
		List<Integer> trans = new ArrayList<>();
		byte[] pixels;
	}

	/**
	 * p and g0..g14: each image a plain shape in one colour, maybe with a word on it, and font 3's
	 * glyphs rendered from DejaVu Sans Bold. Fills the image groups T2[296..311], the slots
	 * T2[312..598] and font 3's tables.
	 */
	static void images(File file, String fontChars, File out) throws Exception
	{
		// All fifteen groups exist from the start, so every g file is written, an empty one too,
		// and glyphs may add to any of them.
		Map<Integer, List<Image>> groups = new TreeMap<>();
		for (int g = 0; g < 15; g++)
			groups.put(g, new ArrayList<>());
		List<Integer> palettes = new ArrayList<>();
		Font wordFont = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
		for (String[] w : lines(file))
		{
			// "font3 group first count" renders the glyph images; where this line sits in the file
			// does not matter, as each group is sorted by index later.
			if (w[0].equals("font3"))
			{
				glyphs(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), fontChars, wordFont, groups);
				continue;
			}
			Image im = new Image();
			// An image line reads index, group, width, height, shape, #rrggbb, then an optional
			// trans=a,b,... and a word; substring(1) drops the #.
			im.index = Integer.parseInt(w[0]);
			im.group = Integer.parseInt(w[1]);
			im.width = Integer.parseInt(w[2]);
			im.height = Integer.parseInt(w[3]);
			int rgb = Integer.parseInt(w[5].substring(1), 16);
			String word = null;
			// Each trans= word adds its codes; any other word becomes the image's word, with _
			// standing for spaces, and the last such word wins.
			for (int k = 6; k < w.length; k++)
				if (w[k].startsWith("trans="))
					for (String t : w[k].substring(6).split(","))
						im.trans.add(Integer.parseInt(t));
				else
					word = w[k].replace('_', ' ');
			// Weighted brightness picks the word's colour: above 140 black, else white. Example:
			// #ffff00 gives 0.299 * 255 + 0.587 * 255 ≈ 226, so black ink.
			int ink = (0.299 * (rgb >> 16) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255)) > 140 ? 0x000000 : 0xFFFFFF;
			// The key packs the colour with an ink bit (1 for white), so images sharing both share
			// one palette entry.
			int key = palettes.indexOf(rgb << 1 | (ink == 0 ? 0 : 1));
			if (key < 0)
			{
				key = palettes.size();
				palettes.add(rgb << 1 | (ink == 0 ? 0 : 1));
			}
			im.palette = key;
			im.pixels = shape(w[4], im.width, im.height, rgb, ink, word, wordFont);
			groups.get(im.group).add(im);
		}
		// slots: group after group, each image followed by its transformed copies
		int slot = 0;
		// Example: a group 0 holding image 0 with two trans codes and image 1 with none gives
		// image 0 slots 0..2 and image 1 slot 3, and group 1 starts at slot 4.
		for (int g = 0; g < 15; g++)
		{
			t2[296 + g] = (short) slot;
			List<Image> list = groups.get(g);
			list.sort((a, b) -> a.index - b.index);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			for (Image im : list)
			{
				t2[312 + im.index] = (short) slot;
				slot += 1 + im.trans.size();
				// Each record is width and height as shorts, the palette byte, the pixels, the
				// count of trans codes, then the codes. No record count comes first, so a reader
				// walks the records in order.
				data.writeShort(im.width);
				data.writeShort(im.height);
				data.writeByte(im.palette);
				data.write(im.pixels);
				data.writeByte(im.trans.size());
				for (int t : im.trans)
					data.writeByte(t);
			}
			write(new File(out, "g" + g), bytes.toByteArray());
		}
		// End marker after the last group start at T2[310].
		t2[311] = (short) slot;
		if (slot > 309)
			throw new IOException("images.txt: " + slot + " slots, the game holds 309");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// p holds the palette count, then for each palette the byte 3 and two RGB565 shorts: the
		// shape colour, then the ink, matching pixel values 1 and 2.
		data.writeByte(palettes.size());
		for (int p : palettes)
		{
			data.writeByte(3);
			data.writeShort(rgb565(p >> 1));
			data.writeShort(rgb565((p & 1) != 0 ? 0xFFFFFF : 0x000000));
		}
		write(new File(out, "p"), bytes.toByteArray());
	}

	/**
	 * Keeps the top 5 bits of red, 6 of green and 5 of blue: 0xff8000 gives 0xf800 | 0x0400 | 0 =
	 * 0xfc00.
	 */
	static int rgb565(int rgb)
	{
		return (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x1F);
	}

	/** One palette byte a pixel: 0 transparent, 1 the shape's colour, 2 the word's. */
	static byte[] shape(String shape, int width, int height, int rgb, int ink, String word, Font font)
	{
		// A new ARGB image is fully transparent, so pixels the shape misses map to 0.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		// The last pixel's coordinates, so outlines and triangle corners fall inside the image.
		int w = width - 1, h = height - 1;
		switch (shape)
		{
			case "rect": g.fillRect(0, 0, width, height); break;
			case "oval": g.fillOval(0, 0, width, height); break;
			case "frame":
				// The line is a twelfth of the shorter side wide, at least 1: 48 by 24 gives 2.
				g.setStroke(new BasicStroke(Math.max(1, Math.min(width, height) / 12)));
				g.drawRect(0, 0, w, h);
				break;
			case "up": g.fillPolygon(new Polygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3)); break;
			case "down": g.fillPolygon(new Polygon(new int[] {0, w / 2, w}, new int[] {0, h, 0}, 3)); break;
			case "left": g.fillPolygon(new Polygon(new int[] {w, 0, w}, new int[] {0, h / 2, h}, 3)); break;
			case "right": g.fillPolygon(new Polygon(new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3)); break;
			default: throw new IllegalArgumentException("unknown shape " + shape);
		}
		if (word != null)
		{
			// the largest size at which the word fits
			float size = height * 0.6f;
			Font f = font.deriveFont(size);
			while (size > 6 && g.getFontMetrics(f).stringWidth(word) > width - 4)
				f = font.deriveFont(size -= 1);
			g.setFont(f);
			g.setColor(new Color(ink));
			FontMetrics m = g.getFontMetrics();
			// Centred on both axes: the baseline sits half the spare height below the top, plus
			// the ascent.
			g.drawString(word, (width - m.stringWidth(word)) / 2, (height - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
		byte[] pixels = new byte[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int p = image.getRGB(x, y);
				// Alpha under 128 becomes 0, the exact shape colour 1, and any other opaque pixel
				// 2. rgb has no alpha bits, so p is masked before the comparison.
				pixels[y * width + x] = (byte) ((p >>> 24) < 128 ? 0 : (p & 0xFFFFFF) == rgb ? 1 : 2);
			}
		return pixels;
	}

	/**
	 * Font 3: the glyph n of character T2[44 + n] is image T2[849 + n] - 1 (0: none, as for the
	 * space), drawn at x + T1[163 + n], y + T1[326 + n], advancing T1[n]; T1[489] is its height.
	 * A lower-case letter shares the image of its capital, as the reserved images are few. The
	 * glyphs are 32-bit images, white with a dark outline, so they read on any background.
	 */
	static void glyphs(int group, int first, int count, String chars, Font font, Map<Integer, List<Image>> groups) throws IOException
	{
		// The 1-by-1 scratch image only supplies metrics and a render context.
		Font f = font.deriveFont(20f);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg = scratch.createGraphics();
		FontMetrics m = sg.getFontMetrics(f);
		// These entries are zeroed here, whatever tables.txt set, and t2[43] takes the character
		// count.
		t2[36] = t2[38] = t2[40] = t2[42] = t2[847] = 0;
		t2[43] = (short) chars.length();
		t1[489] = (byte) (m.getAscent() + m.getDescent());
		String drawn = "";
		for (int n = 0; n < chars.length(); n++)
		{
			// The glyph is drawn from the upper-case form while T2 keeps the character itself, so
			// a lower-case letter finds its capital's image.
			char c = Character.toUpperCase(chars.charAt(n));
			t2[44 + n] = (short) chars.charAt(n);
			// One pixel more than the font's advance.
			t1[n] = (byte) (m.charWidth(c) + 1);
			// The space keeps only its advance; its image entry stays 0.
			if (c == ' ')
				continue;
			GlyphVector gv = f.createGlyphVector(sg.getFontRenderContext(), "" + c);
			Rectangle2D b = gv.getPixelBounds(null, 0, 0);
			// One pixel beyond the glyph's bounds on each side, which holds the outer half of the
			// 2-pixel outline. The y offset is measured from the top of the line, the ascent above
			// the baseline.
			int x0 = (int) b.getX() - 1, y0 = (int) b.getY() - 1;
			t1[163 + n] = (byte) x0;
			t1[326 + n] = (byte) (y0 + m.getAscent());
			// drawn lists the characters rendered so far in image order, so its index plus first
			// is the image number.
			if (drawn.indexOf(c) >= 0)
			{
				t2[849 + n] = (short) (first + drawn.indexOf(c) + 1);
				continue;
			}
			// count caps the new images; 163 is the length of each T1 run (advances, x offsets, y
			// offsets).
			if (drawn.length() == count || chars.length() > 163)
				throw new IOException("images.txt: font 3 needs more than " + count + " glyph images");
			// The bounds plus a one-pixel margin on each side.
			int w = (int) b.getWidth() + 2, h = (int) b.getHeight() + 2;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0x202020));
			g.setStroke(new BasicStroke(2f));
			// Moves the bounds' corner to pixel (0, 0). The outline is stroked first and filled
			// white after, so only the stroke's outer half stays dark.
			g.translate(-x0, -y0);
			g.draw(gv.getOutline());
			g.setColor(Color.WHITE);
			g.fill(gv.getOutline());
			g.dispose();
			Image im = new Image();
			im.index = first + drawn.length();
			drawn += c;
			im.group = group;
			im.width = w;
			im.height = h;
			// 255 marks the 32-bit form; each pixel is stored blue, green, red, alpha.
			im.palette = 255;
			im.pixels = new byte[w * h * 4];
			for (int i = 0; i < w * h; i++)
			{
				int p = image.getRGB(i % w, i / w);
				im.pixels[i * 4] = (byte) p;
				im.pixels[i * 4 + 1] = (byte) (p >> 8);
				im.pixels[i * 4 + 2] = (byte) (p >> 16);
				im.pixels[i * 4 + 3] = (byte) (p >>> 24);
			}
			// Once in its group, the glyph gets its slot in images like any other image.
			groups.get(group).add(im);
			// Stored plus one, so 0 can mean no image.
			t2[849 + n] = (short) (im.index + 1);
		}
	}

	/** b0: "@offset b|s|i" then numbers of that width, big-endian. */
	static byte[] game(File file) throws IOException
	{
		// b grows to the highest byte written; bytes never written stay 0.
		byte[] b = new byte[0];
		int at = 0, width = 1;
		for (String[] w : lines(file))
		{
			for (String v : w)
			{
				// Position and width carry over from word to word and from line to line.
				if (v.startsWith("@"))
				{
					at = Integer.parseInt(v.substring(1));
					continue;
				}
				if (v.equals("b") || v.equals("s") || v.equals("i"))
				{
					width = v.equals("b") ? 1 : v.equals("s") ? 2 : 4;
					continue;
				}
				// Example: "@4 s 258 -1" writes 01 02 at 4 and ff ff at 6. A later number at the
				// same offset overwrites the earlier one, and only a number's low width bytes are
				// kept.
				long n = Long.parseLong(v);
				if (at + width > b.length)
					b = java.util.Arrays.copyOf(b, at + width);
				for (int k = width - 1; k >= 0; k--)
					b[at++] = (byte) (n >> (8 * k));
			}
		}
		return b;
	}
}
