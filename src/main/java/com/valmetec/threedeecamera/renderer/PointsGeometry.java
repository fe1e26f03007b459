package com.valmetec.threedeecamera.renderer;

import com.valmetec.threedeecamera.player.DMap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Point cloud.
 */
public class PointsGeometry extends AbstractGeometry {
	private static final int POINT_SIZE = 3;
	private final int size;
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer texCoordBuffer;
	private final ByteBuffer colorBuffer;

	public PointsGeometry(DMap dMap) {
		int w = dMap.getWidth();
		int h = dMap.getHeight();

		size = w * h;

		vertexBuffer = newFloatBuffer(size * 3);
		texCoordBuffer = newFloatBuffer(size * 2);
		colorBuffer = newByteBuffer(size * 4);

		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Grid indices map to [-1, 1]: with w=5, i=0 gives -1 and i=4 gives 1. A width or
				// height of 1 divides by zero here.
				float x = 2f * ((float) i / (w - 1) - 0.5f);
				float y = 2f * ((float) j / (h - 1) - 0.5f);
				// Depth is scaled by 0.1 so the cloud stays thin next to its 2-unit width.
				float z = 0.1f * dMap.getProf(i, j);

				vertexBuffer.put(x);
				vertexBuffer.put(y);
				vertexBuffer.put(z);

				float u = (float) i / (w - 1);
				float v = (float) j / (h - 1);

				texCoordBuffer.put(u);
				texCoordBuffer.put(v);

				colorBuffer.put((byte) 0xff);
				// Without a texture, colour goes from red to white along u and v, as opaque RGBA
				// bytes.
				colorBuffer.put((byte) (0xff * u));
				colorBuffer.put((byte) (0xff * v));
				colorBuffer.put((byte) 0xff);
			}
		}
		((Buffer) vertexBuffer).rewind();
		((Buffer) texCoordBuffer).rewind();
		((Buffer) colorBuffer).rewind();
	}

	public void draw(GL10 gl, boolean useTexture) {
		// Enable the vertices buffer for writing and to be used during
		// rendering.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Specifies the location and data format of an array of vertex
		// coordinates to use when rendering.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (useTexture) {
			texture.bind(gl);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		} else {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
		}

		// The texture array stays as set by this call; the colour array is turned off after
		// this draw.
		gl.glPointSize(POINT_SIZE);
		// Indicate how many vertices to render.
		gl.glDrawArrays(GL10.GL_POINTS, 0, size);
		// Disable the vertices and colour buffers.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		draw(gl, useTexture && texture != null);
	}
}
