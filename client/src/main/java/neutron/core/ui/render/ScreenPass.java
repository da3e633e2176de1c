/*
 * GL pieces shared by the full-screen passes that copy the finished picture into a texture and draw
 * it back (Color Saturation, Menu Blur, Motion Blur): the screen-sized texture the picture is
 * copied into, the compile-and-link of a pass's GLSL program with its pass-through vertex shader,
 * and the save and restore of the state a shader pass changes. The shader parts need OpenGL 2.0;
 * requireShaders says so first.
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/** Screen-copy texture, shader program and state save of full-screen passes. */
public final class ScreenPass {
    /**
     * Vertex shader of a full-screen pass: positions pass straight through, so a quad from -1 to 1
     * covers the viewport, and the texture coordinate goes to the fragment shader as uv.
     */
    public static final String PASS_THROUGH_VERTEX = "#version 110\n"
            + "varying vec2 uv;\n"
            + "void main() { uv = gl_MultiTexCoord0.xy; gl_Position = gl_Vertex; }\n";

    private ScreenPass() {}

    /** Throws UnsupportedOperationException("<owner> needs OpenGL 2.0") where GLSL is missing. */
    public static void requireShaders(String owner) {
        ContextCapabilities capabilities = GLContext.getCapabilities();
        if (capabilities == null || !capabilities.OpenGL20) {
            throw new UnsupportedOperationException(owner + " needs OpenGL 2.0");
        }
    }

    /**
     * Saves what a shader pass changes and makes texture unit 0 active: the bound program, the
     * active unit, unit 0's 2D texture, and the enable, colour, depth, texture and current
     * attributes. The returned values go to end(), in a finally block.
     */
    public static int[] begin() {
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT
                | GL11.GL_TEXTURE_BIT | GL11.GL_CURRENT_BIT);
        return new int[] {program, unit, texture};
    }

    /** Puts back what begin() saved. */
    public static void end(int[] saved) {
        GL20.glUseProgram(saved[0]);
        GL11.glPopAttrib();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, saved[2]);
        GL13.glActiveTexture(saved[1]);
    }

    /**
     * A new w x h RGB texture with the given min/mag filter, clamped at the edges and left bound,
     * ready for glCopyTexSubImage2D of the picture.
     */
    public static int texture(int w, int h, int filter) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, w, h, 0, GL11.GL_RGB,
                GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        return id;
    }

    /**
     * Compiles and links a program from the two sources. The shaders are deleted once linked; a
     * compile or link error throws IllegalStateException("<owner> shader: <log>").
     */
    public static int program(String owner, String vertexSource, String fragmentSource) {
        int vertex = compile(owner, GL20.GL_VERTEX_SHADER, vertexSource);
        int fragment;
        try {
            fragment = compile(owner, GL20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vertex);
            throw e;
        }
        int linked = GL20.glCreateProgram();
        GL20.glAttachShader(linked, vertex);
        GL20.glAttachShader(linked, fragment);
        GL20.glLinkProgram(linked);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String message = GL20.glGetProgramInfoLog(linked, 1024);
            GL20.glDeleteProgram(linked);
            throw new IllegalStateException(owner + " shader: " + message);
        }
        return linked;
    }

    private static int compile(String owner, int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String message = GL20.glGetShaderInfoLog(shader, 1024);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(owner + " shader: " + message);
        }
        return shader;
    }
}
