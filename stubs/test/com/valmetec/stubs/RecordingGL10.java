/*
 * Test double for GL10: the calls the renderer uses each append one text line to calls,
 * glVertexPointer and glDrawElements share the vertexPointer field, and every other method does
 * nothing.
 */
package com.valmetec.stubs;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the OpenGL ES 1.0 context (GL10) that GLSurfaceView hands its renderer on a
 * device; no GL runs under Robolectric. It records the calls the players' renderer makes, keeps
 * the vertex array each glDrawElements draws, and answers glGenTextures with fresh texture ids.
 * Methods the app does not call are empty.
 */
public class RecordingGL10 implements GL10 {
	/** Each call as its name followed by its arguments, in order. */
	public final List<String> calls = new ArrayList<String>();
	/** The x, y, z floats of the vertex array bound at each glDrawElements. */
	public final List<float[]> drawnVertices = new ArrayList<float[]>();
	private FloatBuffer vertexPointer;
	private int nextTexture = 1;

	private void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args) {
			call.append(' ').append(arg);
		}
		calls.add(call.toString());
	}

	public void glActiveTexture(int a0) {
		record("glActiveTexture", a0);
	}
	public void glAlphaFunc(int a0, float a1) {}
	public void glAlphaFuncx(int a0, int a1) {}
	public void glBindTexture(int a0, int a1) {
		record("glBindTexture", a0, a1);
	}
	public void glBlendFunc(int a0, int a1) {
		record("glBlendFunc", a0, a1);
	}
	public void glClear(int a0) {
		record("glClear", a0);
	}
	public void glClearColor(float a0, float a1, float a2, float a3) {}
	public void glClearColorx(int a0, int a1, int a2, int a3) {
		record("glClearColorx", a0, a1, a2, a3);
	}
	public void glClearDepthf(float a0) {
		record("glClearDepthf", a0);
	}
	public void glClearDepthx(int a0) {}
	public void glClearStencil(int a0) {}
	public void glClientActiveTexture(int a0) {}
	public void glColor4f(float a0, float a1, float a2, float a3) {}
	public void glColor4x(int a0, int a1, int a2, int a3) {}
	public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) {}
	public void glColorPointer(int a0, int a1, int a2, Buffer a3) {}
	public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) {}
	public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {}
	public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {}
	public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {}
	public void glCullFace(int a0) {}
	public void glDeleteTextures(int a0, int[] a1, int a2) {
		record("glDeleteTextures", a0, Arrays.toString(a1), a2);
	}
	public void glDeleteTextures(int a0, IntBuffer a1) {}
	public void glDepthFunc(int a0) {
		record("glDepthFunc", a0);
	}
	public void glDepthMask(boolean a0) {}
	public void glDepthRangef(float a0, float a1) {}
	public void glDepthRangex(int a0, int a1) {}
	public void glDisable(int a0) {
		record("glDisable", a0);
	}
	public void glDisableClientState(int a0) {
		record("glDisableClientState", a0);
	}
	public void glDrawArrays(int a0, int a1, int a2) {}
	/**
	 * Ignores the index buffer and count and copies every float of the bound vertex buffer,
	 * whereas GL draws only the indexed vertices; duplicate() leaves the caller's buffer position
	 * unchanged.
	 */
	public void glDrawElements(int a0, int a1, int a2, Buffer a3) {
		float[] vertices = new float[vertexPointer.capacity()];
		vertexPointer.duplicate().get(vertices);
		drawnVertices.add(vertices);
		record("glDrawElements", a0, a1, a2);
	}
	public void glEnable(int a0) {
		record("glEnable", a0);
	}
	public void glEnableClientState(int a0) {
		record("glEnableClientState", a0);
	}
	public void glFinish() {}
	public void glFlush() {}
	public void glFogf(int a0, float a1) {}
	public void glFogfv(int a0, float[] a1, int a2) {}
	public void glFogfv(int a0, FloatBuffer a1) {}
	public void glFogx(int a0, int a1) {}
	public void glFogxv(int a0, int[] a1, int a2) {}
	public void glFogxv(int a0, IntBuffer a1) {}
	public void glFrontFace(int a0) {
		record("glFrontFace", a0);
	}
	public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) {
		record("glFrustumf", a0, a1, a2, a3, a4, a5);
	}
	public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) {}
	/**
	 * Unlike GL, which may return any unused names, this stub hands out 1, 2, 3 and so on across
	 * all calls and never reuses ids given to glDeleteTextures; the IntBuffer overload writes
	 * nothing.
	 */
	public void glGenTextures(int a0, int[] a1, int a2) {
		for (int i = 0; i < a0; i++) {
			a1[a2 + i] = nextTexture++;
		}
		record("glGenTextures", a0, Arrays.toString(a1), a2);
	}
	public void glGenTextures(int a0, IntBuffer a1) {}
	/**
	 * Always reports no error (GL_NO_ERROR is 0), where real GL returns and clears a recorded
	 * error flag.
	 */
	public int glGetError() { return 0; }
	public void glGetIntegerv(int a0, int[] a1, int a2) {}
	public void glGetIntegerv(int a0, IntBuffer a1) {}
	/**
	 * Always null here; a real context returns the vendor, renderer, version or extension string
	 * asked for.
	 */
	public String glGetString(int a0) { return null; }
	public void glHint(int a0, int a1) {}
	public void glLightModelf(int a0, float a1) {}
	public void glLightModelfv(int a0, float[] a1, int a2) {}
	public void glLightModelfv(int a0, FloatBuffer a1) {}
	public void glLightModelx(int a0, int a1) {}
	public void glLightModelxv(int a0, int[] a1, int a2) {}
	public void glLightModelxv(int a0, IntBuffer a1) {}
	public void glLightf(int a0, int a1, float a2) {}
	public void glLightfv(int a0, int a1, float[] a2, int a3) {}
	public void glLightfv(int a0, int a1, FloatBuffer a2) {}
	public void glLightx(int a0, int a1, int a2) {}
	public void glLightxv(int a0, int a1, int[] a2, int a3) {}
	public void glLightxv(int a0, int a1, IntBuffer a2) {}
	public void glLineWidth(float a0) {}
	public void glLineWidthx(int a0) {}
	public void glLoadIdentity() {
		record("glLoadIdentity");
	}
	public void glLoadMatrixf(float[] a0, int a1) {}
	public void glLoadMatrixf(FloatBuffer a0) {}
	public void glLoadMatrixx(int[] a0, int a1) {}
	public void glLoadMatrixx(IntBuffer a0) {}
	public void glLogicOp(int a0) {}
	public void glMaterialf(int a0, int a1, float a2) {}
	public void glMaterialfv(int a0, int a1, float[] a2, int a3) {}
	public void glMaterialfv(int a0, int a1, FloatBuffer a2) {}
	public void glMaterialx(int a0, int a1, int a2) {}
	public void glMaterialxv(int a0, int a1, int[] a2, int a3) {}
	public void glMaterialxv(int a0, int a1, IntBuffer a2) {}
	public void glMatrixMode(int a0) {
		record("glMatrixMode", a0);
	}
	public void glMultMatrixf(float[] a0, int a1) {
		record("glMultMatrixf", Arrays.toString(a0), a1);
	}
	public void glMultMatrixf(FloatBuffer a0) {}
	public void glMultMatrixx(int[] a0, int a1) {}
	public void glMultMatrixx(IntBuffer a0) {}
	public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) {}
	public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) {}
	public void glNormal3f(float a0, float a1, float a2) {}
	public void glNormal3x(int a0, int a1, int a2) {}
	public void glNormalPointer(int a0, int a1, Buffer a2) {}
	public void glOrthof(float a0, float a1, float a2, float a3, float a4, float a5) {
		record("glOrthof", a0, a1, a2, a3, a4, a5);
	}
	public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) {}
	public void glPixelStorei(int a0, int a1) {}
	public void glPointSize(float a0) {}
	public void glPointSizex(int a0) {}
	public void glPolygonOffset(float a0, float a1) {}
	public void glPolygonOffsetx(int a0, int a1) {}
	public void glPopMatrix() {}
	public void glPushMatrix() {}
	public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) {}
	public void glRotatef(float a0, float a1, float a2, float a3) {
		record("glRotatef", a0, a1, a2, a3);
	}
	public void glRotatex(int a0, int a1, int a2, int a3) {}
	public void glSampleCoverage(float a0, boolean a1) {}
	public void glSampleCoveragex(int a0, boolean a1) {}
	public void glScalef(float a0, float a1, float a2) {}
	public void glScalex(int a0, int a1, int a2) {}
	public void glScissor(int a0, int a1, int a2, int a3) {}
	public void glShadeModel(int a0) {
		record("glShadeModel", a0);
	}
	public void glStencilFunc(int a0, int a1, int a2) {}
	public void glStencilMask(int a0) {}
	public void glStencilOp(int a0, int a1, int a2) {}
	public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) {
		record("glTexCoordPointer", a0, a1, a2);
	}
	public void glTexEnvf(int a0, int a1, float a2) {}
	public void glTexEnvfv(int a0, int a1, float[] a2, int a3) {}
	public void glTexEnvfv(int a0, int a1, FloatBuffer a2) {}
	public void glTexEnvx(int a0, int a1, int a2) {}
	public void glTexEnvxv(int a0, int a1, int[] a2, int a3) {}
	public void glTexEnvxv(int a0, int a1, IntBuffer a2) {}
	public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {}
	public void glTexParameterf(int a0, int a1, float a2) {
		record("glTexParameterf", a0, a1, a2);
	}
	public void glTexParameterx(int a0, int a1, int a2) {}
	public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {}
	public void glTranslatef(float a0, float a1, float a2) {
		record("glTranslatef", a0, a1, a2);
	}
	public void glTranslatex(int a0, int a1, int a2) {}
	public void glVertexPointer(int a0, int a1, int a2, Buffer a3) {
		// Keeps only the buffer and ignores size, type and stride; a buffer that is not a
		// FloatBuffer throws ClassCastException here, though GL accepts other vertex types.
		vertexPointer = (FloatBuffer) a3;
		record("glVertexPointer", a0, a1, a2);
	}
	public void glViewport(int a0, int a1, int a2, int a3) {
		record("glViewport", a0, a1, a2, a3);
	}
}
