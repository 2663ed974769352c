package com.bratador.agent.hook;

import com.bratador.agent.BratadorClassAgent;
import com.bratador.agent.TransformContext;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Records the class name, its superclass and the tag of an already changed class in the context,
 * then passes the class on unchanged.
 */
public class ContextClassVisitor extends ClassVisitor {

    private final TransformContext transformContext;

    public ContextClassVisitor(ClassVisitor cv, TransformContext transformContext) {
        super(Opcodes.ASM5, cv);
        this.transformContext = transformContext;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        transformContext.setClassName(name);
        transformContext.setSuperClassName(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // The tag that AnnotationClassVisitor writes on every class it changed.
        if (desc.equals(BratadorClassAgent.SjkSdkType.getDescriptor())) {
            transformContext.setSkipMethod(true);
        }
        return super.visitAnnotation(desc, visible);
    }
}
