package cn.welvimex.tech.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.entity.MyPoint;

/**
 * Signature pad: every finger stroke is drawn in black on a transparent background, so the
 * view underneath (the sign tip) shows through.
 */
public class ElectronWriteName extends View {
	/** True once a stroke has been drawn; shared by all instances, so SignScreen resets it. */
	public static boolean signStatus = false;
	private Paint paint = new Paint();
	private Path path = new Path();
	/** Corners of the sign tip in this view's coordinates, as SignScreen last measured them. */
	private MyPoint leftTopPoint;
	private MyPoint rightBottomPoint;

	public ElectronWriteName(Context context) {
		this(context, null);
	}

	public ElectronWriteName(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(CryptoUtil.dip2px(context, 3));
	}

	public void setLeftTopPoint(MyPoint leftTopPoint) {
		this.leftTopPoint = leftTopPoint;
	}

	public void setRightBottomPoint(MyPoint rightBottomPoint) {
		this.rightBottomPoint = rightBottomPoint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			signStatus = true;
			invalidate();
			break;
		}
		return true;
	}
}
