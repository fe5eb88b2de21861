/*
 * Turns asset files into Android graphics and OpenGL ES textures, and lays out and rasterizes
 * text. initFonts fills a static table of typefaces by name, and createText and renderText read
 * it, so initFonts must run first or the lookup hits a null table. createText and loadSprite build
 * a GL texture and return {texture id, width, height}, which needs a current GL context on the
 * calling thread. renderText shares the static paint, line table and output bitmap across calls,
 * so its calls must not overlap, and each call overwrites the bitmap returned by the previous one.
 */
package com.torlera.gangsonline;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextPaint;
import android.util.Log;

import com.torlera.gangsonline.support.plist.PListDict;
import com.torlera.gangsonline.support.plist.PListException;
import com.torlera.gangsonline.support.plist.PListParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Hashtable;

public class PlatformSupport {
    /**
     * Caps the lines per layout. msLineInfos keeps three ints per line: the start index, the
     * exclusive end index with trailing spaces cut, and the width rounded up, which is negated
     * when the line ends with an ellipsis.
     */
    private static final int MaxTextLinesCount = 128;
    private static final String EllipsisText = "...";
    private static int[] msLineInfos = new int[MaxTextLinesCount * 3];
    private static TextPaint msTextPaint = new TextPaint();
    /**
     * Keyed by the font file name without its extension, so "fonts/Title.ttf" is stored under
     * "Title".
     */
    private static Hashtable<String, Typeface> msFonts;
    private static Charset msUTF8Charset = Charset.forName("UTF-8");
    private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
    /**
     * Render target kept between renderText calls and replaced only when the power-of-two size it
     * needs changes.
     */
    private static Bitmap msTextBitmap;
    public Context mContext;

