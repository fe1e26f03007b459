/*
 * Declares the three callbacks a renderer drives: one-time setup, per-frame drawing, and
 * projection setup for a given viewport size.
 */
package com.valmetec.threedeecamera.player;

import com.valmetec.threedeecamera.renderer.GenericRenderer;

import javax.microedition.khronos.opengles.GL10;

public interface AbstractPlayer {
	public void setup(GenericRenderer renderer, GL10 gl);
	public void mainLoopIteration(GenericRenderer renderer, GL10 gl);
	public void setMatrices(GL10 gl, int width, int height);
}
