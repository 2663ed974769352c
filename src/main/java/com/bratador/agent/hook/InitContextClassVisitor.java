package com.bratador.agent.hook;

import com.bratador.agent.TransformContext;

/**
 * The first pass: fills the context before the visitors that decide on it see the class.
 */
public class InitContextClassVisitor extends ContextClassVisitor {

    public InitContextClassVisitor(TransformContext transformContext) {
        super(null, transformContext);
    }
}
