// Stand-in for the MagicTextView library view (com.qwerjk.better_text, not served by the
// registry): a TextView that draws its text's outline, as setStroke sets it, under the text.
package com.qwerjk.better_text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.util.AttributeSet;
import android.widget.TextView;

public class MagicTextView extends TextView {

	private float strokeWidth;
	private int strokeColor;
	private Join strokeJoin;
	private float strokeMiter;
	private boolean drawing;

	public MagicTextView(Context context) {
		super(context);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStroke(float width, int color, Join join, float miter) {
		strokeWidth = width;
		strokeColor = color;
		strokeJoin = join;
		strokeMiter = miter;
		invalidate();
	}

	@Override
	public void invalidate() {
		// setTextColor inside onDraw asks for a redraw; that one is not needed.
		if (!drawing) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth <= 0) {
			super.onDraw(canvas);
			return;
		}
		drawing = true;
		int textColor = getCurrentTextColor();
		Paint paint = getPaint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(strokeJoin);
		paint.setStrokeMiter(strokeMiter);
		setTextColor(strokeColor);
		super.onDraw(canvas);

		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColor);
		super.onDraw(canvas);
		drawing = false;
	}
}
