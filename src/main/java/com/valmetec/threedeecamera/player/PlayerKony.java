/*
 * Draws a scene built from two depth-image grids, a background layer and a foreground layer,
 * loaded from files of the project named by the global "selectedProject" preference. setup loads
 * both grids and switches the renderer to Kony move mode. Each loop iteration reloads them when
 * the renderer's updateGrid flag is set, then draws background before foreground.
 */
package com.valmetec.threedeecamera.player;

import android.opengl.GLU;

import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.renderer.GameActivity;
import com.valmetec.threedeecamera.renderer.GenericRenderer;
import com.valmetec.threedeecamera.renderer.GridGeometry;
import com.valmetec.threedeecamera.renderer.MoveMode;

import javax.microedition.khronos.opengles.GL10;

public class PlayerKony extends GameActivity implements AbstractPlayer {
    private GridGeometry geometryBG;
    private GridGeometry geometryFG;

    @Override
    public void mainLoopIteration(GenericRenderer r, GL10 gl) {
        if (r.updateGrid) {
            updateGeometry(gl);
            // Clearing the flag makes one request cause one reload, not a reload every frame.
            r.updateGrid = false;
        }

        geometryBG.onDrawFrame(gl);
        geometryFG.onDrawFrame(gl);
    }

    @Override
    public void setup(GenericRenderer r, GL10 gl) {
        updateGeometry(gl);
        r.moveMode = MoveMode.Kony;
    }

    void updateGeometry(GL10 gl) {
        String baseFilename = new Preferences(this).getGlobal("selectedProject");

        // Null only before the first load; otherwise the old grid is disposed before its field is
        // replaced.
        if (geometryBG != null) {
            geometryBG.dispose(gl);
        }
        // Unlike the foreground, the background uses a JPEG colour image and passes the extra true
        // argument.
        geometryBG = (GridGeometry) DepthImage.loadDI(gl, baseFilename, "LDI_BG_left.jpg", "LDI_BG_depth.png", true);

        if (geometryFG != null) {
            geometryFG.dispose(gl);
        }
        geometryFG = (GridGeometry) DepthImage.loadDI(gl, baseFilename, "LDI_FG_left.png", "LDI_FG_depth.png");
    }

    @Override
    public void setMatrices(GL10 gl, int width, int height) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Aspect is width/height as floats, e.g. 800x480 gives 1.667; a zero height yields an
        // infinite aspect.
        GLU.gluPerspective(gl, 45, ((float) width) / height, 0.1f, 100);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }
}
