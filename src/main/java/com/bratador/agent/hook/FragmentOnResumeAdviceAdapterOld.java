/*
 * On entry to the wrapped method, pushes this and calls the static
 * AopInterceptor.onFragmentResume, whose descriptor declares an android.content.Context parameter.
 * The original body then runs.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

public class FragmentOnResumeAdviceAdapterOld extends AdviceAdapter {

    Method method;
    protected FragmentOnResumeAdviceAdapterOld(MethodVisitor mv, int access, String name, String desc, final Method method) {
        super(Opcodes.ASM5,mv,access,name,desc);
        this.method  = method;
    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        loadThis();
        super.visitMethodInsn(INVOKESTATIC,"com/bratador/analysis/AopInterceptor","onFragmentResume","(Landroid/content/Context;)V",false);
    }
}
