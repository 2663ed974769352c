/*
 * Adds a static call to AopInterceptor.agentOnResumeEvent at the start of the wrapped method,
 * passing this as a Context; the rest of the method is unchanged.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class ActivityOnResumeAdviceAdapter extends AdviceAdapter {
    protected ActivityOnResumeAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);

    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        // this must be a Context subclass, or the pushed value does not match the hook's parameter
        // type.
        loadThis();
        visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor","agentOnResumeEvent","(Landroid/content/Context;)V",false);
    }
}
