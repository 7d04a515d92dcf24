/*
 * Stand-in for the phone's vendor Bluetooth framework (a host part, not this app's code).
 *
 * The phone this app ships on has a vendor build of android.bluetooth with members that AOSP's
 * android-all lacks. This program copies android-all and adds those members, so the app compiles
 * against them and Robolectric (its Android host here) runs it on them:
 *   BluetoothCodecConfig: SOURCE_CODEC_TYPE_APTX_ADAPTIVE, SOURCE_CODEC_TYPE_APTX_TWSP,
 *                         SOURCE_QVA_CODEC_TYPE_MAX (codec ids past AOSP's own),
 *                         SOURCE_CODEC_TYPE_MAX public (AOSP has it package-private), and
 *                         BluetoothCodecType.createFromType knowing the two vendor codecs, so that
 *                         a config of theirs keeps its type
 *   BluetoothLeAudioCodecConfig: SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE, getCodecSpecific1..4(),
 *                         and Builder.setCodecSpecific1..4(long), carried through build() and
 *                         through the Builder's copy constructor
 *   BluetoothDevice.isTwsPlusDevice(), BluetoothAdapter.isBroadcastActive(): false here; the
 *                         stand-in phone (stubs/java) answers them from the state it is given.
 *
 * Usage: java -cp asm.jar stubs/VendorFramework.java android-all.jar patched.jar classes-dir
 * The patched classes are also written to classes-dir, ahead of android-all on javac's class path.
 */

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites a copy of android-all with ASM, so that the app compiles and runs against the
 * vendor-only Bluetooth members. Each patch reads one class entry from the jar, passes it through
 * a ClassVisitor, and writes the result back into the jar and into the classes directory. Only
 * after every patch succeeds is the temporary jar moved over the output. The patch to
 * createFromType adds a check before the existing body: types 8 and 9 return new
 * BluetoothCodecType(type, type), and every other type continues into the unchanged code.
 * isTwsPlusDevice and isBroadcastActive are added with bodies that return false for every device
 * and adapter.
 */
public class VendorFramework {
    static final String PKG = "android/bluetooth/";
    static final String LE_CONFIG = PKG + "BluetoothLeAudioCodecConfig";
    static final String LE_BUILDER = LE_CONFIG + "$Builder";

    static Path classesDir;

