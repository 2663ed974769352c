/*
 * Base visitor that hooks chosen instance methods in classes whose direct superclass is in a given
 * set. visit records the superclass and decides once whether the class may be modified.
 * visitMethod wraps each declared method that appears in the method map and removes it from the
 * map. visitEnd then generates a public override for every entry still left, so each mapped method
 * is hooked exactly once per class. Subclasses supply hookMethod, which emits the callback call
 * after EventHookClassVisitorGeneratorAdapter has pushed this and the arguments.
 */
package com.bratador.agent.hook;

import com.bratador.agent.Log;
import com.bratador.agent.TransformContext;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public abstract class EventHookClassVisitor extends ClassVisitor {

    protected String superName;
    protected final Log log;
    private boolean isCanModify = false;
    private final Set<String> classSet;
    /**
     * Built fresh for each instance and emptied as methods are found, so it is per-class state. A
     * new visitor is needed for each class.
     */
    private final Map<Method, EventHookClassVisitorUtil> methodMap;
    private final TransformContext transformContext;

    protected abstract void hookMethod(GeneratorAdapter mv, final Method method, final Method callback);

    EventHookClassVisitor(ClassVisitor cv, final TransformContext transformContext,
                          final Set<String> classSet, final Map<Method, Method> methodMap) {
        super(Opcodes.ASM5, cv);
        this.transformContext = transformContext;
        this.log = transformContext.getLog();
        // The class set is wrapped read-only. The method map is copied into a new HashMap, so
        // removals in visitMethod leave the caller's map untouched.
        this.classSet = Collections.unmodifiableSet(classSet);
        this.methodMap = new HashMap<>();
        for (Map.Entry<Method, Method> m : methodMap.entrySet()) {
            this.methodMap.put(m.getKey(), new EventHookClassVisitorUtil(this, m.getValue()));
        }
        log.d("EventHookClassVisitor");
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.superName = superName;
        isCanModify = isCanModify();
        if (isCanModify) {
            transformContext.markModified();
            log.d("visit rewrite Fragment: " + name);
        }
        log.d("EventHookClassVisitor -- visit");
    }

    /**
     * A class qualifies when its direct superclass is in the set and the class itself is not. This
     * means the base classes in the set are never rewritten.
     */
    protected boolean isCanModify() {
        return classSet.contains(superName) && !classSet.contains(transformContext.getClassName());
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        log.d("EventHookClassVisitor -- visitMethod");
        // The downstream visitor is always created first, so methods that are not hooked pass
        // through unchanged.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (!isCanModify) {
            return mv;
        }
        // Matching uses both the name and the descriptor, so an overload with a different
        // signature is not hooked.
        Method method = new Method(name, desc);
        EventHookClassVisitorUtil eventHookCVU = methodMap.get(method);
        if (eventHookCVU == null) {
            return mv;
        }
        // Removing the entry records that the class declares this method, so visitEnd does not
        // generate a second method with the same signature.
        methodMap.remove(method);
        return eventHookCVU.getEventHookClassVisitorGeneratorAdapter(access, method, mv, false);
    }

    @Override
    public void visitEnd() {
        log.d("EventHookClassVisitor -- visitEnd");
        if (isCanModify) {
            // Generate overrides for hooked methods the class does not declare itself
            for (Map.Entry<Method, EventHookClassVisitorUtil> entry : methodMap.entrySet()) {
                // Generated overrides pass callSuperFirst true, so their body calls the superclass
                // method, then the hook, then returns void. The adapter emits the first two steps
                // inside visitCode.
                MethodVisitor mv = entry.getValue().getEventHookClassVisitorGeneratorAdapter(
                        Opcodes.ACC_PUBLIC, entry.getKey(),
                        super.visitMethod(Opcodes.ACC_PUBLIC, entry.getKey().getName(),
                                entry.getKey().getDescriptor(), null, null),
                        true);
                mv.visitCode();
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(entry.getKey().getArgumentTypes().length, entry.getKey().getArgumentTypes().length + 1);
                mv.visitEnd();
                log.d(MessageFormat.format("EventHookClassVisitor visitEnd [{0}] hooked {1}",
                        transformContext.getClassName(), entry.getKey()));
            }
        }
        super.visitEnd();
    }
}
