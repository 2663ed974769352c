/*
 * Rewrites compiled class bytes with ASM by running them through chains of class visitors that
 * share one TransformContext. The constructor builds the config and context, then reads an
 * Agent-Version attribute from the manifest of the jar this class was loaded from. For each class,
 * a first pass with code skipped puts the class name into the context, and that name picks the
 * path. Classes under com/bratador/analysis go through the SDK chain, classes matching a skip
 * entry are left unchanged, and every other class goes through the hook chain. The context is
 * reset for each class, so one instance handles one class at a time.
 */
package com.bratador.agent;

import com.bratador.agent.hook.ActivityEventVisitor;
import com.bratador.agent.hook.AnnotationClassVisitor;
import com.bratador.agent.hook.ContextClassVisitor;
import com.bratador.agent.hook.FragmentClassVisitor;
import com.bratador.agent.hook.InitContextClassVisitor;
import com.bratador.agent.hook.BratadorClassVisitor;
import com.bratador.agent.hook.WrapMethodClassVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

/**
 * Rewrites single class files with ASM. Classes that are skipped or fail keep their original
 * bytes, but I/O errors and a BratadorTransformException, such as an SDK version mismatch, are
 * thrown on and stop the transform.
 */
public class BratadorClassAgent {

    private final TransformContext transformContext;

    private final Log log;

    /**
     * Static, and overwritten by each constructor. It keeps its old value if the jar can't be
     * opened or has no manifest, and becomes null when the manifest lacks Agent-Version.
     */
    private static String agentVersion = "";

    public static Type SjkSdkType = Type.getObjectType("com/bratador/analysis/AopInterceptor");

    BratadorClassAgent(Log log) {
        log.d("InvocationDispatcher: TransformConfig init");
        this.log = log;
        // Config and context are built before the version lookup, whose failures are only logged
        // or printed, so the agent is usable either way.
        transformContext = new TransformContext(new TransformConfig(log), log);
        try {

            // The code-source path is URL-encoded, for example spaces as "%20". It must be decoded
            // before it can be opened as a file; a plus sign in it stays a plus.
            String strFileName = URLDecoder.decode(
                    new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath()).getCanonicalPath()
                            .replace("+", "%2B"),
                    "UTF-8"
            );

            // When the code source is a directory rather than a jar, this throws an IOException
            // that is only printed below, and the version is left as it was.
            final JarInputStream jarInputStream = new JarInputStream(new FileInputStream(strFileName));
            try {
                agentVersion = jarInputStream.getManifest().getMainAttributes().getValue("Agent-Version");
            } catch (Throwable e) {
                log.e("BratadorClassAgent agentVersion init exception ", e);
            } finally {
                try {
                    jarInputStream.close();
                } catch (Throwable e) {
                    log.e("BratadorClassAgent jarInputStream.close() exception ", e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getAgentVersion() {
        return agentVersion;
    }


    /**
     * True when any entry of TransformConfig.skip occurs anywhere in the internal name; for
     * example, an entry "android/" matches "android/support/v4/app/Fragment". An empty list skips
     * nothing.
     */
    private boolean skip(String cls) {
        for (String s : TransformConfig.skip) {
            if (cls.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(String cls) {
        for (String s : TransformConfig.contains) {
            if (cls.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when rewritten bytes were written. Skipped or failed classes get their
     * original bytes and false. An IOException is thrown on, unchecked.
     */
    public boolean transform(InputStream inputStream, OutputStream outputStream) {

        try {
            // Reads to the end of the stream; for a ZipInputStream that is only the current entry.
            byte[] classBytes = IOUtils.toByteArray(inputStream);
            byte[] transformed = transform(classBytes);
            if (transformed != null) {
                IOUtils.write(transformed, outputStream);
                return true;
            } else {
                IOUtils.write(classBytes, outputStream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }

    /**
     * Both streams are always closed. Errors are thrown on, an IOException unchecked.
     */
    public boolean transform(File inputFile, File outputFile) {
        try {
            final FileInputStream fis = new FileInputStream(inputFile);
            try {
                final FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    return transform(fis, fos);
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the rewritten bytes, or null for a skipped class or one whose rewrite failed. A
     * BratadorTransformException is the one error that escapes, wrapped in a RuntimeException.
     */
    private byte[] transform(byte[] classBytes) {
        // Appears in error messages when reading fails before the name is known.
        String className = "an unknown class";
        try {
            ClassReader cr = new ClassReader(classBytes);
            // COMPUTE_FRAMES and COMPUTE_MAXS make the writer rebuild stack map frames and stack
            // and local sizes, so no visitor upstream has to keep them correct.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
                @Override
                protected String getCommonSuperClass(String type1, String type2) {
                    try {
                        return super.getCommonSuperClass(type1, type2);
                    } catch (RuntimeException e) {
                        // The build's class loader can't load android.* or the app's own classes.
                        // Dex does not read stack map frames, so Object serves for those.
                        return "java/lang/Object";
                    }
                }
            };
            // The context holds per-class state, so it must be cleared before each class is read.
            transformContext.reset();
            // A cheap first pass over the header and members only, with code, debug info and
            // frames skipped, sets the class name that the branches below depend on.
            cr.accept(new InitContextClassVisitor(transformContext),
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            className = transformContext.getClassName();

            // SDK classes take their own chain before the skip check, so skip entries never exempt
            // them.
            if (className.startsWith("com/bratador/analysis")) {
                log.d("transform bratador sdk: " + className);
                ClassVisitor cv = new ContextClassVisitor(new BratadorClassVisitor(cw, transformContext, true, "getProjectId","getUrlScheme"),
                        transformContext);
                // Existing frames are not read; the writer computes fresh ones.
                cr.accept(cv, ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
                return cw.toByteArray();
            }

            // Null makes the caller write the original bytes.
            if (skip(className)) {
                return null;
            }

            // Events pass from the outside in: ContextClassVisitor first, then the activity,
            // annotation, fragment and wrap visitors, then the writer. Each visitor sees only what
            // the ones before it forward.
            ClassVisitor cv = new ContextClassVisitor(new ActivityEventVisitor(new AnnotationClassVisitor(
                    new FragmentClassVisitor(new WrapMethodClassVisitor(cw, transformContext), transformContext),
                    transformContext), transformContext), transformContext);
            cr.accept(cv, ClassReader.SKIP_FRAMES | ClassReader.EXPAND_FRAMES);
            return cw.toByteArray();
        } catch (BratadorTransformException e) {
            log.e("An error occurred while transforming BratadorTransformException" + className + ".\n" + e.getMessage(), e);
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Throwable e) {
            log.e("An error occurred while transforming " + className + ".\n" + e.getMessage(), e);
        }
        return null;
    }
}
