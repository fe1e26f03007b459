/*
 * Turns a grey-level depth image into a textured 3D grid mesh. A bitmap is resampled into a
 * byte-per-cell buffer of the requested grid size. Each byte is then looked up in the shared
 * static CONVERTOR table to get a z value. makeGrid lays those values out as vertices with
 * matching texture coordinates. The static zMin, zMax, z_coeff and grid_size_coeff are shared by
 * every instance and are read again on each makeGrid call.
 */
package com.valmetec.threedeecamera.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.valmetec.threedeecamera.renderer.GridGeometry;

import java.nio.ByteBuffer;

public class DMap {
	private enum DepthType {
		Disparity, Depth
	}

	public static float z_coeff = 1;
	public static float zMin = 0.10f;
	public static float zMax = 0.7f;
	public static float grid_size_coeff = 1.0f;
	private final static DepthType depthType = DepthType.Disparity;
	public static float[] CONVERTOR = new float[256];
	public static float background_z;
	public static float foreground_z;
	static {
		resetConvertor();
		background_z = z_coeff * CONVERTOR[0];
		foreground_z = z_coeff * CONVERTOR[255];
	}

	private final int width, height;
	private final ByteBuffer buffer;

	// A missing bitmap (e.g. a file that can't be decoded) gives an empty map.
	public DMap(Bitmap bm) {
		this(bm == null ? 0 : bm.getWidth(), bm == null ? 0 : bm.getHeight(), bm);
	}

	public DMap(int width, int height) {
		this.width = width;
		this.height = height;
		// ByteBuffer.allocate zero-fills the buffer, so a map built without a bitmap reads every
		// cell as 0, which is CONVERTOR[0] (zMin).
		this.buffer = ByteBuffer.allocate(width * height);
	}

	public DMap(int width, int height, Bitmap bitmap) {
		this(width, height);
		set(bitmap);
	}

	public DMap(String pathName) {
		this(BitmapFactory.decodeFile(pathName));
	}

	public int getHeight() {
		return this.height;
	}

	public float getProf(int s, int t) {
		return CONVERTOR[intZ(s, t)];

	}

	public int getWidth() {
		return this.width;
	}

	private byte getZ(int s, int t) {
		return this.buffer.get(this.offset(s, t));
	}

	private int intZ(int s, int t) {
		// Masking turns the signed byte into 0..255 so it can index CONVERTOR.
		return 0xff & this.getZ(s, t);
	}

	static void resetConvertor() {
		switch (depthType) {
		case Disparity:
			for (int d = 0; d < 256; d++) {
				// Linear map from byte to z: d=0 gives zMin (0.1) and d=255 gives
				// zMin-(zMax-zMin), which is -0.5 with the defaults.
				CONVERTOR[d] = zMin + d * (zMin - zMax) / 255f;
			}
			break;
		default:
			for (int d = 0; d < 256; d++) {
				CONVERTOR[d] = 1f / (1f / zMax + d * (1f / zMin - 1f / zMax) / 255f);
			}
			break;
		}
	}

	public GridGeometry makeGrid() {
		// Rebuilds the table first so the current zMin and zMax apply to this grid.
		resetConvertor();
		GridGeometry mesh = new GridGeometry(this.getWidth(), this.getHeight());
		for (int s = 0; s < this.getWidth(); s++) {
			for (int t = 0; t < this.getHeight(); t++) {
				// x and y span -grid_size_coeff to +grid_size_coeff, for example s=0 gives -1 and
				// s=width-1 gives +1 at coefficient 1.
				float x = grid_size_coeff * 2f * ((float) s / (this.getWidth() - 1) - 0.5f);
				float y = grid_size_coeff * 2f * ((float) t / (this.getHeight() - 1) - 0.5f);
				float z = z_coeff * this.getProf(s, t);
				float u = (float) s / (this.getWidth() - 1);
				float v = (float) t / (this.getHeight() - 1);
				mesh.set(s, t, x, y, z, u, v);
			}
		}
		return mesh;
	}

	private int offset(int s, int t) {
		if (s < 0 || this.width < s) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (t < 0 || this.height < t) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Row-major index; set() fills the buffer in the same t-outer, s-inner order.
		return this.width * t + s;
	}

	private void set(Bitmap bm) {
		if (bm == null) {
			return;
		}
		for (int t = 0; t < this.height; t++) {
			for (int s = 0; s < this.width; s++) {
				// Nearest-pixel sampling with rounding, because adding width/2 before dividing by
				// width-1 rounds the result. For a 41-wide grid over a 640-wide bitmap, s=1 gives
				// (639+20)/40 = 16 and s=40 gives 639.
				int i = (bm.getWidth() - 1) * s + this.width / 2;
				i /= this.width - 1;
				int j = (bm.getHeight() - 1) * t + this.height / 2;
				j /= this.height - 1;
				int c = bm.getPixel(i, j);
				int red = Color.red(c);
				int blue = Color.blue(c);
				int green = Color.green(c);
				// Stores the rounded mean of R, G and B as the cell's depth byte.
				float m = (red + blue + green) / 3f;
				int Z = Math.round(m);
				this.buffer.put((byte) Z);

			}
		}
		// Rewinds because put() advanced the position through the whole buffer.
		this.buffer.rewind();
	}
}
