/*
 * Image view that draws its bitmap through three matrices composed in draw: center fits and
 * centers the bitmap in the given view size, matrix holds the zoom, and move holds the drag
 * translation. As a gesture listener it adds drags to move and toggles a one-step zoom around a
 * double-tapped point, while magnify and reduce step the zoom by powers of multiple. toEdg pulls
 * the dragged image back within limits, and setImageBitmap(bm, width, height) must run first,
 * since until then draw falls back to the plain ImageView drawing.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class myiv extends ImageView  implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener 
{
	protected static final int WRAP_CONTENT = -2;

	protected static final int X_MODIFY = 4;

	protected static final int Y_MODIFY = 52;

	private int zoomCount = 0;// 图片缩小和放大的次数      负数为缩小的倍数

	private float scale = 1.25f;// 图片缩放的比例

	private float multiple = 1.25f;// 图片放大的倍数

	private Paint paint;

	/**
	 * Zoom matrix: only ever a uniform scale, set from multiple raised to zoomCount or reset to
	 * identity.
	 */
	private Matrix matrix;

	/**
	 * Fit matrix built in setImageBitmap from baseScale and the base offsets.
	 */
	private Matrix center;

	/**
	 * Accumulated translation from drags, double taps and toEdg; reset and the second double tap
	 * clear it.
	 */
	private Matrix move;

	private Bitmap srcbitmap;

	private int bitmapWidth;

	private int bitmapHeight;

	private float viewWidth;

	private float viewHeight;

	private float baseScale;

	private float baseOffsetX;

	private float baseOffsetY;

	private float centerOffsetY;

	private float moveX;       // x方向移动的值

	private float moveY;      // y方向移动的值

	private float touchX;      //双击时点的x坐标

	private float touchY;

	private float footHeight;


	public myiv(Context context)
	{
		this(context, null);
	}

	public myiv(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public myiv(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setFilterBitmap(true);
		matrix = new Matrix();
		move = new Matrix();
		center = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

	
	}

	public void setImageBitmap(Bitmap bm,final int width,final int height)
	{
		//centeroffsetY是图片原尺寸时中心偏移量  baseOffsetX,baseOffsetY是图片缩放之后的偏移量
		srcbitmap=bm;
		bitmapWidth=srcbitmap.getWidth();		
		bitmapHeight=srcbitmap.getHeight();
		viewWidth=width;
		viewHeight=height;
		// Scale by height when the view is relatively wider than the bitmap, else by width, so the
		// whole bitmap fits: a 1000x1000 bitmap in a 1080x1920 view takes 1080/1000 = 1.08, giving
		// offsets 0 and (1920 - 1080)/2 = 420.
		if(viewWidth*bitmapHeight>bitmapWidth*viewHeight)       //基准尺寸的选择
		{
			baseScale=viewHeight/bitmapHeight;
		}
		else
		{
			baseScale=viewWidth/bitmapWidth;
		}
		// Unlike the base offsets, centerOffsetY uses the unscaled height: (1920 - 1000)/2 = 460
		// in the same example; toEdg uses it for vertical limits.
		centerOffsetY=(float) ((viewHeight-bitmapHeight)*0.5);
		baseOffsetX=(viewWidth-bitmapWidth*baseScale)/2;
		baseOffsetY=(viewHeight-bitmapHeight*baseScale)/2;
		
		// setScale replaces any earlier fit, so a new bitmap gets a fresh center matrix before the
		// offset is added.
		center.setScale(baseScale, baseScale);
		center.postTranslate(baseOffsetX, baseOffsetY);
		super.setImageBitmap(bm);
	}

	/**
	 * Clears zoom and drag without requesting a redraw.
	 */
	public void reset()
	{
		matrix.reset();
		move.reset();
		zoomCount=0;
	}

	/**
	 * The zoom is multiple raised to zoomCount: two magnifies give 1.25^2 = 1.5625, and one reduce
	 * from 0 gives 0.8.
	 */
	public void magnify()
	{
		zoomCount++;
		scale= (float) Math.pow(multiple, zoomCount);
		matrix.setScale(scale, scale);
		Log.v("缩小放大倍数", "scale ="+scale);
		Log.v("n的值", "n="+zoomCount);
		invalidate();
	}

	public void reduce()
	{
		zoomCount--;
		scale=(float) Math.pow(multiple, zoomCount);
		matrix.setScale(scale, scale);
		invalidate();
		Log.v("缩小放大倍数", scale+"");
		Log.v("n的值", "n="+zoomCount);

	}

	/**
	 * setConcat(center, matrix) applies the zoom first in bitmap coordinates, then the fit, and
	 * postConcat adds the drag last in view coordinates, so zoom scales about the bitmap's
	 * top-left corner; the canvas is filled black first.
	 */
	@Override
	public void draw(Canvas canvas)                      //matrix三个的顺序
	{
		if(srcbitmap!=null)                                //为null的时候调用super   避免空指针
		{
			canvas.drawRGB(0, 0, 0);
			Matrix m=new Matrix();
			m.setConcat(center, matrix);
			m.postConcat(move);
			canvas.drawBitmap(srcbitmap, m, paint);
		}
		else
		{
			super.draw(canvas);
		}
	}
	
    /**
     * Runs only while zoomed in or out; it reads the drag translation from move (values 2 and 5
     * are its x and y offsets) and compares it with the displayed size, baseScale times the zoom.
     */
    public void toEdg() {
    	
    	if(this.zoomCount!=0)
    	{	    
    		float[] now = new float[9];
    		this.move.getValues(now);
    		float tmpX=now[2];
    	    float tmpY=now[5];
    		scale = (float) Math.pow(multiple, zoomCount);
    		float fanW=this.bitmapWidth*this.baseScale*scale;
    		float fanH=this.bitmapHeight*this.baseScale*scale;
    		footHeight=ImageViewerView.getfoot();
    		//x轴的移动距离
    		if(fanW>viewWidth){ //x轴移动距离
    			if(-tmpX>(fanW-viewWidth))
    				this.moveX = -(fanW-viewWidth+tmpX);
    			else
    			{
    				if(tmpX>0)
    					this.moveX =-tmpX;
    				else
    				 this.moveX=0;
    			}
    		}
    		else if(tmpX < 0)
    			this.moveX = -tmpX;
    		else if(tmpX<(viewWidth-fanW))
    			this.moveX = 0;
    		else
    			this.moveX = -tmpX+viewWidth-fanW;
    	    //y轴移动距离	
    		 if((fanH < viewHeight)&&(fanW<viewWidth))
    		{
    			if((baseOffsetY+tmpY)<0)
    			this.moveY =-tmpY-baseOffsetY;
    			else if(tmpY<(viewHeight-centerOffsetY-fanH))
    				this.moveY =0;
    			else 
    				this.moveY = -tmpY-centerOffsetY+viewHeight-fanH;
    		}
    		else if((fanH < viewHeight)&&(fanW>viewWidth))
    		{
    			if((baseOffsetY+tmpY)<0)
    				this.moveY=-tmpY-baseOffsetY;
    			else if(tmpY<(baseOffsetY-footHeight-centerOffsetY+baseOffsetY))
    			    this.moveY=0;
    			else
    				this.moveY = -tmpY-2*footHeight+baseOffsetY;
    		}
    		else
    		{
    			// A non-negative offset is set to -baseOffsetY; a negative one is shifted by
    			// -baseOffsetY, kept, or set so that the offset plus fanH equals viewHeight.
    			if(tmpY<0)
    			{
    				if((baseOffsetY+tmpY)>0)
    					this.moveY = -baseOffsetY;
    				
    				else if(((fanH -viewHeight + baseOffsetY + tmpY) > 0))
    					this.moveY =0;
    				else 
            		this.moveY = -(tmpY+fanH-viewHeight);
    				
    			}
    		
    		else
    		{
        		this.moveY = -tmpY-baseOffsetY;
        	}
    		}
    		// The correction is added to move rather than replacing it, so earlier drags are kept;
    		// no redraw is requested here.
    		this.move.postTranslate(this.moveX, this.moveY);
    	}
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX and distanceY are the previous position minus the current one, so they are
		// negated to make the image follow the finger.
		this.move.postTranslate(-distanceX, -distanceY);                //move记录拖动的平移量
		this.invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	/**
	 * True for any zoom step other than none, including zoomed-out ones.
	 */
	public boolean isScale()
	{
		if(zoomCount==0)
			return false;
		else return true;
	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Toggle: when unzoomed, zoom once by multiple around the tap; otherwise reset both zoom
		// and drag. A gesture detector also passes the move and up events of the second tap,
		// which toggle nothing.
		if(e.getActionMasked()!=MotionEvent.ACTION_DOWN)
			return true;
		// Zooms once by multiple and translates by the view center minus the tap point times
		// multiple: with viewWidth 1080, touchX 300 and multiple 1.25, moveX is 540 - 375 = 165;
		// touchY first has the header height from ImageViewerView removed. zoomCount becomes 1,
		// matching the scale of multiple^1, so magnify and reduce continue from there.
		if(this.zoomCount==0)
    	{
    		this.touchX=e.getX();
    		this.touchY=e.getY();
    		float mheader=ImageViewerView.gethead();
    	    float ceterX=(float) (viewWidth*0.5);      //以view的中心作为缩放后双击点的位置
    	    float ceterY=(float) (viewHeight*0.5);    
            float moveX = ceterX -touchX*multiple;
			float moveY = ceterY -(touchY-mheader)*multiple;   //双击点设置在中心，然后进行缩放
			this.matrix.setScale(multiple, multiple);
			this.move.postTranslate(moveX, moveY);
			invalidate();
			this.zoomCount ++;
     
     }
		else
		{	
		this.matrix.reset();
		this.move.reset();
		this.zoomCount = 0;
		invalidate();
		}
		return true;
	}
}
