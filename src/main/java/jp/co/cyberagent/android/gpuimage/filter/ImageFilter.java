package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.media.zatashima.studio.view.GLFilter;

import java.nio.FloatBuffer;

/**
 * The app's own GL filter (the renderer's GLFilter): one program drawing a textured quad given as
 * a triangle strip of four vertices (two floats each, in clip space). GL calls happen in the constructors of subclasses, so
 * filters are built on the GL thread. A subclass calls initProgram in its constructor and
 * overrides onDraw; draw is the entry point of the renderer.
 */
public class ImageFilter extends GLFilter implements AnimatedFilter {

    public static final String VERTEX_SHADER = "attribute vec2 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "gl_Position = vec4( position , 0, 1);\n" +
            "textureCoordinate = inputTextureCoordinate;\n" +
            " }";
    public static final String PASS_THROUGH_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp int isPreview;\n" +
            "void main() {\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if(isPreview == 1 && textureColor.a == 0.0) discard;\n" +
            "    gl_FragColor = textureColor;\n" +
            "}";

    protected final Context context;
    protected int programId;
    protected int positionAttribLocation = -1;
    protected int textureCoordAttribLocation = -1;
    protected int inputTextureLocation = -1;
    protected int isPreviewLocation = -1;
    /**
     * Size in pixels of the image being filtered, refreshed by draw from the input size (or the
     * output size when no input size is known).
     */
    protected int frameWidth;
    protected int frameHeight;

    public ImageFilter(Context context) {
        this.context = context;
    }

    /**
     * With passThrough set, the filter draws its input unchanged.
     */
    public ImageFilter(Context context, boolean passThrough) {
        this(context);
        if (passThrough) {
            initProgram(VERTEX_SHADER, PASS_THROUGH_FRAGMENT_SHADER);
        }
    }

    /**
     * Compiles and links the program and looks up the standard locations. Subclasses that look up
     * more locations override this and call super first.
     */
    public void initProgram(String vss, String fss) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vss);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fss);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ImageFilter", "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The shaders are flagged for deletion and go with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        programId = program;
        positionAttribLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordAttribLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        isPreviewLocation = GLES20.glGetUniformLocation(programId, "isPreview");
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ImageFilter", "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getProgram() {
        return programId;
    }

    /**
     * In preview the shaders discard fully transparent texels, so what lies behind shows through.
     * The program must be in use.
     */
    public void setPreviewMode(boolean preview) {
        GLES20.glUniform1i(isPreviewLocation, preview ? 1 : 0);
    }

    /**
     * Entry point of the renderer: refreshes the frame size, then draws.
     */
    @Override
    public void draw(int texture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        frameWidth = inputWidth > 0 ? Math.round(inputWidth) : outputWidth;
        frameHeight = inputHeight > 0 ? Math.round(inputHeight) : outputHeight;
        onDraw(texture, textureBuffer, vertexBuffer);
    }

    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);
        drawQuad(cameraTexture, textureBuffer, vertexBuffer);
    }

    /**
     * Binds the input texture and the quad's coordinates and draws it; the program and its own
     * uniforms must be set first.
     */
    protected void drawQuad(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glEnableVertexAttribArray(positionAttribLocation);
        GLES20.glEnableVertexAttribArray(textureCoordAttribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public float getAspectRatio() {
        return outputHeight == 0 ? 1f : (float) outputWidth / outputHeight;
    }

    @Override
    public void destroy() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
