/*
 * Passes a class through unchanged, except for one addition. When the shared context says some
 * visitor modified the class, it adds an AopInterceptor annotation just before the class ends and
 * logs the class name. It must sit downstream of the visitors that call markModified, so their
 * marks, including any set in their own visitEnd, are in place when this check runs.
 */
package com.bratador.agent.hook;

import com.bratador.agent.Log;
import com.bratador.agent.TransformContext;

import java.text.MessageFormat;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class AnnotationClassVisitor extends ClassVisitor {
    private final TransformContext transformContext;
    private final Log log;

    public AnnotationClassVisitor(ClassVisitor classVisitor, TransformContext transformContext) {
        super(Opcodes.ASM5, classVisitor);
        this.transformContext = transformContext;
        this.log = transformContext.getLog();

        log.d("AnnotatingClassVisitor  -  AnnotatingClassVisitor");
    }

    @Override
    public void visitEnd() {
        log.d("AnnotatingClassVisitor  -  visitEnd");

        if (transformContext.isClassModified()) {
            // With visible set to false, the annotation is recorded in the class file as
            // invisible, so runtime reflection does not see it. It has to be emitted before
            // super.visitEnd closes the class.
            super.visitAnnotation("Lcom/bratador/analysis/AopInterceptor;", false);
            log.d(MessageFormat.format("class already modified [{0}]", transformContext.getFriendlyClassName()));
        }
        super.visitEnd();
    }
}
