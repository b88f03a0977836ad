/*
 * Blurs a bitmap with the RenderScript blur intrinsic and returns the result as a new mutable
 * copy, leaving the input untouched; a null input gives null.
 */
package cc.alnerex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlurUtils {

    private static final Logger logger = LoggerFactory.getLogger(BlurUtils.class);

    @SuppressLint("NewApi")
    public static Bitmap blurBitmap(Context context, Bitmap bmp, int radius) {
        if (bmp == null) {
            return null;
        }

        // The copy is made before any RenderScript work, so a failure still returns a usable,
        // unblurred bitmap.
        Bitmap out = bmp.copy(bmp.getConfig(), /* isMutable */ true);

        RenderScript rs = null;
        try {
            rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, bmp,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
                    Element.U8_4(rs));

            // The intrinsic accepts radii above 0 up to 25. Other values throw an
            // RSRuntimeException subtype, which the catch below turns into returning the unblurred
            // copy.
            blurScript.setRadius(radius);

            blurScript.setInput(input);
            blurScript.forEach(output);

            output.copyTo(out);

            input.destroy();
            output.destroy();
            blurScript.destroy();
        } catch (RSRuntimeException ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                // Destroying the context in finally releases it even when the blur fails.
                rs.destroy();
            }
        }

        return out;
    }
}
