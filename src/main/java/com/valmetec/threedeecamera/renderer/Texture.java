package com.valmetec.threedeecamera.renderer;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Manipulation helper for texture handles.
 */
public class Texture {

	/**
	 * Texture filtering function
	 */
	public enum TextureFilter {
		Nearest(GL10.GL_NEAREST),
		Linear(GL10.GL_LINEAR),
		MipMap(GL10.GL_LINEAR_MIPMAP_NEAREST);

		private final int textureFilter;

		private TextureFilter(final int textureFilter) {
			this.textureFilter = textureFilter;
		}
	}

	/**
	 * Texture wrapping function
	 */
	public enum TextureWrap {
		ClampToEdge(GL10.GL_CLAMP_TO_EDGE),
		Wrap(GL10.GL_REPEAT);

		private final int textureWrap;

		private TextureWrap(final int textureWrap) {
			this.textureWrap = textureWrap;
		}
	}

	/** Add new textures */
	public static int[] add(GL10 gl,//
			final TextureFilter minFilter, final TextureFilter maxFilter,//
			final TextureWrap sWrap, final TextureWrap tWrap,//
			Bitmap... images) {
		// generate one texture handle per image and bind each in turn
		final int n = images.length;
		final int[] textureHandles = new int[n];
		gl.glGenTextures(n, textureHandles, 0);
		for (int i = 0; i < n; i++) {
			Bitmap image = images[i];
			image = resizePow2(image);
			final int textureHandle = textureHandles[i];

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);

			// Minifying filter.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					minFilter.textureFilter);

			// Magnifying filter.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					maxFilter.textureFilter);

			// Texture wrap.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					sWrap.textureWrap);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					tWrap.textureWrap);
			// This leaves the matrix mode at GL_TEXTURE for the caller.
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();

			// Mipmaps.
			if (gl instanceof GL11) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL11.GL_GENERATE_MIPMAP, 1.0f);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
			} else {
				buildMipmap(image);
			}
		}
		return textureHandles;
	}

	/**
	 * Bind a texture
	 */
	public static void bind(GL10 gl, int textureHandle) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);
	}

	/**
	 * Generate mipmap for a bitmap
	 */
	private static void buildMipmap(Bitmap bitmap) {
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		// Level 0 is the full-size image
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
		// Halve the bitmap for each further level down to 1x1, as a complete chain needs
		while (height > 1 || width > 1) {
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			++level;
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
		}
	}

	/** Delete textures */
	public static void dispose(GL10 gl, int... texturesHandle) {
		gl.glDeleteTextures(texturesHandle.length, texturesHandle, 0);
	}

	/**
	 * Scale a bitmap down to the nearest lower power of two in each dimension.
	 *
	 * @param image The {@link Bitmap} to resize
	 * @return The scaled {@link Bitmap}, or the image itself if its sizes are
	 *         already powers of two
	 */
	private static Bitmap resizePow2(Bitmap image) {

		// The floor of log2 gives the power of two at or below the size: 600 gives 512, 512 stays.
		// Floating-point log can land just below an exact power.
		final int w2 = (int) (Math.pow(2, (int) (Math.log(image.getWidth())
				/ Math.log(2)))
				+ 0.5);
		final int h2 = (int) (Math.pow(2, (int) (Math.log(image.getHeight())
				/ Math.log(2)))
				+ 0.5);
		if ((w2 != image.getWidth()) || (h2 != image.getHeight()))
			image = Bitmap.createScaledBitmap(image, w2, h2, true);
		return image;
	}

	/** texture handle */
	private int textureHandle;
	/** dimensions */
	private final int width, height;

	/**
	 * Creates a blank texture of the given size.
	 * 
	 * @param minFilter  Define the texture minifying function
	 * @param maxFilter  Define the texture magnifying function
	 * @param w    Width of the texture
	 * @param h    Height of the texture
	 */
	public Texture(GL10 gl, int w, int h,//
			TextureFilter minFilter, TextureFilter maxFilter,//
			TextureWrap sWrap, TextureWrap tWrap) {
		this(gl, minFilter, maxFilter, sWrap, tWrap, Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888));
	}

	/**
	 * Create a texture from a bitmap
	 */
	public Texture(GL10 gl,//
			final TextureFilter minFilter, final TextureFilter maxFilter,//
			final TextureWrap sWrap, final TextureWrap tWrap,//
			Bitmap image) {
		// add resizes as well, so this call only makes the stored width and height match the
		// uploaded size.
		image = resizePow2(image);
		final int[] texturesHandle = add(gl, minFilter, maxFilter, sWrap,
				tWrap, image);
		this.textureHandle = texturesHandle[0];

		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Binds the texture associated to this {@code Texture} instance.
	 * @param gl
	 */
	public void bind(GL10 gl) {
		Texture.bind(gl, textureHandle);
	}

	/**
	 * Disposes the GPU memory allocated for this {@code Texture} instance.
	 * @param gl
	 */
	public void dispose(GL10 gl) {
		Texture.dispose(gl, textureHandle);
		// Zero marks the handle as released; binding 0 afterwards selects the default texture.
		textureHandle = 0;
	}

	/**
	 * Height of the texture in pixels.
	 * @return The texture height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Width of the texture in pixels.
	 * @return The texture width.
	 */
	public int getWidth() {
		return width;
	}

}
