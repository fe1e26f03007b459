/*
 * Builds a renderable depth image for a project. It reads a depth bitmap and resamples it through
 * DMap into a 41x31-vertex grid, then attaches a texture read from a second file.
 */
package com.valmetec.threedeecamera.player;

import android.graphics.Bitmap;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.renderer.AbstractGeometry;
import com.valmetec.threedeecamera.renderer.Texture;
import com.valmetec.threedeecamera.tools.ReadWrite;

import javax.microedition.khronos.opengles.GL10;

public class DepthImage {

	private static final boolean TEST_POINTS = false;

	private static final int meshResX = 40;
	private static final int meshResY = 30;

	public static AbstractGeometry loadDI(GL10 gl, String baseDirectory, String texturePath, String depthPath,boolean doBlur) {
		Bitmap depth = ReadWrite.readImageFile(baseDirectory, depthPath);
		// Loading continues without a depth file. DMap then keeps a zeroed buffer, so the grid
		// comes out flat at CONVERTOR[0].
		if (depth == null) {
			Log.e("READ", "Depth File Not Found for project: " + baseDirectory + depthPath);
		}

		// Generate grid
		DMap depthMap = new DMap(meshResX + 1, meshResY + 1, depth);
		AbstractGeometry geometry = depthMap.makeGrid();

		// Generate Texture
		Bitmap texture = ReadWrite.readImageFile(baseDirectory, texturePath);
		if (texture == null) {
			Log.e("READ", "Texture File Not Found for project: " + baseDirectory + texturePath);
			// A blank 100x100 bitmap stands in for a missing texture so the texture upload still
			// gets a bitmap.
			texture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		if ( doBlur ){
			texture = doBlurBitmap(texture);
		}

		Texture textureObject = new Texture(gl, Texture.TextureFilter.Linear, Texture.TextureFilter.Linear,
				Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge, texture);
		geometry.setTexture(textureObject);

		return geometry;

	}
	
	public static AbstractGeometry loadDI(GL10 gl, String baseDirectory, String texturePath, String depthPath) {
		// Same as the five-argument form with blurring turned off.
		return loadDI(gl,baseDirectory,texturePath,depthPath,false);
	}

	// Blurs by shrinking to 100x100 and scaling back to the original size
	private static Bitmap doBlurBitmap(Bitmap texture) {
		int original_width = texture.getWidth();
		int original_height = texture.getHeight();
		Bitmap b = BitmapResize.normalizeBitmapSize(texture, 100, 100, true, true);
		b = BitmapResize.normalizeBitmapSize(b, original_width, original_height, true, true);
		return b;
	}

	private DepthImage() {

	}

}
