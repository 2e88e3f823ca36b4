package com.taldavel.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taldavel.mobile.util.ImageUtil;

/**
 * Ink view for signatures and photo markup. Touch moves become strokes of one Path, drawn with a
 * round pen of the chosen width and colour over an optional placeholder image (a signature saved
 * before). The view's own background, if any, is drawn by View.draw as usual.
 */
public class DrawingCaptureView extends View
{
    private Path _path = new Path();
    private Paint _paint = new Paint();
    private Bitmap _placeholderBitmap;
    private boolean _signed;
    private float _lastX;
    private float _lastY;
    private com.taldavel.mobile.common.DrawingCaptureViewEventListener _listener;

    public DrawingCaptureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setColor(Color.RED);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(2.0f * context.getResources().getDisplayMetrics().density);
    }

    ////////////////////////////////////////
    // Interface

    public void setDrawingCaptureViewEventListener(com.taldavel.mobile.common.DrawingCaptureViewEventListener listener)
    {
        _listener = listener;
    }

    public void setPenWidth(double width)
    {
        _paint.setStrokeWidth((float)width);
        invalidate();
    }

    public void setStrokeColor(int color)
    {
        _paint.setColor(color);
        invalidate();
    }

    /**
     * Removes all strokes and the placeholder image.
     */
    public void clear()
    {
        _path.reset();
        _placeholderBitmap = null;
        _signed = false;
        invalidate();
    }

    /**
     * True once any stroke, a restored path or a placeholder image is shown.
     */
    public boolean isSigned()
    {
        return _signed;
    }

    /**
     * Shows a saved signature image (PNG or JPEG bytes) under the strokes. It counts as signed,
     * so it is kept unless cleared.
     */
    public void setPlaceholderImage(byte[] image)
    {
        _placeholderBitmap = (image != null) ? ImageUtil.decodeBitmap(image) : null;
        if (_placeholderBitmap != null)
        {
            _signed = true;
        }
        invalidate();
    }

    /**
     * The strokes drawn so far, to be handed to setPath of a recreated view.
     */
    public Path getPath()
    {
        return _path;
    }

    public void setPath(Path path)
    {
        _path = (path != null) ? new Path(path) : new Path();
        if (!_path.isEmpty())
        {
            _signed = true;
        }
        invalidate();
    }

    ////////////////////////////////////////
    // View

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (_placeholderBitmap != null)
        {
            // Fit the image inside the view, centred, keeping its ratio.
            int w = getWidth();
            int h = getHeight();
            float scale = Math.min((float)w / _placeholderBitmap.getWidth(), (float)h / _placeholderBitmap.getHeight());
            int dw = (int)(_placeholderBitmap.getWidth() * scale);
            int dh = (int)(_placeholderBitmap.getHeight() * scale);
            int left = (w - dw) / 2;
            int top = (h - dh) / 2;
            canvas.drawBitmap(_placeholderBitmap, null, new Rect(left, top, left + dw, top + dh), null);
        }

        canvas.drawPath(_path, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _path.moveTo(x, y);
                _lastX = x;
                _lastY = y;
                if (!_signed)
                {
                    _signed = true;
                    if (_listener != null)
                    {
                        _listener.onDrawingCaptureViewSigned();
                    }
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Smooth the stroke through the midpoints of the touch samples.
                for (int i = 0; i < event.getHistorySize(); i++)
                {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without movement still leaves a dot.
                _path.lineTo(x, y);
                invalidate();
                if (_listener != null)
                {
                    _listener.onStrokeAdded();
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    private void addPoint(float x, float y)
    {
        _path.quadTo(_lastX, _lastY, (x + _lastX) / 2, (y + _lastY) / 2);
        _lastX = x;
        _lastY = y;
    }

    ////////////////////////////////////////
    // Nested Types

    /**
     * Listener type used by the forms signature field; same events as the top-level
     * DrawingCaptureViewEventListener.
     */
    public interface DrawingCaptureViewEventListener extends com.taldavel.mobile.common.DrawingCaptureViewEventListener
    {
    }
}
