/*
 * Checks the hook and replace rules from the tests' bratador_config.properties by transforming the
 * nested classes and calling them through BratadorClassAgentIT's helpers. The hook targets below
 * record into calls. The replacements return values that set them apart from the originals, such
 * as a negative length. Further tests check that a changed class carries exactly one
 * AopInterceptor annotation and keeps a single hook after a second transform. They also check that
 * an activity whose code merges types no loader has still gets its hooks.
 */
package com.bratador.agent;

import com.bratador.analysis.AopInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static com.bratador.agent.BratadorClassAgentIT.bytes;
import static com.bratador.agent.BratadorClassAgentIT.call;
import static com.bratador.agent.BratadorClassAgentIT.load;
import static com.bratador.agent.BratadorClassAgentIT.transform;
import static com.bratador.agent.BratadorClassAgentIT.transformed;
import static com.bratador.agent.BratadorClassAgentIT.transformedInstance;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * The rules of the tests' bratador_config.properties.
 */
public class RulesIT {

    /**
     * Kept apart from AopInterceptor.calls; clearCalls empties both before each test.
     */
    public static final List<String> calls = new ArrayList<String>();

    public static class Target {
        public void greet(String name) {
            calls.add("body " + name);
        }

        public static int twice(int x) {
            return 2 * x;
        }

        public static int length(CharSequence text) {
            return text.length();
        }

        public static String hex(int i) {
            return Integer.toHexString(i);
        }

        public static StringBuilder builder() {
            return new StringBuilder("built");
        }
    }

    public static class Other {
        public void greet(String name) {
            calls.add("body " + name);
        }
    }

    public static class Built {
        public Built(String name) {
            calls.add("body " + name);
        }
    }

    public static class Untouched {
        public int one() {
            return 1;
        }
    }

    /**
     * The greedy .* removes everything up to the last $. For example,
     * com.bratador.agent.RulesIT$Target becomes Target.
     */
    private static String name(Object self) {
        return self.getClass().getName().replaceAll(".*\\$", "");
    }

    /**
     * Per the tests, this hook is reached from Target.greet and from Built's constructor, with the
     * instance first and then the original argument.
     */
    public static void onGreet(Object self, String name) {
        calls.add("onGreet " + name(self) + " " + name);
    }

    /**
     * Reached from Other.greet, whose class has no rule of its own. For Target, the
     * class-qualified rule to onGreet wins instead.
     */
    public static void onAnyGreet(Object self, String name) {
        calls.add("onAnyGreet " + name(self) + " " + name);
    }

    /**
     * A hook on a static method receives only the arguments, with no instance.
     */
    public static void onTwice(int x) {
        calls.add("onTwice " + x);
    }

    /**
     * Replaces text.length() calls in Target. Only String receivers are sent here, so "abc" gives
     * -3, while a StringBuilder "ab" keeps its own length, 2.
     */
    public static int length(String text) {
        return -text.length();
    }

    /**
     * The first argument carries the replaced call's owner and name. For example,
     * Integer.toHexString(255) becomes "java/lang/Integer.toHexString 255".
     */
    public static String toHexString(String ownerAndName, int i) {
        return ownerAndName + " " + i;
    }

