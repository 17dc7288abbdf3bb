package it.gartevo.mkplayer.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
* A custom button which shape is a progress bar following an animation progress.
* */
public class ProgressButton extends Button {
	
	private RectF mRect;
	private Paint mPaint, mFillerPaint;
	private float mValue;
	
	//Layout params
	private int mArcFiller = 30;
	/**
	 * 90 is the bottom of the view, since canvas angles run clockwise from 3 o'clock. With
	 * mArcFiller 30, the filler arc covers 60 to 120 degrees.
	 */
	private int mStartAngleFiller = 90 - mArcFiller;
	/**
	 * -180 - 60 = -240, the same direction as 120 degrees, so progress starts where the filler arc
	 * ends.
	 */
	private int mStartAngle = -180 - mStartAngleFiller;
	/**
	 * 360 - 60 = 300 degrees of travel: a full bar ends at 120 + 300 = 420, i.e. 60, where the
	 * filler starts.
	 */
	private int maxAngle = 360 - mArcFiller * 2;
		
	//Rectangle params
	private boolean bIsFilled = false;
	private int mColor = 0x8800CCFF;
	private float mLeft = 10.0f, mTop = 10.0f, mRight = 10.0f, mBottom = 10.0f;
	private Paint.Style mStyle = Paint.Style.STROKE;
	private float mStrokeWidth = 6.0f;
	private float mFillerStrokeWidth = 4.0f;
	

	public ProgressButton(Context context) {
		this(context, null);
	}
	
	public ProgressButton(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public ProgressButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize(){
		mRect = new RectF();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mColor);
		mPaint.setStyle(mStyle);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(mStrokeWidth);
		
		//Filler paint
		mFillerPaint = new Paint();
		mFillerPaint.setAntiAlias(true);
		mFillerPaint.setColor(Color.BLACK);
		mFillerPaint.setStyle(mStyle);
		mFillerPaint.setStrokeJoin(Paint.Join.ROUND);
		mFillerPaint.setStrokeWidth(mFillerStrokeWidth);
							
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);			
		// Recomputed on every draw so the arc follows the current size, inset by the four margins.
		setRect();
		canvas.drawArc(mRect, mStartAngle, mValue, bIsFilled, mPaint);
		canvas.drawArc(mRect, mStartAngleFiller, mArcFiller * 2, false, mFillerPaint);
	}
	
	private void setRect(){
		mRect.left = mLeft;
		mRect.top = mTop;
		mRect.right = this.getWidth() - mRight;
		mRect.bottom = this.getHeight() - mBottom;
	}
	
	/**
	*Setter for value.
	 * @param pValue The value.
	 * */
	public void setValue(double pValue){
		// pValue is a fraction of the full travel: 0.5 gives 150 degrees, 1.0 gives 300.
		mValue = (float) (maxAngle * pValue);
		invalidate();
	}
	
	/**
	*Setter for start angle.
	 * @param pAngle number of degrees.
	 * */
	public void setStartAngle(int pAngle){
		// Read on the next draw; no redraw is requested here.
		mStartAngle = pAngle;
	}
	
	/**
	*Setter for drawer object, set if filled.
	 * @param bFilled Boolean, true if filled, false otherwise.
	 * */
	public void setIsFilled(boolean bFilled){
		bIsFilled = bFilled;
	}
	
	/**
	*Setter for drawer object's color.
	 * @param pColor color in a format compatible with Color decoder. (e.g. 0xAARRGGBB)
	 * */
	public void setItemColor(int pColor){
		mColor = pColor;
		mPaint.setColor(pColor);
	}
	
	/**
	*Setter for rectangle's coordinates, these are position for rectangle's vertexes.
	 * @param pLeft Left edge's distance from container's left border.
	 * @param pTop Top edge's distance from container's top border.
	 * @param pRight Right edge's distance from container's right border.
	 * @param pBottom Bottom edge's distance from container's bottom border.
	 * */
	public void setRectCords(float pLeft, float pTop, float pRight, float pBottom){
		mLeft = pLeft;
		mTop = pTop;
		mRight = pRight;
		mBottom = pBottom;
	}
	
	/**
	*Setter for shape's paint style.
	 * @param pStyle One of allowed value from Paint.Style enumeration.
	 * */
	public void setPaintStyle(Paint.Style pStyle){
		mStyle = pStyle;
		mPaint.setStyle(pStyle);
		mFillerPaint.setStyle(pStyle);
	}
	
	/**
	*Setter for stroke width of the border of rectangle, this param is needed if style is set to Paint.Style.STROKE.
	 * @param pStrokeWidth Numeric value for stroke width, pixels value.
	 * */
	public void setStrokeWidth(float pStrokeWidth){
		mStrokeWidth = pStrokeWidth;
		mPaint.setStrokeWidth(pStrokeWidth);
	}
	
}
