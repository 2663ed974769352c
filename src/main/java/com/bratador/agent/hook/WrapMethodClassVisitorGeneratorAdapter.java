/*
 * Rewrites one method's bytecode as ASM streams it through. It inserts a call to a configured
 * static hook at the start of the body, and it swaps configured method calls for calls to static
 * replacements. The TransformContext supplies the class names and both lookup tables, and it is
 * marked modified whenever new code is emitted. visitTypeInsn and visitInsn record NEW and DUP so
 * the constructor rewrite in replaceMethod knows what lies on the operand stack. In constructors,
 * visitMethodInsn uses the NEW count to find the super or this constructor call, and the hook goes
 * right after it.
 */
package com.bratador.agent.hook;

import com.bratador.agent.ClassBean;
import com.bratador.agent.Log;
import com.bratador.agent.TransformContext;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

final class WrapMethodClassVisitorGeneratorAdapter extends GeneratorAdapter {

    private final TransformContext transformContext;
    private final String desc;
    private final String name;
    /**
     * True once a DUP has been seen since the latest NEW, and reset by each NEW. The constructor
     * rewrite uses it to decide how many copies of the uninitialized reference to pop and whether
     * to keep the replacement's result.
     */
    private boolean dupAfterNew = false;
    private final Log log;
    /**
     * Access flags of the method being rewritten; hookMethod reads ACC_STATIC to decide whether to
     * pass this.
     */
    private final int access;
    /**
     * Set by any NEW; nothing in this class resets it.
     */
    private boolean newObjectPending = false;
    /**
     * In a constructor still waiting for its super constructor call, the NEWs whose constructor
     * call is yet to come; -1 once the hook is in, and in other methods.
     */
    private int unconstructedNews = -1;

