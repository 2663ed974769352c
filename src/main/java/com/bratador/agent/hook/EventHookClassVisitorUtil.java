/*
 * Pairs one callback Method with the EventHookClassVisitor that owns it. It builds the
 * EventHookClassVisitorGeneratorAdapter for a hooked method, and that adapter reads both values
 * through the package-visible fields.
 */
package com.bratador.agent.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

public class EventHookClassVisitorUtil {

    Method method;
    EventHookClassVisitor eventHookClassVisitor;

    EventHookClassVisitorUtil(EventHookClassVisitor eventHookClassVisitor, Method method) {
        this.method = method;
        this.eventHookClassVisitor = eventHookClassVisitor;
    }

    public MethodVisitor getEventHookClassVisitorGeneratorAdapter(int access, final Method method,
                                                                  MethodVisitor mv, boolean callSuperFirst) {
        // The method name passed to the adapter is null; the adapter works from the descriptor and
        // from the Method passed alongside it.
        return new EventHookClassVisitorGeneratorAdapter(this,Opcodes.ASM5, mv, access, null, method.getDescriptor(),
                callSuperFirst, method);
    }
}
