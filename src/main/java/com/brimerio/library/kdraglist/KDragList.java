/*
 * Turns a ListView into a list whose rows can be reordered by long-press dragging. A press that
 * stays within the touch slop for the long-press timeout lets DragObserver take a snapshot of the
 * row under the finger. While the drag runs, dispatchDraw paints that snapshot translucently under
 * the finger, and adjustItems collapses the original row and doubles the height of the hovered
 * row, so a gap opens on the side the finger last moved toward. Near the top or bottom edge,
 * DragScroller scrolls the list on a 20 ms timer. On release the drop listener gets the original
 * position and the adjusted target, and the visible rows get back the dragged row's height.
 */
package com.brimerio.library.kdraglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

public class KDragList extends ListView {
	
	public static final boolean DEBUG = false;
	
	private static class KDebug {
		/**
		 * Discards its text, so every debug print in this class has no effect.
		 */
		public static void print(String text) {
		}
	}
	
    ImageView				mFloatingView   		= null;
    Bitmap					mFloatBitmap			= null;
    /**
     * Top-left corner where dispatchDraw paints the snapshot. It is kept as mStartLoc shifted by
     * how far the finger has moved from mTouchLoc.
     */
    Point           		mFloatLoc				= new Point(0, 0);
    int             		mBackgroundColor		= Color.parseColor("#00000000");
    Point					mStartLoc				= new Point();
    Point					mTouchLoc				= new Point();
    int						mTouchSlop;
	int						mLongPressTime;
	boolean					mIsDragging				= false;
	/**
	 * Opacity of the snapshot: 0.6 gives an alpha of 153 out of 255.
	 */
	float					mAlphaFactor			= 0.6f; 
	float					mLastX					= 0;
	float					mLastY					= 0;
	/**
	 * Y at which the drag direction last changed. The direction flips only after the finger
	 * travels a quarter row height from here.
	 */
	float					mLastDirectionY			= 0;
    private int				mDragPos;      			// which item is being dragged
    private int				mFirstDragPos;			// where was the dragged item originally
    private int				mHeight;				// view's height
    private int				mViewHeightHalf;		// half of the dragged item's height
    private int				mUpperBound;			// above this y the list scrolls up
    private int				mLowerBound;			// below this y the list scrolls down
    private int				mDefaultPadding	= 0;
    
    
    private DropListener	mDropListener;
    private RemoveListener 	mRemoveListener;
    private DragScroller 	mDragScroller;
    private DragObserver	mDragObserver;
    private DragListener	mDragListener;
    private View			mBaseView		= null;
    boolean					mOnTouchDown;
    int						mScrollState	= OnScrollListener.SCROLL_STATE_IDLE;
    int						mDragDirection	= 0;
    
	private static final int DIRECTION_UNKNOWN	= 0;
	private static final int DIRECTION_UP		= 1;
	private static final int DIRECTION_DOWN		= 2;
	
	/**
	 * When true, the next event reaching onTouchEvent goes straight to ListView and the flag is
	 * cleared.
	 */
	boolean					mIsIntercepted = false;
	
	/**
	 * Edge-scroll speeds in pixels per second; getFloatingBitmap recomputes both from the list
	 * height.
	 */
	int						mScrollSpeedSlow = 50;
	int						mScrollSpeedFast = 200;


	public KDragList(Context context) {
		super(context);
        init(context);
	}
	
	public KDragList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    public KDragList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
	/**
	 * Every constructor calls this to read the touch slop and the long-press timeout and to build
	 * both timers.
	 */
	public void init(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mLongPressTime = ViewConfiguration.getLongPressTimeout();
        mDragScroller = new DragScroller();
        mDragObserver = new DragObserver(mLongPressTime);
        
        setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change cancels a pending long press. While no drag runs and
				// this state is not idle, onTouchEvent leaves events to ListView.
				mScrollState = scrollState;
				mOnTouchDown = false;
				mDragObserver.stop();
				mDragDirection = DIRECTION_UNKNOWN;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
        
        KDebug.print("TouchSlop: " + mTouchSlop + " Long Press Time: " + mLongPressTime);
	}
	
