/*
 * Checks the class agent end to end. Each test reads a nested test class's bytes from the
 * classpath, runs them through agent.transform, defines the result in a loader of its own and
 * calls its methods by reflection. It then compares the names that the fakes and AopInterceptor
 * appended to AopInterceptor.calls with the expected order. One agent instance serves every test,
 * while clearCalls resets the static call list and start mark before each one. Other tests cover
 * the rewrite of the SDK class, its version check, and a skip-listed class that comes out byte for
 * byte.
 */
package com.bratador.agent;

import android.app.Activity;
import android.app.Fragment;
import android.arch.lifecycle.ReportFragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.bratador.analysis.AopInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class BratadorClassAgentIT {

    static final BratadorClassAgent agent = new BratadorClassAgent(new ConsoleLog());

    /**
     * Has its own onResume, so the test can tell that the agent's report goes before the body and
     * not after the super call.
     */
    public static class ResumingActivity extends Activity {
        @Override
        protected void onResume() {
            AopInterceptor.calls.add("body");
            super.onResume();
        }
    }

    /**
     * Declares no methods, so every hook the tests call on it has to be a method that the agent
     * generated.
     */
    public static class PlainActivity extends Activity {
    }

    /**
     * Input for the click hooks. Both methods are expected to report to the SDK before their body
     * runs.
     */
    public static class ClickingActivity extends Activity {
        public void onClick(View view) {
            AopInterceptor.calls.add("onClick body");
        }

        public boolean onOptionsItemSelected(MenuItem item) {
            AopInterceptor.calls.add("onOptionsItemSelected body");
            return false;
        }
    }

    /**
     * A direct subclass of android.app.Fragment with its own onPause, while onResume and
     * setUserVisibleHint are left for the agent to add.
     */
    public static class PausingFragment extends Fragment {
        @Override
        public void onPause() {
            AopInterceptor.calls.add("body");
            super.onPause();
        }
    }

    /**
     * Its superclass is PausingFragment, not Fragment, so it must come out without added methods.
     */
    public static class DeeperFragment extends PausingFragment {
    }

    /**
     * AopInterceptor.calls and startMarkStatus are static and shared by every test class, so
     * without this reset a previous test's entries would prefix the expected lists.
     */
    @Before
    public void clearCalls() {
        AopInterceptor.calls.clear();
        AopInterceptor.startMarkStatus = false;
    }

    /**
     * Looks up the class file as a resource named after the binary name. For example,
     * com.bratador.agent.BratadorClassAgentIT$PlainActivity becomes
     * /com/bratador/agent/BratadorClassAgentIT$PlainActivity.class.
     */
    static byte[] bytes(Class<?> c) throws IOException {
        return IOUtils.toByteArray(c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class"));
    }

    /**
     * transform's boolean result is ignored here. skipListedClassComesOutUnchanged shows that a
     * class it leaves alone still reaches the output as its input bytes.
     */
    static byte[] transform(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        agent.transform(new ByteArrayInputStream(in), out);
        return out.toByteArray();
    }

    /**
     * Defines the class from the given bytes in a loader of its own; every other class comes from
     * the tests' loader.
     */
    static Class<?> load(final String name, final byte[] b) throws ClassNotFoundException {
        // For the one given name, the class is defined from the bytes instead of asking the parent
        // first. The parent would return the untransformed class of the same name.
        return new ClassLoader(BratadorClassAgentIT.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                // A loader may define a name only once, so a second request for the same class,
                // such as one made while resolving its own references, must return the class
                // already defined.
                Class<?> c = findLoadedClass(n);
                return c != null ? c : defineClass(n, b, 0, b.length);
            }
        }.loadClass(name);
    }

    static Class<?> transformed(Class<?> c) throws Exception {
        return load(c.getName(), transform(bytes(c)));
    }

    static Object transformedInstance(Class<?> c) throws Exception {
        return transformed(c).getDeclaredConstructor().newInstance();
    }

    /**
     * getDeclaredMethod sees only methods the transformed class itself declares. On PlainActivity,
     * finding onResume therefore proves that the agent added it, and a missing method fails the
     * test with NoSuchMethodException. setAccessible is needed because the hooked lifecycle
     * methods are protected.
     */
    static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    public void activityReportsBeforeItsOwnOnResume() throws Exception {
        call(transformedInstance(ResumingActivity.class), "onResume");
        // The report comes first, then the class's own body, then Activity's method reached
        // through its super call.
        assertEquals(asList("agentOnResumeEvent", "body", "Activity.onResume"), AopInterceptor.calls);
    }

    @Test
    public void activityGetsTheHooksItLacks() throws Exception {
        Object activity = transformedInstance(PlainActivity.class);
        call(activity, "onResume");
        call(activity, "onPause");
        Method touch = activity.getClass().getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
        assertEquals(false, touch.invoke(activity, new MotionEvent()));
        // Each generated method reports and then calls Activity's own method.
        assertEquals(asList("agentOnResumeEvent", "Activity.onResume", "agentOnPauseEvent", "Activity.onPause",
                "agentDispatchTouchEvent", "Activity.dispatchTouchEvent"), AopInterceptor.calls);

        AopInterceptor.calls.clear();
        // With the start mark set, the generated dispatchTouchEvent is expected to report, return
        // true and skip Activity's method entirely.
        AopInterceptor.startMarkStatus = true;
        assertEquals(true, touch.invoke(activity, new MotionEvent()));
        assertEquals(asList("agentDispatchTouchEvent"), AopInterceptor.calls);
    }

    @Test
    public void activityReportsItsClicks() throws Exception {
        Object activity = transformedInstance(ClickingActivity.class);
        Method options = activity.getClass().getDeclaredMethod("onOptionsItemSelected", MenuItem.class);
        activity.getClass().getDeclaredMethod("onClick", View.class).invoke(activity, new View());
        // An empty anonymous class is enough, since neither the body nor the fake reads the item.
        assertEquals(false, options.invoke(activity, new MenuItem() { }));
        assertEquals(asList("agentOnClickEvent", "onClick body", "agentOnOptionsItemSelectedEvent",
                "onOptionsItemSelected body"), AopInterceptor.calls);

        AopInterceptor.calls.clear();
        // As with dispatchTouchEvent, a set start mark makes onOptionsItemSelected return true
        // right after the report, without running its body.
        AopInterceptor.startMarkStatus = true;
        assertEquals(true, options.invoke(activity, new MenuItem() { }));
        assertEquals(asList("agentOnOptionsItemSelectedEvent"), AopInterceptor.calls);
    }

    @Test
    public void directFragmentSubclassIsHooked() throws Exception {
        Object fragment = transformedInstance(PausingFragment.class);
        call(fragment, "onPause");
        call(fragment, "onResume");
        fragment.getClass().getDeclaredMethod("setUserVisibleHint", boolean.class).invoke(fragment, true);
        // Order differs by method. The class's own onPause reports before its body, while the
        // generated onResume and setUserVisibleHint report after Fragment's method, and the hint
        // passes its argument on ("true").
        assertEquals(asList("onFragmentPause", "body", "Fragment.onPause", "Fragment.onResume", "onFragmentResume",
                "Fragment.setUserVisibleHint", "setFragmentUserVisibleHint true"), AopInterceptor.calls);
    }

    @Test
    public void deeperAndSupportLibraryFragmentsAreLeftAlone() throws Exception {
        for (Class<?> c : asList(DeeperFragment.class, ListFragment.class)) {
            // getDeclaredMethods leaves out constructors, so 0 means the agent added no method at
            // all. ListFragment's superclass is the support library's Fragment, not
            // android.app.Fragment.
            assertEquals(c.getName(), 0, transformed(c).getDeclaredMethods().length);
        }
    }

    /**
     * The SDK fake with its SDK_VERSION constant set to the given version.
     */
    static byte[] sdkWithVersion(final String version) throws IOException {
        // Flags 0 compute no frames or maxes, which is enough here because no code changes, only a
        // field's constant value.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes(AopInterceptor.class)).accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                // A static final String field keeps its value in the class file as a constant, so
                // replacing it here changes what the agent reads as the SDK's version. Every other
                // field keeps its own value.
                return super.visitField(access, name, desc, signature, name.equals("SDK_VERSION") ? version : value);
            }
        }, 0);
        return writer.toByteArray();
    }

    @Test
    public void sdkClassIsRewrittenWhenVersionsAgree() throws Exception {
        // The fake's own methods return false and null, so these results show that the agent
        // replaced their bodies when the versions agreed.
        Class<?> sdk = load(AopInterceptor.class.getName(), transform(sdkWithVersion(BratadorClassAgent.getAgentVersion())));
        assertEquals(true, sdk.getMethod("isStartAgent").invoke(null));
        assertEquals("getProjectId", sdk.getMethod("getProjectId").invoke(null));
        assertEquals("getUrlScheme", sdk.getMethod("getUrlScheme").invoke(null));
    }

    @Test
    public void sdkVersionMismatchStopsTheTransform() throws Exception {
        final byte[] sdk = sdkWithVersion("0.9");
        // The failure surfaces as a RuntimeException whose cause is BratadorTransformException.
        // Its message names both the agent's version and the SDK's, each in brackets.
        RuntimeException e = assertThrows(RuntimeException.class, () -> transform(sdk));
        assertTrue(e.getCause() instanceof BratadorTransformException);
        assertTrue(e.getMessage(), e.getMessage().contains("[" + BratadorClassAgent.getAgentVersion() + "]"));
        assertTrue(e.getMessage(), e.getMessage().contains("[0.9]"));
    }

    @Test
    public void skipListedClassComesOutUnchanged() throws Exception {
        byte[] in = bytes(ReportFragment.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A skip-listed class makes transform return false and still writes the exact input bytes.
        assertFalse(agent.transform(new ByteArrayInputStream(in), out));
        assertArrayEquals(in, out.toByteArray());
    }
}