    public static void main(String[] args) throws Exception {
        classesDir = Paths.get(args[2]);
        Path out = Paths.get(args[1]);
        Path tmp = Paths.get(args[1] + ".tmp");
        Files.copy(Paths.get(args[0]), tmp, StandardCopyOption.REPLACE_EXISTING);
        // Entries not named here are copied by the zip file system as they are.
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + tmp.toUri()), Map.of())) {
            patch(jar, PKG + "BluetoothCodecConfig", cv -> new ClassVisitor(Opcodes.ASM9, cv) {
                @Override public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                    if (name.equals("SOURCE_CODEC_TYPE_MAX")) access |= Opcodes.ACC_PUBLIC;
                    return super.visitField(access, name, desc, sig, value);
                }
                @Override public void visitEnd() {
                    constant(cv, "SOURCE_CODEC_TYPE_APTX_ADAPTIVE", 8);
                    constant(cv, "SOURCE_CODEC_TYPE_APTX_TWSP", 9);
                    constant(cv, "SOURCE_QVA_CODEC_TYPE_MAX", 10);
                    super.visitEnd();
                }
            });
            patch(jar, PKG + "BluetoothCodecType", cv -> new ClassVisitor(Opcodes.ASM9, cv) {
                @Override public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                    if (!name.equals("createFromType") || !desc.equals("(I)L" + PKG + "BluetoothCodecType;")) return mv;
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override public void visitCode() {
                            // if (type == 8 || type == 9) return new BluetoothCodecType(type, type);
                            super.visitCode();
                            Label aosp = new Label();
                            super.visitVarInsn(Opcodes.ILOAD, 0);
                            super.visitIntInsn(Opcodes.BIPUSH, 8);
                            super.visitJumpInsn(Opcodes.IF_ICMPLT, aosp);
                            super.visitVarInsn(Opcodes.ILOAD, 0);
                            super.visitIntInsn(Opcodes.BIPUSH, 9);
                            super.visitJumpInsn(Opcodes.IF_ICMPGT, aosp);
                            super.visitTypeInsn(Opcodes.NEW, PKG + "BluetoothCodecType");
                            super.visitInsn(Opcodes.DUP);
                            super.visitVarInsn(Opcodes.ILOAD, 0);
                            super.visitVarInsn(Opcodes.ILOAD, 0);
                            super.visitInsn(Opcodes.I2L);
                            super.visitMethodInsn(Opcodes.INVOKESPECIAL, PKG + "BluetoothCodecType", "<init>", "(IJ)V", false);
                            super.visitInsn(Opcodes.ARETURN);
                            super.visitLabel(aosp);
                            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        }
                    };
                }
            });
            patch(jar, LE_CONFIG, cv -> new ClassVisitor(Opcodes.ASM9, cv) {
                @Override public void visitEnd() {
                    constant(cv, "SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE", 1);
                    for (int n = 1; n <= 4; n++) {
                        cv.visitField(0, "mCodecSpecific" + n, "J", null, null).visitEnd();
                        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "getCodecSpecific" + n, "()J", null, null);
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitFieldInsn(Opcodes.GETFIELD, LE_CONFIG, "mCodecSpecific" + n, "J");
                        mv.visitInsn(Opcodes.LRETURN);
                        mv.visitMaxs(0, 0);
                        mv.visitEnd();
                    }
                    super.visitEnd();
                }
            });
            patch(jar, LE_BUILDER, cv -> new ClassVisitor(Opcodes.ASM9, cv) {
                @Override public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                    boolean build = name.equals("build");
                    boolean copy = name.equals("<init>") && desc.equals("(L" + LE_CONFIG + ";)V");
                    if (!build && !copy) return mv;
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override public void visitInsn(int op) {
                            for (int n = 1; build && op == Opcodes.ARETURN && n <= 4; n++) {
                                // config.mCodecSpecificN = this.mCodecSpecificN, the config staying on the stack
                                super.visitInsn(Opcodes.DUP);
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitFieldInsn(Opcodes.GETFIELD, LE_BUILDER, "mCodecSpecific" + n, "J");
                                super.visitFieldInsn(Opcodes.PUTFIELD, LE_CONFIG, "mCodecSpecific" + n, "J");
                            }
                            for (int n = 1; copy && op == Opcodes.RETURN && n <= 4; n++) {
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                                super.visitFieldInsn(Opcodes.GETFIELD, LE_CONFIG, "mCodecSpecific" + n, "J");
                                super.visitFieldInsn(Opcodes.PUTFIELD, LE_BUILDER, "mCodecSpecific" + n, "J");
                            }
                            super.visitInsn(op);
                        }
                    };
                }
                @Override public void visitEnd() {
                    for (int n = 1; n <= 4; n++) {
                        cv.visitField(Opcodes.ACC_PRIVATE, "mCodecSpecific" + n, "J", null, null).visitEnd();
                        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "setCodecSpecific" + n, "(J)L" + LE_BUILDER + ";", null, null);
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.LLOAD, 1);
                        mv.visitFieldInsn(Opcodes.PUTFIELD, LE_BUILDER, "mCodecSpecific" + n, "J");
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitInsn(Opcodes.ARETURN);
                        mv.visitMaxs(0, 0);
                        mv.visitEnd();
                    }
                    super.visitEnd();
                }
            });
            patch(jar, PKG + "BluetoothDevice", cv -> falseMethod(cv, "isTwsPlusDevice"));
            patch(jar, PKG + "BluetoothAdapter", cv -> falseMethod(cv, "isBroadcastActive"));
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    interface Patch { ClassVisitor wrap(ClassVisitor cv); }

    static void patch(FileSystem jar, String className, Patch p) throws Exception {
        Path entry = jar.getPath(className + ".class");
        ClassReader reader = new ClassReader(Files.readAllBytes(entry));
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(p.wrap(writer), 0);
        Files.write(entry, writer.toByteArray());
        Path copy = classesDir.resolve(className + ".class");
        Files.createDirectories(copy.getParent());
        Files.write(copy, writer.toByteArray());
    }

    static void constant(ClassVisitor cv, String name, int value) {
        cv.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, name, "I", null, value).visitEnd();
    }

    static ClassVisitor falseMethod(ClassVisitor cv, String name) {
        return new ClassVisitor(Opcodes.ASM9, cv) {
            @Override public void visitEnd() {
                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, name, "()Z", null, null);
                mv.visitCode();
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitInsn(Opcodes.IRETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                super.visitEnd();
            }
        };
    }
}
