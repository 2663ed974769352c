/*
 * Prepares the start of a method's code for a hook. When callSuperFirst is set, it first emits an
 * invokespecial of the same method on the superclass recorded by the owning EventHookClassVisitor.
 * It then pushes this and every argument and hands control to that visitor's hookMethod. It
 * reaches both the owning visitor and the callback through the EventHookClassVisitorUtil that
 * created it.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

class EventHookClassVisitorGeneratorAdapter extends GeneratorAdapter {

    private Method method;
    private boolean callSuperFirst;
    private EventHookClassVisitorUtil eventHookClassVisitorUtil;

    EventHookClassVisitorGeneratorAdapter(EventHookClassVisitorUtil eventHookClassVisitorUtil, int api,
                                          MethodVisitor mv, int access, String name, String desc, boolean callSuperFirst, Method method) {
        super(api, mv, access, name, desc);
        this.callSuperFirst = callSuperFirst;
        this.method = method;
        this.eventHookClassVisitorUtil = eventHookClassVisitorUtil;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // callSuperFirst is true only for overrides generated in visitEnd, which have no body of
        // their own. Methods that the class declares keep their original body after the hook.
        if (callSuperFirst) {
            loadThis();
            for (int k = 0; k < method.getArgumentTypes().length; k++) {
                loadArg(k);
            }
            visitMethodInsn(Opcodes.INVOKESPECIAL, eventHookClassVisitorUtil.eventHookClassVisitor.superName,
                    method.getName(), method.getDescriptor(), false);
        }
        // this and the arguments stay on the stack as the callback's parameters. For example, for
        // setUserVisibleHint(Z) the stack holds this and the boolean, matching
        // (Ljava/lang/Object;Z)V.
        loadThis();
        for (int k = 0; k < method.getArgumentTypes().length; k++) {
            loadArg(k);
        }
        eventHookClassVisitorUtil.eventHookClassVisitor.hookMethod(this,method,
                eventHookClassVisitorUtil.method);
    }
}
