/*
 * Presents a camera preview frame to ZXing as a luminance source limited to a crop rectangle,
 * reading the first dataWidth × dataHeight bytes as one luminance byte per pixel. getRow and
 * getMatrix copy cropped rows out of the shared buffer, and renderCroppedGreyscaleBitmap draws the
 * same crop as an opaque grey bitmap. rotateDataCounterClockwise returns a new, uncropped source
 * over rotated bytes. createLuminanceSource is the factory; it accepts NV21, NV16 or a "yuv420p"
 * format string and throws for anything else.
 */
package com.dorvovik.ui.controller;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.google.zxing.LuminanceSource;
import com.dorvovik.Console;

public class CameraFrameLuminanceSource extends LuminanceSource {
    
    /**
     * The buffer is held by reference, and getMatrix can hand it straight back, so it must not be
     * modified while in use.
     */
    private final byte[] frameData;
    /**
     * Full frame size plus the crop origin; the crop's own width and height live in the
     * superclass.
     */
    private final int dataWidth;
    private final int dataHeight;
    private final int frameLeft;
    private final int frameTop;
    
    public CameraFrameLuminanceSource(byte[] data, int data_width, int data_height, int left, int top, int width, int height) {
        super(width, height);        
        this.frameData = data;
        this.dataWidth = data_width;
        this.dataHeight = data_height;
        this.frameLeft = left;
        this.frameTop = top;
    }
    
    @Override
    public byte[] getRow(int y, byte[] row) {
        // Rows are numbered within the crop, from 0 to getHeight() - 1.
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Row is outside of image: " + y);
        }
        int w = getWidth();
        // The caller's array is reused when it is large enough; otherwise a new array is made.
        if (row == null || row.length < w) {
            row = new byte[w];
        }
        // The row starts at (y + frameTop) * dataWidth + frameLeft; with dataWidth 640, frameTop
        // 10, frameLeft 20 and y 0 that is 6420.
        System.arraycopy(frameData, (y + frameTop) * dataWidth + frameLeft, row, 0, w);
        return row;
    }
    
    @Override
    public byte[] getMatrix() {
        int w = getWidth();
        int h = getHeight();
        byte[] matrix;
        
        // When the crop covers the whole frame, the buffer itself is returned without copying.
        if(w == dataWidth && h == dataHeight) {
            matrix = frameData;
        } else {
            matrix = new byte[w*h];
            int src_offset = frameTop * dataWidth + frameLeft;
            
            // A crop as wide as the frame has contiguous rows, so one copy is enough.
            if(w == dataWidth) {
                System.arraycopy(frameData, src_offset, matrix, 0, matrix.length);
            } else {
                final byte[] yuv = frameData;
                for (int y = 0; y < h; y++) {
                    System.arraycopy(yuv, src_offset, matrix, y * w, w);
                    src_offset += dataWidth;
                }
            }
        }
        return matrix;
    }
    
    public Bitmap renderCroppedGreyscaleBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];
        
        final byte[] yuv = frameData;
        int src_offset = (frameTop * dataWidth) + frameLeft;
        
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                // The mask makes the byte unsigned, and multiplying by 0x010101 copies it into
                // red, green and blue, so 0x80 becomes 0xFF808080.
                int grey = yuv[src_offset + x] & 0xff;
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }
            src_offset += dataWidth;
        }
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    
    @Override
    public boolean isRotateSupported() {
        return true;
    }
    
    @Override
    public LuminanceSource rotateCounterClockwise() {
        return rotateDataCounterClockwise(1);
    }
    
    /**
     * Negative steps throw, steps of 4 or more are reduced modulo 4, and 0 returns this unchanged.
     */
    public CameraFrameLuminanceSource rotateDataCounterClockwise(int steps) {
        if(steps<0) throw new RuntimeException("Negative (clockwise) rotation not supported");
        
        if(steps > 3) {
            steps = steps%4;
        }
        if(steps==0) {
            return this;
        }
        
        final byte[] yuv = frameData;
        int frame_w = getWidth();
        int frame_h = getHeight();
        
        int data_w = dataWidth;
        int data_h = dataHeight;
        
        int sp = this.frameTop * data_w + this.frameLeft;
        // Bytes to skip after each crop row to reach the start of the next one in the full frame.
        int srowdiff = data_w - frame_w;
        
        byte[] new_data = new byte[frame_w*frame_h];
        int dp = 0;
        
        int new_width = frame_w;
        int new_height = frame_h;
        
        if(steps==2) {
            // Half turn: bytes are written from the end backwards, so the first source pixel lands
            // last.
            dp = new_data.length-1;
            for(int y = 0; y<frame_h; y++) {
                for(int x = 0; x<frame_w; x++) {
                    new_data[dp--] =  yuv[sp++];
                }
                sp += srowdiff;
            }
        } else if(steps==1) {
            // Quarter turn: source pixel (x, y) goes to column y, row new_height - 1 - x, so a 4×2
            // crop becomes 2×4 with its top row forming the left column read bottom to top.
            new_width = frame_h;
            new_height = frame_w;
            for(int y = 0; y<frame_h; y++) {
                dp = y+(new_height-1)*new_width;
                for(int x = 0; x<frame_w; x++) {
                    new_data[dp] = yuv[sp++];
                    dp -= new_width;
                }
                sp += srowdiff;
            }
            
        } else { // steps == 3
            new_width = frame_h;
            new_height = frame_w;
            for(int y = 0; y<frame_h; y++) {
                // Three quarter turns: source pixel (x, y) goes to column frame_h - 1 - y, row x.
                dp = frame_h-y-1;
                for(int x = 0; x<frame_w; x++) {
                    new_data[dp] =  yuv[sp++];
                    dp += new_width;
                }
                sp += srowdiff;
            }
            
        }
        
        // The rotated bytes form a complete frame, so the new source has no crop offset.
        return new CameraFrameLuminanceSource(new_data, new_width, new_height, 0,0, new_width, new_height);
    }
    
    /**
     * width and height are the full frame size, and framing_rect gives the crop in frame
     * coordinates.
     */
    public static CameraFrameLuminanceSource createLuminanceSource(byte[] data, int width, int height, Rect framing_rect, int preview_format, String preview_format_string) {
        Console.println("buildLuminanceSource rect: "+framing_rect.toShortString());
        CameraFrameLuminanceSource source;
        switch (preview_format) {
        case ImageFormat.NV21:
        case ImageFormat.NV16:
            source = new CameraFrameLuminanceSource(data, width, height, framing_rect.left, framing_rect.top, framing_rect.width(), framing_rect.height());
            break;
        
        default:
            if("yuv420p".equals(preview_format_string)) {
                source = new CameraFrameLuminanceSource(data, width, height, framing_rect.left, framing_rect.top, framing_rect.width(), framing_rect.height());
                break;
            }
            
            throw new IllegalArgumentException("Unsupported picture format: " + preview_format+"/"+preview_format_string);
        }
        return source;
    }
    
}
