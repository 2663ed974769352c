package com.bratador.agent;

import java.util.Collection;

/**
 * State of the class being transformed, shared by the visitors of both passes. The config stays
 * across classes; everything else is cleared by reset.
 */
public class TransformContext {

    private final TransformConfig transformConfig;
    private final Log log;

    private String className;
    private String superClassName;
    /**
     * True when the class already carries the tag that AnnotationClassVisitor writes.
     */
    private boolean skipMethod;
    private boolean classModified;

    public TransformContext(TransformConfig transformConfig, Log log) {
        this.transformConfig = transformConfig;
        this.log = log;
    }

    public void reset() {
        className = null;
        superClassName = null;
        skipMethod = false;
        classModified = false;
    }

    public Log getLog() {
        return log;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public String getFriendlyClassName() {
        return className.replace('/', '.');
    }

    public String getFriendlySuperClassName() {
        return superClassName.replace('/', '.');
    }

    public void markModified() {
        classModified = true;
    }

    public boolean isClassModified() {
        return classModified;
    }

    public boolean isSkipMethod() {
        return skipMethod;
    }

    public void setSkipMethod(boolean skipMethod) {
        this.skipMethod = skipMethod;
    }

    /**
     * Direct subclasses of android/app/Activity only, since the generated methods call its own
     * with INVOKESPECIAL. A class that this plugin already changed is not one.
     */
    public boolean isActivity() {
        return !skipMethod && "android/app/Activity".equals(superClassName);
    }

    public Collection<ClassBean> getHookMethodCollection(ClassBean classBean) {
        return transformConfig.getHookMethodCollection(classBean);
    }

    public Collection<ClassBean> getReplaceMethodCollection(String owner, String name, String desc) {
        return transformConfig.getReplaceMethodCollection(owner, name, desc);
    }
}
