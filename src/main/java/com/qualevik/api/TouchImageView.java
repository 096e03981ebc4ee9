package com.qualevik.api;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, and lets the user pinch to zoom (up to
 * four times) and drag to pan.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	/** Zoom relative to the fitted size. */
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the image to fit the view, centred, and resets the zoom. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Carry on dragging from the finger that stays down.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(remaining), event.getY(remaining));
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInView();
				last.set(event.getX(), event.getY());
			}
			break;
		}
		setImageMatrix(matrix);
		return true;
	}

	/** Centres the image where it is smaller than the view, and keeps its edges at the view's
	 * edges where it is larger. */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			keepInView();
			return true;
		}
	}
}
