/*
 * Draws a strip of thumbnails taken from a video file, with two draggable trim handles and time
 * labels for the start, the end and the selected span. setVideoPath opens a MediaMetadataRetriever
 * and reads the duration. The first onDraw that finds no frames and no task starts loadFrames,
 * which loads one frame per background task and has each task's onPostExecute start the next.
 * Touch handling moves the handles as fractions of the strip width and reports their times to the
 * listener. release and clearFrames recycle the tiles and cancel loading, and a static lock keeps
 * extraction and release from running at the same time.
 */
package com.renvito.videoeditor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppLog;
import app.util.FileUtils;
import com.renvito.videoeditor.view.DimensionUtils;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.util.ArrayList;

public class VideoTimelineView extends View {


	/**
	 * Called on each handle move; left says which handle moved, and both times are in
	 * milliseconds, computed as fraction times videoLength.
	 */
	public interface  OnProgressChangeListener {
		void onProgressChanged(boolean left, long leftProgress, long rightProgress);
	}

	Rect bounds = new Rect();
	private Context context;
	private Paint handlePaint;
	private Paint whitePaint;
	/**
	 * Set in init to the text size plus 10dp; barTop equals it, so the bar starts just below the
	 * time labels.
	 */
	private int textBaseline;
	private int barTop;
	private int barBottom;

	/**
	 * Duration in ms from the metadata; it keeps its previous value if reading fails, and while it
	 * is 0 every shown time is 0.
	 */
	private long videoLength = 0;
	/**
	 * The handles are stored as fractions of thumbWidth; dragging clamps each one between the
	 * strip's left inset, the other handle and the strip's right end.
	 */
	private float leftProgress = 0;
	private float rightProgress = 1;
	Drawable leftHandle;
	Drawable rightHandle;
	private boolean draggingLeft = false;
	private boolean draggingRight = false;
	/**
	 * The gap between the touch and the handle edge at ACTION_DOWN, subtracted on each move so the
	 * handle doesn't jump under the finger.
	 */
	private float dragOffset = 0;

	/**
	 * Because it is static, every instance shares it; it serializes frame extraction with
	 * release().
	 */
	private final static Object retrieverLock = new Object();
	private MediaMetadataRetriever retriever = null;
	private OnProgressChangeListener progressListener = null;
	/**
	 * Tiles in load order; a tile's index times frameWidth gives its x. Failed frames are stored
	 * as null, so later tiles keep their slots.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<>();
	/**
	 * Stays non-null after the chain has finished, which stops onDraw from starting another load
	 * until clearFrames or release resets it.
	 */
	private AsyncTask<Integer, Integer, Bitmap> loadTask = null;
	private long frameIntervalMs = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameCount = 0;
	private Paint timeTextPaint;
	private Paint labelPaint;

	boolean seekPending;

	public VideoTimelineView(Context context) {
		super(context);
		// The paints are created before init because init configures them.
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		init(context);
	}

