/*
 * Shadows Bitmap so that copyPixelsToBuffer and copyPixelsFromBuffer handle RGB_565 bitmaps by
 * packing each pixel into one 16-bit 5-6-5 short and unpacking it again; every other config goes
 * to ShadowLegacyBitmap. Both methods walk rows top to bottom and pixels left to right. The buffer
 * therefore holds width times height shorts in that order, starting at its position.
 */
package com.melnedor.locorun1;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * The host's part: Robolectric's legacy Bitmap (the graphics mode it has on every machine) copies
 * only 4-byte pixels to and from buffers; a phone also copies RGB_565, as the screenshot does.
 */
@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
    @RealObject
    private Bitmap bitmap;

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        // An RGB_565 copy needs a ShortBuffer; any other buffer type fails this cast.
        ShortBuffer out = (ShortBuffer) dst;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Keeps the top 5 red, 6 green and 5 blue bits: opaque white 0xffffffff packs to
                // 0xffff.
                out.put((short) ((c >> 8 & 0xf800) | (c >> 5 & 0x07e0) | (c >> 3 & 0x001f)));
            }
        }
    }

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ShortBuffer in = (ShortBuffer) src;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int v = in.get() & 0xffff;
                // The mask drops the short's sign extension, and the low bits lost in packing come
                // back as zeros, so white returns as 0xfff8fcf8.
                bitmap.setPixel(x, y, 0xff000000 | (v & 0xf800) << 8 | (v & 0x07e0) << 5 | (v & 0x001f) << 3);
            }
        }
    }
}
