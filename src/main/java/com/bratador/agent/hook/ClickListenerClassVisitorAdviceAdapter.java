/*
 * Adds advice around the wrapped method. On entry, it pushes this and every argument and calls a
 * static method of the same name on BratadorClassAgent.SjkSdkType, whose descriptor gains a
 * leading Object parameter, then discards that method's result. At each primitive return, it
 * copies and boxes the return value and passes it to the static handleClickResult(Object) on the
 * same class.
 */
package com.bratador.agent.hook;

import com.bratador.agent.Log;
import com.bratador.agent.BratadorClassAgent;
import com.bratador.agent.TransformContext;

import java.text.MessageFormat;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

final class ClickListenerClassVisitorAdviceAdapter extends AdviceAdapter {
    private final Log log;
    private final TransformContext transformContext;
    private String name;
    private String desc;

    ClickListenerClassVisitorAdviceAdapter(MethodVisitor mv, int access, String pName, String pDesc
            , TransformContext transformContext) {
        super(Opcodes.ASM5, mv, access, pName, pDesc);
        this.name = pName;
        this.desc = pDesc;
        this.transformContext = transformContext;
        this.log = transformContext.getLog();
    }

    @Override
    protected void onMethodEnter() {

        loadThis();
        //加载onClick方法参数
        loadArgs();

        // Replacing the opening parenthesis gives the static twin the receiver as an extra first
        // parameter. For example, (Landroid/view/View;)V becomes
        // (Ljava/lang/Object;Landroid/view/View;)V.
        Method m = new Method(name, "(Ljava/lang/Object;" + desc.substring(1));
        invokeStatic(BratadorClassAgent.SjkSdkType, m);

        // The twin has the same return type as the wrapped method, so its result is dropped to
        // leave the stack as it was. pop2 handles long or double, pop handles any other non-void
        // type, and nothing is popped for V.
        if (Type.getReturnType(desc).getSize() == 2) {
            pop2();
        } else if (!desc.endsWith("V")) {
            pop();
        }
        log.d(MessageFormat.format("ClickListenerClassVisitorAdviceAdapter class: [{0}]  method: {1}",
                transformContext.getClassName(), name + desc));
    }

    @Override
    public void onMethodExit(int opcode) {

        // Only IRETURN, LRETURN, FRETURN and DRETURN get past this switch, so object returns, void
        // returns and throws keep their exit unchanged.
        switch (opcode) {
            case Opcodes.ARETURN:
            case Opcodes.RETURN:
            case Opcodes.ATHROW:
                return;
        }
        // handleClickResult consumes the copy, so the original value stays on the stack for the
        // return instruction that follows.
        dup(opcode);

        Method m = new Method("handleClickResult", "(Ljava/lang/Object;)V");

        invokeStatic(BratadorClassAgent.SjkSdkType, m);
        log.d(MessageFormat.format("ClickListenerClassVisitorAdviceAdapter onMethodExit class: [{0}]  method: {1}",
                transformContext.getClassName(), name + desc));
    }

    // Duplicates the return value on the stack, boxing primitives, or pushes null for void returns
    private void dup(int opcode) {
        if (opcode == Opcodes.RETURN) {
            visitInsn(Opcodes.ACONST_NULL);
        } else if (opcode == Opcodes.ARETURN || opcode == Opcodes.ATHROW) {
            dup();
        } else {
            // A long or a double fills two stack slots, so dup2 copies it whole. box then wraps
            // the copy so it fits the Object parameter; for example, an int 1 becomes Integer 1.
            if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN) {
                dup2();
            } else {
                dup();
            }
            box(Type.getReturnType(methodDesc));
        }
    }

}
