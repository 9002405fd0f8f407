/*
 * Encodes a list of image files into one GIF file through the native snapdance library. Init opens
 * the output, AddFrame is called once per image in list order, and Close ends it.
 */
package jp.ralnetro.android.snapdance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class GifUtil {

    private static final String TAG = "GifUtil";
    private static final int COLOR = 256;
    private static final int QUALITY = 50;

    static {
        // Loaded once, when the class is first initialized, before any native method can run.
        System.loadLibrary("snapdance");
    }

    public boolean encode(Context context, String fileName, int width,
            int height, ArrayList<String> fileList, int delay) {
        boolean bRet = true;
        int pixels[] = new int[width * height];
        // delay is divided by 10 in integer arithmetic, so 100 and 105 both give 10. A non-zero
        // return from Init makes encode return false without adding any frame.
        int iRet = Init(fileName, width, height, COLOR, QUALITY, delay / 10);
        if (iRet == 0) {
            for (Iterator<String> ite = fileList.iterator(); ite.hasNext();) {
                String str = ite.next();
                Bitmap bmp = BitmapFactory.decodeFile(str);
                if (width != bmp.getWidth() || height != bmp.getHeight()) {
                    // Images of any other size are scaled, to exactly width by height, which
                    // ignores aspect ratio.
                    bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                }
                // One pixel buffer of width times height is reused for every frame.
                bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                AddFrame(pixels);
                bmp.recycle();
            }
            Close();
        } else {
            bRet = false;
        }
        return bRet;
    }

    public native int Init(String fileName, int width, int height, int color, int quality, int frameRate);
    public native int AddFrame(int[] rgbFrame);
    public native void Close();
}
