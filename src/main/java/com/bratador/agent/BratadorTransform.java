/*
 * Android Gradle transform that sends every class of the full project, dependency jars included,
 * through BratadorClassAgent and writes the results where the output provider says. Each run
 * rebuilds all outputs. In directory inputs, .class files are rewritten and other files copied.
 * Jar inputs are rewritten entry by entry into new jars named by an MD5 hex of the input path. Any
 * exception is logged and rethrown as a TransformException, which fails the build.
 */
package com.bratador.agent;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;

public class BratadorTransform extends Transform {
    private Project project;
    private Log log;
    private BratadorClassAgent bratadorClassAgent;

    public BratadorTransform(Project project,Log log) {
        this.project = project;
        this.log = log;
    }


    @Override
    public String getName() {
        // The Android plugin builds this transform's task name from it.
        return "BratadorTransformImpl";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        // Full project scope takes in this module, its subprojects and external libraries, so
        // dependency classes are rewritten too.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Not incremental: every run gets all inputs and must write every output again.
        return false;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        Collection<TransformInput> inputs = transformInvocation.getInputs();
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();

        try {
            // A new agent for each run rereads its config and the agent version.
            bratadorClassAgent = new BratadorClassAgent(log);
            //遍历输入文件
            for (TransformInput input : inputs) {
                //遍历类
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    log.d("directoryInput   ------  开始遍历目录 " + directoryInput);
                    //获取输出文件的路径
                    File dest = outputProvider.getContentLocation(directoryInput.getName(),
                            directoryInput.getContentTypes(), directoryInput.getScopes(),
                            Format.DIRECTORY);
                    // The output folder comes from the provider, keyed by the input's name,
                    // content types and scopes.
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }

                    String destAbsolutePath = dest.getAbsolutePath();
                    String inputDirPath = directoryInput.getFile().getAbsolutePath();
                    //遍历文件
                    for (File file : FileUtils.getAllFiles(directoryInput.getFile())) {
                        // Keeps the leading separator. Input /p/classes and file
                        // /p/classes/com/x/A.class give /com/x/A.class, which the next line places
                        // under dest.
                        String relativePackagePath = file.getAbsolutePath().substring(inputDirPath.length());
                        File destTargetFile = new File(destAbsolutePath, relativePackagePath);
                        // Package folders must exist before the output file is opened.
                        destTargetFile.getParentFile().mkdirs();

                        if (relativePackagePath.endsWith(".class")) {
                            try {
                                // The agent always writes the output file, rewritten or original;
                                // a true result only adds a log line.
                                if (bratadorClassAgent.transform(file, destTargetFile)) {
                                    log.d("transformed class file " + "directoryInputFile:" + file + " to "
                                            + "newDirectoryInputFile:" + destTargetFile + " [success]");
                                }
                            } catch (Exception e) {
                                log.e("invocationDispatcher.transform(directoryInputFile, newDirectoryInputFile) = ", e);
                                // Rethrown so that the outer catch turns it into a
                                // TransformException and the build stops.
                                throw e;
                            }
                        } else {
                            try {
                                org.apache.commons.io.FileUtils.copyFile(file, destTargetFile);
                            } catch (IOException e) {
                                log.e(" org.apache.commons.io.FileUtils.copyFile(directoryInputFile, newDirectoryInputFile) = ", e);
                                throw e;
                            }
                        }
                    }
                }


                for (JarInput jarInput : input.getJarInputs()) {
                    log.d("jarInput   ------  开始遍历jar文件:" + jarInput);
                    // Naming the output by an MD5 hex of the input's absolute path keeps jars with
                    // the same file name apart, and gives the same name on every run.
                    String jarNameMD5 = DigestUtils.md5Hex(jarInput.getFile().getAbsolutePath());
                    File dest = outputProvider.getContentLocation(
                            jarNameMD5,
                            jarInput.getContentTypes(),
                            jarInput.getScopes(),
                            Format.JAR
                    );
                    dest.getParentFile().mkdirs();
                    // Any output left from an earlier run is removed before the jar is written
                    // anew.
                    if (dest.exists()) {
                        dest.delete();
                    }

                    try {
                        // Closing the output stream finishes the zip; the inner input stream
                        // closes first.
                        try (ZipOutputStream jos = new ZipOutputStream(new FileOutputStream(dest))) {
                            try (ZipInputStream jarInputStream = new ZipInputStream(new FileInputStream(jarInput.getFile()))) {
                                ZipEntry nextEntry = null;
                                // getNextEntry moves the stream to this entry's data, and reads
                                // end where the entry ends, so the copy and the agent see only
                                // this entry.
                                while ((nextEntry = jarInputStream.getNextEntry()) != null) {
                                    ZipEntry zipEntry = getZipEntry(nextEntry);
                                    // A repeated entry name makes putNextEntry throw a
                                    // ZipException, which fails the build.
                                    jos.putNextEntry(zipEntry);

                                    // Directory entries have no data, so the copy writes nothing
                                    // for them.
                                    if (nextEntry.isDirectory() || !nextEntry.getName().endsWith(".class")) {
                                        IOUtils.copy(jarInputStream, jos);
                                    } else {
                                        if (bratadorClassAgent.transform(jarInputStream, jos)) {
                                            log.d("transforming jar entry: " + nextEntry.getName());
                                        }
                                    }

                                }
                            }
                        }
                    } catch (IOException e) {
                        log.e("遍历jar IOException", e);
                        throw e;
                    }


                }
            }
        } catch (Exception e) {
            log.e("transform exception ", e);
            throw new TransformException(e);
        }
    }


    /**
     * Copies only the name, comment and extra field. Size, CRC and compressed size stay unset, so
     * ZipOutputStream works them out for the rewritten data, whose length can differ. The time is
     * not copied either, so entries get the time of writing.
     */
    private ZipEntry getZipEntry(ZipEntry zipEntry) {

        ZipEntry ze = new ZipEntry(zipEntry.getName());
        ze.setComment(zipEntry.getComment());
        ze.setExtra(zipEntry.getExtra());

        return ze;
    }
}
