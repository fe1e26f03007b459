/*
 * Shows one depth image from the selected project. setup loads left.jpg over depth.png into a
 * single geometry, each frame draws it, and setMatrices sets a projection for the viewport. setup
 * must run before mainLoopIteration, because geometry starts out null.
 */
package com.valmetec.threedeecamera.player;

import android.opengl.GLU;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.renderer.AbstractGeometry;
import com.valmetec.threedeecamera.renderer.GameActivity;
import com.valmetec.threedeecamera.renderer.GenericRenderer;

import javax.microedition.khronos.opengles.GL10;

public class PlayerClassic extends GameActivity implements AbstractPlayer {
	boolean orthogonal_projection = false;
	private AbstractGeometry geometry;

	@Override
	public void mainLoopIteration(GenericRenderer renderer, GL10 gl) {
		this.geometry.onDrawFrame(gl);
	}

	@Override
	public void setup(GenericRenderer renderer, GL10 gl) {
		if (this.geometry != null) {
			// Frees the GL resources of the previous geometry before it is replaced on a repeated
			// setup.
			this.geometry.dispose(gl);
		}
		// The stored project name serves as the base directory for the image files.
		final String projectName = new Preferences(this).getGlobal("selectedProject");
		this.geometry = DepthImage.loadDI(gl, projectName, "left.jpg", "depth.png");
	}

	@Override
	public void setMatrices(GL10 gl, int width, int height) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (this.orthogonal_projection) {
			gl.glOrthof(-1f, 1f, -1f, 1f, -1000, 1000);
		} else {
			// 45-degree vertical field of view with the viewport aspect ratio, and near and far
			// planes at 0.1 and 100.
			GLU.gluPerspective(gl, 45, ((float) width) / height, 0.1f, 100);
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
