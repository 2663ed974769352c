/*
 * Injects code at the start of a dispatchTouchEvent method that passes this and the first argument
 * to AopInterceptor.agentDispatchTouchEvent. It then returns true at once, skipping the original
 * body, whenever AopInterceptor.getStartMarkStatus() reports true.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class ActivityDispatchTouchEventAdviceAdapter extends AdviceAdapter {
    ActivityDispatchTouchEventAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);

    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        // this is passed as a Context, so the wrapped method must be an instance method of a
        // Context subclass.
        loadThis();
        loadArg(0);
        visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentDispatchTouchEvent", "(Landroid/content/Context;Landroid/view/MotionEvent;)V", false);

        // 标记状态开启时直接返回 true
        visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "getStartMarkStatus", "()Z", false);
        Label label = new Label();
        // IFEQ jumps past the early return when the status is 0 (false), so the original body
        // runs.
        visitJumpInsn(IFEQ, label);
        visitInsn(ICONST_1);
        visitInsn(IRETURN);
        visitLabel(label);


    }
}
