/*
 * Loads the classpath resource "/bratador_config.properties" once, at construction, and builds two
 * lookup maps from it. Entries whose keys start with "REPLACE_METHOD:" go to one map and entries
 * starting with "HOOK_METHOD:" go to the other. Each map goes from a method key to a set of
 * ClassBean targets. A key is "className.methodName:desc" when the configured text holds a dot,
 * and "methodName:desc" otherwise. Lookups try the class-qualified key first and fall back to the
 * class-free one. The static skip and contains sets and the debug flag are public and are separate
 * from the instance maps.
 */
package com.bratador.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TransformConfig {

    private Log log;
    public static boolean DebugEnabled = false;
    /**
     * TransformConfig配置项的头标识
     */
    private static final String REPLACE_METHOD = "REPLACE_METHOD:";
    /**
     * TransformConfig配置项的头标识
     */
    private static final String HOOK_METHOD = "HOOK_METHOD:";
    /**
     * 配置替换函数
     */
    private final Map<String, Collection<ClassBean>> replaceMethodMap;


    /**
     * 配置函数hook点位
     */
    private final Map<String, Collection<ClassBean>> hookMethodMap;

    /**
     * 需要过滤的包
     */
    public static final Set<String> skip = new HashSet<String>(Arrays.asList(
            "com/bratador/analysis",
            "android/arch/lifecycle/ReportFragment"
    ));

    /**
     * 需要扫描的类
     */
    public static final Set<String> contains = new HashSet<String>(Arrays.asList(
            "com/bratador/sample/MyAppCompatActivity"
    ));


    /**
     * Both maps are built from the same parsed Properties, so the file is read once. The log must
     * be assigned first, because parseProperties and parse both log through it.
     */
    TransformConfig(Log log) {
        this.log = log;
        Map<String, String> config = parseProperties();
        this.replaceMethodMap = parse(config, REPLACE_METHOD);
        this.hookMethodMap = parse(config, HOOK_METHOD);
    }

    /**
     * Returns the Properties as a raw Map, which parse treats as Map<String, String>. This holds
     * because Properties loaded from a file contain only String keys and values.
     */
    @SuppressWarnings("all")
    private Map parseProperties() {
        Properties properties = new Properties();
        // The leading slash makes the lookup start at the classpath root instead of this class's
        // package. If the resource is missing, the whole JVM exits with status 1.
        URL url = TransformConfig.class.getResource("/bratador_config.properties");
        if (url == null) {
            log.e("Unable to find the type map");
            System.exit(1);
        }
        InputStream is = null;
        try {
            is = url.openStream();
            properties.load(is);
            return properties;
        } catch (Exception e) {
            log.e("Unable to read the config file", e);
            System.exit(1);
            // This line only satisfies the compiler, because System.exit does not return.
            return null;
        } finally {
            // The stream is closed on both the success path and the failure path. A failure while
            // closing is only printed and does not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The hook lookup takes the class name, method name and descriptor from the bean itself.
     */
    public Collection<ClassBean> getHookMethodCollection(ClassBean classBean) {
        return getClassBeanCollection(this.hookMethodMap, classBean.getClassName(), classBean.getMethodName(), classBean.getMethodDesc());
    }

    public Collection<ClassBean> getReplaceMethodCollection(String className,String funName,String funDesc) {
        return getClassBeanCollection(this.replaceMethodMap, className, funName, funDesc);
    }

    /**
     * Returns a new list, so callers can change it without touching the map; the list is empty
     * when neither key matches. Example: class "com/a/B", name "onClick", desc
     * "(Landroid/view/View;)V" first tries "com/a/B.onClick:(Landroid/view/View;)V", then
     * "onClick:(Landroid/view/View;)V".
     */
    private Collection<ClassBean> getClassBeanCollection(Map<String, Collection<ClassBean>> map, String className,
                                                         String methodName, String methodDesc) {
        Collection<ClassBean> result = new ArrayList<ClassBean>();
        log.d("TransformConfig parse getClassBeanCollection: " + className + " " + methodName + " " + methodDesc);
        String key = MessageFormat.format("{0}.{1}:{2}", className, methodName, methodDesc);
        log.d("TransformConfig parse getClassBeanCollection: " + key);
        Collection<ClassBean> keyContainer = map.get(key);
        // When a class-specific entry exists, it wins outright. The generic entry for the same
        // method is not merged in.
        if (keyContainer != null) {
            result.addAll(keyContainer);
        } else {
            keyContainer = map.get(MessageFormat.format("{0}:{1}", methodName, methodDesc));
            if (keyContainer != null) {
                result.addAll(keyContainer);
            }
        }
        return result;
    }

    /**
     * The value of each matching entry becomes the bean to apply. The key text after the prefix
     * names the method it applies to. When that text has a dot, it is parsed as a ClassBean, and
     * the parsed class name is stored on the value bean as its override class name.
     */
    private Map<String, Collection<ClassBean>> parse(Map<String, String> config, String prefix) {
        Map<String, Collection<ClassBean>> methodMap = new HashMap<>();
        Iterator<Map.Entry<String, String>> iterator = config.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            log.d("TransformConfig entry.getKey():" + entry.getKey() + "     entry.getValue():" + entry.getValue());
            if (entry.getKey().startsWith(prefix)) {
                String realValue = entry.getKey().substring(prefix.length());
                log.d("TransformConfig realValue:" + realValue);
                ClassBean myClassBean = ClassBean.init(entry.getValue());
                String keyName;
                if (realValue.contains(".")) {
                    ClassBean classBeanTarget = ClassBean.init(realValue);
                    keyName = MessageFormat.format("{0}.{1}:{2}", classBeanTarget.getClassName(),
                            classBeanTarget.getMethodName(), classBeanTarget.getMethodDesc());
                    log.d("parse myClassBean.REPLACE_METHOD(className):" + classBeanTarget.getClassName());
                    myClassBean.setOverrideClassname(classBeanTarget.getClassName());
                } else {
                    // Without a dot, the text must contain "(" to be split. For example,
                    // "onClick(Landroid/view/View;)V" gives the name "onClick" and the desc
                    // "(Landroid/view/View;)V". Text with no "(" makes indexOf return -1, and
                    // substring then throws.
                    int start = realValue.indexOf("(");
                    String methodName = realValue.substring(0, start);
                    String methodDesc = realValue.substring(start);
                    keyName = MessageFormat.format("{0}:{1}", methodName, methodDesc);
                }
                // If two entries produce the same key, only the first one seen is kept, so each
                // set holds one bean. Properties iteration order is unspecified, so which entry is
                // first is not fixed.
                if (!methodMap.containsKey(keyName)) {
                    Collection<ClassBean> classBeanCollection = new HashSet<ClassBean>();
                    classBeanCollection.add(myClassBean);
                    methodMap.put(keyName, classBeanCollection);
                }
            }
        }
        return methodMap;
    }


    /**
     * A fresh SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads. Any exception yields an empty string.
     */
    public static String getDeviceTime() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        } catch (Exception e) {
        }
        return "";
    }
}
