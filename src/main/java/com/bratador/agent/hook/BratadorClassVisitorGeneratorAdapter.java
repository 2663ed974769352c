/*
 * Makes the visited method return true at once. At the start of its code it emits iconst_1 and
 * ireturn, so the original instructions that follow are never reached. It then logs and marks the
 * class modified through the owning BratadorClassVisitor's TransformContext.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class BratadorClassVisitorGeneratorAdapter extends GeneratorAdapter {

    private BratadorClassVisitor bratadorClassVisitor;

    BratadorClassVisitorGeneratorAdapter(BratadorClassVisitor bratadorClassVisitor
            , MethodVisitor mv, int access, String name, String desc) {

        super(Opcodes.ASM5,mv,access,name,desc);
        this.bratadorClassVisitor = bratadorClassVisitor;
    }

    @Override
    public void visitCode() {
        super.visitInsn(Opcodes.ICONST_1);
        super.visitInsn(Opcodes.IRETURN);
        bratadorClassVisitor.getTransformContext().getLog().d("bratador sdk auto collection data");
        bratadorClassVisitor.getTransformContext().markModified();
    }
}
