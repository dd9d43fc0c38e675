// Part of the stand-in content server: the placeholder art, frames and sounds of its packs, made
// on request. Each image is one solid shape; a sheet holds 289 frames in a 17 by 17 grid.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Art {

	static final int CELL_W = 12, CELL_H = 16, GRID = 17;

	private static final int[] PALETTE = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFFB300, 0xFF8E24AA, 0xFF00897B,
			0xFFF4511E, 0xFF3949AB, 0xFFC0CA33, 0xFFD81B60, 0xFF6D4C41 };

	/** A colour of its own for each pair of numbers. */
	static int color(int a, int b) {
		return PALETTE[(a * 3 + b) % PALETTE.length];
	}

	/** A solid rectangle, or a solid ellipse on a clear ground. */
	static byte[] png(int w, int h, int color, boolean ellipse) throws IOException {
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = (x + 0.5 - w / 2.0) / (w / 2.0), dy = (y + 0.5 - h / 2.0) / (h / 2.0);
				pixels[y * w + x] = !ellipse || dx * dx + dy * dy <= 1 ? color : 0;
			}
		}
		return encode(w, h, pixels);
	}

	/** One ellipse a cell, rising and falling over the frames. */
	static synchronized byte[] sheet(int color) throws IOException {
		byte[] made = sheets.get(color);
		if (made == null) {
			made = drawSheet(color);
			sheets.put(color, made);
		}
		return made;
	}

	private static final java.util.Map<Integer, byte[]> sheets = new java.util.HashMap<Integer, byte[]>();

	private static byte[] drawSheet(int color) throws IOException {
		int w = CELL_W * GRID, h = CELL_H * GRID;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int frame = (y / CELL_H) * GRID + x / CELL_W;
				double lift = 2 * Math.sin(frame * 2 * Math.PI / GRID);
				double dx = (x % CELL_W + 0.5 - CELL_W / 2.0) / (CELL_W / 2.0 - 1);
				double dy = (y % CELL_H - lift + 0.5 - CELL_H / 2.0) / (CELL_H / 2.0 - 3);
				pixels[y * w + x] = dx * dx + dy * dy <= 1 ? color : 0;
			}
		}
		return encode(w, h, pixels);
	}

	/** The frames of a sheet, keyed as SheetLoadTask reads them, each filling the person. */
	static String frames(String name) {
		StringBuilder sb = new StringBuilder("{\"frames\":{");
		for (int i = 1; i <= GRID * GRID; i++) {
			sb.append(i > 1 ? "," : "").append(String.format(
					"\"%s_%05d.png\":{\"frame\":{\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d},"
							+ "\"spriteSourceSize\":{\"x\":0,\"y\":0,\"w\":180,\"h\":235}}",
					name, i, (i - 1) % GRID * CELL_W, (i - 1) / GRID * CELL_H, CELL_W, CELL_H));
		}
		return sb.append("}}").toString();
	}

	/** A tone: 8-bit mono WAV at 8 kHz. */
	static byte[] wav(int ms, int hz) throws IOException {
		int n = ms * 8;
		byte[] samples = new byte[n];
		for (int i = 0; i < n; i++) {
			samples[i] = (byte) (128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + n));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(n));
		out.write(samples);
		return bytes.toByteArray();
	}

	private static byte[] encode(int w, int h, int[] argb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + w * 4];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int c = argb[y * w + x];
					row[1 + x * 4] = (byte) (c >> 16);
					row[2 + x * 4] = (byte) (c >> 8);
					row[3 + x * 4] = (byte) c;
					row[4 + x * 4] = (byte) (c >>> 24);
				}
				z.write(row);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(ihdr);
		header.writeInt(w);
		header.writeInt(h);
		header.write(new byte[] { 8, 6, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