    /**
     * Result of renderText: width and heitght are the text extent, while bitmap is the larger
     * power-of-two surface, or null when nothing was drawn.
     */
    public static class TextBitmap {
        int width;
        int heitght;
        Bitmap bitmap;
    }
    /**
     * Any exception ends the loop silently and keeps the fonts loaded so far; a file name with no
     * dot makes substring throw at index -1, which stops the loop.
     */
    public static void initFonts(AssetManager amanager)
    {
        try
        {
            String [] fileNames=amanager.list("fonts");
            msFonts = new Hashtable<String, Typeface>(fileNames.length);
            for(int i=0;i<fileNames.length;i++)
            {
                String fileName=fileNames[i];
                Typeface typeface = Typeface.createFromAsset(amanager,"fonts/"+fileName);
                String key = fileName.substring(0,fileName.lastIndexOf('.'));
                msFonts.put(key,typeface);
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Returns null when the asset can't be opened or decoded; try-with-resources closes the stream
     * either way.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try (InputStream istr = assetManager.open(strName)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }
        return bitmap;
    }
    /**
     * Draws the text on a fixed 256x256 transparent canvas with its baseline at (16, 128), so
     * anything past the edges is clipped, and uploads it as a texture. It always returns {id, 256,
     * 256}, and align is not read.
     */
    public int[] createText( String text,
            String fontName, int size, int align, float r, float g, float b, float a) {

        int[]  inf = new int[3];
        int dx = 256;
        int dy = 256;
        Bitmap image = Bitmap.createBitmap(dx, dy,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        image.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setTypeface(msFonts.get(fontName));
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        // Colour parts run from 0 to 1 and are truncated to 0..255, so 0.5 becomes 127.
        paint.setARGB((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
        canvas.drawText(text,16,128, paint);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                       GLES20.GL_TEXTURE_MIN_FILTER,
                       GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                       GLES20.GL_TEXTURE_MAG_FILTER,
                       GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                       GLES20.GL_TEXTURE_WRAP_S,
                       GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                       GLES20.GL_TEXTURE_WRAP_T,
                       GLES20.GL_REPEAT);
        // The upload copies the pixels into GL, which is why the bitmap can be recycled right
        // after; the texture is left bound.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        inf[0] = textures[0];
        inf[1] = image.getWidth();
        inf[2] = image.getHeight();
        image.recycle();
        return inf;
    }
    /**
     * The asset must exist and decode, because a null bitmap from getBitmapFromAsset fails at
     * getHeight; idx is not read.
     */
    public int[] loadSprite( int idx,String spriteName) {
        int[]  inf = new int[3];

        Bitmap bitmap = getBitmapFromAsset(this.mContext,spriteName);
        int dy = bitmap.getHeight();
        int dx = bitmap.getWidth();
        // Four bytes per pixel matches an ARGB_8888 decode, so a 64x32 sprite needs 8192 bytes.
        // copyPixelsToBuffer advances the position, so it is reset to 0 for the upload to read
        // from the start.
        ByteBuffer buff  = ByteBuffer.allocate(dy*dx*4);
        bitmap.copyPixelsToBuffer(buff);
        buff.position(0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        // Set wrapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(),
                bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff);
        // Unbinding keeps later texture calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        inf[0] = textures[0];
        inf[1] = bitmap.getWidth();
        inf[2] = bitmap.getHeight();

        return inf;
    }
    public static void loadConfig(Context mContext)
    {
        AssetManager assetManager = mContext.getAssets();

        try {
            PListDict list = (PListDict)PListParser.parse(assetManager.open("config.plist"));
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (PListException e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the text into lines no wider than width and checks that they fit height (1024 when
     * height is 0 or less). While they don't fit, it shrinks the font one step and lays out again,
     * or cuts the text with an ellipsis when truncateWithDots is set. It then draws the lines into
     * msTextBitmap. Colours are 0..255, and a shadow is drawn when dx or dy is non-zero.
     */
    public static TextBitmap renderText(String text, boolean multiLine, int width, String font, int size, int r, int g, int b, int underlined, int height, boolean align, boolean fourBitsPerPixel, boolean truncateWithDots, int sr, int sg, int sb, int sa, int dx, int dy )
    {

        Typeface typeface = msFonts.get(font);
        // An unknown font name keeps whatever typeface the shared paint had from an earlier call.
        if( typeface != null )
            msTextPaint.setTypeface(typeface);
        msTextPaint.setAntiAlias(true);
        msTextPaint.setSubpixelText(true);
        msTextPaint.setARGB(255, r, g, b);
        if(dx!=0 || dy!=0){
            int c = Color.argb(sa, sr, sg, sb);
            msTextPaint.setShadowLayer(1.0f, dx, dy, c);
        }
        else
        {
            // The paint is shared, so a zero-offset transparent shadow is needed to clear a shadow
            // set by an earlier call.
            msTextPaint.setShadowLayer(1f, 0f, 0f, Color.TRANSPARENT);
        }
        msTextPaint.setUnderlineText(underlined > 0);

        int lineOffset = 0;
        int maxWidth = width;
        int maxHeight = height>0?height:1024;
        int fontSize = size;
        int startChar = 0;
        int endChar = 0;
        int lineCount = 0;
        float lineHeight = 0f;
        float rectWidth = 0f;
        float rectHeight = 0f;

        // One advance width per char, filled on every pass at the current size; empty text skips
        // layout and returns a zero-size result.
        float[] widths = new float[text.length()];

        if(text.length() > 0)
        {
            // shrink the font until the text fits into the maximum height
            do
            {
                // set font
                msTextPaint.setTextSize( fontSize );
                // Decrementing right after setting the size makes fontSize one below the size in
                // use, so after a pass at 20 it holds 19; -1 is also used below to mark a layout
                // error.
                fontSize--;

                // Line height adds the shadow's y offset and 8 pixels of padding, so a spacing of
                // 24 with dy 2 gives 34.
                lineHeight = msTextPaint.getFontSpacing() + dy + 8;

                int ch = msTextPaint.getTextWidths(text, widths);

                // split text into lines
                startChar = 0;
                lineCount = 0;
                rectWidth=0;
                while(startChar < ch)
                {
                    // Greedy fill: characters are added until a newline, the end of the text, or
                    // one that no longer fits.
                    endChar = startChar;
                    float lineWidth = 0;
                    int lastWhiteSpace = -1;
                    float lastWhiteSpaceWidth = 0;

                    while(endChar < ch)
                    {
                        // check if this is a line break
                        char character = text.charAt(endChar);
                        if(character == '\n')
                            {
                            endChar++;
                            break;
                        }

                        // The comparison truncates the width first, so 100.7 still fits a maxWidth
                        // of 100.
                        float newWidth = lineWidth + widths[endChar];

                        // check if the character still fits into the line
                        // A maxWidth of 0 or less disables wrapping, so each line ends only at
                        // '\n'.
                        if((int) newWidth <= maxWidth || maxWidth <= 0)
                        {
                            // check for white space
                            if(character == ' ')
                                {
                                lastWhiteSpace = endChar + 1; // we should start right after the space
                                lastWhiteSpaceWidth = newWidth;
                            }

                            // add pixels
                            endChar++;
                            lineWidth = newWidth;
                            continue;
                        }

                        // check if there were white space before
                        if(lastWhiteSpace >= 0)
                        {
                            lineWidth = lastWhiteSpaceWidth;
                            endChar = lastWhiteSpace;

                            // we should skip lot of spaces, if they follow each other
                            while(endChar < ch)
                            {
                                character = text.charAt(endChar);
                                if(character == '\n')
                                    {
                                    endChar++;
                                    break;
                                }
                                else if(character == ' ')
                                    {
                                    lineWidth += widths[endChar];
                                    endChar++;
                                }
                                else
                                    {
                                    break;
                                }
                            }
                        }
                        else
                            {
                            // a single character wider than the line takes the whole line
                            if(lineWidth == 0)
                                {
                                lineWidth = maxWidth;
                                endChar++;
                            }
                        }
                        break;
                    }

                    // An empty line means no progress was made and the loop would never end, so it
                    // is treated as an error.
                    if(endChar != startChar)
                        {
                        if(lineCount < MaxTextLinesCount)
                            {
                            // try to align
                            if(align)
                            {
                                // When centring, leading spaces are dropped and their width is
                                // taken off, so they don't shift the centre.
                                while( startChar < endChar && text.charAt(startChar)  == ' ')
                                {
                                    lineWidth -= widths[startChar];
                                    startChar++;
                                }
                            }

                            // skip trailing white space
                            int e = endChar;
                            // Trailing spaces and newlines are kept out of the drawn range, while
                            // startChar still moves to endChar so the next line begins after them.
                            while(startChar < e )
                            {
                                char character = text.charAt(e-1);
                                if(character == ' ' )
                                {
                                    e--;
                                    lineWidth -= widths[e];
                                }
                                else if( character == '\n')
                                    e--;
                                else
                                    break;
                            }


                            lineOffset = lineCount*3;
                            msLineInfos[lineOffset+0] = startChar;
                            msLineInfos[lineOffset+1] = e;
                            // The width is rounded up, so 57.2 is stored as 58.
                            msLineInfos[lineOffset+2] = (int) Math.ceil(lineWidth);

                            startChar = endChar;
                            rectWidth = Math.max(rectWidth,  msLineInfos[lineOffset+2]);
                            lineCount++;
                        }
                        else
                            {
                            Log.e("text", "Too many lines in text");
                            // -1 both marks the error and ends the shrink loop, because fontSize >
                            // 0 then fails.
                            fontSize = -1;
                            break;
                        }
                    }
                    else
                        {
                        // signal we have error
                        fontSize = -1;
                        break;
                    }
                }

                // For example, 3 lines at 34 pixels give 102.
                rectHeight = (float) Math.ceil(lineCount*lineHeight);

                // check if truncated
                if(truncateWithDots && rectHeight > maxHeight)
                {
                    // Counts the whole lines that fit: maxHeight 100 with lineHeight 34 gives 2,
                    // so the second line gets the ellipsis and the rest is dropped.
                    int lastAddedLine = (int) (maxHeight/lineHeight);
                    if(lastAddedLine > 0)
                    {
                        // cut within line
                        float lastLineWidth = msTextPaint.measureText(EllipsisText);
                        lineOffset = (lastAddedLine-1)*3;
                        startChar = msLineInfos[lineOffset+0];
                        endChar = msLineInfos[lineOffset+1];
                        while(startChar < endChar)
                        {
                            // check with char added
                            float newWidth = lastLineWidth + widths[startChar];
                            if(maxWidth < newWidth)
                                break;
                            lastLineWidth = newWidth;
                            startChar++;
                        }

                        // add ellipsis
                        if(lastLineWidth <= maxWidth)
                        {
                            msLineInfos[lineOffset+1] = startChar;
                            msLineInfos[lineOffset+2] = (int) Math.ceil(lastLineWidth);
                            lineCount = lastAddedLine;
                            rectHeight = (float) Math.ceil(lineCount*lineHeight);


                            // check largest width
                            rectWidth = 0;
                            for(int l=0; l<lineCount; ++l)
                            {
                                int offset = l*3;
                                rectWidth = Math.max(rectWidth, msLineInfos[offset+2] );
                            }

                            // next time we will know its truncated
                            msLineInfos[lineOffset+2] = -msLineInfos[lineOffset+2];
                            // Leaves the shrink loop at the current font size, since the truncated
                            // text now fits.
                            break;
                        }
                    }
                }

            }
            while( (rectHeight > maxHeight) && (fontSize > 0) );
        }

        if(fontSize < 0)
        {
            Log.e("text", "Couldn't render text");
            rectHeight = 0;
            rectWidth = 0;
        }

        // begin font drawing
        if(rectWidth > 0 && rectHeight > 0)
        {
            // Rounds up to a power of two: a width of 300 gives log2 of about 8.23, which rounds
            // up to 9, so the width is 512.
            int bitmapStride= (int) Math.pow(2,Math.ceil(Math.log(rectWidth)/Math.log(2f)));
            int bitmapScanLines = ((int) Math.pow(2,Math.ceil(Math.log(rectHeight)/Math.log(2f))));

            if( msTextBitmap == null || msTextBitmap.getWidth() != bitmapStride || msTextBitmap.getHeight() != bitmapScanLines )
            {
                if( msTextBitmap!=null)
                    msTextBitmap.recycle();
                // ARGB_4444 halves the memory at the cost of colour depth.
                msTextBitmap = Bitmap.createBitmap( bitmapStride, bitmapScanLines, fourBitsPerPixel ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888 );
            }
            Canvas canvas = new Canvas( msTextBitmap );
            msTextBitmap.eraseColor(Color.TRANSPARENT);

            // The negated ascent puts the first baseline low enough that the tops of the glyphs
            // are not clipped.
            float pen_y = -msTextPaint.ascent();

            // render lines
            for(int l=0; l<lineCount; ++l)
            {
                int offset = l*3;
                int lineStart = msLineInfos[offset+0];
                int lineEnd   = msLineInfos[offset+1];
                float lineWidth = msLineInfos[offset+2];

                boolean truncated = lineWidth < 0;
                // A truncated line is drawn even when its text range is empty, so that the
                // ellipsis alone still shows.
                if(lineEnd > lineStart || truncated)
                {
                    if (truncated)
                        lineWidth = -lineWidth;
                    float pen_x;
                    if (align) {
                        // Centres each line within the widest line, not within the bitmap.
                        pen_x = 0.5f * (rectWidth - (lineWidth));
                    } else {
                        pen_x = 0;
                    }

                    // The 7-pixel shift sits inside the 8 pixels of padding added to each line
                    // height.
                    float lineY = l * lineHeight + pen_y + 7;

                    if(truncated) {
                        // add ellipsis
                        String clipped = text.substring(lineStart, lineEnd) + EllipsisText;
                        canvas.drawText(clipped, 0, clipped.length(), pen_x, lineY, msTextPaint);
                    }
                    else {
                        canvas.drawText(text, lineStart, lineEnd, pen_x, lineY, msTextPaint);
                    }
                }
            }

            // The bitmap is the shared msTextBitmap, so the caller must use it before the next
            // renderText call redraws or recycles it.
            TextBitmap res = new TextBitmap();
            res.bitmap=msTextBitmap;
            res.width = (int) rectWidth;
            res.heitght = (int) rectHeight;
            return res;
        }
        // Returned on empty text or a layout error: the sizes are zero and bitmap stays null.
        TextBitmap res = new TextBitmap();
        res.width = (int) rectWidth;
        res.heitght = (int) rectHeight;
        return res;
    }
}
