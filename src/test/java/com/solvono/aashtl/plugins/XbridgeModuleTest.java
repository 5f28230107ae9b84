/*
 * Checks XbridgeModule on the JVM: writeBase64ToFilePath in a TemporaryFolder, callApplyLUT on
 * PNGs built here, and both toast methods through ShadowToast. Results land in an
 * ExampleHost.Result, where a resolve keeps the value and a reject becomes "reject code: message".
 */
package com.solvono.aashtl.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XbridgeModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final XbridgeModule xbridge = (XbridgeModule) PluginsPackageTest.createModules().get(1);

    private Object write(String base64, String path) {
        ExampleHost.Result result = new ExampleHost.Result();
        xbridge.writeBase64ToFilePath(base64, path, result);
        // Only the first value is returned: a resolved path or a reject's text.
        return result.values.get(0);
    }

    @Test
    public void writesDecodedDataUrlAndResolvesAbsolutePath() throws Exception {
        File file = new File(folder.getRoot(), "new/hi.txt");
        // Surrounding spaces and an upper-case BASE64 marker are accepted, the missing new
        // directory is made, and the absolute path is resolved.
        assertEquals(file.getAbsolutePath(), write(" data:text/plain;BASE64,aGk= ", file.getPath()));
        assertArrayEquals("hi".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rejectsEachBadInputWithItsCode() throws Exception {
        String path = folder.newFile("f").getPath();
        // In turn: blank input, empty path, a data URL without payload, a file as parent, a
        // directory as target, and one character that cannot decode.
        assertEquals("reject INVALID_BASE64: base64 string is empty", write(" ", path));
        assertEquals("reject INVALID_FILE_PATH: file path is empty", write("aGk=", ""));
        assertEquals("reject INVALID_BASE64: base64 payload is empty", write("data:;base64,", path));
        assertEquals("reject INVALID_FILE_PATH: parent path is not a directory", write("aGk=", path + "/x"));
        assertEquals("reject INVALID_FILE_PATH: target path is a directory", write("aGk=", folder.getRoot().getPath()));
        assertEquals("reject INVALID_BASE64: failed to decode base64 string", write("a", path));
    }

    @Test
    public void appliesLookupTable() throws Exception {
        // A table that swaps red and green: the pixel at tile (blue), column (red), row (green)
        // holds (green, red, blue).
        BufferedImage lut = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // y % 64 is the green level, x % 64 the red level, y / 64 * 8 + x / 64 the blue
                // tile; levels times four span 0 to 252.
                lut.setRGB(x, y, (y % 64 * 4) << 16 | (x % 64 * 4) << 8 | (y / 64 * 8 + x / 64) * 4);
            }
        }
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 200 << 16 | 40 << 8 | 100);
        image.setRGB(1, 0, 0xFCFCFC);
        File imageFile = new File(folder.getRoot(), "in.png");
        File lutFile = new File(folder.getRoot(), "lut.png");
        ImageIO.write(image, "png", imageFile);
        ImageIO.write(lut, "png", lutFile);
        String resultPath = folder.getRoot() + "/out.png";

        ExampleHost.Result result = new ExampleHost.Result();
        xbridge.callApplyLUT(imageFile.getPath(), lutFile.getPath(), resultPath, result);
        assertEquals(List.of(resultPath), result.values);
        BufferedImage graded = ImageIO.read(new File(resultPath));
        // 200, 40, 100 are levels 50, 10 and 25; tile 25 starts at x 64, y 192, so entry 114, 202
        // holds 40, 200, 100. The mask drops alpha.
        assertEquals(40 << 16 | 200 << 8 | 100, graded.getRGB(0, 0) & 0xFFFFFF);
        // 252 everywhere is level 63, the corner 511, 511, which holds 252 everywhere.
        assertEquals(0xFCFCFC, graded.getRGB(1, 0) & 0xFFFFFF);

        result = new ExampleHost.Result();
        xbridge.callApplyLUT(imageFile.getPath(), imageFile.getPath(), resultPath, result);
        // A 2 by 1 lut is refused, and the error comes back through resolve as text, not through
        // reject.
        assertEquals(List.of("error: lut is not 512x512"), result.values);
        result = new ExampleHost.Result();
        xbridge.callApplyLUT(folder.getRoot() + "/missing.png", lutFile.getPath(), resultPath, result);
        // A missing input also resolves text starting with error.
        assertTrue(result.values.get(0).toString().startsWith("error"));
    }

    @Test
    public void toastsNativeGreeting() {
        xbridge.showStringFromJNI("李", Toast.LENGTH_SHORT);
        assertEquals("Hello 李, from xbridge", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsToast() {
        xbridge.show("你好", Toast.LENGTH_SHORT);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }
}
