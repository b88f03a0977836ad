package cc.alnerex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlurUtils {

    private static final Logger logger = LoggerFactory.getLogger(BlurUtils.class);

    @SuppressLint("NewApi")
    public static Bitmap blurBitmap(Context context, Bitmap bmp, int radius) {
        // Null in, null out.
        if (bmp == null) {
            return null;
        }

        // The blur is written into this mutable copy; if the script throws, the copy comes back
        // unblurred rather than failing the call.
        Bitmap out = bmp.copy(bmp.getConfig(), /* isMutable */ true);

        try {
            RenderScript rs = RenderScript.create(context);
            android.support.v8.renderscript.a_2 input = android.support.v8.renderscript.a_2.a(rs, bmp,
                    android.support.v8.renderscript.a_2.a_3.MIPMAP_NONE, 1);
            android.support.v8.renderscript.a_2 output = android.support.v8.renderscript.a_2.a(rs, input.a());
            android.support.v8.renderscript.l blurScript = android.support.v8.renderscript.l.a(rs,
                    android.support.v8.renderscript.c_2.g(rs));

            blurScript.a(radius);

            blurScript.b(input);
            blurScript.c(output);

            output.a(out);
        } catch (android.support.v8.renderscript.h ex) {
            ex.printStackTrace();
        }

        return out;
    }
}
