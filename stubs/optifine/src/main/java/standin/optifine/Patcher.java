/*
 * Stand-in for OptiFine's way into the game, not part of either: run by the build, it writes the
 * game's GameSettings with the fields and methods of OptiFineOptions patched in, as OptiFine ships
 * the game's classes patched; loadOptions ends by calling loadOfOptions and saveOptions by calling
 * saveOfOptions. The argument is the folder the class goes to.
 */
package standin.optifine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class Patcher {
    private Patcher() {
    }

    public static void main(String[] args) throws IOException {
        ClassNode game = read("net/minecraft/client/settings/GameSettings", null);
        ClassNode options = read(Type.getInternalName(OptiFineOptions.class), game.name);
        game.fields.addAll(options.fields);
        for (MethodNode method : options.methods) {
            if (!method.name.equals("<init>")) game.methods.add(method);
        }
        for (MethodNode method : game.methods) {
            String call = method.name.equals("loadOptions") ? "loadOfOptions"
                    : method.name.equals("saveOptions") ? "saveOfOptions" : null;
            if (call == null) continue;
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction.getOpcode() != Opcodes.RETURN) continue;
                method.instructions.insertBefore(instruction, new VarInsnNode(Opcodes.ALOAD, 0));
                method.instructions.insertBefore(instruction,
                        new MethodInsnNode(Opcodes.INVOKEVIRTUAL, game.name, call, "()V", false));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        game.accept(writer);
        Path out = Paths.get(args[0], game.name + ".class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }

    /** The class of that name from the class path, with its name changed to as when as is given. */
    private static ClassNode read(String name, String as) throws IOException {
        try (InputStream in = Patcher.class.getClassLoader().getResourceAsStream(name + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(as == null ? node : new ClassRemapper(node, new SimpleRemapper(name, as)), 0);
            return node;
        }
    }
}
