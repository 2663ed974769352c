/*
 * Runs BratadorTransform.transform over one directory input and one jar input, with the build's
 * transform API objects mocked by Mockito, then checks what landed on disk. The output provider
 * maps each content request to a path under the out folder: the name it was given, plus ".jar"
 * when the format is JAR. One test checks that class files in a directory and in a jar are
 * rewritten alike while other entries are copied. The other checks that a failing input, whether a
 * directory or a jar, makes the whole transform throw TransformException.
 */
package com.bratador.agent;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class BratadorTransformIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the transform over one directory and one jar input; the host's part is the inputs, and
     * where each output goes.
     */
    private static void transform(File dir, File jar, final File out) throws Exception {
        DirectoryInput directoryInput = mock(DirectoryInput.class);
        when(directoryInput.getName()).thenReturn("classes");
        when(directoryInput.getFile()).thenReturn(dir);
        JarInput jarInput = mock(JarInput.class);
        when(jarInput.getFile()).thenReturn(jar);
        TransformInput input = mock(TransformInput.class);
        when(input.getDirectoryInputs()).thenReturn(singletonList(directoryInput));
        when(input.getJarInputs()).thenReturn(singletonList(jarInput));
        TransformOutputProvider outputProvider = mock(TransformOutputProvider.class);
        // Argument 0 is the content name and argument 3 the Format. The directory's name "classes"
        // gives out/classes, and the jar's output is expected as out/<md5 hex of the jar's
        // absolute path>.jar.
        when(outputProvider.getContentLocation(anyString(), any(), any(), any())).thenAnswer(
                i -> new File(out, i.getArgument(0) + (i.getArgument(3) == Format.JAR ? ".jar" : "")));
        TransformInvocation invocation = mock(TransformInvocation.class);
        when(invocation.getInputs()).thenReturn(singletonList(input));
        when(invocation.getOutputProvider()).thenReturn(outputProvider);

        new BratadorTransform(null, new ConsoleLog()).transform(invocation);
    }

    @Test
    public void rewritesClassesOfDirectoriesAndJarsAndCopiesTheRest() throws Exception {
        // PlainActivity is used because it is an Activity subclass and so is sure to be rewritten.
        // It keeps its own internal name, and only the path it is stored under differs.
        byte[] activity = BratadorClassAgentIT.bytes(BratadorClassAgentIT.PlainActivity.class);
        File dir = tmp.newFolder("classes");
        FileUtils.writeByteArrayToFile(new File(dir, "a/Main.class"), activity);
        FileUtils.writeStringToFile(new File(dir, "a/notes.txt"), "notes");
        File jar = tmp.newFile("lib.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("a/Main.class"));
            zip.write(activity);
            zip.putNextEntry(new ZipEntry("a/notes.txt"));
            zip.write("notes".getBytes(StandardCharsets.UTF_8));
        }

        final File out = tmp.newFolder("out");
        transform(dir, jar, out);

        byte[] rewritten = FileUtils.readFileToByteArray(new File(out, "classes/a/Main.class"));
        // Only the fact that the bytes changed is checked here. What the rewrite does is covered
        // by BratadorClassAgentIT.
        assertFalse(Arrays.equals(activity, rewritten));
        assertEquals("notes", FileUtils.readFileToString(new File(out, "classes/a/notes.txt")));
        try (ZipFile zip = new ZipFile(new File(out, DigestUtils.md5Hex(jar.getAbsolutePath()) + ".jar"))) {
            // The jar's entry must equal the directory's rewritten file, so both kinds of input
            // get the same rewrite of the same bytes.
            assertArrayEquals(rewritten, IOUtils.toByteArray(zip.getInputStream(zip.getEntry("a/Main.class"))));
            assertEquals("notes", IOUtils.toString(zip.getInputStream(zip.getEntry("a/notes.txt"))));
        }
    }

    @Test
    public void aFailingInputFailsTheTransform() throws Exception {
        File jar = tmp.newFile("lib.jar");
        // A fixed seed gives the same 4096 bytes on every run. The entry is not a class file, so
        // it only has to be carried through.
        byte[] data = new byte[4096];
        new Random(1).nextBytes(data);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("a/data.bin"));
            zip.write(data);
        }
        File sdk = tmp.newFolder("sdk");
        // This reuses the SDK class with a mismatched version, which the agent rejects as in
        // sdkVersionMismatchStopsTheTransform. The jar is still intact at this point, so only the
        // directory can fail.
        FileUtils.writeByteArrayToFile(new File(sdk, "com/bratador/analysis/AopInterceptor.class"),
                BratadorClassAgentIT.sdkWithVersion("0.9"));
        // An SDK class of another version, in a directory input.
        assertThrows(TransformException.class, () -> transform(sdk, jar, tmp.newFolder("out")));

        // A jar that ends partway through its entry.
        FileUtils.writeByteArrayToFile(jar, Arrays.copyOf(FileUtils.readFileToByteArray(jar), 1000));
        // The directory is empty so that only the jar can fail. Each run needs a fresh out folder
        // name because newFolder throws when the folder already exists.
        assertThrows(TransformException.class, () -> transform(tmp.newFolder("empty"), jar, tmp.newFolder("out2")));
    }
}
