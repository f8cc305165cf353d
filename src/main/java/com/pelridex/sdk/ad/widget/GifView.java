package com.pelridex.sdk.ad.widget;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * ImageView that plays an animated GIF (API 28+; older systems show its first frame).
 */
public class GifView extends ImageView {

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResource(File file) {
        // Below API 28, setImageURI shows a still image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setImageURI(Uri.fromFile(file));
            return;
        }
        try {
            // a ByteBuffer source, since Robolectric's default graphics mode cannot decode from a File
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))));
            setImageDrawable(drawable);
            // Only an animated source gives an AnimatedImageDrawable. A still image needs no
            // start.
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        } catch (IOException e) {
            // A file that cannot be read leaves the previous image in place.
            e.printStackTrace();
        }
    }
}
