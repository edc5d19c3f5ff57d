package com.belmerix.gp920beta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.belmerix.R;

/**
 * A round avatar: a disc in the avatar colour with the picture drawn round in its middle.
 * The picture covers {@code scale} of the disc's diameter; {@code radiusScale} is the part of the
 * radius left as a ring in the avatar colour around it.
 */
public class AvatarImageView extends AppCompatImageView {

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private float scale = 0.8f;
    private float radiusScale = 0.05f;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(ContextCompat.getColor(context, R.color.enterprise_lightgray));
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
        invalidate();
    }

    public void setColor(int color) {
        discPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, discPaint);
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        float pictureRadius = radius * (1 - radiusScale) * scale;
        // centre-crop the picture into the inner disc
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float fit = 2 * pictureRadius / side;
        matrix.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        matrix.postScale(fit, fit);
        matrix.postTranslate(cx - pictureRadius, cy - pictureRadius);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        picturePaint.setShader(shader);
        canvas.drawCircle(cx, cy, pictureRadius, picturePaint);
    }
}
