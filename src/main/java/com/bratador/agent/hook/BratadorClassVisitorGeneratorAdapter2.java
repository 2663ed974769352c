/*
 * Makes a config getter return a fixed string. At the start of the code it emits ldc of the stored
 * value followed by areturn, then marks the class modified and logs through the owning
 * BratadorClassVisitor.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class BratadorClassVisitorGeneratorAdapter2 extends GeneratorAdapter  {

    private String value;
    private BratadorClassVisitor bratadorClassVisitor;

    BratadorClassVisitorGeneratorAdapter2(BratadorClassVisitor bratadorClassVisitor
            , MethodVisitor mv, int access, String name, String desc,String value) {

        super(Opcodes.ASM5,mv,access,name,desc);
        this.value = value;
        this.bratadorClassVisitor = bratadorClassVisitor;

    }

    @Override
    public void visitCode() {
        // The configured string is returned before the original body runs. BratadorClassVisitor
        // only passes a non-null value, as ldc requires.
        super.visitLdcInsn(value);
        // areturn ends the method immediately, so the original body that is emitted after it can
        // never run.
        super.visitInsn(Opcodes.ARETURN);
        bratadorClassVisitor.getTransformContext().markModified();
        bratadorClassVisitor.getTransformContext().getLog().d("modify bratador sdk config");
    }
}
