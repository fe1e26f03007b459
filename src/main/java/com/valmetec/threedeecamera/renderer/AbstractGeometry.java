/*
 * Base for drawable OpenGL ES objects: subclasses implement onDrawFrame and may override the
 * surface callbacks, which do nothing here. dispose releases an attached texture. Static helpers
 * allocate direct buffers in native byte order, sized in bytes for their element type.
 */
package com.valmetec.threedeecamera.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractGeometry {
    protected boolean useTexture = true;
    public Texture texture = null;
    private static final int BYTE_SIZE = 1;
    private static final int CHAR_SIZE = 2;
    private static final int FLOAT_SIZE = 4;
    
    public static ByteBuffer newByteBuffer(int capacity)  {
        int size = capacity * BYTE_SIZE ;
        // The buffer is direct and in native byte order; for example, newFloatBuffer(3) allocates
        // 12 bytes here.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }
    
    public static CharBuffer newCharBuffer(int capacity)  {
        int size = capacity * CHAR_SIZE ;
        // Capacity counts chars and becomes bytes here: 10 chars gives 20 bytes. The view keeps
        // the native order.
        ByteBuffer byteBuffer = newByteBuffer(size);
        return byteBuffer.asCharBuffer();
    }

    public static FloatBuffer newFloatBuffer(int capacity)  {
        int size = capacity * FLOAT_SIZE ;
        ByteBuffer byteBuffer = newByteBuffer(size);
        return byteBuffer.asFloatBuffer();
    }
   
    public abstract void onDrawFrame(GL10 gl);
    
    public void dispose(GL10 gl)  {
        // Only the texture is freed; with no texture set this does nothing.
        if(texture != null)  {
            texture.dispose(gl);
        }
    }  
    
    public void onSurfaceChanged(GL10 gl, int width, int height) { 
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
    
    public void setTexture(Texture texture)  {
        this.texture = texture;
    }

}
