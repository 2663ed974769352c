/*
 * Wraps each method in a WrapMethodClassVisitorGeneratorAdapter unless the TransformContext
 * reports that methods are skipped. In that case the method passes through unchanged.
 */
package com.bratador.agent.hook;

import com.bratador.agent.Log;
import com.bratador.agent.TransformContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class WrapMethodClassVisitor extends ClassVisitor {

    private final TransformContext transformContext;
    private final Log log;

    public WrapMethodClassVisitor(ClassVisitor cv, TransformContext transformContext) {
        super(Opcodes.ASM5, cv);
        this.transformContext = transformContext;
        this.log = transformContext.getLog();
        log.d("WrapMethodClassVisitor");
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        log.d("WrapMethodClassVisitor  visitMethod " + name + desc +signature);
        // The skip flag is read from the shared context on every visitMethod call, not once per
        // class.
        if (transformContext.isSkipMethod()) {
            log.d("WrapMethodVisitor skip " + name + desc +signature);
            return super.visitMethod(access, name, desc, signature, exceptions);
        } else {
            // The adapter wraps the downstream method visitor, so everything it emits continues
            // down the visitor chain.
            return new WrapMethodClassVisitorGeneratorAdapter(super.visitMethod(access, name, desc, signature, exceptions),
                    access, name, desc, transformContext);
        }
    }
}
