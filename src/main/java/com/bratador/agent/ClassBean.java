/*
 * Holds a class name, method name and method descriptor, parsed from one string of the form
 * class.method(desc). Equality and hashing use only those three final parts, so setting
 * overrideClassname doesn't change where a bean sits in a hash set or map.
 */
package com.bratador.agent;

public final class ClassBean {

    private final String className;
    private final String methodName;
    private final String methodDesc;

    private String overrideClassname;

    public String getOverrideClassname() {
        return overrideClassname;
    }

    public void setOverrideClassname(String overrideClassname) {
        this.overrideClassname = overrideClassname;
    }


    public ClassBean(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * Splits at the last '(' and then at the last dot before it. For example, "com/x/A.foo(I)V"
     * gives class "com/x/A", method "foo" and descriptor "(I)V".
     */
    static ClassBean init(String descriptor) {
        try {
            // in myclass.method(desc) format
            int index = descriptor.lastIndexOf('(');
            String methodDesc;
            // Without '(' the whole string is class.method and the descriptor is empty.
            if (index == -1) {
                index = descriptor.length();
                methodDesc = "";
            } else {
                methodDesc = descriptor.substring(index);
            }
            String sub = descriptor.substring(0, index);
            int dot = sub.lastIndexOf('.');
            String methodName = descriptor.substring(dot + 1, index);
            // With no dot, dot is -1 and this substring throws, which is reported as a
            // RuntimeException naming the input.
            String className = descriptor.substring(0, dot);
            return new ClassBean(className, methodName, methodDesc);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing " + descriptor, e);
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null parts hash as 0, matching equals, which treats two nulls as equal.
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        result = prime * result + ((methodDesc == null) ? 0 : methodDesc.hashCode());
        result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ClassBean other = (ClassBean) obj;
        if (className == null) {
            if (other.className != null) {
                return false;
            }
        } else if (!className.equals(other.className)) {
            return false;
        }
        if (methodDesc == null) {
            if (other.methodDesc != null) {
                return false;
            }
        } else if (!methodDesc.equals(other.methodDesc)) {
            return false;
        }
        if (methodName == null) {
            if (other.methodName != null) {
                return false;
            }
        } else if (!methodName.equals(other.methodName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Rebuilds the init input, for example "com/x/A.foo(I)V"; null parts print as "null".
        return className + '.' + methodName + methodDesc;
    }

}
