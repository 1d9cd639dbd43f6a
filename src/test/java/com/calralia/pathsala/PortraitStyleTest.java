/*
 * Checks PortraitStyle's geometry and pixel math on plain numbers and ARGB int arrays: framing an
 * image at 7:9 with an optional face, mapping a box into a scaled frame, softening face pixels,
 * and stretching hazy contrast.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PortraitStyleTest {
  private static void assertBox(double left, double top, double width, double height, PortraitStyle.Box box) {
    assertArrayEquals(new double[] { left, top, width, height }, new double[] { box.left, box.top, box.width, box.height }, 0.1);
  }

  @Test public void frameContainsTheImageAtSevenByNineAndWidensForAFace() {
    // With no face, the frame keeps the image width and grows the height to 9/7 of it, centred:
    // 1000 wide gives 1285.7 high and a top of (1000 - 1285.7) / 2 = -142.9.
    assertBox(0, -142.9, 1000, 1285.7, PortraitStyle.frame(1000, 1000, null));
    assertBox(-20.8, -169.6, 1041.7, 1339.3, PortraitStyle.frame(1000, 1000, new PortraitStyle.Box(400, 300, 200, 240)));
    // A face only 3 wide, and one with a NaN edge, are both ignored and give the faceless frame.
    assertBox(0, -142.9, 1000, 1285.7, PortraitStyle.frame(1000, 1000, new PortraitStyle.Box(400, 300, 3, 240)));
    assertBox(0, -142.9, 1000, 1285.7, PortraitStyle.frame(1000, 1000, new PortraitStyle.Box(Double.NaN, 300, 200, 240)));
    assertThrows(IllegalArgumentException.class, () -> PortraitStyle.frame(0, 10, null));
    // The box is moved to the frame's corner and scaled by 210 / 420 = 0.5: left (110 - 100) × 0.5
    // = 5, top 7.5, size 40 by 50.
    assertBox(5, 7.5, 40, 50, PortraitStyle.map(new PortraitStyle.Box(110, 115, 80, 100), new PortraitStyle.Box(100, 100, 420, 540), 210));
  }

  private static int gray(int value) {
    return 0xff000000 | value << 16 | value << 8 | value;
  }

  @Test public void softenSmoothsInsideTheFaceButNotGuardsOrEdges() {
    int[] pixels = new int[20 * 20];
    Arrays.fill(pixels, gray(110));
    pixels[10 * 20 + 10] = gray(100);
    pixels[5 * 20 + 10] = gray(200);
    PortraitStyle.Box face = new PortraitStyle.Box(0, 0, 20, 20);
    int[] soft = PortraitStyle.soften(pixels, 20, 20, face, new double[0][]);
    // Index y × 20 + x: the dark dot at (10, 10) is pulled toward its 110 neighbours, while the
    // 200 spot at (10, 5) stays exactly as it was.
    assertTrue((soft[10 * 20 + 10] & 0xff) > 100 && (soft[10 * 20 + 10] & 0xff) < 110);
    assertEquals(gray(200), soft[5 * 20 + 10]);
    assertEquals(gray(100), PortraitStyle.soften(pixels, 20, 20, face, new double[][] { { 10, 10, 2 } })[10 * 20 + 10]);
    int[] small = PortraitStyle.soften(pixels, 20, 20, new PortraitStyle.Box(0, 0, 7, 7), new double[0][]);
    assertNotSame(pixels, small);
    assertArrayEquals(pixels, small);
    // 19 × 20 is 380, not the 400 pixels given, so the call is rejected.
    assertThrows(IllegalArgumentException.class, () -> PortraitStyle.soften(pixels, 19, 20, face, new double[0][]));
  }

  @Test public void enhanceStretchesHazeOnlyWhenShadowsAreLifted() {
    int[] hazy = new int[20 * 20];
    Arrays.fill(hazy, gray(160));
    Arrays.fill(hazy, 0, 40, gray(50));
    PortraitStyle.Box face = new PortraitStyle.Box(0, 0, 8, 8);
    // The first 40 entries are rows 0 and 1, so the 8 by 8 face covers 16 dark pixels and 48 light
    // ones.
    int[] out = PortraitStyle.enhance(hazy, 20, 20, face, new double[0][]);
    assertEquals(gray(153), out[15 * 20 + 15]);
    assertEquals(gray(34), out[0]);
    int[] clear = new int[20 * 20];
    Arrays.fill(clear, gray(160));
    assertArrayEquals(clear, PortraitStyle.enhance(clear, 20, 20, face, new double[0][]));
    assertArrayEquals(hazy, PortraitStyle.enhance(hazy, 20, 20, null, new double[0][]));
  }
}
