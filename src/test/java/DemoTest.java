/*
 * Drives the demo from JUnit: one instance is started full-screen and shared by all tests, and
 * each test hands work to its animation thread through a queue that the overridden draw empties
 * after every frame, then blocks for the result. Moving the demo's start time jumps it to a scene,
 * whose screen pixels are then judged by counting colours. The rule tests build small grids,
 * colour maps and volume renderers and compare them with hand-worked numbers. The order numbers
 * keep the scenes in time order and put the logo and fade-out tests, which end with the demo's
 * exit, after the rule tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

import seltar.unzipit.UnZipIt;

/**
 * The demo started as main() starts it, full-screen, its clock moved on from scene to scene;
 * then the rules that its parts rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DemoTest {

  // runs what a test hands it after each frame; exit() is only noted, it must not end the JVM
  static class Demo extends demo {
    /**
     * Filled by the test thread, drained by the animation thread, so it must be a thread-safe
     * queue.
     */
    final BlockingQueue<Runnable> afterDraw = new LinkedBlockingQueue<>();
    /**
     * Written on the animation thread and polled from the test thread in the fade-out test, hence
     * volatile.
     */
    volatile boolean exited;

    @Override
    public void draw() {
      // The frame is drawn first, so every queued job sees the pixels and state of a finished
      // frame.
      super.draw();
      // only those already waiting: one queued while these run waits for the next frame
      List<Runnable> waiting = new ArrayList<>();
      afterDraw.drainTo(waiting);
      waiting.forEach(Runnable::run);
    }

    @Override
    public void exitActual() {
      // Replaces the real exit, so the JVM and the test run outlive the demo's end.
      exited = true;
    }
  }

  static Demo d;

  @BeforeAll
  static void start() {
    d = new Demo();
    PApplet.runSketch(new String[] {"--full-screen", "--bgcolor=#666666", "--hide-stop", "demo"}, d);
    // Blocks until the first frame is drawn, so no test starts before the sketch runs.
    frame(x -> null);
  }

  // f on the animation thread, after the next frame
  static <T> T frame(Function<Demo, T> f) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // The job never throws out of draw: a failure is handed back through the future.
    d.afterDraw.add(() -> {
      try {
        result.complete(f.apply(d));
      } catch (Throwable t) {
        result.completeExceptionally(t);
      }
    });
    try {
      // A timeout, an interruption or the job's own exception all become an AssertionError on the
      // test thread.
      return result.get(2, TimeUnit.MINUTES);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  // the demo's clock at the given second, from the next frame on
  static void jumpTo(float seconds) {
    // Sets bootuptime so that millis() minus it equals the target: at millis 5000, jumpTo(80)
    // gives -75000, and 5000 - (-75000) = 80000 ms.
    frame(x -> x.bootuptime = x.millis() - (int) (seconds * 1000));
  }

  static int[] screen() {
    return frame(x -> {
      x.loadPixels();
      // Copied so that later frames cannot change the array the test inspects.
      return x.pixels.clone();
    });
  }

  static int count(int[] pixels, IntPredicate p) {
    return (int) Arrays.stream(pixels).filter(p).count();
  }

  static int red(int c) { return c >> 16 & 0xff; }
  static int green(int c) { return c >> 8 & 0xff; }
  static int blue(int c) { return c & 0xff; }

  static int[] bonsaiPicture;

  @Test
  @Order(1)
  void startReadsThePackageMakesTheRendererAndPlaysTheMusic() throws Exception {
    try (ZipFile zip = new ZipFile("data/data.0mod4")) {
      // The bytes the demo loaded must match the package's entries exactly.
      assertTrue(Arrays.equals(zip.getInputStream(zip.getEntry("bonsai.raw")).readAllBytes(), d.raw_bonsai), "bonsai.raw");
      assertTrue(Arrays.equals(zip.getInputStream(zip.getEntry("skull.raw")).readAllBytes(), d.raw_skull), "skull.raw");
      // The first two whitespace-separated tokens of the .vf header are the grid's node counts.
      String[] header = PApplet.splitTokens(new String(zip.getInputStream(zip.getEntry("boussinesq.vf")).readAllBytes()));
      assertEquals(Integer.parseInt(header[0]), d.rg.nx);
      assertEquals(Integer.parseInt(header[1]), d.rg.ny);
    }
    for (PImage img : new PImage[] {d.img_spacer, d.img_evoke, d.img_kuss, d.img_art, d.img_code, d.img_music,
        d.img_roentgen, d.img_anna, d.img_noel, d.img_mic, d.img_slogan1, d.img_slogan2, d.img_title}) {
      assertNotNull(img);
    }
    assertTrue(d.volren.data == d.raw_bonsai, "the renderer on the bonsai");
    assertTrue(d.player.position() > 0, "the music plays");
  }

  @Test
  @Order(2)
  void bonsaiIsDrawnUnderAMovingCamera() {
    // Two consecutive frames: the camera must differ between them without any drag.
    float[] before = frame(x -> camera(x.volren));
    float[] after = frame(x -> camera(x.volren));
    assertFalse(Arrays.equals(before, after), "the camera moves");
    bonsaiPicture = screen();
    assertTrue(count(centre(bonsaiPicture), c -> (c & 0xffffff) != 0) > 100, "the volume at the centre");
  }

  static float[] camera(VolumeRenderer v) {
    // The rotation is built only from rotations, so its last entry stays 1 and that slot can carry
    // the distance instead.
    float[] m = v.rotation.get(new float[16]);
    m[15] = v.distance;
    return m;
  }

  // the middle third of the screen
  static int[] centre(int[] pixels) {
    int w = d.width, h = d.height;
    // i % w is the column and i / w the row; both within a sixth of the size of the middle gives
    // the middle third in each direction.
    return IntStream.range(0, pixels.length)
        .filter(i -> Math.abs(i % w - w / 2) < w / 6 && Math.abs(i / w - h / 2) < h / 6)
        .map(i -> pixels[i]).toArray();
  }

  @Test
  @Order(3)
  void skullInXrayColours() {
    jumpTo(80);
    int[] picture = screen();
    assertTrue(d.volren.data == d.raw_skull, "the skull");
    // compositeMode 1 is maximum intensity projection.
    assertEquals(1, d.volren.compositeMode);
    assertTrue(count(centre(picture), c -> blue(c) > 60 && blue(c) > red(c)) > 100, "light blue");
    assertFalse(Arrays.equals(centre(bonsaiPicture), centre(picture)));
  }

  @Test
  @Order(4)
  void redSkull() {
    jumpTo(117);
    int[] picture = screen();
    assertEquals(0, d.volren.compositeMode);
    assertTrue(count(centre(picture), c -> red(c) > green(c) + 20 && red(c) > blue(c) + 20) > 100, "red");
  }

  @Test
  @Order(5)
  void flowIsColourMappedWithAStreaklineAndParticles() {
    jumpTo(175);
    // streak counts the particles flagged released, so two frames apart the count grows by one.
    int released = frame(x -> streak(x.StreakLine1));
    int next = frame(x -> streak(x.StreakLine1));
    assertEquals(released + 1, next, "one particle released a frame");
    PVector[] cloud = frame(x -> x.Particle1.pos.clone());
    boolean still = frame(x -> Arrays.equals(cloud, x.Particle1.pos));
    assertFalse(still, "the particles move");
    int[] picture = screen();
    int w = d.width, h = d.height;
    int c = picture[h / 2 * w + w / 2];
    assertTrue(blue(c) > 60 && blue(c) > red(c), "the flow in the colour map");
    assertTrue(count(picture, p -> green(p) > 20) < picture.length / 20, "the streakline and the particles as small points");
  }

  /**
   * A released particle carries 1 in z; one still at the seed carries 0.
   */
  static int streak(demo.Particles p) {
    return (int) Arrays.stream(p.pos).filter(v -> v.z == 1).count();
  }

  static PImage filled(int w, int h, int colour) {
    PImage img = d.createImage(w, h, PApplet.ARGB);
    Arrays.fill(img.pixels, colour);
    img.updatePixels();
    return img;
  }

  @Test
  @Order(6)
  void namesBecomeParticlesThatTheFlowCarriesAway() {
    frame(x -> {
      // Flat images in place of the names, so the count of particles no longer depends on their
      // artwork.
      x.img_anna = filled(100, 40, 0xff000100);
      x.img_noel = filled(100, 40, 0xff000100);
      x.img_mic = filled(100, 40, 0xff000100);
      return null;
    });
    jumpTo(201);
    // Two jumps, so the demo draws at least one frame at second 201 before moving on.
    jumpTo(202.5f);
    // each name drawn 200 x 30: a particle a pixel on the screen, up to 2300 for Anna and Mic, 8200 for Noel
    int anna = frame(x -> particles(x.Anna));
    assertEquals(2300, anna);
    assertEquals(6000, particles(d.Noel));
    // On a 1920-pixel-wide screen: 960 - 200 = 760, constrained to 200, times 30 rows is 6000,
    // capped at 2300.
    assertEquals(Math.min(2300, 30 * PApplet.constrain(d.width / 2 - 200, 0, 200)), particles(d.Mic));
    jumpTo(206);
    PVector[] before = frame(x -> x.Anna.pos.clone());
    boolean still = frame(x -> Arrays.equals(before, x.Anna.pos));
    assertFalse(still, "the names move with the flow");
  }

  static int particles(demo.Particles p) {
    // A particle not yet placed is parked at (-1.3, 2), so everything elsewhere counts.
    return (int) Arrays.stream(p.pos).filter(v -> v.x != -1.3f || v.y != 2).count();
  }

  @Test
  @Order(20)
  void missingLogoReachesTheEvokeIsNullPath() {
    // The stub gives null for a missing entry, which is what the scene's null check prints about.
    frame(x -> x.img_evoke = x.z.loadImage("no-such-logo.png"));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      jumpTo(217);
      frame(x -> null);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("Evoke is Null"));
  }

  @Test
  @Order(21)
  void fadeOutRunsToItsEndAndTheDemoExits() throws Exception {
    // A real image for the spacer, so the fade-out can draw it to its end.
    frame(x -> x.img_spacer = filled(1, 1, 0xffffffff));
    jumpTo(236);
    // Polls for at most 1800 × 100 ms, three minutes, for the exit.
    for (int i = 0; i < 1800 && !d.exited; i++) {
      Thread.sleep(100);
    }
    assertTrue(d.exited);
    assertTrue(d.spacer_trans >= 255);
  }

  // --- the rules under the jobs

  @Test
  @Order(7)
  void gridReadsTheVfFormatAndInterpolatesBilinearlyInsideZeroOutside() throws Exception {
    // 3 x 2 nodes, 0.5 x 0.25 apart; node (i, j) is (i, 10 j)
    File f = File.createTempFile("grid", ".zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
      zip.putNextEntry(new ZipEntry("tiny.vf"));
      zip.write("3 2 0.5 0.25\n0 0 0\n1 0 0\n2 0 0\n0 10 0\n1 10 0\n2 10 0\n".getBytes());
    }
    // RegularGrid reads through the demo's d.z, so it points at the temporary zip for the
    // construction only.
    UnZipIt z = d.z;
    d.z = new UnZipIt(f.getPath(), d);
    demo.RegularGrid g;
    try {
      g = d.new RegularGrid("tiny.vf");
    } finally {
      d.z = z;
    }
    assertEquals(3, g.nx);
    assertEquals(2, g.ny);
    assertEquals(new PVector(1, 0), g.interpolate(new PVector(0.5f, 0)));
    // At spacing 0.5 × 0.25 the point lies halfway between nodes in both directions: (0.5, 5).
    assertEquals(new PVector(0.5f, 5), g.interpolate(new PVector(0.25f, 0.125f)));
    // Index coordinates (1.75, 0.25) give x = 1.75 and y = 10 × 0.25 = 2.5.
    assertEquals(new PVector(1.75f, 2.5f), g.interpolate(new PVector(0.875f, 0.0625f)));
    assertEquals(new PVector(0, 0), g.interpolate(new PVector(-0.1f, 0.1f)));
    // x = 1 is the last node column, and that upper edge counts as outside, as does y = 0.25
    // below.
    assertEquals(new PVector(0, 0), g.interpolate(new PVector(1, 0.1f)));
    assertEquals(new PVector(0, 0), g.interpolate(new PVector(0.5f, 0.25f)));

    // a streakline lets one particle go a call
    demo.Particles s = d.new Particles(g);
    s.initStreakline(0.25f, 0.125f, 3);
    s.advanceStreakline();
    assertEquals(1, streak(s));
    // Displacement (0.002, 0.02) is 0.004 times the velocity (0.5, 5) at the seed; the second
    // particle still waits there.
    assertEquals(new PVector(0.252f, 0.145f, 1), s.pos[0]);
    assertEquals(new PVector(0.25f, 0.125f, 0), s.pos[1]);
    s.advanceStreakline();
    assertEquals(2, streak(s));
  }

  @Test
  @Order(8)
  void colorMapInterpolatesBetweenItsStops() {
    demo.ColorMap cm = d.cm;
    assertEquals(d.color(0, 0, 0), cm.interpolate(-1));
    assertEquals(d.color(0, 0, 0), cm.interpolate(0.03f));
    int half = cm.interpolate(0.525f);
    assertEquals(49.5f, red(half), 1);
    assertEquals(1, green(half), 1);
    assertEquals(112, blue(half), 1);
    assertEquals(d.color(99, 2, 224), cm.interpolate(1));
    assertEquals(d.color(99, 2, 224), cm.interpolate(2));
  }

  // a renderer of the demo's kind over a small known volume, in white, maximum intensity, light off
  static VolumeRenderer renderer(int mode, byte[] data) {
    // Built on the animation thread, since the shader needs the live sketch; the shaders come from
    // the demo's package.
    VolumeRenderer v = frame(x -> new VolumeRenderer(x, x.z));
    v.data = data;
    v.tfMode = mode;
    v.tfCenter = 0.5f;
    v.tfWidth = 0.4f;
    v.tfDensity = 1;
    // White colours make the green channel equal to the opacity times 255.
    v.tfColor1 = v.tfColor2 = 0xffffffff;
    v.sampleStep = 0.01f;
    v.compositeMode = 1;
    v.volSpacing = 1;
    return v;
  }

  // the pixel at the screen's centre: the ray along the box's axis
  static int render(VolumeRenderer v) {
    return frame(x -> {
      x.pushStyle();
      x.imageMode(PApplet.CORNER);
      // Only a 4 × 4 block around the centre is cleared and drawn, enough for the one pixel read
      // back.
      x.clip(x.width / 2 - 2, x.height / 2 - 2, 4, 4);
      x.background(0);
      v.draw();
      int c = x.get(x.width / 2, x.height / 2);
      x.noClip();
      x.popStyle();
      return c;
    });
  }

  static byte[] cube(int front, int back) {
    // A 2 × 2 × 2 volume, x fastest: the first four bytes are slice z = 0, the last four z = 1,
    // the slice nearer the home camera at (0, 0, 3).
    return new byte[] {(byte) back, (byte) back, (byte) back, (byte) back,
        (byte) front, (byte) front, (byte) front, (byte) front};
  }

  @Test
  @Order(9)
  void transferFunctionModesShapeTheOpacity() {
    // window 0.3 - 0.7; values 51, 102, 115, 153, 204 of 255
    int[] values = {51, 102, 115, 153, 204};
    // With window 0.3 to 0.7: value 115 is 0.451, so hat gives 1 - 0.049 / 0.2 = 0.755 and ramp
    // gives (0.451 - 0.3) / 0.4 = 0.377.
    float[][] opacity = {
      {0, 0, 0, 1, 1},              // step
      {0, 1, 1, 1, 0},              // rect
      {0, 0.5f, 0.755f, 0.5f, 0},   // hat
      {0, 0.5f, 0.858f, 0.5f, 0},   // bump
      {0, 0.25f, 0.377f, 0.75f, 1}, // ramp
    };
    VolumeRenderer v = renderer(0, null);
    for (int mode = 0; mode < 5; mode++) {
      for (int i = 0; i < values.length; i++) {
        v.tfMode = mode;
        v.data = cube(values[i], values[i]);
        assertEquals(255 * opacity[mode][i], green(render(v)), 3, "mode " + mode + ", value " + values[i]);
      }
    }
  }

  @Test
  @Order(10)
  void compositingFrontToBackOrMaximumIntensity() {
    // the front half low, at the red end of the colours, the back half high, at the green end
    VolumeRenderer v = renderer(1, cube(40, 215));
    v.tfWidth = 0.8f;
    v.tfColor1 = 0xffff0000;
    v.tfColor2 = 0xff00ff00;
    int c = render(v);
    assertTrue(green(c) > 200 && red(c) < 40, "the largest value: " + PApplet.hex(c));
    v.compositeMode = 0;
    c = render(v);
    // Front-to-back with full opacity stops at the front slice, the low value in tfColor1's red.
    assertTrue(red(c) > 200 && green(c) < 40, "the front: " + PApplet.hex(c));

    // the opacity a step follows the step's length
    v.data = cube(153, 153);
    v.tfColor1 = v.tfColor2 = 0xffffffff;
    v.tfDensity = 0.005f;
    int coarse = green(render(v));
    v.sampleStep = 0.0025f;
    assertEquals(coarse, green(render(v)), 3);
    // The unit-deep box holds 100 steps of 0.01 at density 0.005, depth 0.5: 255 × (1 - e^-0.5) is
    // about 100, and quartering the step must not change it.
    assertEquals(255 * (1 - Math.exp(-0.5)), coarse, 3);

    // Phong, the light at the camera, facing the surface
    v.data = cube(0, 255);
    v.tfMode = 0;
    v.tfDensity = 1;
    v.tfColor1 = v.tfColor2 = 0xff808080;
    assertEquals(128, green(render(v)), 2);
    v.lightEnabled = true;
    v.lightAmbient = 0.2f;
    v.lightDiffuse = 0.3f;
    v.lightSpecular = 0.1f;
    v.lightExponent = 10;
    // 128 × (ambient 0.2 + diffuse 0.3) + 0.1 × 255 specular, with the light head-on: 64 + 25.5.
    assertEquals(128 * 0.5f + 25.5f, green(render(v)), 3);
  }

  @Test
  @Order(11)
  void cameraTurnsAndZoomsOnlyWhileDragged() {
    VolumeRenderer v = renderer(0, null);
    float[] home = camera(v);
    // Without begin, dragMode is 0 and move returns at once.
    v.move(0.3f, 0.3f);
    assertArrayEquals(home, camera(v), "no drag");

    v.begin(2, 0, 0);
    v.move(0, -0.1f);
    assertTrue(v.distance < home[15], "down brings the camera closer");
    // exp(-100) would bring the camera to nearly zero; the constraint holds it at MIN_DISTANCE.
    v.move(0, -100);
    float nearest = v.distance;
    v.move(0, 100);
    assertTrue(nearest > 0.87f && v.distance < 20, "neither passed through nor vanished");
    v.end();
    float far = v.distance;
    v.move(0, 0);
    assertEquals(far, v.distance);

    v.begin(1, 0, 0);
    // Half the screen's width turns by π/2 about y, so the cosine in m00 drops to 0.
    v.move(0.5f, 0);
    assertEquals(0, v.rotation.m00, 1e-5f, "a quarter turn about the vertical axis");
    assertEquals(1, v.rotation.m11, 1e-5f);
    // lastY - my is -0.5, a quarter turn about x, which zeroes m11.
    v.move(0.5f, 0.5f);
    assertEquals(0, v.rotation.m11, 1e-5f, "and one about the horizontal axis");
    v.end();

    v.home();
    assertArrayEquals(home, camera(v));
  }
}
