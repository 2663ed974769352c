/*
 * On entry to the wrapped method, pushes this and calls the static
 * AopInterceptor.onFragmentPause(Object), then lets the original body run.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class FragmentOnPauseAdviceAdapter extends AdviceAdapter {

    protected FragmentOnPauseAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5,mv,access,name,desc);
    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        loadThis();
        super.visitMethodInsn(INVOKESTATIC,"com/bratador/analysis/AopInterceptor",
                "onFragmentPause","(Ljava/lang/Object;)V",false);
    }
}
