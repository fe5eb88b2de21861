/*
 * Checks PlatformSupport's text rendering, font loading, text textures and asset decoding against
 * real pixels. Each test gets a freshly set-up MainActivity, whose onCreate loads the fonts from
 * the app's assets. The static render helper fixes every renderText argument except those a test
 * varies. pixels and firstInkColumn read the rendered bitmaps so that wrapping, centring and
 * underlining can be checked by position.
 */
package com.torlera.gangsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Native graphics makes Canvas draw real glyphs into Bitmaps, and the pixel comparisons below
 * depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformSupportTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Black text in a font that is not loaded, with no shadow. */
    private static PlatformSupport.TextBitmap render(String text, int width, int size, int underlined,
            int height, boolean align, boolean truncateWithDots) {
        return PlatformSupport.renderText(text, true, width, "none", size, 0, 0, 0, underlined, height,
                align, false, truncateWithDots, 0, 0, 0, 0, 0, 0);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The first column with a drawn pixel in rows top to bottom, or -1. */
    private static int firstInkColumn(Bitmap bitmap, int top, int bottom) {
        // Columns are the outer loop, so the first hit is the leftmost inked column within rows
        // from top up to, but not including, bottom.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = top; y < bottom; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                    return x;
        return -1;
    }

    @Test
    public void initFontsLoadsEachFontUnderItsName() {
        // The system assets are read first. A different width after reloading from the app's
        // assets shows that the second initFonts call picks up a face under that name that the
        // first did not.
        PlatformSupport.initFonts(Resources.getSystem().getAssets());
        int plain = PlatformSupport.renderText("Illumination", false, 0, "DejaVuSansMono", 20, 0, 0, 0,
                0, 0, false, false, false, 0, 0, 0, 0, 0, 0).width;
        PlatformSupport.initFonts(activity.getAssets());
        int mono = PlatformSupport.renderText("Illumination", false, 0, "DejaVuSansMono", 20, 0, 0, 0,
                0, 0, false, false, false, 0, 0, 0, 0, 0, 0).width;
        assertTrue(plain > 0);
        assertNotEquals(plain, mono);
    }

    @Test
    public void renderTextGivesUsedSizeInAPowerOfTwoBitmap() {
        PlatformSupport.TextBitmap text = render("Hello", 0, 20, 0, 0, false, false);
        assertTrue(text.width > 0 && text.heitght > 0);
        // highestOneBit(w * 2 - 1) is the smallest power of two not below w: a width of 37 gives
        // 73 and so 64, and a width of 64 gives 127 and so 64.
        assertEquals(Integer.highestOneBit(text.width * 2 - 1), text.bitmap.getWidth());
        assertEquals(Integer.highestOneBit(text.heitght * 2 - 1), text.bitmap.getHeight());

        PlatformSupport.TextBitmap empty = render("", 0, 20, 0, 0, false, false);
        assertEquals(0, empty.width);
        assertEquals(0, empty.heitght);
        assertNull(empty.bitmap);
    }

    @Test
    public void renderTextWrapsAtSpacesAndCentres() {
        PlatformSupport.TextBitmap line = render("Hello world", 0, 20, 0, 0, false, false);
        int lineWidth = line.width;
        int lineHeight = line.heitght;

        // One pixel narrower than the single line forces a break at the space.
        PlatformSupport.TextBitmap wrapped = render("Hello world", lineWidth - 1, 20, 0, 0, false, false);
        assertTrue(wrapped.width < lineWidth);
        // Allows one pixel of rounding when the two line heights are summed.
        assertTrue(wrapped.heitght >= 2 * lineHeight - 1);
        // With align false the second line starts at the left edge, and the delta of 2 absorbs the
        // glyph's side bearing.
        assertEquals(0, firstInkColumn(wrapped.bitmap, lineHeight, wrapped.heitght), 2);

        int shortWidth = render("I", 0, 20, 0, 0, false, false).width;
        PlatformSupport.TextBitmap centred = render("Hello\nI", 0, 20, 0, 0, true, false);
        int shift = (centred.width - shortWidth) / 2;
        // The shift must clearly exceed the 2 pixel tolerance, or a left-aligned line would also
        // pass.
        assertTrue(shift > 10);
        assertEquals(shift, firstInkColumn(centred.bitmap, lineHeight, centred.heitght), 2);
    }

    @Test
    public void renderTextShrinksOrTruncatesToFitTheHeight() {
        PlatformSupport.TextBitmap big = render("one two three four", 0, 40, 0, 0, false, false);
        int bigWidth = big.width;
        // Half the natural height cannot hold the line at size 40, so the text must come out at a
        // smaller size, which also narrows it.
        PlatformSupport.TextBitmap shrunk = render("one two three four", 0, 40, 0, big.heitght / 2, false, false);
        assertTrue(shrunk.heitght <= big.heitght / 2);
        assertTrue(shrunk.width < bigWidth);

        int width = render("one two", 0, 40, 0, 0, false, false).width;
        // Only one line of the width of "one two" fits in one and a half line heights. With
        // truncateWithDots the size stays 40 and the rest is cut, so the height equals the
        // single-line height.
        PlatformSupport.TextBitmap cut = render("one two three four", width, 40, 0, big.heitght * 3 / 2,
                false, true);
        assertEquals(big.heitght, cut.heitght);
        assertTrue(cut.width <= width);
    }

    @Test
    public void underlineIsNotCarriedOver() {
        int[] plain = pixels(render("Hello", 0, 20, 0, 0, false, false).bitmap);
        int[] underlined = pixels(render("Hello", 0, 20, 1, 0, false, false).bitmap);
        assertFalse(Arrays.equals(plain, underlined));
        // A plain render after an underlined one must match the first plain render pixel for
        // pixel.
        assertArrayEquals(plain, pixels(render("Hello", 0, 20, 0, 0, false, false).bitmap));
    }

    @Test
    public void createTextMakesANewTextureForEachText() {
        int[] first = activity.mPlatformSupport.createText("Hi", "DejaVuSansMono", 24, 0, 1f, 1f, 1f, 1f);
        int[] second = activity.mPlatformSupport.createText("Ho", "none", 12, 1, 0f, 0f, 1f, 0.5f);
        assertTrue(first[0] > 0);
        // Two texts give two distinct handles.
        assertNotEquals(first[0], second[0]);
        assertEquals(256, first[1]);
        assertEquals(256, first[2]);
    }

    @Test
    public void getBitmapFromAssetDecodesTheImage() {
        // sprite.png is 16 by 8 with a red pixel at 3,3, and a missing asset yields null rather
        // than an exception.
        Bitmap sprite = PlatformSupport.getBitmapFromAsset(activity, "sprite.png");
        assertEquals(16, sprite.getWidth());
        assertEquals(8, sprite.getHeight());
        assertEquals(Color.RED, sprite.getPixel(3, 3));
        assertNull(PlatformSupport.getBitmapFromAsset(activity, "missing.png"));
    }
}
