/*
 * Draws a toggle from three drawables. Its size is the on background's, the background follows
 * isChecked, and the thumb is a square as wide as the view is high, drawn at the matching end.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.mo8.phonespeedup.R;

/**
 * An on/off switch: the on or off background with the thumb at that side. Taps toggle it and
 * setChecked reaches the checked-change listener (CompoundButton does both).
 */
public class SwitchView extends CompoundButton {

	private final Drawable on, off, thumb;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		on = getResources().getDrawable(R.drawable.button_on_bg);
		off = getResources().getDrawable(R.drawable.button_off_bg);
		thumb = getResources().getDrawable(R.drawable.button_thumb);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Forces onDraw so the background and thumb change at once, also when the state is set
		// from code.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(on.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(on.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		Drawable bg = isChecked() ? on : off;
		bg.setBounds(0, 0, w, h);
		bg.draw(canvas);
		// In a 100 by 40 view the on thumb spans 60 to 100 and the off thumb 0 to 40.
		int left = isChecked() ? w - h : 0;
		thumb.setBounds(left, 0, left + h, h);
		thumb.draw(canvas);
	}
}
