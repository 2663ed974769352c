/*
 * Checks FileLog against a real file in a temporary folder. With TransformConfig.DebugEnabled set,
 * d appends one line, ending in its tag and message, after what the file already held. With
 * debugging off, neither e call creates the file.
 */
package com.bratador.agent;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileLogIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendsLinesWhileDebugging() throws Exception {
        File file = tmp.newFile("bratador.log");
        FileUtils.writeStringToFile(file, "earlier run\n");
        // DebugEnabled is static, so the finally block turns it off again before any other test
        // runs.
        TransformConfig.DebugEnabled = true;
        try {
            new FileLog(file.getPath()).d("transformed");
        } finally {
            TransformConfig.DebugEnabled = false;
        }
        List<String> lines = FileUtils.readLines(file);
        assertEquals(2, lines.size());
        assertEquals("earlier run", lines.get(0));
        // Only the end of the line is checked, since the part before the two spaces is not fixed.
        assertTrue(lines.get(1), lines.get(1).endsWith("  [bratador.d] transformed"));
    }

    @Test
    public void errorsWithoutDebuggingOpenNoFile() {
        File file = new File(tmp.getRoot(), "bratador.log");
        FileLog log = new FileLog(file.getPath());
        log.e("failed");
        log.e("failed", new Exception("cause"));
        assertFalse(file.exists());
    }
}
