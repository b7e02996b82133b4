import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.opengl.PShader;

import seltar.unzipit.UnZipIt;

/**
 * Ray-casts a cube of 8-bit values in a GLSL fragment shader (volume.vert and
 * volume.frag from the data package), over what the frame already holds.
 */
public class VolumeRenderer {

  // n*n*n values, x fastest, then y, then z
  public byte[] data;

  public boolean lightEnabled;
  public float lightAmbient, lightDiffuse, lightSpecular, lightExponent;

  // transfer function: 0 step, 1 rect, 2 hat, 3 bump, 4 ramp
  public float tfCenter, tfWidth, tfDensity;
  public int tfMode;
  public int tfColor1, tfColor2;

  public float sampleStep;

  // 0: front-to-back alpha compositing, 1: maximum intensity projection
  public int compositeMode;
  public float volSpacing;

  static final float HOME_DISTANCE = 3, MIN_DISTANCE = 1.2f, MAX_DISTANCE = 6;
  static final float FOCAL = 3.7f; // 1/tan of half the vertical field of view

  PApplet parent;
  PShader shader;

  // Processing has no 3D textures: the n slices side by side in a 2D atlas
  PImage atlas;
  byte[] uploaded;
  int n, columns, rows;

  // camera: the volume's rotation and the camera's distance from its centre
  PMatrix3D rotation = new PMatrix3D();
  float distance = HOME_DISTANCE;
  int dragMode;
  float lastX, lastY;

  public VolumeRenderer(PApplet parent, UnZipIt z) {
    this.parent = parent;
    shader = new PShader(parent, PApplet.split(z.loadString("volume.vert"), '\n'),
                         PApplet.split(z.loadString("volume.frag"), '\n'));
  }

  // each texel: the value in alpha, its gradient (central differences) in red, green, blue
  void upload() {
    // data.length must be n cubed. Rounding absorbs float error in the cube root, so 16777216
    // values give n = 256.
    n = Math.round((float) Math.cbrt(data.length));
    // The slices are laid out in a near-square grid. For n = 256 that is 16 columns by 16 rows, a
    // 4096 x 4096 atlas. For n = 2 it is 2 columns by 1 row.
    columns = (int) Math.ceil(Math.sqrt(n));
    rows = (n + columns - 1) / columns;
    atlas = parent.createImage(columns * n, rows * n, PConstants.ARGB);
    for (int i = 0; i < data.length; i++) {
      int x = i % n, y = i / n % n, z = i / (n * n);
      // A difference runs from -255 to 255. Halved and offset by 128, it lands in 1..255, inside
      // one colour byte.
      int gx = value(x + 1, y, z) - value(x - 1, y, z);
      int gy = value(x, y + 1, z) - value(x, y - 1, z);
      int gz = value(x, y, z + 1) - value(x, y, z - 1);
      // Slice z sits at column z % columns and row z / columns of the atlas.
      atlas.pixels[(z / columns * n + y) * atlas.width + z % columns * n + x] =
          value(x, y, z) << 24 | (128 + gx / 2) << 16 | (128 + gy / 2) << 8 | (128 + gz / 2);
    }
    atlas.updatePixels();
    uploaded = data;
  }

  /**
   * Coordinates are clamped, so at a face the neighbour outside repeats the edge value.
   */
  int value(int x, int y, int z) {
    return data[PApplet.constrain(x, 0, n - 1) + (PApplet.constrain(y, 0, n - 1) + PApplet.constrain(z, 0, n - 1) * n) * n] & 0xff;
  }

  public void draw() {
    // This compares references. Assigning a new array re-uploads, but changing the current array
    // in place does not.
    if (data != uploaded) {
      upload();
    }
    shader.set("volume", atlas);
    shader.set("atlas", (float) n, columns, rows);
    // the camera in the volume's frame: the rows of the rotation
    PMatrix3D r = rotation;
    // With the identity rotation the eye is at (0, 0, distance), looking down -z.
    shader.set("eye", r.m20 * distance, r.m21 * distance, r.m22 * distance);
    shader.set("right", r.m00, r.m01, r.m02);
    shader.set("up", r.m10, r.m11, r.m12);
    shader.set("forward", -r.m20, -r.m21, -r.m22);
    shader.set("focal", FOCAL);
    shader.set("boxHalf", 0.5f, 0.5f, 0.5f * volSpacing);
    shader.set("sampleStep", sampleStep);
    shader.set("compositeMode", compositeMode);
    shader.set("tfMode", tfMode);
    shader.set("tf", tfCenter, tfWidth, tfDensity);
    shader.set("tfColor1", (tfColor1 >> 16 & 0xff) / 255f, (tfColor1 >> 8 & 0xff) / 255f, (tfColor1 & 0xff) / 255f);
    shader.set("tfColor2", (tfColor2 >> 16 & 0xff) / 255f, (tfColor2 >> 8 & 0xff) / 255f, (tfColor2 & 0xff) / 255f);
    shader.set("lightEnabled", lightEnabled);
    shader.set("light", lightAmbient, lightDiffuse, lightSpecular, lightExponent);

    parent.pushStyle();
    parent.noStroke();
    // plain bilinear sampling: mipmaps would blend the atlas' slices
    parent.hint(PConstants.DISABLE_TEXTURE_MIPMAPS);
    parent.shader(shader);
    parent.rect(0, 0, parent.width, parent.height);
    parent.resetShader();
    // Mipmaps are switched back on for the rest of the sketch, whatever they were before.
    parent.hint(PConstants.ENABLE_TEXTURE_MIPMAPS);
    parent.popStyle();
  }

  // a drag at a normalised mouse position: mode 1 turns, mode 2 zooms
  public void begin(int mode, float mx, float my) {
    dragMode = mode;
    lastX = mx;
    lastY = my;
  }

  public void move(float mx, float my) {
    if (dragMode == 1) {
      PMatrix3D turn = new PMatrix3D();
      // Positions are normalised, so a drag across the whole width turns by PI.
      turn.rotateY((mx - lastX) * PConstants.PI);
      turn.rotateX((lastY - my) * PConstants.PI);
      // preApply puts the turn after the existing rotation, so it is about the screen's axes.
      rotation.preApply(turn);
    } else if (dragMode == 2) {
      // The zoom is exponential. A drag up by 0.1 multiplies the distance by exp(-0.1), about
      // 0.905, kept within 1.2 to 6.
      distance = PApplet.constrain(distance * PApplet.exp(my - lastY), MIN_DISTANCE, MAX_DISTANCE);
    } else {
      // With no drag, lastX and lastY stay as they were.
      return;
    }
    lastX = mx;
    lastY = my;
  }

  public void end() {
    dragMode = 0;
  }

  public void home() {
    rotation.reset();
    distance = HOME_DISTANCE;
  }
}
