/*
 * Generates the click GUI's game screen: a public subclass of the game's GuiScreen, named after the
 * detected Mappings, whose draw, mouse, key and close methods call the Bridge's clickGui* methods,
 * so the game drives the client's own menu like any other screen. GameAccessImpl defines the bytes
 * in the core's loader and recognises the screen by its class. ReplayScreenClass builds the replay
 * screen through the same generator.
 */
package neutron.core.hook;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Label;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;

public final class ScreenClass {
    private static final String BRIDGE = Type.getInternalName(Bridge.class);

    private ScreenClass() {
    }

    public static byte[] generate(Mappings mappings) {
        return generate(mappings, "neutron/core/hook/ClickGuiScreen", "clickGui", true);
    }

    /**
     * Builds a screen whose overrides call Bridge.&lt;prefix&gt;Draw(screen, mouseX, mouseY,
     * width, height, partialTicks), &lt;prefix&gt;MouseClicked and &lt;prefix&gt;MouseReleased
     * (screen, mouseX, mouseY, button), &lt;prefix&gt;KeyTyped(screen, character, keyCode), whose
     * false result lets GuiScreen.keyTyped run (Escape closes), and &lt;prefix&gt;Closed(screen).
     * handleMouseInput keeps the vanilla click dispatch first; then a wheel screen reports a
     * non-zero wheel delta through &lt;prefix&gt;MouseScrolled(screen, mouseX, mouseY, delta),
     * any other through &lt;prefix&gt;MouseInput(screen, width, height). Neither screen pauses a
     * singleplayer game.
     */
    static byte[] generate(Mappings mappings, String name, String prefix, boolean wheel) {
        String screen = Mappings.GameClass.SCREEN.internalName(mappings);
        String width = Mappings.Member.SCREEN_WIDTH.in(mappings);
        String height = Mappings.Member.SCREEN_HEIGHT.in(mappings);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, screen, null);

        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, screen, "<init>", "()V", false);
        code.visitInsn(Opcodes.RETURN);
        finish(code);

        code = writer.visitMethod(Opcodes.ACC_PUBLIC, Mappings.Member.DRAW_SCREEN.in(mappings), "(IIF)V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitVarInsn(Opcodes.ILOAD, 1);
        code.visitVarInsn(Opcodes.ILOAD, 2);
        field(code, screen, width);
        field(code, screen, height);
        code.visitVarInsn(Opcodes.FLOAD, 3);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, prefix + "Draw", "(Ljava/lang/Object;IIIIF)V", false);
        code.visitInsn(Opcodes.RETURN);
        finish(code);

        mouseButton(writer, Mappings.Member.MOUSE_CLICKED.in(mappings), prefix + "MouseClicked");
        mouseButton(writer, Mappings.Member.MOUSE_RELEASED.in(mappings), prefix + "MouseReleased");

        String mouseInput = Mappings.Member.HANDLE_MOUSE_INPUT.in(mappings);
        code = writer.visitMethod(Opcodes.ACC_PUBLIC, mouseInput, "()V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, screen, mouseInput, "()V", false);
        if (wheel) {
            // Same position formula as GuiScreen.handleMouseInput, with the window size read from
            // LWJGL's Display (at least 1) instead of the game's display fields.
            Label done = new Label();
            code.visitMethodInsn(Opcodes.INVOKESTATIC, "org/lwjgl/input/Mouse", "getEventDWheel", "()I", false);
            code.visitVarInsn(Opcodes.ISTORE, 1);
            code.visitVarInsn(Opcodes.ILOAD, 1);
            code.visitJumpInsn(Opcodes.IFEQ, done);
            code.visitVarInsn(Opcodes.ALOAD, 0);
            code.visitMethodInsn(Opcodes.INVOKESTATIC, "org/lwjgl/input/Mouse", "getEventX", "()I", false);
            field(code, screen, width);
            code.visitInsn(Opcodes.IMUL);
            displaySize(code, "getWidth");
            code.visitInsn(Opcodes.IDIV);
            field(code, screen, height);
            code.visitMethodInsn(Opcodes.INVOKESTATIC, "org/lwjgl/input/Mouse", "getEventY", "()I", false);
            field(code, screen, height);
            code.visitInsn(Opcodes.IMUL);
            displaySize(code, "getHeight");
            code.visitInsn(Opcodes.IDIV);
            code.visitInsn(Opcodes.ISUB);
            code.visitInsn(Opcodes.ICONST_1);
            code.visitInsn(Opcodes.ISUB);
            code.visitVarInsn(Opcodes.ILOAD, 1);
            code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, prefix + "MouseScrolled", "(Ljava/lang/Object;III)V",
                    false);
            code.visitLabel(done);
        } else {
            code.visitVarInsn(Opcodes.ALOAD, 0);
            field(code, screen, width);
            field(code, screen, height);
            code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, prefix + "MouseInput", "(Ljava/lang/Object;II)V", false);
        }
        code.visitInsn(Opcodes.RETURN);
        finish(code);

        String keyTyped = Mappings.Member.KEY_TYPED.in(mappings);
        code = writer.visitMethod(Opcodes.ACC_PUBLIC, keyTyped, "(CI)V", null, null);
        code.visitCode();
        Label done = new Label();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitVarInsn(Opcodes.ILOAD, 1);
        code.visitVarInsn(Opcodes.ILOAD, 2);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, prefix + "KeyTyped", "(Ljava/lang/Object;CI)Z", false);
        code.visitJumpInsn(Opcodes.IFNE, done);
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitVarInsn(Opcodes.ILOAD, 1);
        code.visitVarInsn(Opcodes.ILOAD, 2);
        code.visitMethodInsn(Opcodes.INVOKESPECIAL, screen, keyTyped, "(CI)V", false);
        code.visitLabel(done);
        code.visitInsn(Opcodes.RETURN);
        finish(code);

        code = writer.visitMethod(Opcodes.ACC_PUBLIC, Mappings.Member.GUI_CLOSED.in(mappings), "()V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, prefix + "Closed", "(Ljava/lang/Object;)V", false);
        code.visitInsn(Opcodes.RETURN);
        finish(code);

        code = writer.visitMethod(Opcodes.ACC_PUBLIC, Mappings.Member.PAUSES_GAME.in(mappings), "()Z", null, null);
        code.visitCode();
        code.visitInsn(Opcodes.ICONST_0);
        code.visitInsn(Opcodes.IRETURN);
        finish(code);

        writer.visitEnd();
        return writer.toByteArray();
    }

    /** (int mouseX, int mouseY, int button)V forwarding to Bridge.bridge(screen, x, y, button). */
    private static void mouseButton(ClassWriter writer, String name, String bridge) {
        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, name, "(III)V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitVarInsn(Opcodes.ILOAD, 1);
        code.visitVarInsn(Opcodes.ILOAD, 2);
        code.visitVarInsn(Opcodes.ILOAD, 3);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, bridge, "(Ljava/lang/Object;III)V", false);
        code.visitInsn(Opcodes.RETURN);
        finish(code);
    }

    /** Pushes this.name, an int field of the game screen. */
    private static void field(MethodVisitor code, String screen, String name) {
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitFieldInsn(Opcodes.GETFIELD, screen, name, "I");
    }

    /** Pushes Math.max(1, Display.getWidth()) or the height. */
    private static void displaySize(MethodVisitor code, String getter) {
        code.visitInsn(Opcodes.ICONST_1);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, "org/lwjgl/opengl/Display", getter, "()I", false);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "max", "(II)I", false);
    }

    private static void finish(MethodVisitor code) {
        code.visitMaxs(0, 0);
        code.visitEnd();
    }
}
