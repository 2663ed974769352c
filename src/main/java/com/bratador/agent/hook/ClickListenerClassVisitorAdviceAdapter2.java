/*
 * On entry to the wrapped method, calls a static method of the same name on
 * BratadorClassAgent.SjkSdkType, passing this and all arguments. This is the same entry hook as
 * ClickListenerClassVisitorAdviceAdapter, but with no exit hook. The wrapped method's own body and
 * returns are left untouched.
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

final class ClickListenerClassVisitorAdviceAdapter2 extends AdviceAdapter {

    private final Log log;
    private final TransformContext transformContext;
    private String name;
    private String desc;

    ClickListenerClassVisitorAdviceAdapter2(MethodVisitor mv, int access, String pName, String pDesc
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
        log.d("onMethodEnter = desc : " + desc);
        // Inserting Ljava/lang/Object; after the opening parenthesis adds a first parameter for
        // the receiver. For example, (Z)V becomes (Ljava/lang/Object;Z)V.
        Method m = new Method(name, "(Ljava/lang/Object;" + desc.substring(1));
        invokeStatic(BratadorClassAgent.SjkSdkType, m);

        // The static call's result is dropped, with the pop sized by the wrapped method's return
        // type. This empties the pushed values from the stack before the original code runs.
        if (Type.getReturnType(desc).getSize() == 2) {
            pop2();
        } else if (!desc.endsWith("V")) {
            pop();
        }
        log.d(MessageFormat.format("ClickListenerClassVisitorAdviceAdapter2 class: [{0}]  method: {1}",
                transformContext.getClassName(), name + desc));
    }
}
