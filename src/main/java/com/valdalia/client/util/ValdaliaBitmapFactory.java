/*
 * Builds group avatars by overlaying or tiling bitmaps, and converts bitmaps to and from bytes,
 * JPEG files and drawables. The LEFT, RIGHT, TOP and BOTTOM constants choose where a bitmap goes:
 * a quadrant in PasteGroupBitmap and a side in createBitmapOfSynthetic. SyntheticPic sets bitmaps
 * side by side in pairs and then stacks the pairs vertically. Composed results are drawn into new
 * ARGB_8888 bitmaps, and the input bitmaps are never drawn on.
 */
package com.valdalia.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValdaliaBitmapFactory {
  public static final int LEFT = 1;
  public static final int RIGHT = 2;
  public static final int TOP = 3;
  public static final int BOTTOM = 4;
  public static final int MAX_GROUP_ICON_NUMBER = 4;
  /**
   * Overlays bp2, scaled to a quarter cell, onto a copy of bp1. For a 100x100 bp1 the cell is
   * 47x47, and RIGHT places it at (51, 2). Returns bp1 itself when bp2 is null and null when bp1
   * is null.
   */
  public static Bitmap PasteGroupBitmap(Bitmap bp1, Bitmap bp2, int direaction) {
    Bitmap bit3 = null; 
    if (bp2 == null) {
      return bp1;
    }
    if (bp1 != null) {
      int bp1_w = bp1.getWidth();
      int bp1_h = bp1.getHeight();
      int bp2_w = (bp1_w - 6)/2;
      int bp2_h = (bp1_h - 6)/2;
      int X;
      int Y;

      // Values outside 0..4 become BOTTOM. LEFT gives the top-left cell, RIGHT the top-right and
      // TOP the bottom-left, while 0 and BOTTOM both reach the final else, the bottom-right cell.
      if (direaction < 0 || direaction > 4) {
        direaction = 4;
      }
      if (direaction == LEFT) {
        X = 2;
        Y = 2;
      } else if (direaction == RIGHT) {
        X = bp2_w + 4;
        Y = 2;
      } else if (direaction == TOP) {
        X = 2;
        Y = bp2_h + 4;
      } else {
        X = bp2_w + 4;
        Y = bp2_h + 4;
      }

      // An offset outside the base bitmap falls back to 0.
      if (Y <= 0 || Y > bp1_h) {
        Y = 0;
      }
      if (X <= 0 || X > bp1_w) {
        X = 0;
      }
      if (bp2_w != bp2.getWidth() || bp2_h != bp2.getHeight()) {
        bp2 = Bitmap.createScaledBitmap(bp2, bp2_w, bp2_h, true);
      }
    
      bit3 = Bitmap.createBitmap(bp1_w, bp1_h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bit3);
      canvas.drawBitmap(bp1, 0 , 0, null);
      canvas.drawBitmap(bp2, X, Y, null);
      return bit3;
    }
    return bit3;
  }

  /**
   * Rewrites the caller's array in place: the first pass stores each combined pair at bits[i/2],
   * and the second stacks bits[0..m] from top to bottom. With four bitmaps and RIGHT, bits[0]
   * becomes 0 beside 1 and bits[1] becomes 2 beside 3, m is 1, and the result is the first pair
   * above the second. With three, the odd last bitmap moves to bits[1] unpaired. An empty array or
   * a null first element gives null.
   */
  public static Bitmap SyntheticPic(Bitmap[] bits, int direaction) {
    Bitmap bit3 = null;
    if (bits.length <= 0) {
      return bit3;
    } else if (bits.length == 1) {
      return bits[0];
    }
    bit3 = bits[0];
    Bitmap b1 = null;
    if (bit3 == null)
      return bit3;
    int size = bits.length;
    int m = 0;
    for (int i=0; i < size; i+=2) {
      b1 = bits[i];
      // A null entry is skipped and m is not updated.
      if (b1 == null) {
        continue;
      }
      m = i/2;
      if (size <= (i+1)) {
        bits[m] = bits[i];
        continue;
      }
      b1 = bits[i+1];
      b1 = createBitmapOfSynthetic(bits[i], b1, direaction);
      bits[m] = b1;
    }

    bit3 = bits[0];
    for (int i=1; i <= m; i++) {
      if (bits[i] == null)
        continue;
      bit3 = createBitmapOfSynthetic(bit3, bits[i], BOTTOM);
    }
    return bit3;
  }

  /**
   * Returns null for a null input or a direction outside 1..4. LEFT puts bit2 left of bit1, RIGHT
   * puts bit1 left of bit2, TOP puts bit2 above bit1 and BOTTOM puts bit1 above bit2, with margins
   * of about 2 pixels. Two 40x40 bitmaps with RIGHT give an 86x44 canvas, with bit1 at (2,2) and
   * bit2 at (44,2).
   */
  private static Bitmap createBitmapOfSynthetic(Bitmap bit1, Bitmap bit2, int direaction) {
    if (bit1 == null) {
      return null;
    } else if (bit2 == null) {
      return null;
    }
    int bp1_w = bit1.getWidth();
    int bp1_h = bit1.getHeight();
    int bp2_w = bit2.getWidth();
    int bp2_h = bit2.getHeight();
    int w = 0;
    int h = 0;
    Bitmap b = null;
    int offsetx = 2;
    int offsety = 2;
    if (direaction == LEFT) {
      w = (bp1_w + bp2_w) + 6;
      if (bp1_h > bp2_h) {
        h = bp1_h;
      } else {
        h = bp2_h + 6;
      }
      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      canvas.drawBitmap(bit1, bp2_w + 4, offsety, null);
      canvas.drawBitmap(bit2, offsetx, offsety, null);
    } else if (direaction == RIGHT) {
      w = (bp1_w + bp2_w) + 6;
      if (bp1_h > bp2_h) {
        h = bp1_h;
      } else {
        h = bp2_h + 4;
      }
      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      canvas.drawBitmap(bit1, offsetx, offsety, null);
      canvas.drawBitmap(bit2, bp1_w + 4, offsety, null);
    } else if (direaction == TOP) {
      if (bp2_w > bp1_w) {
        w = bp2_w;
      } else {
        w = bp1_w + 6;
      }
      h = (bp1_h + bp2_h) + 6;
      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      canvas.drawBitmap(bit1, offsety , bp2_h + 4, null);
      canvas.drawBitmap(bit2, offsety, offsetx, null);
    } else if (direaction == BOTTOM) {
      if (bp2_w > bp1_w) {
        w = bp2_w;
      } else {
        w = bp1_w + 4;
      }
      h = (bp1_h + bp2_h) + 4;
      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      canvas.drawBitmap(bit1, offsety , offsetx, null);
      canvas.drawBitmap(bit2, offsety, bp1_h + offsety, null);
    }
    return b;
  }
  
  public static void saveJPGE(Bitmap bp, String name) {
    File file = new File(name);
    try {
      FileOutputStream fos;
      fos = new FileOutputStream(file);
      // Writes a JPEG at quality 100; exceptions are printed rather than thrown.
      if (bp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
          fos.flush();
          fos.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  @SuppressWarnings("deprecation")
  public static Drawable bitmapToDrawableByBD(Bitmap bm){   
      Drawable db = new BitmapDrawable(bm); 
      return db;
  }
  
  /**
   * Returns null for an empty array, and decodeByteArray also returns null for data it cannot
   * decode.
   */
  public static Bitmap bytesToBimap(byte[] b) {
    if (b.length != 0) {
      return BitmapFactory.decodeByteArray(b, 0, b.length);
    } else {
      return null;
    }
  }
  
  /**
   * Encodes as JPEG at quality 100, so any transparency is lost.
   */
  public static byte[] bitmapToBytes(Bitmap bm) {  
    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
    return baos.toByteArray();  
  } 
  
  public static Bitmap createBitmapInSize(Bitmap bmp, int w, int h) {
    return Bitmap.createScaledBitmap(bmp, w, h, true);
  }
  
  /**
   * Copies the bitmap into a new ARGB_8888 bitmap of the same size and draws a filled circle of
   * radius pixels over its center; a 100x100 input with pixels 20 gets a circle of radius 20 at
   * (50,50). The source bitmap is not modified.
   */
  public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) { 
    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(output);
      canvas.drawBitmap(bitmap, rect, rect, null);

      final Paint paint = new Paint();
      paint.setColor(0x77D5C4BF);
      canvas.drawCircle(w/2, h/2, pixels, paint);

    return output;
  }
}
