/*
 * For classes the shared context reports as activities, wraps methods with ASM adapters that call
 * static hooks in AopInterceptor. onResume, onPause and dispatchTouchEvent get dedicated adapters
 * and are recorded as found. Every other method goes to the inner click adapter, which matches a
 * "name_FirstParamSimpleName" tag against a fixed list of listener callbacks. In visitEnd, each of
 * the three methods not seen is generated as an override calling the android/app/Activity version.
 * Wrapping or generating a lifecycle or touch method marks the context modified, and
 * AnnotationClassVisitor reads that mark later.
 */
package com.bratador.agent.hook;

import com.bratador.agent.TransformContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class ActivityEventVisitor extends ClassVisitor {
   /**
    * Supplies the log, the activity test and the modified flag, all shared with the other visitors
    * processing the same class.
    */
   private TransformContext context;

    /**
     * These flags are set in visitMethod and read in visitEnd, so one instance must handle exactly
     * one class.
     */
    private boolean isFindOnResume;
    private boolean isFindOnPause;
    private boolean isFindDispatchTouchEvent;

    public ActivityEventVisitor(ClassVisitor cv, TransformContext context) {
        super(Opcodes.ASM5, cv);
        this.context = context;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The interfaces are only logged and are passed on unchanged.
        if (interfaces != null && interfaces.length > 0) {
            for (String interfaceName : interfaces) {
                context.getLog().d("  interfaces = " + interfaceName);
            }
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is obtained first, so any adapter created below wraps it and
        // injects code ahead of the original instructions.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        context.getLog().d("SjkLoadAllClassAdapter visitMethod -- access = " + access + "   name = " + name + "    desc = " + desc + "   signature = " + signature + "  exceptions = " + exceptions);

        // 如果是要统计的类
        if (context.isActivity()) {
            context.getLog().d("SjkLoadAllClassAdapter visitMethod  -- access = " + access + "   name = " + name + "    desc = " + desc + "   signature = " + signature + "  exceptions = " + exceptions);


            // Matching is by name only, not by descriptor. Any overload named onResume counts as
            // found, gets the hook, and stops the no-argument version from being generated.
            if (name.equals("onResume")) {
                isFindOnResume = true;
                context.markModified();
                mv = new ActivityOnResumeAdviceAdapter(mv, access, name, desc);

            } else if (name.equals("onPause")) {
                isFindOnPause = true;
                context.markModified();
                mv = new ActivityOnPauseAdviceAdapter(mv, access, name, desc);

            } else if (name.equals("dispatchTouchEvent")) {
                isFindDispatchTouchEvent = true;
                context.markModified();
                mv = new ActivityDispatchTouchEventAdviceAdapter(mv, access, name, desc);
            } else {
                // Click callbacks are told apart by a "method_ParamType" tag, e.g. "onClick_View".
                Type[] argumentTypes = Type.getArgumentTypes(desc);
                // getClassName returns a dotted name, so the text after the last '.' is the simple
                // name. Example: onCheckedChanged with desc "(Landroid/widget/CompoundButton;Z)V"
                // gives "onCheckedChanged_CompoundButton". Methods with no arguments keep null,
                // and their adapter injects nothing.
                String functionDes = null;
                if (argumentTypes.length > 0) {
                    String paramType = argumentTypes[0].getClassName();
                    functionDes = name + "_" + paramType.substring(paramType.lastIndexOf('.') + 1);
                }
                mv = new AgentOnClickEventAdviceAdapter(mv, access, name, desc, functionDes);
            }

        }


        return mv;
    }

    @Override
    public void visitEnd() {


        if (context.isActivity()) {
            context.getLog().d("context.isActivity() = " + context.getSuperClassName() + "   --  " + context.isActivity());
            context.getLog().d("isFindOnResume = " + context.getSuperClassName() + "   --  " + isFindOnResume);
            context.getLog().d("isFindOnPause = " + context.getSuperClassName() + "   --  " + isFindOnPause);
            if (!isFindOnResume) {
                context.getLog().d("isFindOnResume = " + isFindOnResume + "   ---   " + context.getClassName() + "   --  insert onResume()");
                // Calls this.visitMethod, not cv.visitMethod, so the generated method passes
                // through the branch above. There it gets the lifecycle adapter, and its visitCode
                // triggers the hook before the super call.
                MethodVisitor mv = this.visitMethod(Opcodes.ACC_PROTECTED,
                        "onResume", "()V", null, null);
                if (mv != null) {
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity",
                            "onResume", "()V", false);
                    mv.visitInsn(Opcodes.RETURN);
                    // The stack holds at most this, and the only local is this.
                    mv.visitMaxs(1, 1);
                    mv.visitEnd();
                    context.markModified();
                }
            }
            if (!isFindOnPause) {
                context.getLog().d("isFindOnPause = " + isFindOnPause + "   ---   " + context.getClassName() + "   --  insert onPause()");
                MethodVisitor mv = this.visitMethod(Opcodes.ACC_PROTECTED,
                        "onPause", "()V", null, null);
                if (mv != null) {
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity",
                            "onPause", "()V", false);
                    mv.visitInsn(Opcodes.RETURN);
                    mv.visitMaxs(1, 1);
                    mv.visitEnd();
                    context.markModified();
                }
            }
            // The generated dispatchTouchEvent also goes through the touch adapter. When mark
            // status is on, it returns true before the Activity version is ever called.
            if (!isFindDispatchTouchEvent){
                context.getLog().d("isFindDispatchTouchEvent = " + isFindDispatchTouchEvent + "   ---   " + context.getClassName() + "   --  insert dispatchTouchEvent()");
                MethodVisitor mv = this.visitMethod(Opcodes.ACC_PUBLIC,
                        "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z", null, null);
                if (mv != null) {
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    // Slot 1 is the MotionEvent parameter; the Activity call's boolean result is
                    // returned as an int by IRETURN.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity",
                            "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z", false);
                    mv.visitInsn(Opcodes.IRETURN);
                    // Two stack slots hold this and the event, and the two locals are the same
                    // pair.
                    mv.visitMaxs(2, 2);
                    mv.visitEnd();
                    context.markModified();
                }
            }
        }

        // Downstream visitEnd runs only after the generated methods, so they are emitted before
        // the class closes.
        cv.visitEnd();
    }

    /**
     * One instance is created per non-lifecycle method. Its tag is fixed at construction and is
     * null for methods without arguments.
     */
    class AgentOnClickEventAdviceAdapter extends AdviceAdapter {
        String functionDes;

        protected AgentOnClickEventAdviceAdapter(MethodVisitor mv, int access, String name, String desc,
                                                 String functionDes) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.functionDes = functionDes;
        }

        @Override
        protected void onMethodEnter() {
            super.onMethodEnter();
            // Each branch pushes the callback's arguments in order and calls a static hook with a
            // matching descriptor. Only the name and the first parameter type are checked. For
            // example, a method onClick(View, int) also tags as "onClick_View" and gets the
            // one-argument call, which still fits because only argument 0 is loaded.
            if (functionDes != null && "onClick_View".equals(functionDes)) {
                loadArg(0);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnClickEvent",
                        "(Landroid/view/View;)V", false);
            } else if (functionDes != null && "onLongClick_View".equals(functionDes)) {
                loadArg(0);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnLongClickEvent",
                        "(Landroid/view/View;)V", false);
            } else if (functionDes != null && "onCheckedChanged_CompoundButton".equals(functionDes)) {
                loadArg(0);
                loadArg(1);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnCheckedChangedEvent",
                        "(Landroid/widget/CompoundButton;Z)V", false);
            } else if (functionDes != null && "onCheckedChanged_RadioGroup".equals(functionDes)) {
                loadArg(0);
                loadArg(1);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnCheckedChangedEvent",
                        "(Landroid/widget/RadioGroup;I)V", false);
            } else if (functionDes != null && "onClick_DialogInterface".equals(functionDes)) {
                // onClick(DialogInterface, int) returns void, so the early exit uses a bare RETURN
                // and skips the original body while mark status is on.
                loadArg(0);
                loadArg(1);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnClickEvent",
                        "(Landroid/content/DialogInterface;I)V", false);
                // 标记状态开启时直接返回
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "getStartMarkStatus", "()Z", false);
                Label label = new Label();
                visitJumpInsn(IFEQ, label);
                visitInsn(RETURN);
                visitLabel(label);
            } else if (functionDes != null && "onItemClick_AdapterView".equals(functionDes)) {
                // loadArg takes care of the two-slot long argument, so argument 3 matches the J in
                // the hook descriptor.
                loadArg(0);
                loadArg(1);
                loadArg(2);
                loadArg(3);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnItemClickEvent",
                        "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", false);
            } else if (functionDes != null && "onItemSelected_AdapterView".equals(functionDes)) {
                loadArg(0);
                loadArg(1);
                loadArg(2);
                loadArg(3);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnItemSelectedEvent",
                        "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", false);
            } else if (functionDes != null && "onRatingChanged_RatingBar".equals(functionDes)) {
                loadArg(0);
                loadArg(1);
                loadArg(2);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnRatingChangedEvent",
                        "(Landroid/widget/RatingBar;FZ)V", false);
            } else if (functionDes != null && "onStopTrackingTouch_SeekBar".equals(functionDes)) {
                loadArg(0);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnStopTrackingTouchEvent",
                        "(Landroid/widget/SeekBar;)V", false);
            } else if (functionDes != null && "onMenuItemClick_MenuItem".equals(functionDes)) {
                // onMenuItemClick returns boolean, so the early exit pushes 1 and returns true
                // without running the original body.
                loadArg(0);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnMenuItemClickEvent",
                        "(Landroid/view/MenuItem;)V", false);
                // 标记状态开启时直接返回 true
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "getStartMarkStatus", "()Z", false);
                Label label = new Label();
                visitJumpInsn(IFEQ, label);
                visitInsn(ICONST_1);
                visitInsn(IRETURN);
                visitLabel(label);
            } else if (functionDes != null && "onOptionsItemSelected_MenuItem".equals(functionDes)) {
                // This uses the same early-return pattern as onMenuItemClick, but with a different
                // reporting hook.
                loadArg(0);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnOptionsItemSelectedEvent",
                        "(Landroid/view/MenuItem;)V", false);
                // 标记状态开启时直接返回 true
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "getStartMarkStatus", "()Z", false);
                Label label = new Label();
                visitJumpInsn(IFEQ, label);
                visitInsn(ICONST_1);
                visitInsn(IRETURN);
                visitLabel(label);
            } else if (functionDes != null && "onTouch_View".equals(functionDes)) {
                // onTouch is only reported; the original body always runs afterwards.
                loadArg(0);
                loadArg(1);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnTouchEvent",
                        "(Landroid/view/View;Landroid/view/MotionEvent;)V", false);
            } else if (functionDes != null && "onGroupClick_ExpandableListView".equals(functionDes)) {
                loadArg(0);
                loadArg(1);
                loadArg(2);
                loadArg(3);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnGroupClickEvent",
                        "(Landroid/widget/ExpandableListView;Landroid/view/View;IJ)V", false);
            } else if (functionDes != null && "onChildClick_ExpandableListView".equals(functionDes)) {
                // onChildClick has five arguments, so the descriptor ends with two ints and a long
                // ("IIJ").
                loadArg(0);
                loadArg(1);
                loadArg(2);
                loadArg(3);
                loadArg(4);
                visitMethodInsn(INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnChildClickEvent",
                        "(Landroid/widget/ExpandableListView;Landroid/view/View;IIJ)V", false);
            }
        }
    }
}