	public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		init(context);
	}

	public VideoTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		init(context);
	}

	public float getLeftProgress() {
		return leftProgress;
	}

	public float getRightProgress() {
		return rightProgress;
	}

	public long getVideoLength() {
		return videoLength;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// thumbWidth is the range the handles travel: the measured width minus 46dp of margins,
		// with the strip inset 16dp from the left. For example, width 1080px at density 3 gives
		// 942, and leftProgress 0.5 puts startX at 471+48=519.
		int thumbWidth = getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),46);
		AppLog.log("ccccccc "+thumbWidth);
		int startX = (int) (thumbWidth * leftProgress)+ DimensionUtils.dpToPx(getContext(),16);
		int endX = (int) (thumbWidth * rightProgress) +  DimensionUtils.dpToPx(getContext(),16);

		canvas.save();
		// Clips to the strip so that tiles and the outline stop at the right margin; the clip is
		// restored before the handles are drawn, so they may reach past it.
		canvas.clipRect(DimensionUtils.dpToPx(getContext(),16), barTop, thumbWidth+ DimensionUtils.dpToPx(getContext(),20), barBottom+DimensionUtils.dpToPx(getContext(),2));
		// Loading starts here because loadFrames sizes the tiles from the measured width.
		if(frames.isEmpty() && loadTask == null){
			loadFrames(0);
		} else{
			// Tiles are placed by list index, so a null tile leaves a gap and later tiles don't
			// shift.
			int offset = 0;
			for(Bitmap bitmap : frames){
				if(bitmap != null) {
					canvas.drawBitmap(bitmap, offset * frameWidth+DimensionUtils.dpToPx(getContext(),16), barTop, null);
				}
				offset++;
			}
		}

		// Four accent rectangles outline the selected range: the left edge, the right edge, the
		// top border and the bottom border.
		canvas.drawRect(startX,  barTop, startX +DimensionUtils.dpToPx(getContext(),5) , barBottom+DimensionUtils.dpToPx(getContext(),2), handlePaint);
		canvas.drawRect(endX- DimensionUtils.dpToPx(getContext(),1),  barTop, endX +DimensionUtils.dpToPx(getContext(),4), barBottom+DimensionUtils.dpToPx(getContext(),2), handlePaint);
		canvas.drawRect(startX + DimensionUtils.dpToPx(getContext(),2), barTop, endX  + DimensionUtils.dpToPx(getContext(),4), barTop +DimensionUtils.dpToPx(getContext(),2), handlePaint);
		canvas.drawRect(startX + DimensionUtils.dpToPx(getContext(),2), barBottom, endX + DimensionUtils.dpToPx(getContext(),4), barBottom + DimensionUtils.dpToPx(getContext(),2), handlePaint);

		canvas.restore();


		// Each handle drawable spans from 9dp before its edge to 13dp after it.
		leftHandle.setBounds(startX- DimensionUtils.dpToPx(getContext(),9), barTop, startX + DimensionUtils.dpToPx(getContext(),13), barBottom + DimensionUtils.dpToPx(getContext(),2));
		leftHandle.draw(canvas);
		rightHandle.setBounds(endX - DimensionUtils.dpToPx(getContext(),9), barTop, endX + DimensionUtils.dpToPx(getContext(),13), barBottom + DimensionUtils.dpToPx(getContext(),2));
		rightHandle.draw(canvas);

		Log.d("xxxxxxx"," "+ DimensionUtils.dpToPx(getContext(),40)+"__"+thumbWidth+DimensionUtils.dpToPx(getContext(),20));


		// timeTextPaint is centre-aligned, so each x is the midpoint of its label; the third label
		// shows the length of the selection at the view's centre.
		canvas.drawText(FileUtils.formatTime((long)(videoLength * leftProgress)),  DimensionUtils.dpToPx(getContext(),30), textBaseline - timeTextPaint.getTextSize()/2, timeTextPaint);
		canvas.drawText(FileUtils.formatTime((long)(videoLength * rightProgress)), thumbWidth + DimensionUtils.dpToPx(getContext(),16), textBaseline - timeTextPaint.getTextSize()/2, timeTextPaint);
		canvas.drawText(FileUtils.formatTime((long)(videoLength * (rightProgress - leftProgress)))
			, getWidth()/2, textBaseline - timeTextPaint.getTextSize()/2, timeTextPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is barBottom plus one text size, capped by the parent's size unless the spec
		// is UNSPECIFIED; the width stays as the superclass measured it.
		int minHeight = barBottom + getResources().getDimensionPixelSize(R.dimen._10ssp);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? minHeight : Math.min(minHeight, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (event == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		// Uses the same geometry as onDraw, so the hit areas match where the handles were drawn.
		int thumbWidth = getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),46);
		int startX = (int) (thumbWidth * leftProgress)+ DimensionUtils.dpToPx(getContext(),16);
		int endX = (int) (thumbWidth * rightProgress)+ DimensionUtils.dpToPx(getContext(),16);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A hit zone reaches 20dp outward from a handle but only a quarter of that inward; the
			// left handle is tested first, so it wins where the two zones overlap.
			int offset = DimensionUtils.dpToPx(getContext(),20);
			if (startX - offset <= x && x <= startX + offset/4 && y >= 0 && y <= getMeasuredHeight()) {
				draggingLeft = true;
				dragOffset = (int) (x - startX);
				// Stops a scrolling parent from taking the gesture while a handle is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
				invalidate();
				return true;
			} else if (endX - offset/4 <= x && x <= endX + offset && y >= 0 && y <= getMeasuredHeight()) {
				draggingRight = true;
				dragOffset = (int) (x - endX);
				getParent().requestDisallowInterceptTouchEvent(true);
				invalidate();
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (draggingLeft) {
				draggingLeft = false;
				return true;
			} else if (draggingRight) {
				draggingRight = false;
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (draggingLeft) {
				// Clamps between the left inset and the right handle's x, then converts back to a
				// fraction; for example, newX 519 with inset 48 and thumbWidth 942 gives 0.5.
				int newX = (int) (x - dragOffset);
				if (newX < DimensionUtils.dpToPx(getContext(),16)) {
					newX = DimensionUtils.dpToPx(getContext(),16);
				} else if (newX > endX) {
					newX =  endX;
				}
				leftProgress = (float)(newX - DimensionUtils.dpToPx(getContext(),16)) / (float)thumbWidth;
				if (progressListener != null) {
					progressListener.onProgressChanged(true, (long) (this.leftProgress * videoLength), (long) (rightProgress * videoLength));
				}
				invalidate();
				return true;
			} else if (draggingRight) {
				// Clamps between the left handle's x and the strip's right end, which maps to 1.
				int newX = (int)(x - dragOffset);
				if (newX < startX) {
					newX = startX;
				} else if (newX > DimensionUtils.dpToPx(getContext(),16) + thumbWidth) {
					newX = DimensionUtils.dpToPx(getContext(),16) + thumbWidth;
				}

				rightProgress = (float)(newX-DimensionUtils.dpToPx(getContext(),16)) / (float)thumbWidth;
				if (progressListener != null) {
					progressListener.onProgressChanged(false, (long) (this.leftProgress * videoLength), (long) (rightProgress * videoLength));
				}
				invalidate();
				return true;
			}
		}
		return false;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.progressListener = listener;
	}

	/**
	 * Replaces any earlier retriever, reads the duration and resets both handles to the full
	 * range. Open or parse errors are only logged, and tiles already loaded stay until clearFrames
	 * is called.
	 */
	public void setVideoPath(String path) {
		if (retriever != null) {
			try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
			retriever = null;
		}
		retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource( path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			videoLength = Long.parseLong(duration);
		}catch(Exception e){
			Log.e("tmessages", e.toString());
		}
		resetProgress();
	}
	/**
	 * Holding the lock lets an extraction in progress finish before the retriever is freed.
	 * Afterwards loadFrames returns early because retriever is null.
	 */
	public void release() {
		synchronized (retrieverLock) {
			try {
				if (retriever != null) {
					retriever.release();
					retriever = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (Bitmap bitmap : frames) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		frames.clear();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	/**
	 * Changes state only; the caller must invalidate to redraw.
	 */
	public void resetProgress() {
		leftProgress = 0;
		rightProgress = 1;
	}

	private void init(Context context) {
		this.context = context;

		leftHandle = getResources().getDrawable(R.drawable.a);
		rightHandle = getResources().getDrawable(R.drawable.a);
		handlePaint = new Paint();
		handlePaint.setColor(getResources().getColor(R.color.colorAccent));
		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(Color.WHITE);

		labelPaint.setColor(context.getResources().getColor(R.color.colorAccent));
		labelPaint.setAntiAlias(true);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._10ssp));

		timeTextPaint.setColor(Color.WHITE);
		timeTextPaint.setAntiAlias(true);
		timeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		timeTextPaint.setTextAlign(Paint.Align.CENTER);
		int textSize = getResources().getDimensionPixelSize(R.dimen._10ssp);
		timeTextPaint.setTextSize(textSize);
		// The time labels take the top textSize+10dp, and the 45sdp bar starts just below them.
		textBaseline =textSize + DimensionUtils.dpToPx(getContext(),10);
		barTop = textBaseline ;
		barBottom = barTop + getResources().getDimensionPixelOffset(R.dimen._45sdp);
	}

	/**
	 * Each call loads one frame in one task, so the frames arrive in order; only start 0 computes
	 * the tile grid.
	 */
	private void loadFrames(int start) {
		if (retriever == null) {
			return;
		}

		if (start == 0) {
			frameHeight = getResources().getDimensionPixelOffset(R.dimen._45sdp);
			// The tile count is the usable width divided by the tile height, and the tile width is
			// rounded up so that many tiles cover the width; for example, 1032px and 135px give 7
			// tiles, each ceil(147.4)=148px wide.
			frameCount =(getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),16))/frameHeight;
			frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),16)) / (float) frameCount);
			// For example, 70000 ms over 7 tiles gives 10000 ms steps. The chain continues while
			// frameNum < frameCount, so it loads indices 0 through frameCount, one more tile than
			// fits, and the clip trims the overflow.
			frameIntervalMs = videoLength / frameCount;
		}
		loadTask = new AsyncTask<Integer, Integer, Bitmap>() {
			private int frameNum = 0;

			@Override
			protected Bitmap doInBackground(Integer... integers) {
				frameNum = integers[0];
				if (isCancelled()) {
					return null;
				}
				Bitmap bitmap = null;
				try {
					// the interval is in milliseconds, getFrameAtTime expects microseconds. The lock
					// keeps release() from freeing the retriever during the extraction.
					synchronized (retrieverLock) {
						bitmap = retriever.getFrameAtTime(frameIntervalMs * frameNum * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
					}
					if (isCancelled()) {
						return null;
					}
					if (bitmap != null) {
						// Centre-crops the frame: it scales by the larger ratio so the frame fills
						// the tile, then centres it. For example, 1920x1080 into 148x135 picks
						// 0.125 and draws 240x135 at left -46.
						Bitmap tile = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
						Canvas canvas = new Canvas(tile);
						float scaleX = (float) frameWidth / (float) bitmap.getWidth();
						float scaleY = (float) frameHeight / (float) bitmap.getHeight();
						float scale = scaleX > scaleY ? scaleX : scaleY;
						int w = (int) (bitmap.getWidth() * scale);
						int h = (int) (bitmap.getHeight() * scale);
						Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						int left = (frameWidth - w) / 2;
						int top = (frameHeight - h) / 2;
						Rect dst = new Rect(left, top, left + w, top + h);
						canvas.drawBitmap(bitmap, src, dst, null);
						// The full-size frame is recycled once it is copied, and the tile becomes
						// the result.
						bitmap.recycle();
						bitmap = tile;
					}
				} catch (Exception e) {
					// On an exception the task returns whatever bitmap it held, null if extraction
					// failed, and the chain still continues.
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A cancelled task neither stores its frame nor starts the next one, which ends
				// the chain.
				if (!isCancelled()) {
					frames.add(bitmap);
					invalidate();

					if (frameNum < frameCount) {
						loadFrames(frameNum + 1);
					}
				}
			}
		};
		// Runs on the thread pool rather than the serial default, and only the first argument is
		// read.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, start, null, null);
	}

	/**
	 * Does the same cleanup as release but keeps the retriever, so the next draw finds no frames
	 * and no task and reloads from frame 0.
	 */
	public void clearFrames() {
		for (Bitmap bitmap : frames) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		frames.clear();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		invalidate();
	}

}
