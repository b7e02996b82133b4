/*
 * Stand-in for the UnZipIt Processing library (seltar.unzipit), which no registry serves.
 * Only the members that the demo calls; it reads the zip for real through java.util.zip.
 * A missing entry gives null.
 */
package seltar.unzipit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.core.PImage;

public class UnZipIt {

  String zipPath;
  PApplet parent;

  public UnZipIt(String zipPath, PApplet parent) {
    this.zipPath = zipPath;
    this.parent = parent;
  }

  public byte[] loadBytes(String entry) {
    try (ZipFile zip = new ZipFile(zipPath)) {
      ZipEntry e = zip.getEntry(entry);
      if (e == null) {
        return null;
      }
      try (InputStream in = zip.getInputStream(e)) {
        return in.readAllBytes();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String loadString(String entry) {
    byte[] bytes = loadBytes(entry);
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  // Decodes with its alpha: the overlays are tinted over the scene.
  public PImage loadImage(String entry) {
    byte[] bytes = loadBytes(entry);
    if (bytes == null) {
      return null;
    }
    try {
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
      PImage img = parent.createImage(bi.getWidth(), bi.getHeight(), PApplet.ARGB);
      bi.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
      img.updatePixels();
      return img;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