    WrapMethodClassVisitorGeneratorAdapter(MethodVisitor methodVisitor, int access, String name, String desc,
        TransformContext transformContext) {

        super(Opcodes.ASM5, methodVisitor, access, name, desc);
        this.name = name;
        this.desc = desc;

        this.transformContext = transformContext;
        this.log = transformContext.getLog();
        this.access = access;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

        log.d("WrapMethodClassVisitorGeneratorAdapter  visitMethodInsn " + owner + name + desc);
        if (opcode == Opcodes.INVOKEDYNAMIC) {
            log.d(MessageFormat.format("[{0}] INVOKEDYNAMIC cannot be hook",
                transformContext.getClassName().replaceAll("/", ".")));
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        } else {
            if (!replaceMethod(opcode, owner, name, desc, itf)) {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
            // The count runs after the call has been emitted, replaced or not, so the hook lands
            // right after the super or this constructor call. Each <init> first settles a pending
            // NEW, and the one found at zero is the constructor's own. Example: for super(new
            // Foo()), NEW Foo makes 1, Foo.<init> drops it to 0, and the super <init> sees 0,
            // hooks, and leaves -1 so no later call hooks again.
            if (unconstructedNews >= 0 && name.equals("<init>") && unconstructedNews-- == 0) {
                hookMethod(transformContext.getClassName(), this.name, this.desc);
            }
        }
    }

    @Override
    public void visitCode() {

        super.visitCode();
        log.d("WrapMethodClassVisitorGeneratorAdapter  visitCode " + transformContext.getClassName() + name + desc);
        // Called after super.visitCode(), so the hook call runs before any original instruction of
        // the body. A constructor's waits for its super constructor call, as `this` can't be
        // handed on before it.
        if (name.equals("<init>")) {
            unconstructedNews = 0;
        } else {
            hookMethod(transformContext.getClassName(), name, desc);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String typeName) {

        if (opcode == Opcodes.NEW) {
            newObjectPending = true;
            dupAfterNew = false;
            // Inside a constructor that has no hook yet, each NEW owes one <init> call that is not
            // the super or this call.
            if (unconstructedNews >= 0) {
                unconstructedNews++;
            }
        }
        super.visitTypeInsn(opcode, typeName);
    }

    @Override
    public void visitInsn(int opcode) {

        if (opcode == Opcodes.DUP) {
            dupAfterNew = true;
        }
        super.visitInsn(opcode);
    }

    /**
     * Looks up the hook registered for this class, method and descriptor, and uses only the first
     * one found. It pushes this for instance methods, then every argument, and calls the hook
     * statically, so the hook's descriptor must take those values in that order. Emitting through
     * super keeps the inserted call away from this class's own visitMethodInsn, so it is neither
     * replaced nor counted.
     */
    private void hookMethod(String className, String methodName, String desc) {

        ClassBean oldClassBean = new ClassBean(className, methodName, desc);

        Collection<ClassBean> newCollection = transformContext.getHookMethodCollection(oldClassBean);

        if (newCollection == null || newCollection.isEmpty()) {
            return;
        }

        ClassBean newClassBean = newCollection.iterator().next();

        log.d(MessageFormat.format("Hooking method {0} - {1}", oldClassBean, newClassBean));

        if ((access & Opcodes.ACC_STATIC) == 0) {
            loadThis();
        }

        loadArgs();

        super.visitMethodInsn(Opcodes.INVOKESTATIC, newClassBean.getClassName(), newClassBean.getMethodName(),
            newClassBean.getMethodDesc(), false);

        transformContext.markModified();
    }

    /**
     * Returns true when a substitute has been emitted, and the caller then leaves out the original
     * call. A null or empty lookup gives false, and every branch returns on the first entry.
     */
    private boolean replaceMethod(int opcode, String owner, String name, String desc, boolean itf) {

        Collection<ClassBean> newCollection = transformContext.getReplaceMethodCollection(owner, name, desc);
        if (newCollection == null || newCollection.isEmpty()) {
            return false;
        }

        ClassBean oldClassBean = new ClassBean(owner, name, desc);
        // only replace first method
        for (Iterator<ClassBean> iterator = newCollection.iterator(); iterator.hasNext(); ) {
            ClassBean newClassBean = iterator.next();

            // An INVOKESPECIAL on another owner with the enclosing method's name and descriptor is
            // treated as a super call and kept unchanged. Constructor calls are told apart below.
            boolean isOverride = opcode == Opcodes.INVOKESPECIAL && !owner.equals(transformContext.getClassName())
                && this.name.equals(name) && !name.equals("<init>") && this.desc.equals(desc);
            if (isOverride) {
                log.d(MessageFormat.format("[{0}] skipping override method: {1} - {2}",
                    transformContext.getClassName().replaceAll("/", "."), this.name, this.desc));
                return false;
            }

            // Static calls are replaced only when the rule's override class name equals the call's
            // owner.
            if (opcode == Opcodes.INVOKESTATIC && !Objects.equals(newClassBean.getOverrideClassname(), owner)) {
                // handle static method
                log.d(MessageFormat.format("[{0}] skipping static method: {1} - {2}",
                    transformContext.getClassName().replaceAll("/", "."), oldClassBean.toString(), newClassBean.toString()));
                return false;
            } else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
                // handle constructor
                Method originalMethod = new Method(name, desc);

                // calls to the superclass constructor are left untouched
                if (transformContext.getSuperClassName() != null && transformContext.getSuperClassName().equals(owner)) {
                    log.d(MessageFormat.format("[{0}] skipping class extending {1}", transformContext.getFriendlyClassName(),
                        transformContext.getFriendlySuperClassName()));
                    return false;
                }
                log.d(MessageFormat.format("[{0}] replace call to {1} - {2}", transformContext.getFriendlyClassName(),
                    oldClassBean.toString(), owner));
                // The arguments sit above the uninitialized reference or references, with the last
                // argument on top, so they are stored from last to first. Example: new Foo(a, b)
                // leaves ref, ref, a, b; b and then a are stored, and both refs are popped below.
                int[] argSlots = new int[originalMethod.getArgumentTypes().length];
                for (int idx = argSlots.length - 1; idx >= 0; idx--) {
                    argSlots[idx] = newLocal(originalMethod.getArgumentTypes()[idx]);
                    storeLocal(argSlots[idx]);
                }
                // Drops the reference the <init> call would have consumed; the DUP copy, if any,
                // is popped next.
                visitInsn(Opcodes.POP);

                if (newObjectPending && dupAfterNew) {
                    visitInsn(Opcodes.POP);
                }

                for (int slot : argSlots) {
                    loadLocal(slot);
                }

                // The replacement gets just the original arguments in order. Its result takes the
                // stack slot the DUP copy held, and it is popped below when no DUP was seen.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, newClassBean.getClassName(), newClassBean.getMethodName(),
                    newClassBean.getMethodDesc(), false);

                if (newObjectPending && !dupAfterNew) {
                    visitInsn(Opcodes.POP);
                }
            } else if (opcode == Opcodes.INVOKESTATIC) {
                // handle static method
                log.d(MessageFormat.format("[{0}] replacing static call to {1} - {2}",
                    transformContext.getClassName().replaceAll("/", "."), oldClassBean.toString(), newClassBean.toString()));

                Method originalMethod = new Method(name, desc);
                int[] argSlots = new int[originalMethod.getArgumentTypes().length + 1];
                for (int idx = argSlots.length - 1; idx >= 0; idx--) {
                    // Reached last, after every argument is off the stack, so the constant can be
                    // pushed and stored at once.
                    if (idx == 0) {
                        argSlots[0] = newLocal(Type.getType(String.class));
                        visitLdcInsn(owner + "." + name);
                    } else {
                        argSlots[idx] = newLocal(originalMethod.getArgumentTypes()[idx - 1]);
                    }
                    storeLocal(argSlots[idx]);
                }

                for (int slot : argSlots) {
                    loadLocal(slot);
                }

                super.visitMethodInsn(Opcodes.INVOKESTATIC, newClassBean.getClassName(), newClassBean.getMethodName(),
                    newClassBean.getMethodDesc(), false);

            } else {
                // handle instance method
                Method newMethod = new Method(newClassBean.getMethodName(), newClassBean.getMethodDesc());

                log.d(MessageFormat.format("[{0}] replacing call to {1} - {2} (instance check)",
                    transformContext.getClassName().replaceAll("/", "."), oldClassBean.toString(), newClassBean.toString()));

                Method originalMethod = new Method(name, desc);
                int[] argSlots = new int[originalMethod.getArgumentTypes().length];
                for (int idx = argSlots.length - 1; idx >= 0; idx--) {
                    argSlots[idx] = newLocal(originalMethod.getArgumentTypes()[idx]);
                    storeLocal(argSlots[idx]);
                }

                // With the arguments stored, the receiver is on top. A copy is tested against the
                // replacement's first parameter type, so that parameter has to be the receiver
                // type.
                dup();

                instanceOf(newMethod.getArgumentTypes()[0]);

                Label instanceLabel = new Label();
                visitJumpInsn(Opcodes.IFNE, instanceLabel);

                // Not an instance: the arguments are reloaded and the original call is made
                // unchanged.
                for (int slot : argSlots) {
                    loadLocal(slot);
                }

                super.visitMethodInsn(opcode, owner, name, desc, itf);

                // skip the replacement call
                Label endLabel = new Label();
                visitJumpInsn(Opcodes.GOTO, endLabel);

                // cast and call the target method
                visitLabel(instanceLabel);

                // An instance: the receiver is cast to that type and passed first to the static
                // replacement, followed by the arguments.
                checkCast(newMethod.getArgumentTypes()[0]);

                // load args
                for (int slot : argSlots) {
                    loadLocal(slot);
                }
                // invoke the new method
                super.visitMethodInsn(Opcodes.INVOKESTATIC, newClassBean.getClassName(), newClassBean.getMethodName(),
                    newClassBean.getMethodDesc(), false);

                // finish
                visitLabel(endLabel);
            }

            transformContext.markModified();
            return true;
        }
        return false;
    }
}
