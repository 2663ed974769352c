/*
 * Configures EventHookClassVisitor to hook onResume, onPause and setUserVisibleHint in direct
 * subclasses of the two Fragment base classes listed in the static block. Each hooked method calls
 * a static callback on BratadorClassAgent.SjkSdkType that receives the fragment and, for
 * setUserVisibleHint, the boolean argument as well. isCanModify adds a skip check and a package
 * check on top of the base rule.
 */
package com.bratador.agent.hook;

import com.bratador.agent.Log;
import com.bratador.agent.BratadorClassAgent;
import com.bratador.agent.TransformContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class FragmentClassVisitor extends EventHookClassVisitor {

    /**
     * Static and shared by every instance. It is filled once in the static block and only read
     * afterwards.
     */
    private static final Set<String> fragmentClassSet = new HashSet<String>();
    private static final HashMap<Method, Method> fragmentMethodHashMap = new HashMap<Method, Method>();
    private final TransformContext transformContext;
    private final Log log;

    static {
        fragmentClassSet.add("android/support/v4/app/Fragment");
        fragmentClassSet.add("android/app/Fragment");

        // Keys are the fragment methods, matched by name and descriptor. Values are the callbacks,
        // whose descriptors add a leading Object parameter for the fragment.
        fragmentMethodHashMap.put(new Method("onResume", "()V"),
                new Method("onFragmentResume", "(Ljava/lang/Object;)V"));
        fragmentMethodHashMap.put(new Method("onPause", "()V"),
                new Method("onFragmentPause", "(Ljava/lang/Object;)V"));
        fragmentMethodHashMap.put(new Method("setUserVisibleHint", "(Z)V"),
                new Method("setFragmentUserVisibleHint", "(Ljava/lang/Object;Z)V"));
    }

    public FragmentClassVisitor(final ClassVisitor cv, final TransformContext transformContext) {
        super(cv, transformContext, fragmentClassSet, fragmentMethodHashMap);
        this.log = transformContext.getLog();
        this.transformContext = transformContext;
        log.d("FragmentClassVisitor");
    }

    @Override
    protected boolean isCanModify() {
        // Called from visit. Returning false here means no method is wrapped and no override is
        // generated for the class.
        if (transformContext.isSkipMethod()) {
            log.d(transformContext.getClassName() + " skipping");
            return false;
        }
        // Classes under android/support are excluded even when they extend a listed Fragment.
        return super.isCanModify() && !transformContext.getClassName().startsWith("android/support");
    }

    @Override
    protected void hookMethod(GeneratorAdapter mv, Method method, Method callback) {
        // this and the arguments are already on the stack, pushed by
        // EventHookClassVisitorGeneratorAdapter, and they match the callback's parameters.
        mv.invokeStatic(BratadorClassAgent.SjkSdkType, callback);
        log.debug(MessageFormat.format("[{0}] hooked [{1}]", transformContext.getClassName(), method));
    }
}
