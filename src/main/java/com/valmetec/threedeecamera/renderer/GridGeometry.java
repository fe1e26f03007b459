/*
 * Builds an indexed triangle mesh of w × h vertices for OpenGL ES. The constructor allocates
 * position and texture-coordinate arrays and fills the index buffer with two triangles per grid
 * cell. Callers then fill each vertex through set, which writes by absolute index. draw binds the
 * arrays, enables premultiplied-alpha blending and draws 16-bit indices. onDrawFrame chooses the
 * textured path only when a texture is present.
 */
package com.valmetec.threedeecamera.renderer;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simple geometry model implementation.
 */
public class GridGeometry extends AbstractGeometry{
	private final int width, height;
	private final int nbIndex;
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer texCoordBuffer;
	private final CharBuffer indexBuffer;

	public GridGeometry(int w, int h) {
		// Indices are stored as char and drawn as GL_UNSIGNED_SHORT, so every vertex index must
		// fit in 16 bits.
		if (w < 0 || w >= 65536) {
			throw new IllegalArgumentException("w < 0 || w >= 65536");
		}
		if (h < 0 || h >= 65536) {
			throw new IllegalArgumentException("h < 0 || h >= 65536");
		}
		// 256 × 256 = 65536 is rejected, while 256 × 255 = 65280 is accepted, keeping the highest
		// index at most 65535.
		if (w * h >= 65536) {
			throw new IllegalArgumentException("w * h >= 65536");
		}

		this.width = w;
		this.height = h;

		int size = w * h;
		vertexBuffer = newFloatBuffer(size * 3);
		texCoordBuffer = newFloatBuffer(size * 2);

		int w1 = width - 1;
		int h1 = height - 1;
		// A 3 × 3 grid has 2 × 2 cells, so it needs 4 × 6 = 24 indices.
		nbIndex = w1 * h1 * 6;
		indexBuffer = newCharBuffer(nbIndex);

		// Two triangles per grid cell
		for (int y = 0; y < h1; y++) {
			for (int x = 0; x < w1; x++) {
				// a and b lie on row y and c and d on row y+1. With width 3, cell (0,0) yields
				// triangles (0,1,3) and (1,3,4).
				char a = (char) (width * y + x);
				char b = (char) (width * y + x + 1);
				char c = (char) (width * (y + 1) + x);
				char d = (char) (width * (y + 1) + x + 1);
				indexBuffer.put(new char[] { a, b, c });
				indexBuffer.put(new char[] { b, c, d });
			}
		}
		((Buffer) indexBuffer).rewind();

	}

	public void draw(GL10 gl, boolean useTexture) {
		// Enable the vertices buffer for writing and to be used during
		// rendering.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Specifies the location and data format of an array of vertex
		// coordinates to use when rendering.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_BLEND);
		// ONE / ONE_MINUS_SRC_ALPHA assumes colours already multiplied by alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		if (useTexture) {
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glFrontFace(GL10.GL_CCW);
			texture.bind(gl);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		} else {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		// Indicate how many indices to render.
		gl.glDrawElements(GL10.GL_TRIANGLES, nbIndex, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		// Disable the vertices buffer.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The textured path needs both the flag and a loaded texture; otherwise the mesh draws
		// untextured.
		draw(gl, useTexture && texture != null);
	}

	public void set(int i, int j, float x, float y, float z, float u, float v) {
		if (i < 0 || i >= width) {
			throw new IllegalArgumentException("i");
		}
		if (j < 0 || j >= height) {
			throw new IllegalArgumentException("j");
		}

		// Row-major layout: with width 3, i = 2 and j = 1 give index 5, so positions go to floats
		// 15–17 and UVs to 10–11. The absolute puts leave the buffer position at 0 for drawing.
		int index = width * j + i;
		vertexBuffer.put(index * 3, x);
		vertexBuffer.put(index * 3 + 1, y);
		vertexBuffer.put(index * 3 + 2, z);

		texCoordBuffer.put(index * 2, u);
		texCoordBuffer.put(index * 2 + 1, v);
	}

}