	/**
	 * Ends a drag without calling the drop listener. Passing true makes clearItems skip its
	 * immediate layoutChildren call. Does nothing when no drag is running.
	 */
	public void cancelDragging() {
		if (mIsDragging) {
			mOnTouchDown = false;
			mDragObserver.stop();
			stopDragging();
			clearItems(true);
			mDragDirection = DIRECTION_UNKNOWN;
		}
	}

	protected void onFinishInflate() {
        super.onFinishInflate();
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		KDebug.print("Intercepted touch " + ev.getAction());
		// A press starts the long-press timer at the touch point and marks the next onTouchEvent
		// call to go straight to ListView.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mOnTouchDown = true;
			mTouchTime = System.currentTimeMillis();
			mIsIntercepted = true;
			mDragObserver.start((int) ev.getX(), (int) ev.getY());
			mLastX = ev.getX();
			mLastY = ev.getY();
		}
		// While dragging, claim the gesture and hand the release to onTouchEvent, which an
		// intercepted event does not reach, so that the drop is delivered.
		if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
			if(mIsDragging) {
				mIsIntercepted = false;
				onTouchEvent(ev);
				return true;
			} else {
				// No drag started, so the parent may intercept again and any pending long press is
				// cancelled.
				disallowParentIntercept(false);
				mIsIntercepted = true;
				mOnTouchDown = false;
				mDragDirection = DIRECTION_UNKNOWN;
				mDragObserver.stop();
				stopDragging();
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if(mIsDragging) {

				// Claiming the move keeps it from the children. Clearing the flag stops
				// onTouchEvent from passing the later moves to ListView.
				mIsIntercepted = false;
				return true;
			} else {
				if (mOnTouchDown) {
					// Moves within the touch slop keep the long-press timer running at the new
					// point. A larger move cancels it, so the gesture stays an ordinary scroll or
					// click.
					if(Math.abs(ev.getX() - mLastX) < mTouchSlop &&
							Math.abs(ev.getY() - mLastY) < mTouchSlop ) {
						mDragObserver.start((int) ev.getX(), (int) ev.getY());
					} else {
						mIsIntercepted = true;
						mOnTouchDown = false;
						mDragObserver.stop();
						KDebug.print("Out of slope " + mTouchSlop);
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
     * Use an improved version of pointToPosition that will be executed on
     * the lower children first
     */
	private int customPointToPosition(int x, int y) {
		Rect frame = new Rect();
		int count = getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				return getFirstVisiblePosition() + i;
			}
		}
		// Points between or below the rows give INVALID_POSITION.
		return INVALID_POSITION;
	}
	
	/**
	 * Only y is used, with x fixed at the left edge of the rows. A point above the list maps to
	 * position 0, and a point below the last child gives INVALID_POSITION, which the caller
	 * ignores.
	 */
	private int getItemForPosition(int y) {
		// Probing at the left list padding means the finger's horizontal position never changes
		// which row is hit.
		int adjust = getListPaddingLeft();
		int pos = customPointToPosition(adjust, y);
		if(pos>=0) {
			if(pos < mFirstDragPos) {
			}
		} else if(y<0){
			pos = 0;
		}
		return pos;
	}
	
	long mTouchTime;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mIsIntercepted) {
			mLastX = ev.getX();
			mLastY = ev.getY();
			mIsIntercepted= false;
			return super.onTouchEvent(ev);
		}

		// Without a drag, a list that is flinging or scrolling keeps full control of the gesture.
		if(!mIsDragging) {
			if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
				return super.onTouchEvent(ev);
		}
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mOnTouchDown = true;
			mDragObserver.start((int) ev.getX(), (int) ev.getY());
			mTouchTime = System.currentTimeMillis();
		}
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = ev.getX();
				mLastY = ev.getY();
				mLastDirectionY = mLastY;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Release ends any drag first. The drop is reported only if a drag was running and
				// the adjusted target lies inside the adapter range.
				disallowParentIntercept(false);
				boolean wasDragging = mIsDragging;
				mOnTouchDown = false;
				mDragObserver.stop();
				stopDragging();
				if(wasDragging) {
					int realDragPos = getRealDragPos();
					if (mDropListener != null && realDragPos >= 0
							&& realDragPos < getCount()) {
						KDebug.print("Drop: " + mFirstDragPos + " " + realDragPos);						
						mDropListener.drop(mFirstDragPos, realDragPos);
					}
					// Row heights are restored and laid out at once. A synthetic CANCEL is then
					// sent to ListView so it ends the gesture it was tracking instead of handling
					// the release itself.
					clearItems(false);
					forceLayout();
					invalidate();
					return super.onTouchEvent(MotionEvent.obtain(0,0, MotionEvent.ACTION_CANCEL, 0, 0, 0, 0, 0, 0, 0, 0, 0));
				} else {
					mDragDirection = DIRECTION_UNKNOWN;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mOnTouchDown) {
					if(Math.abs(ev.getX() - mLastX) < mTouchSlop &&
							Math.abs(ev.getY() - mLastY) < mTouchSlop ) {
						mDragObserver.start((int) ev.getX(), (int)ev.getY());
					} else {
						mOnTouchDown = false;
						mDragObserver.stop();
						KDebug.print("Out of slope " + mTouchSlop);
					}
				}
				if(mIsDragging) {
		        	// The direction changes only after the finger moves more than a quarter row
		        	// height from the last turning point. With a 100 px row, mViewHeightHalf is 50
		        	// and the threshold is 25 px, so small jitters don't flip the gap's side.
		        	if(ev.getY() - mLastDirectionY > mViewHeightHalf/2) {
		        		mDragDirection = DIRECTION_DOWN;
		        		mLastDirectionY = ev.getY();
		        	}
		        	if(ev.getY() - mLastDirectionY < -mViewHeightHalf/2) {
		        		mDragDirection = DIRECTION_UP;
		        		mLastDirectionY = ev.getY();
		        	}

					mFloatLoc.x = (int) (mStartLoc.x + (ev.getX() - mTouchLoc.x));
					mFloatLoc.y = (int) (mStartLoc.y + (ev.getY() - mTouchLoc.y));
					// INVALID_POSITION below the last row is ignored, so the target stays at the
					// last row that was hit.
					int curPos = getItemForPosition((int) ev.getY());
					if (curPos >= 0) {
						mDragPos = curPos;
					}
                    adjustItems();

					scroll((int) ev.getY());
				}
				break;
		}
		// During a drag every event is consumed and the list is redrawn so the snapshot follows
		// the finger.
		if(mIsDragging) {
			invalidate();
			mLastX = ev.getX();
			mLastY = ev.getY();
			return true;
		}
		mLastX = ev.getX();
		mLastY = ev.getY();
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Corrects the hovered position for the side of the gap. Moving up the list while last heading
	 * down puts the gap below the hovered row, so 5 dragged to 2 gives 3. Moving down while last
	 * heading up puts the gap above it, so 2 dragged to 5 gives 4. With no direction yet, the
	 * hovered position is kept.
	 */
	private int getRealDragPos() {
		int realPos = mDragPos;
		if(mDragPos != mFirstDragPos) {
			if(mDragPos < mFirstDragPos) {
				if(mDragDirection==DIRECTION_DOWN)
					realPos++;
			} else {
				if(mDragDirection==DIRECTION_UP)
					realPos--;				
			}
		}
        return realPos;
	}
	
	/**
	 * Gives every visible row the dragged row's height. The original row is hidden while hovered
	 * over itself and collapsed to 1 px otherwise, and the hovered row is doubled. The doubled
	 * row's container is pinned to the top when heading down and to the bottom when heading up, so
	 * its empty half shows where the drop lands. With no direction, the gravity is left as it was.
	 */
	private void adjustItems() {
		int curPos = mDragPos - getFirstVisiblePosition();
		
		// If the original row has scrolled out of view, this index is out of range and getChildAt
		// returns null, so no row is hidden.
		View dragItem = getChildAt(mFirstDragPos - getFirstVisiblePosition());
		// Stops at the first missing child, so each child is visited once.
		for (int i = 0;; i++) {
            View v = getChildAt(i);
            if (v == null) {
                break;
            }
            int height = mViewHeightHalf * 2;
            int visibility = View.VISIBLE;
            if(v.equals(dragItem)) {
            	if(mDragPos==mFirstDragPos)
            		visibility = View.INVISIBLE;
            	else 
            		height = 1;
            }
            if(curPos==i) {
            	if(mDragPos != mFirstDragPos) {
            		height = mViewHeightHalf*4;
    	            ViewGroup con = ((ViewGroup)v.findViewById(R.id.container));
    	            if (con!=null) {
    	            	FrameLayout.LayoutParams conParams = (FrameLayout.LayoutParams) con.getLayoutParams();
    	            	if(mDragDirection == DIRECTION_DOWN) {
    	            		conParams.gravity = Gravity.TOP;
    	            	} else if(mDragDirection == DIRECTION_UP) {
    	            		conParams.gravity = Gravity.BOTTOM;
    	            	}
    	            	con.setLayoutParams(conParams);
    	            } else {
    	            	KDebug.print("NULL :(");
    	            }
            	}
            }
            
            ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = height;
			v.setLayoutParams(params);
			v.setVisibility(visibility);
		}
		layoutChildren();
	}
	
	/**
	 * Restores every visible row, and the dragged row's own view, to full height and visibility.
	 * mBaseView is handled separately because it may no longer be among the children. The
	 * immediate layoutChildren call runs only when the argument is false.
	 */
	private void clearItems(boolean forceLayout) {
		for (int i = 0;; i++) {
			View v = getChildAt(i);
			if (v == null) {
				break;
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height =  mViewHeightHalf * 2;
			v.setLayoutParams(params);
			v.setVisibility(View.VISIBLE);
		}
		KDebug.print("vis items:" + getChildCount() + " items " + getCount());
        if (mBaseView != null) {
        	ViewGroup.LayoutParams params = mBaseView.getLayoutParams();
			params.height = mViewHeightHalf * 2;
			mBaseView.setLayoutParams(params);
			mBaseView.setVisibility(View.VISIBLE);
        }
        if(!forceLayout) {
			layoutChildren();
        }
	}
	

	
	private boolean getFloatingBitmap(MotionEvent ev) {
		return getFloatingBitmap((int) ev.getX(), (int) ev.getY());
	}
	
	/**
	 * Records the pressed position as both the start and the current drag position and as the
	 * first turning point with no direction yet, takes a snapshot of the row and sets up the
	 * scroll zones. Returns false when no visible row lies under the point.
	 */
	private boolean getFloatingBitmap(int x, int y) {
		// Off the rows, pointToPosition gives INVALID_POSITION. The child index is then negative,
		// getChildAt returns null and no drag starts.
		mFirstDragPos = pointToPosition(x, y);
		mDragPos = mFirstDragPos;
		View view = getChildAt(mFirstDragPos - getFirstVisiblePosition());
		KDebug.print("Position: " + mFirstDragPos);
		if (view != null) {
			mFloatLoc = new Point(view.getLeft(), view.getTop());
			mStartLoc = new Point(view.getLeft(), view.getTop());
			mTouchLoc = new Point(x, y);
			mDragDirection = DIRECTION_UNKNOWN;
			mLastDirectionY = y;
			mViewHeightHalf = view.getHeight() / 2;
       		startDragging(view);
	        mHeight = getHeight();
	        if (mHeight > 0) {
	            // Scroll speeds scale with the list height: an 800 px list gives 600 px/s fast and
	            // 150 px/s slow.
	            mScrollSpeedFast = (int)(mHeight * 0.75);
	            mScrollSpeedSlow = (int)(mScrollSpeedFast * 0.25);
	        }
	        
	        mDefaultPadding = view.getPaddingTop();
	        int touchSlop = mTouchSlop;
	        // The scroll zones are the outer thirds, narrowed so the press point lies at least a
	        // touch slop outside them. With height 900, slop 24 and a press at y 200, the upper
	        // bound is min(176, 300) = 176.
	        mUpperBound = Math.min(y - touchSlop, mHeight / 3);
	        mLowerBound = Math.max(y + touchSlop, mHeight * 2 / 3);
	        
	        // Applies the layout at once; the original row turns invisible because it is under the
	        // finger.
	        adjustItems();
	        invalidate();
	        return true;
		} else {
			KDebug.print("View = null");
			return false;
		}
	}

	/**
	 * Restores a narrowed zone to its full third once the finger reaches the middle band.
	 */
	private void adjustScrollBounds(int y) {
        if (y >= mHeight / 3) {
            mUpperBound = mHeight / 3;
        }
        if (y <= mHeight * 2 / 3) {
            mLowerBound = mHeight * 2 / 3;
        }
    }

	/**
	 * Positive speeds scroll toward later rows. Past the lower bound, the speed is fast beyond the
	 * midpoint between the bound and the bottom: with height 900 and bound 600, y 700 is slow and
	 * y 800 is fast. Above the upper bound, the outer half of the zone is fast. Outside both zones
	 * the scroller stops.
	 */
	private void scroll(int y) {
		adjustScrollBounds(y);
		int speed = 0;
        if (y > mLowerBound) {
            // scroll the list down
            if (y > (mHeight + mLowerBound) / 2) {
                speed = mScrollSpeedFast;
            } else {
                speed = mScrollSpeedSlow;
            }
        } else if (y < mUpperBound) {
            // scroll the list up
            if (y < mUpperBound / 2) {
                speed = -mScrollSpeedFast;
            } else {
                speed = -mScrollSpeedSlow;
            }
        }
        if(speed != 0) {
        	mDragScroller.scroll(speed);
        } else {
			mDragScroller.stopScrolling();
        }
	}
	
	/**
	 * Scrolls the list while an item is dragged near its top or bottom edge
	 */
    private class DragScroller implements Runnable {
 
        private boolean _isScrolling = false;

        private long _prevTime;

        private int _scrollSpeed;
        
        public DragScroller() {
        }

        public void scroll(int speed) {
            _scrollSpeed = speed;
            if (!_isScrolling) {
                _isScrolling = true;
                _prevTime = System.currentTimeMillis();
                postDelayed(this, 20);
            }
        }

        public void stopScrolling() {
            if (_isScrolling) {
                _isScrolling = false;
                removeCallbacks(this);
            }
        }

        @Override
        public void run() {

            View first = getChildAt(0);
            if (first == null) {
                // no visible children, nothing to scroll
            } else {
                int firstPos = first.getTop();
                
                long currTime = System.currentTimeMillis();

                // The offset is speed times elapsed seconds. _prevTime advances only after at
                // least one pixel moves, so slow speeds accumulate time: at 40 px/s, 20 ms gives
                // 0.8 px, truncated to 0, while 40 ms gives 1 px.
                float diff = ((float) (currTime - _prevTime)) / 1000;

                int offSet = (int) (_scrollSpeed * diff);
                if (Math.abs(offSet) > 0) {
                    _prevTime = currTime;
                }

                // Keeps the same first visible row but shifts its top by the offset, so a positive
                // speed moves the rows up.
                setSelectionFromTop(getFirstVisiblePosition(), firstPos - offSet);

            }
            // Reposts even when there are no children, so the loop runs until stopScrolling.
            postDelayed(this, 20);
        }
    }
	
	/**
	 * Long-press timer. start stores the latest point but posts only when idle, so repeated starts
	 * within the slop don't push the deadline back; when it fires, the drag begins at the last
	 * stored point.
	 */
	private class DragObserver implements Runnable {
	
		long _waitTime = 500;
		boolean _isRunning = false;
		int _x = 0;
		int _y = 0;
		
		public DragObserver(long time) {
			// init passes the system long-press timeout, replacing the 500 ms default.
			_waitTime = time;
		}
		
		public void start(int x, int y) {
			_x = x;
			_y = y;
			if (!_isRunning) {
				KDebug.print("start observing + post");
				_isRunning = true;
				postDelayed(this, _waitTime);
			}
		}
		
		public void stop() {
			KDebug.print("stop observing");
			_isRunning = false;
			removeCallbacks(this);
		}
		
		@Override
		public void run() {
			KDebug.print("observing: get bitmap");
			_isRunning = false;
			// Clearing mOnTouchDown makes later moves skip the slop checks that would restart or
			// stop this timer.
			mOnTouchDown = false;
			getFloatingBitmap(_x, _y);
		}
	}

    /**
     * Draws the rows first, then the snapshot at mFloatLoc, clipped to its size. The background
     * color and the bitmap share one alpha layer, so both are translucent. The two restores match
     * save and saveLayerAlpha.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatingView != null && mIsDragging){
        	int alpha = (int)(255 * mAlphaFactor);
        	final int w  = mFloatBitmap.getWidth();
  	      	final int h = mFloatBitmap.getHeight();
  	      	canvas.save();
  	      	canvas.translate(mFloatLoc.x, mFloatLoc.y);
  	      	canvas.clipRect(0, 0, w, h);
            canvas.saveLayerAlpha(0, 0, w, h, alpha, Canvas.ALL_SAVE_FLAG);            
            canvas.drawColor(mBackgroundColor);
  	      	canvas.drawBitmap(mFloatBitmap, 0, 0, null);
            canvas.restore();
            canvas.restore();
        }
    }
	
    /**
     * Releases any earlier snapshot and blocks the parent from intercepting the drag. The row is
     * captured from its drawing cache, which is enabled only for the capture.
     */
    private void startDragging(View v) {
        stopDragging();
        if (v != null) {
        	disallowParentIntercept(true);
        	mBaseView = v;
            mBaseView.setDrawingCacheEnabled(true);
            mFloatBitmap = Bitmap.createBitmap(mBaseView.getDrawingCache());
            mBaseView.setDrawingCacheEnabled(false);
            if(mFloatingView == null) {
            	mFloatingView = new ImageView(getContext());	
            }
            mFloatingView.setPadding(0, 0, 0, 0);
            mFloatingView.setImageBitmap(mFloatBitmap);
            mFloatingView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
            
            mIsDragging = true;
        } else {
        	mIsDragging = false;
        }
    }
    
    /**
     * Frees the snapshot and stops edge scrolling but leaves row heights alone; the drag paths
     * restore them with clearItems.
     */
    private void stopDragging() {
    	disallowParentIntercept(false);
        if (mFloatingView != null) {
        	mFloatingView.setImageDrawable(null);
            mFloatingView = null;
        }
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        mIsDragging = false;
        mDragScroller.stopScrolling();
        KDebug.print("Stopped dragging");
    }
    
	/**
	 * Does nothing when the list has no parent.
	 */
	public void disallowParentIntercept(boolean set) {
		ViewParent p = getParent();
		if(p!=null) {
			p.requestDisallowInterceptTouchEvent(set);
		}
	}

 
    /**
     * Color painted behind the snapshot inside its alpha layer; transparent by default.
     */
    public void setElementBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public interface DragListener {
        void drag(int from, int to);
    }
    
    /**
     * Receives the row's original position and the target from getRealDragPos. It is called only
     * when that target is between 0 and getCount() - 1.
     */
    public interface DropListener {
        void drop(int from, int to);
    }
    
	public interface RemoveListener {
		void remove(int which);
	}
   
	public void setDragListener(DragListener l) {
	    mDragListener = l;
	}
	
	public void setDropListener(DropListener l) {
		mDropListener = l;
	}
	
	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}
}
