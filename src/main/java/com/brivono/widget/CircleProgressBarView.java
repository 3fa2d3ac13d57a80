/*
 * Draws a fixed-size ring: a gray full circle, then a white arc whose sweep is the share of
 * progress over max, then a rounded percentage label. setProgress stores the value and requests a
 * redraw, and onDraw rebuilds the paint state on every pass.
 */
package com.brivono.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/***
 * 圆形进度条
 */
public class CircleProgressBarView extends View {
	private Paint paint = new Paint();
	private RectF oval = new RectF();
	private int max;// 最大值
	private int progress;// 当前值

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Only this setter redraws, so a new max shows after the next progress change.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public CircleProgressBarView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(20f);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(110, 110, 100, paint);
		paint.setColor(Color.WHITE);
		oval.set(10.0f, 10.0f, 210.0f, 210.0f);
		// The arc starts at the top (-90) and sweeps clockwise, so progress 30 of max 120 gives 90
		// degrees and a label of 25%.
		canvas.drawArc(oval, -90, 360 * ((float) progress / max), false, paint);
		// Reset clears the stroke style so the label draws as filled text.
		paint.reset();
		paint.setStrokeWidth(5f);
		paint.setTextSize(45f);
		paint.setColor(Color.WHITE);
		canvas.drawText(Math.round(100f * progress / max) + "%", 70, 110, paint);
		super.onDraw(canvas);
	}
}
