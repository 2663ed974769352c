/*
 * Rewrites one SDK class, the one whose friendly name matches BratadorClassAgent.SjkSdkType; the
 * methods and fields of any other class pass through unchanged. For that class, visitMethod swaps
 * in one adapter that makes isStartAgent return true when the flag is set, and another that makes
 * getProjectId or getUrlScheme return the configured string. visitField checks the SDK_VERSION
 * constant against the agent version and aborts the visit on a mismatch. Both adapters reach the
 * shared TransformContext through getTransformContext, which they use to log and to mark the class
 * modified.
 */
package com.bratador.agent.hook;

import com.bratador.agent.BratadorClassAgent;
import com.bratador.agent.BratadorTransformException;
import com.bratador.agent.TransformContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class BratadorClassVisitor extends ClassVisitor {

    private final TransformContext transformContext;
    private final boolean isStartAgent;
    private final String projectId;
    private final String urlScheme;

    public BratadorClassVisitor(ClassVisitor cv, TransformContext transformContext,
                               boolean isStartAgent, String projectId, String urlScheme) {
        super(Opcodes.ASM5, cv);
        this.transformContext = transformContext;
        this.isStartAgent = isStartAgent;
        this.projectId = projectId;
        this.urlScheme = urlScheme;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        //只修改shujike_sdk
        String sdkName = BratadorClassAgent.SjkSdkType.getClassName();
        String curFriendlyName = transformContext.getFriendlyClassName();

        if (curFriendlyName.equals(sdkName)) {
            transformContext.getLog().d(curFriendlyName + "  ==  " + sdkName);
            //替代isStartAgent方法
            if (name.equals("isStartAgent") && isStartAgent) {
                return new BratadorClassVisitorGeneratorAdapter(this, super.visitMethod(
                        access, name, desc, signature, exceptions), access, name, desc);
            }

            //返回sjk中的 projectId urlScheme 字段
            String value = getValue(name);
            // A null value means the method is not one of the two config getters, or the
            // configured value is null. Only a non-null value reaches the adapter, which pushes it
            // with ldc.
            if (value != null) {

                return new BratadorClassVisitorGeneratorAdapter2(this, super.visitMethod(
                        access, name, desc, signature, exceptions), access, name, desc, value);
            }

        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        String sdkName = BratadorClassAgent.SjkSdkType.getClassName();
        String curFriendlyName = transformContext.getFriendlyClassName();

        if (curFriendlyName.equals(sdkName) && name.equals("SDK_VERSION")) {

            // The field's constant initial value must equal the agent version under String.equals.
            // Only then does the field pass through unchanged.
            if (value.equals(BratadorClassAgent.getAgentVersion())) {
                return super.visitField(access, name, desc, signature, value);
            }

            String message = "您的shujike-agent版本["
                    + BratadorClassAgent.getAgentVersion()
                    + "] 和 bratador-android-sdk版本["
                    + value
                    + "]不一致!!!";
            // The exception propagates out of the ASM visit. Its message carries both the agent
            // version and the field's value.
            throw new BratadorTransformException(message);
        }

        return super.visitField(access, name, desc, signature, value);
    }

    /**
     * Maps a method name to the configured value: getProjectId gives projectId, getUrlScheme gives
     * urlScheme, and any other name gives null. Matching uses the name only and ignores the
     * descriptor.
     */
    private String getValue(String name) {
        if (name.equals("getProjectId")) {
            return projectId;
        } else if (name.equals("getUrlScheme")) {
            return urlScheme;
        }
        return null;
    }

    public TransformContext getTransformContext() {
        return transformContext;
    }
}
