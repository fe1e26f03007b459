/*
 * Shows a project as two layered depth images, a background and a foreground. Each is loaded
 * through DepthImage from its own texture and depth files. The renderer's shared updateGrid flag
 * makes the next frame reload both layers from disk before drawing. Both geometries stay null
 * until setup runs.
 */
package com.valmetec.threedeecamera.player;

import android.opengl.GLU;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.renderer.GameActivity;
import com.valmetec.threedeecamera.renderer.GenericRenderer;
import com.valmetec.threedeecamera.renderer.GridGeometry;

import javax.microedition.khronos.opengles.GL10;

public class PlayerLDI extends GameActivity implements AbstractPlayer {
	boolean orthogonal_projection = false;
	private GridGeometry geometryBG;
	private GridGeometry geometryFG;

	@Override
	public void mainLoopIteration(GenericRenderer renderer, GL10 gl) {
		// The flag is cleared only after reloading, so a single request triggers one reload.
		if (renderer.updateGrid) {
			this.updateGeometry(gl);
			renderer.updateGrid = false;
		}
		// Background is drawn before foreground so the foreground layer is drawn over it.
		this.geometryBG.onDrawFrame(gl);
		this.geometryFG.onDrawFrame(gl);
	}

	@Override
	public void setup(GenericRenderer renderer, GL10 gl) {
		this.updateGeometry(gl);
	}

	void updateGeometry(GL10 gl) {
		final String projectName = new Preferences(this).getGlobal("selectedProject");
		if (this.geometryBG != null) {
			this.geometryBG.dispose(gl);
		}
		// The cast holds because loadDI returns the mesh built by DMap.makeGrid, which is a
		// GridGeometry.
		this.geometryBG = (GridGeometry) DepthImage.loadDI(gl, projectName, "LDI_BG_left.jpg", "LDI_BG_depth.png");
		if (this.geometryFG != null) {
			// Each old layer is disposed just before its replacement is loaded.
			this.geometryFG.dispose(gl);
		}
		this.geometryFG = (GridGeometry) DepthImage.loadDI(gl, projectName, "LDI_FG_left.png", "LDI_FG_depth.png");
	}

	@Override
	public void setMatrices(GL10 gl, int width, int height) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (this.orthogonal_projection) {
			gl.glOrthof(-1f, 1f, -1f, 1f, -1000, 1000);
		} else {
			GLU.gluPerspective(gl, 45, ((float) width) / height, 0.1f, 100);
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