    /**
     * Replaces the constructor call new StringBuilder("built"), receiving its argument, so
     * builder() yields "factory built".
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder("factory " + text);
    }

    @Before
    public void clearCalls() {
        calls.clear();
        AopInterceptor.calls.clear();
    }

    private static void greet(Object target) throws Exception {
        target.getClass().getMethod("greet", String.class).invoke(target, "bob");
    }

    @Test
    public void hookRulesCallTheirHookFirst() throws Exception {
        greet(transformedInstance(Target.class));
        Class<?> target = transformed(Target.class);
        // The hook runs before the body but does not change the result: 3 still doubles to 6.
        assertEquals(6, target.getMethod("twice", int.class).invoke(null, 3));
        // A constructor's hook comes after its super constructor, once `this` may be handed on.
        transformed(Built.class).getConstructor(String.class).newInstance("ann");
        assertEquals(asList("onGreet Target bob", "body bob", "onTwice 3", "onGreet Built ann", "body ann"), calls);
    }

    @Test
    public void classQualifiedKeyWinsOverNameOnly() throws Exception {
        greet(transformedInstance(Other.class));
        greet(transformedInstance(Target.class));
        assertEquals(asList("onAnyGreet Other bob", "body bob", "onGreet Target bob", "body bob"), calls);
    }

    @Test
    public void replaceRulesSwapTheirCalls() throws Exception {
        Class<?> target = transformed(Target.class);
        // An instance call: the replacement takes receivers of its first parameter's type only.
        assertEquals(-3, target.getMethod("length", CharSequence.class).invoke(null, "abc"));
        assertEquals(2, target.getMethod("length", CharSequence.class).invoke(null, new StringBuilder("ab")));
        assertEquals("java/lang/Integer.toHexString 255", target.getMethod("hex", int.class).invoke(null, 255));
        assertEquals("factory built", target.getMethod("builder").invoke(null).toString());
    }

    /**
     * A one-element array lets the anonymous visitor add to the count. Returning null skips each
     * annotation's values, since only the descriptors matter.
     */
    private static int tags(byte[] b) {
        final int[] tags = {0};
        new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM5) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                tags[0] += desc.equals("Lcom/bratador/analysis/AopInterceptor;") ? 1 : 0;
                return null;
            }
        }, 0);
        return tags[0];
    }

    @Test
    public void changedClassesAreTaggedAndNotChangedAgain() throws Exception {
        assertEquals(0, tags(transform(bytes(Untouched.class))));
        // The second transform must see the tag that the first one wrote, adding neither a second
        // tag nor a second onGreet call.
        byte[] twice = transform(transform(bytes(Target.class)));
        assertEquals(1, tags(twice));
        greet(load(Target.class.getName(), twice).getDeclaredConstructor().newInstance());
        assertEquals(asList("onGreet Target bob", "body bob"), calls);

        // Transformed twice, each class must still report onResume once. The activity reports
        // before Activity's method and the fragment after Fragment's.
        for (Class<?> c : asList(BratadorClassAgentIT.PlainActivity.class, BratadorClassAgentIT.PausingFragment.class)) {
            call(load(c.getName(), transform(transform(bytes(c)))).getDeclaredConstructor().newInstance(), "onResume");
        }
        assertEquals(asList("agentOnResumeEvent", "Activity.onResume", "Fragment.onResume", "onFragmentResume"),
                AopInterceptor.calls);
    }

    /**
     * An activity whose method merges two types that the build's class loader can't load, as in
     * `Object v; if (b) { v = new x.A(); } else { v = new x.B(); }`.
     */
    @Test
    public void activityMergingUnloadableTypesIsStillHooked() throws Exception {
        // Neither x/A nor x/B exists anywhere, so any step of the transform that asks a class
        // loader about them has nothing to load.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC, "x/Picker", null, "android/app/Activity", null);
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "pick", "(Z)Ljava/lang/Object;", null, null);
        Label other = new Label();
        Label end = new Label();
        mv.visitVarInsn(Opcodes.ILOAD, 1);
        mv.visitJumpInsn(Opcodes.IFEQ, other);
        mv.visitTypeInsn(Opcodes.NEW, "x/A");
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "x/A", "<init>", "()V", false);
        mv.visitJumpInsn(Opcodes.GOTO, end);
        mv.visitLabel(other);
        mv.visitTypeInsn(Opcodes.NEW, "x/B");
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "x/B", "<init>", "()V", false);
        mv.visitLabel(end);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        writer.visitEnd();

        Class<?> picker = load("x.Picker", transform(writer.toByteArray()));
        // The lookup itself is the assertion, since it throws NoSuchMethodException unless the
        // agent added onResume.
        picker.getDeclaredMethod("onResume");
    }
}
