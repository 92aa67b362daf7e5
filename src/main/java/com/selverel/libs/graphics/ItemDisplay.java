/*
 * Keeps an ordered list of bitmap items, each placed in content space by its own Matrix, and draws
 * them back to front as an Android Drawable, followed by edit handles for the selected item. Touch
 * events from a View go into one shared TouchTracker whose positions are mapped through the
 * display's inverse transform. onTouch offers each event first to the rotate, scale and close
 * handles and then to the items from topmost down, stopping at the first that reports a move.
 * Every change to an item's matrix goes through updateInverse, which recomputes the inverse used
 * for hit testing and repositions any handle attached to that item.
 */
package com.selverel.libs.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.geometry.MatrixUtils;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.touch.TouchTracker;
import com.selverel.libs.touch.TransformCoordinator;
import com.selverel.libs.widget.R;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

//
//	Displays a list of spritelike elements that can be manipulated with 
//	gestures.
//
public class ItemDisplay extends Drawable implements View.OnTouchListener {

    
    /**
     * Called from removeItemAt after the item has left the list, with the index the item had
     * before removal.
     */
    public interface ItemRemovedListener {
        void onItemRemoved(ItemDisplay disp, int index);
    }

    /**
     * Called through notifySelected when a touch that began on an item is released before the drag
     * passes tapRadius and before a second pointer is added.
     */
    public interface ItemSelectedListener {
        void onItemSelected(ItemDisplay disp, int index);
    }

	private static final String		TAG = "ItemDisplay";
	/**
	 * Incremented by each constructor and used only for the log line there.
	 */
	static int						instanceCount = 0;

	/**
	 * A bitmap plus a matrix that maps its pixel coordinates into content coordinates;
	 * inverseMatrix must be refreshed through updateInverse after every matrix change, and
	 * startMatrix holds the matrix as it was when the current gesture began.
	 */
	static public class Item implements TransformCoordinator.OnChangedListener,TransformCoordinator.OnGestureUpdateListener {
		Matrix				matrix = new Matrix();
		Matrix				inverseMatrix = new Matrix();
		Matrix				startMatrix = new Matrix();
		Bitmap				bitmap = null;
		/**
		 * Scratch array shared by mapPoint across every Item and handle instance.
		 */
		static float[]		tmpPoints = new float[2];
		/**
		 * Stay -1 until releaseBitmap stores the bitmap size here, so getWidth and getHeight keep
		 * returning the real size after the bitmap is dropped.
		 */
		int					cachedWidth = -1;
		int					cachedHeight = -1;
		boolean				released = false;
		boolean				selected = false;
		/**
		 * Each item keeps its own gesture coordinator and its own copy of the touches, so a reset
		 * of the display's tracker does not clear an item's gesture.
		 */
		TransformCoordinator	gesture = new TransformCoordinator();
		TouchTracker			touchTracker = new TouchTracker();
		boolean				touchable = true;
		/**
		 * When set, hitTest returns true for any point while the item is touchable, skipping both
		 * the bounds and the pixel checks.
		 */
		boolean				alwaysHit = false;
		ItemDisplay			owner = null;
		boolean			visible = true;
		boolean				pixelTest = true;
		
		Vector2D				hitPoint = new Vector2D();
		Vector2D				tmpPoint = new Vector2D();
		
		Object				tag;

		/**
		 * The scale comes from the target width alone, so the aspect ratio is kept: a 200 px wide
		 * bitmap placed into a rect 100 wide at (10,20) gets scale 0.5, puts its top-left at
		 * (10,20), and ends up half its pixel height whatever the rect height is. With null bounds
		 * both matrices stay identity.
		 */
		public Item (ItemDisplay owner, Bitmap bitmap, RectF targetBounds) {
			this.owner = owner;
			this.bitmap = bitmap;

			if (targetBounds != null) {
				float		scale = targetBounds.width() / bitmap.getWidth();

				matrix.preTranslate(targetBounds.left, targetBounds.top);
				matrix.preScale(scale, scale);
				updateInverse();
			}

			// The item listens to its own coordinator: onChanged snapshots the matrix and
			// onTransformUpdated rebuilds it.
			gesture.setUpdateListener(this);
			gesture.setListener(this);
		}
		
		/**
		 * Keeps the size but turns off the pixel test because no pixels remain; draw then skips
		 * the item, while hitTest still answers from its rectangle.
		 */
		public void		releaseBitmap() {
			if (bitmap != null) {
				cachedWidth = bitmap.getWidth();
				cachedHeight = bitmap.getHeight();
				bitmap = null;
				pixelTest = false;
			}
		}

		public void		setTag(Object object) {
			tag = object;
		}
		
		public Object	getTag() {
			return tag;
		}

		/**
		 * when not visible it is not drawn
		 * @param visible
		 */
		public void 	setVisible(boolean visible) {
			this.visible = visible;
		}

		/**
		 * when not touchable it passes through touch actions
		 * @param touchable
		 */
		public void		setTouchable(boolean touchable) {
			this.touchable = touchable;
		}

		public void		setAlwaysHit(boolean alwaysHit) {
			this.alwaysHit = alwaysHit;
		}
		
		public void		setPixelTest(boolean pixelTest) {
			this.pixelTest = pixelTest;
		}
		
		/**
		 * Transforms src in place through the matrix, using the shared two-element scratch array.
		 */
		static public void mapPoint(Matrix matrix, Vector2D src) {
			tmpPoints[0] = src.x;
			tmpPoints[1] = src.y;
			matrix.mapPoints(tmpPoints);
			src.x = tmpPoints[0];
			src.y = tmpPoints[1];
		}

		/**
		 * Handles attached to this item are repositioned because its size can change; a size
		 * cached by releaseBitmap still takes precedence over the new bitmap's size.
		 */
		public void		setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			owner.refreshHandles(this);
			owner.invalidateSelf();
		}

		/**
		 * Maps the bitmap's centre pixel position into content coordinates.
		 */
		public void		getCenterInto(Vector2D dst) {
			dst.setZero();
			dst.x = getWidth() * 0.5f;
			dst.y = getHeight() * 0.5f;
			mapPoint(matrix, dst);
		}

		public synchronized void setMatrix(Matrix src) {
			matrix.set(src);
			updateInverse();
		}
		
		/**
		 * Centres the bitmap on point and makes its width exactly scale content units, dividing
		 * both axes by the width so the aspect ratio is kept: a 200x100 bitmap with scale 50 at
		 * (300,400) spans 50x25 centred on (300,400).
		 */
		public synchronized void scaleAt(float scale, Vector2D point) {
			matrix.reset();
			matrix.preTranslate(point.x, point.y);
			matrix.preScale(scale, scale);
			matrix.preScale(1/getWidth(), 1/getWidth());
			matrix.preTranslate(-getWidth()/2, -getHeight()/2);
			updateInverse();
		}
		
		/**
		 * Same width normalisation as scaleAt, but the bitmap's top-left corner goes to (tx,ty)
		 * instead of its centre.
		 */
		public synchronized void setTransformTo(float tx, float ty, float scale) {
			matrix.reset();
			matrix.preTranslate(tx, ty);
			matrix.preScale(scale, scale);
			matrix.preScale(1/getWidth(), 1/getWidth());
			updateInverse();
		}
		
		public synchronized void getMatrix(Matrix dst) {
			dst.set(matrix);
		}

		/**
		 * Gives the axis-aligned box around the transformed bitmap rectangle, so a rotated item
		 * reports a box larger than its own size.
		 */
		public synchronized void getBounds(RectF outBounds) {
			outBounds.left = 0;
			outBounds.right = getWidth();
			outBounds.top = 0;
			outBounds.bottom = getHeight();
			matrix.mapRect(outBounds);
		}

		/**
		 * Takes a point in content coordinates and maps it back into bitmap pixels. Outside the
		 * rectangle it misses. Inside, with a bitmap and pixel testing on, the pixel's alpha byte
		 * (pv >> 24) must exceed 63. Without a bitmap or with pixel testing off, any point inside
		 * hits.
		 */
		public boolean	hitTest(Vector2D point) {
			if (!touchable)
				return false;
			if (alwaysHit)
				return true;
			hitPoint.setFrom(point);
			Item.mapPoint(inverseMatrix, hitPoint);
			if (	hitPoint.x < 0 || hitPoint.y < 0 || 
					hitPoint.x >= getWidth() || hitPoint.y >= getHeight())
				return false;

			if (bitmap != null && pixelTest) {
				int 		pv = bitmap.getPixel(
						(int)hitPoint.x,
						(int)hitPoint.y);
				if (((pv >> 24) & 0xff) > 63)
					return true;
			} else
				return true;

			return false;
		}

		/**
		 * Produces the same box as getBounds by taking the min and max over the four mapped
		 * corners, allocating a RectF when none is passed; it reuses the hitPoint scratch vector
		 * that hitTest also uses.
		 */
		public RectF getTransformedBounds(RectF rect) {
			if (rect == null)
				rect = new RectF();
			
			// top left
			hitPoint.set(0, 0);
			Item.mapPoint(matrix,hitPoint);
			rect.left = hitPoint.x;
			rect.top = hitPoint.y;
			rect.bottom = hitPoint.y; // might not be in the correct orientation
			rect.right = hitPoint.x;
			
			// bottom right
			hitPoint.set(getWidth(), getHeight());
			Item.mapPoint(matrix,hitPoint);
			if (hitPoint.x < rect.left) rect.left = hitPoint.x;
			if (hitPoint.x > rect.right) rect.right = hitPoint.x;
			if (hitPoint.y < rect.top) rect.top = hitPoint.y;
			if (hitPoint.y > rect.bottom) rect.bottom = hitPoint.y;

			// top right
			hitPoint.set(getWidth(), 0);
			Item.mapPoint(matrix,hitPoint);
			if (hitPoint.x < rect.left) rect.left = hitPoint.x;
			if (hitPoint.x > rect.right) rect.right = hitPoint.x;
			if (hitPoint.y < rect.top) rect.top = hitPoint.y;
			if (hitPoint.y > rect.bottom) rect.bottom = hitPoint.y;

			// bottom left
			hitPoint.set(0, getHeight());
			Item.mapPoint(matrix,hitPoint);
			if (hitPoint.x < rect.left) rect.left = hitPoint.x;
			if (hitPoint.x > rect.right) rect.right = hitPoint.x;
			if (hitPoint.y < rect.top) rect.top = hitPoint.y;
			if (hitPoint.y > rect.bottom) rect.bottom = hitPoint.y;
	
			return rect;
		}
		
		/**
		 * A cached size from releaseBitmap wins, then the bitmap's width, and 0 when neither
		 * exists.
		 */
		public float	getWidth() {
			if (cachedWidth > 0)
				return cachedWidth;
			if (bitmap == null)
				return 0;
			return bitmap.getWidth();
		}

		public float	getHeight() {
			if (cachedHeight > 0)
				return cachedHeight;
			if (bitmap == null)
				return 0;
			return bitmap.getHeight();
		}

		/**
		 * singleTouch decides whether ACTION_UP counts as a tap; touchStarted records whether the
		 * current gesture began with a hit on this item.
		 */
		boolean	singleTouch = true;
		boolean	touchStarted = true;
		
		
		
		/**
		 * Snapshots the matrix at gesture start so that each update is applied relative to it
		 * instead of piling up on earlier updates.
		 */
		@Override
		synchronized public void onChanged(TransformCoordinator tx) {
			startMatrix.set(matrix);
			Log.d(TAG, "started touchmovegesture");
		}

		/**
		 * Rebuilds from the snapshot by rotating (radians converted to degrees, so pi/2 gives 90)
		 * and scaling about the pivot, then translating, all post-applied so they act in content
		 * space after the item's starting transform.
		 */
		@Override
		synchronized public void onTransformUpdated(
				TransformCoordinator tx, Vector2D translation,
				double scaleFactor, double rotationAngle, Vector2D pivotPoint) {

			if (translation.length() > owner.tapRadius)
				singleTouch = false;
			
			matrix.set(startMatrix);
			matrix.postRotate((float) (180*rotationAngle/Math.PI), pivotPoint.x, pivotPoint.y);
			matrix.postScale((float)scaleFactor, (float)scaleFactor, pivotPoint.x, pivotPoint.y);
			matrix.postTranslate(translation.x, translation.y);
			updateInverse();
		}
		
		/**
		 * An item that is not selected reacts only to ACTION_DOWN and resets its gesture on
		 * anything else, so a stale gesture never resumes. On ACTION_DOWN, hitTest decides
		 * touchStarted. A release still flagged singleTouch notifies selection. The shared touches
		 * are then copied into the item's own tracker, and the coordinator's result is returned.
		 */
		public boolean handleTouch(TouchTracker touches) {
			if (!selected && touches.getActionType() != MotionEvent.ACTION_DOWN) {
				gesture.reset();
				touchTracker.reset();
				return false;
			}

			boolean			moved = false;
			
			touches.getMappedPosition(0, tmpPoint);
			if (touches.getActionType() == MotionEvent.ACTION_DOWN) {
				if (!hitTest(tmpPoint)) {
					touchStarted = false;
					return false;
				}
				touchStarted = true;
				singleTouch = true;
			}
			
			if (touches.getCount() >= 2)
				singleTouch = false;
			
			if (!touchStarted) {
				touchTracker.reset();
				gesture.reset();
				return false;
			}
			
			if (touches.getActionType() == MotionEvent.ACTION_UP) {
				if (singleTouch)
					owner.notifySelected(this);
			}

			// The copy keeps the coordinator's state independent of onTouch, which may reset the
			// shared tracker when extra pointers arrive.
			touchTracker.updateFrom(touches);
			
			moved = gesture.handleTouch(touchTracker);

			return moved;
		}
		
		/**
		 * Must follow every matrix change: the inverse feeds hitTest, and refreshHandles moves any
		 * handle attached to this item.
		 */
		public void updateInverse() {
			matrix.invert(inverseMatrix);
			owner.refreshHandles(this);
		}
	}

	
	/**
	 * An item whose reported size and drawn size are multiplied by scale, which setTransform sets
	 * from the view zoom; the pixel test is off, so its whole rectangle accepts touches.
	 */
	static class HandleBase extends Item{
		float			scale = 1;
		Matrix			scaledMatrix = new Matrix();
		
		public HandleBase(ItemDisplay owner, Bitmap bitmap, RectF bounds) {
			super(owner, bitmap, bounds);
			setPixelTest(false);
		}

		@Override
		public float	getWidth() {
			return super.getWidth() * scale;
		}
		
		@Override
		public float	getHeight() {
			return super.getHeight() * scale;
		}
		
		public void setScale(float scale) {
			this.scale = scale;
		}
		
		/**
		 * Returns one shared Matrix instance that is overwritten on each call, with scale
		 * prepended so the bitmap is drawn at scale times its pixel size.
		 */
		public Matrix		getScaledMatrix() {
			scaledMatrix.set(matrix);
			scaledMatrix.preScale(scale, scale);
			return scaledMatrix;
		}
	}

	/**
	 * matrix is the content-to-view transform given to setTransform; inverseMatrix maps view
	 * positions back into content and is also used by the addItem helpers to convert their
	 * view-space rects.
	 */
	public Matrix 			matrix = new Matrix();
	public Matrix 			inverseMatrix = new Matrix();
	ArrayList<Item> 	 	items = new ArrayList<Item>();
	boolean	 	locked = false;
	float 		zoom;
	float 					maxScale = 5.0f;
	float 					midScale = 2.0f;
	float 					minScale = 1.0f;
	float 					offsetX;
	float 					offsetY;
	int 					width;
	int 					height;
	/**
	 * Set by setViewSize; addItemRandom and addItemFit use them to place new items, and addItemFit
	 * falls back to the drawable size while they are 0.
	 */
	int 					viewWidth = 0;
	int 					viewHeight = 0;
	RectF 					bounds;
	Vector2D 				anchor;
	Paint 					paint = new Paint();

	/**
	 * rotateOnly gates both the drawing of handles and their share of touch handling; the other
	 * flags enable each handle on its own.
	 */
	public boolean 			rotateOnly = true;
	public boolean 			closeEnabled = true;
	public boolean 			rotateEnabled = true;
	public boolean 			scaleEnabled = false;
	public boolean 			pinchEnabled = false;
	int 		alpha = 255;
	/**
	 * The largest translation, in content units, that still counts as a tap; setTransform
	 * recomputes it.
	 */
	double 			tapRadius = 30;
	/**
	 * When set, drawn as a filled green rectangle on top of everything else.
	 */
	RectF					selectionRect;
	boolean		editable;
	Resources		resources;
	Bitmap		closeIcon;

	public 	static interface ChangeListener {
		void onChanged(ItemDisplay disp);
	}

	ChangeListener			changeListener = null;
	ItemSelectedListener	selectionListener = null;
	ItemRemovedListener		removeListener = null;
	
	ScaleHandle scaleHandle;
	RotateHandle rotateHandle;
	CloseHandle closeHandle;
	
	/**
	 * ARGB colour; draw fills the drawable area with it only when its alpha byte is non-zero.
	 */
	public int		backgroundColor = 0;

	/**
	 * The scale and rotate handles share one decoded bitmap; all three handles start with identity
	 * matrices and no item until selectItem attaches one.
	 */
	public ItemDisplay(Resources resources) {
		this.resources = resources;
		closeIcon = null;
		closeIcon = BitmapFactory.decodeResource(resources,
				R.drawable.closeicon);
		Bitmap			goodie = BitmapFactory.decodeResource(resources,
				R.drawable.adjustgoodie);
		scaleHandle = new ScaleHandle(this, goodie);
		rotateHandle = new RotateHandle(this, goodie);
		closeHandle = new CloseHandle(this, closeIcon);
		instanceCount++;
		Log.d(TAG, "init count = " + instanceCount);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);
	}
	
	/**
	 * width and height are the intrinsic size and the background fill area; it invalidates only
	 * when a value actually changes.
	 */
	public void		setSize(int w, int h) {
		if (w != width || h != height) {
			width = w;
			height = h;
			invalidateSelf();
		}
	}
	
	public void		setCloseBitmap(Bitmap bm) {
		closeHandle.setBitmap(bm);
	}
	
	public void		setHandleBitmap(Bitmap bm) {
		scaleHandle.setBitmap(bm);
		rotateHandle.setBitmap(bm);
	}

	/**
	 * Returns new Matrix copies, so the caller may change them without touching the items.
	 */
	public synchronized Matrix[] getMatrices() {
		Matrix		rets[] = new Matrix[items.size()];
		for (int i = 0; i < items.size(); i++)
			rets[i] = new Matrix(items.get(i).matrix);
		return rets;
	}

	/**
	 * Copies into the caller's matrices up to the shorter of the two lengths; every dest entry
	 * used must be non-null.
	 */
	public synchronized void fillMatrices(Matrix[] dest) {
		for (int i = 0; i < dest.length && i < items.size(); i++)
			dest[i].set(items.get(i).matrix);
	}

	/**
	 * Goes through setMatrix so each inverse and any attached handle is refreshed; entries beyond
	 * the item count are ignored.
	 */
	public synchronized void setMatrices(Matrix[] matrices) {
		for (int i = 0; i < matrices.length && i < items.size(); i++)
			items.get(i).setMatrix(matrices[i]);
	}

	/**
	 * Unlike draw, ignores the visible flag and paints no background, handles or selection
	 * rectangle.
	 */
	public synchronized void drawItems(Canvas canvas) {
		for (int i = 0; i < items.size(); i++) {
			Item			item = items.get(i);
			if (item.bitmap == null)
				continue;
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(alpha);

			canvas.drawBitmap(item.bitmap, item.matrix, paint);
		}
	}
	
	/**
	 * Draws every item's bitmap with the same given transform in place of each item's own matrix.
	 */
	public synchronized void drawItemsWith(Matrix transform, Canvas canvas) {
		for (int i = 0; i < items.size(); i++) {
			Item			item = items.get(i);
			if (item.bitmap == null)
				continue;
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(alpha);

			canvas.drawBitmap(item.bitmap, transform, paint);
		}
	}

	/**
	 * Paint order is background, visible items in list order (later ones on top), handles when
	 * editable with rotateOnly set and at least one item, then the selection rectangle.
	 */
	@Override
	public synchronized void draw(Canvas canvas) {
		// Extracts the alpha byte: 0x80FF0000 gives 0x80, so that background is painted.
		if ((backgroundColor >>> 24 & 0xFF) > 0) {
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, width, height, paint);
		}
		for (int i = 0; i < items.size(); i++) {
			Item		item = items.get(i);
			if (item.bitmap == null || !item.visible)
				continue;
			// The colour is reset to opaque white before alpha because the same paint may have
			// just carried the background colour; the alpha then applies the drawable alpha to
			// each bitmap.
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(alpha);

			canvas.drawBitmap(item.bitmap, item.matrix, paint);
		}
		
		// Each handle also needs an attached item and a bitmap; handles are drawn with a null
		// paint, so the drawable alpha does not apply to them.
		if (editable && rotateOnly && items.size() > 0) {
			if (closeEnabled && closeHandle.item != null && closeHandle.bitmap != null)
				canvas.drawBitmap(closeHandle.bitmap, closeHandle.getScaledMatrix(), null);

			if (scaleEnabled && scaleHandle.item != null && scaleHandle.bitmap != null)
				canvas.drawBitmap(scaleHandle.bitmap, scaleHandle.getScaledMatrix(), null);

			if (rotateEnabled && rotateHandle.item != null && rotateHandle.bitmap != null)
				canvas.drawBitmap(rotateHandle.bitmap, rotateHandle.getScaledMatrix(), null);
		}
		
		if (selectionRect != null) {
			Paint		sp = new Paint();
			sp.setColor(0xFF00FF00);
			canvas.drawRect(selectionRect, sp);
		}
	}


	/**
	 * Centres the bitmap at native size in view coordinates, converts that rect into content
	 * space, then shifts it randomly by up to 15% of its larger side on each axis.
	 */
	public synchronized Item addItemRandom(Bitmap bitmap) {
		float height = bitmap.getHeight();
		float width = bitmap.getWidth();
		offsetX = (viewWidth - width) / 2;
		offsetY = (viewHeight - height) / 2;

		RectF position = new RectF();
		position.left = offsetX;
		position.top = offsetY;
		position.right = offsetX + width;
		position.bottom = offsetY + width;

		inverseMatrix.mapRect(position);
		float		size = position.width() < position.height() ? position
				.height() : position.width();

		// Math.random is in [0,1), so (r - 0.5) * 0.3 lies in [-0.15, 0.15); for a size of 200 the
		// shift falls in [-30, 30).
		position.offset(
				(float) (size * (Math.random() - 0.5) * 0.3),
				(float) (size * (Math.random() - 0.5) * 0.3));

		return addItem(bitmap, position);
	}
	
	/**
	 * Modes 1 to 4 fill width, fill height, fit or cover the target. For a 400x200 bitmap in an
	 * 800x600 target the ratios are 2 and 3: mode 3 gives 800x400 at (0,100), and mode 4 gives
	 * 1200x600 at (-200,0). Any other mode keeps native size, centred.
	 */
	public synchronized Item 	addItemFit(Bitmap bitmap, int mode) {
		float		bitmapWidth = bitmap.getWidth();
		float		bitmapHeight = bitmap.getHeight();
		float		targetWidth = viewWidth > 0 ? viewWidth : (width > 0 ? width : bitmapWidth);
		float		targetHeight = viewHeight > 0 ? viewHeight : (height > 0 ? height : bitmapHeight);
		float		widthRatio = targetWidth / bitmapWidth;
		float		heightRatio = targetHeight / bitmapHeight;
		float		scaleFactor;
		
		switch(mode) {
		case 1: // fill width
			scaleFactor = widthRatio;
			break;

		case 2: // fill height
			scaleFactor = heightRatio;
			break;

		case 3: // fit inside
			scaleFactor = Math.min(widthRatio, heightRatio);
			break;

		case 4: // cover
			scaleFactor = Math.max(widthRatio, heightRatio);
			break;
			
		default: // no scaling
			scaleFactor = 1;
		}
		
		float		scaledBitmapWidth = bitmapWidth * scaleFactor; 
		float		scaledBitmapHeight = bitmapHeight * scaleFactor; 
		
		RectF		position = new RectF();
		position.left = (targetWidth - scaledBitmapWidth) / 2;
		position.top = (targetHeight - scaledBitmapHeight) / 2;
		position.right = position.left + scaledBitmapWidth;
		position.bottom = position.top + scaledBitmapHeight;

		// The rect is computed in view coordinates and converted into content space before the
		// Item constructor derives its scale from the rect's width.
		inverseMatrix.mapRect(position);
		return addItem(bitmap, position);
	}
	
	/**
	 * Centres the bitmap at native size on position, given in view coordinates; unlike the other
	 * add methods it returns nothing.
	 */
	public synchronized void addItemAt(Bitmap bitmap, Vector2D position) {
		float height = bitmap.getHeight();
		float width = bitmap.getWidth();

		offsetX = position.x - (width / 2f);
		offsetY = position.y - (height / 2f);
		
		RectF rect = new RectF(offsetX, offsetY, offsetX + width, offsetY
				+ height);
		inverseMatrix.mapRect(rect);
		addItem(bitmap, rect);
	}

	/**
	 * Appending puts the item on top of the drawing order, and selecting it attaches all three
	 * handles to it.
	 */
	public synchronized Item addItem(Bitmap bitmap, RectF position) {
		Item		item = new Item(this, bitmap, position);
		items.add(item);
		
		invalidateSelf();

		selectItem(items.size() - 1);

		return item;
	}

	/**
	 * Returns the first item whose non-null tag equals the argument by equals; items without a tag
	 * never match.
	 */
	public synchronized Item findItem(Object tag) {
		int			size = items.size();
		for (int i = 0; i < size; i++) {
			Item		item = items.get(i);
			if (item.getTag() != null && item.getTag().equals(tag))
				return item;
		}

		return null;
	}

	public synchronized Item getItem(int index) {
		return items.get(index);
	}

	public synchronized int getItemCount() {
		return items.size();
	}

	/**
	 * Clears selection on every other item; a negative index deselects all and leaves the handles
	 * on their previous item. Handles are reattached only when the target was not already
	 * selected, and an index past the end throws.
	 */
	public synchronized void selectItem(int index) {
		for (int i = 0; i < items.size(); i++)
			if (i != index) {
				items.get(i).selected = false;
			}
		if (index >= 0)
			if (!items.get(index).selected) {
				items.get(index).selected = true;
				scaleHandle.setItem(items.get(index));
				rotateHandle.setItem(items.get(index));
				closeHandle.setItem(items.get(index));
			}
	}

	public void		setChangeListener(ChangeListener l) {
		changeListener = l;
	}
	
	public void		setSelectionListener(ItemSelectedListener l) {
	    selectionListener = l;
	}
	
	public void		setRemoveListener(ItemRemovedListener l) {
	    removeListener = l;
	}

	/**
	 * Called by onTouch on every event that reaches item handling, whether or not anything moved.
	 */
	void			notifyChanged() {
		if (changeListener != null)
			changeListener.onChanged(this);
	}
	
	/**
	 * Looks the item up so the listener receives its current index, and does nothing if the item
	 * is no longer in the list.
	 */
	synchronized void		notifySelected(Item item) {
	    if (selectionListener == null)
	        return;
	    int             index = indexOf(item);
	    if (index == -1)
	        return;
	    
	    selectionListener.onItemSelected(this, index);
	}

	public synchronized int indexOf(Item item) {
	    for (int i = 0; i < items.size(); i++)
	        if (items.get(i) == item)
	            return i;
	    return -1;
	}

	/**
	 * Detaches any handle bound to the removed item so that it stops drawing and taking touches.
	 * The listener gets the old index. An index out of range throws; otherwise the result is true.
	 */
	public synchronized boolean removeItemAt(int index) {
		Item			item = items.get(index);
		items.remove(index);
		if (scaleHandle.item == item)
		    scaleHandle.item = null;
		if (rotateHandle.item == item)
            rotateHandle.item = null;
		if (closeHandle.item == item)
            closeHandle.item = null;
		if (removeListener != null)
		    removeListener.onItemRemoved(this, index);
		invalidateSelf();
		return true;
	}

	/**
	 * Matches by identity and returns false when the item is not in the list.
	 */
	public synchronized boolean removeItem(Item item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return removeItemAt(i);
		return false;
	}

	/**
	 * Called from Item.updateInverse; repositions only the handles attached to the changed item
	 * and invalidates only when at least one was.
	 */
	public synchronized void refreshHandles(Item item) {
		boolean		invalidate = false;
		if (scaleHandle.item == item) {
			scaleHandle.updateHandle();
			invalidate = true;
		}
		if (rotateHandle.item == item) {
			rotateHandle.updateHandle();
			invalidate = true;
		}
		if (closeHandle.item == item) {
			closeHandle.updateHandle();
			invalidate = true;
		}
		if (invalidate)
			invalidateSelf();
	}
	
	/**
	 * Every event is fed to the tracker first, even with no items or when not editable, so its
	 * pointer state stays current. A third pointer, or a second pointer with pinch enabled, resets
	 * the tracker and cancels the edit in progress.
	 */
	@Override
	public synchronized boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
			Log.d(TAG, "pointer up in itemdisplay");
		touchTracker.handleEvent(event);
		if (items.size() == 0)
			return false;

		boolean		moved = false;

		if (!editable)
			return false;

		int 	pointerCount = event.getPointerCount();
		
		if (pointerCount >= 3) {
			// cancel previous edit if another pointer comes along
			touchTracker.reset();
		}

		if (pointerCount >= 2 && pinchEnabled) {
			// cancel previous edit if another pointer comes along, and pinch is supported
			touchTracker.reset();
		}

		if ((touchTracker.getActionType() == MotionEvent.ACTION_DOWN)) {
		}

		// The first pointer mapped into content coordinates, reused below for the ACTION_DOWN hit
		// test.
		touchTracker.getMappedPosition(0, touchPoint);

		// Handles get first claim in the order rotate, scale, close; each runs only if the
		// previous one reported nothing.
		if (rotateOnly) {
		    if (rotateEnabled)
		        moved = rotateHandle.handleTouch(touchTracker);
		    else
		        moved = false;
			if (!moved && scaleEnabled)
				moved = scaleHandle.handleTouch(touchTracker);
			if (!moved && closeEnabled)
				moved = closeHandle.handleTouch(touchTracker);
			if (moved) {
				scaleHandle.updateHandle();
				rotateHandle.updateHandle();
				closeHandle.updateHandle();
			}
		}

		// Walks from the end of the list, which is the topmost drawn item, and stops at the first
		// item that reports a move.
		for (int i = items.size() - 1; i >= 0 && !moved; i--) {
			Item			item = items
					.get(i);
			moved = item.handleTouch(touchTracker);

			// A press that lands on an item selects it and claims the event even if its gesture
			// reported no movement.
			if (touchTracker.getActionType() == MotionEvent.ACTION_DOWN)
				if (item.hitTest(touchPoint)) {
					selectItem(i);
					moved = true;
				}
		}

		if (moved) {
			scaleHandle.updateHandle();
			rotateHandle.updateHandle();
			closeHandle.updateHandle();
		}

		notifyChanged();
		invalidateSelf();
		
		// Once all pointers are up the handles are refreshed and false is returned, so the final
		// event of a gesture is not reported as consumed.
		if (touchTracker.isIdle()) {
			scaleHandle.updateHandle();
			rotateHandle.updateHandle();
			closeHandle.updateHandle();
			moved = false;
		}
		return moved;
	}

	Vector2D 	touchPoint = new Vector2D();
	TouchTracker	touchTracker = new TouchTracker();


	/**
	 * Mutates the given rect and returns the same instance.
	 */
	public RectF translateRect(RectF rect, float x, float y) {
		rect.left += x;
		rect.right += x;
		rect.top += y;
		rect.bottom += y;
		return rect;
	}

	/**
	 * Shifts the later items down one slot and puts the chosen one last, so it is drawn on top:
	 * [A,B,C,D] with index 1 becomes [A,C,D,B]. Neither the selection nor the display is
	 * invalidated.
	 */
	public synchronized void bringToFront(int index) {
		Item			front = items.get(index);
		for (int i = index; i < items.size() - 1; i++)
			items.set(i, items.get(i+1));
		items.set(items.size() - 1, front);
	}
	
	/**
	 * Reports translucent regardless of content or background colour.
	 */
	@Override
	public int getOpacity() {
		return (PixelFormat.TRANSLUCENT);
	}

	/**
	 * Stored and applied to each item bitmap in draw; the background keeps its own alpha because
	 * setColor there replaces the paint alpha.
	 */
	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	
	/**
	 * Sits diagonally below-left of the item's bounding box; dragging it moves the item by
	 * translation only, without resizing it.
	 */
	static class ScaleHandle extends HandleBase {
		public Item  item;
		boolean dragging = false;
		RectF	handleRect = new RectF();
		RectF	itemRect = new RectF();
		Vector2D handlePos = new Vector2D();
		Vector2D itemCenter = new Vector2D();
		Vector2D handleCenter = new Vector2D();
		
		public ScaleHandle(ItemDisplay owner, Bitmap bitmap) {
			super(owner, bitmap, null);			
		}
		
		/**
		 * Distance between the centres along x when the handle's box and the item's box touch side
		 * by side; getHalfHeight does the same along y.
		 */
		public float	getHalfWidth(RectF bounds) {
			return bounds.width() * 0.5f + getWidth() * 0.5f;
		}

		public float	getHalfHeight(RectF bounds) {
			return bounds.height() * 0.5f + getHeight() * 0.5f;
		}
		
		/**
		 * Puts the handle's top-left at (box left - handle width, box bottom), so its top-right
		 * corner touches the item's lower-left corner.
		 */
		public void			updateHandle() {
			getBounds(handleRect);
			if (item != null) {
				item.getBounds(itemRect);
				matrix.reset();
				handlePos.set(
						itemRect.left - getWidth(),
						itemRect.bottom);
				matrix.preTranslate(handlePos.x, handlePos.y);
				updateInverse();
			}
		}
		
		public void 	setItem(Item item) {
			this.item = item;
			if (item != null)
				updateHandle();
		}
		
		/**
		 * Marking the handle selected lets Item.handleTouch follow moves after the press. The
		 * handle's own gesture moves the handle, and translateItem then drags the item after it.
		 */
		@Override
		public boolean		handleTouch(TouchTracker tt) {
			if (item == null || !item.selected || bitmap == null)
				return false;
			getBounds(handleRect);
			selected = true;
			boolean		hit = super.handleTouch(tt);
			
			if (tt.isIdle()) {
				updateHandle();
			}
			
			if (hit) {
				translateItem();
				return true;
			}
			return false;
		}

		void	translateItem() {
			item.getBounds(itemRect);
			
			itemCenter.x = itemRect.left + itemRect.width() * 0.5f;
			itemCenter.y = itemRect.top + itemRect.height() * 0.5f;
			handleCenter.x = getWidth() * 0.5f;
			handleCenter.y = getHeight() * 0.5f;
			mapPoint(matrix, handleCenter);
			
			// Places the item centre half an item width plus half a handle width to the right of
			// the handle centre, and half a box height plus half a handle height above it, which
			// restores the corner contact that updateHandle sets up.
			float			dx = getHalfWidth(itemRect) - (itemCenter.x - handleCenter.x);
			float			dy = (handleCenter.y - itemCenter.y) - getHalfHeight(itemRect);

			item.matrix.postTranslate(dx,  dy);
			item.updateInverse();
		}
	}

	/**
	 * Inner, not static, because removal goes through the enclosing display. It sits centred on
	 * the right edge of the item's box, just above its top, and does not use the gesture
	 * coordinator.
	 */
	class CloseHandle extends HandleBase {
		public Item  item;
		boolean dragging = false;
		RectF	handleRect = new RectF();
		RectF	itemRect = new RectF();
		Vector2D handlePos = new Vector2D();
		int		pointerIndex = -1;

		public CloseHandle(ItemDisplay owner, Bitmap bitmap) {
			super(owner, bitmap, null);
		}

		public void 	setItem(Item item) {
			this.item = item;
			
			if (item != null)
				updateHandle();
		}
		
		/**
		 * Half the attached item's bitmap width plus half this handle's scaled width; this throws
		 * if no item is attached.
		 */
		public float 	getRadius() {
			return (item.getWidth() * 0.5f) + (getWidth() * 0.5f);
		}
		
		public void		updateHandle() {
			getBounds(handleRect);
			if (item != null) {
				item.getBounds(itemRect);
				matrix.reset();
				handlePos.set(
					itemRect.right - getWidth()*0.5f,
					itemRect.top - getHeight());
				matrix.preTranslate(handlePos.x, handlePos.y);
				updateInverse();
			}
		}
		
		Vector2D	tmpPoint2 = new Vector2D();

		/**
		 * A press on the handle with exactly one pointer starts a drag. Any event with another
		 * pointer count, a position off the handle or an idle tracker ends it. Releasing while
		 * still dragging removes the item. Returning true during the drag keeps items underneath
		 * from taking the touch.
		 */
		@Override
		public boolean		handleTouch(TouchTracker tt) {
			if (item == null || !item.selected)
				return false;
			getBounds(handleRect);
			
			boolean hit = false;

			if (tt.getCount() == 1) {
				tt.getMappedPosition(0, tmpPoint2);
				hit = hitTest(tmpPoint2);
			} else {
				dragging = false;
			}
			if (!hit)
				dragging = false;

			if (hit) {
				if (tt.getActionType() == MotionEvent.ACTION_DOWN)
					dragging = true;
			}
			if (tt.isIdle()) 
				dragging = false;

			if (dragging) {
				if (tt.getActionType() == MotionEvent.ACTION_UP) {
					// removeItemAt clears this handle's item, so the handle stops reacting until
					// another item is selected.
					ItemDisplay.this.removeItem(item);
				}

				return true;
			}
			
			return false;
		}
	}

	/**
	 * Sits just beyond the midpoint of the item's right edge, turned to follow the item's x axis;
	 * dragging it rotates and scales the item about its centre so that the edge follows the
	 * handle.
	 */
	static class RotateHandle extends HandleBase {
		public Item  item;

		boolean dragging = false;
		RectF	handleRect = new RectF();
		RectF	itemRect = new RectF();
		Vector2D handlePos = new Vector2D();
		Vector2D handleVec = new Vector2D();
		TouchTracker touchTracker2 = new TouchTracker();
		TouchTracker rotateTracker = new TouchTracker();
		int		activePointer = -1;
		Vector2D startPoint = new Vector2D();

		public RotateHandle(ItemDisplay owner, Bitmap bitmap) {
			super(owner, bitmap, null);			
		}
		
		/**
		 * Doubles the distance from the rectangle's centre to the midpoint of its right edge after
		 * transforming both points, giving the on-screen length of its horizontal axis: w = 40
		 * gives 40 under identity and 80 under a 2x scale. computeHandleHeight does the same with
		 * the bottom edge.
		 */
		public float computeHandleWidth(Matrix transform, float w, float h) {
			centerPoint.x = w;
			centerPoint.y = h * 0.5f;
			anchorPoint.x = w * 0.5f;
			anchorPoint.y = h * 0.5f;
			mapPoint(transform, anchorPoint);
			mapPoint(transform, centerPoint);
			centerPoint.subtract(anchorPoint);
			return centerPoint.length() * 2;
		}

		public float computeHandleHeight(Matrix transform, float w, float h) {
			centerPoint.x = w * 0.5f;
			centerPoint.y = h;
			anchorPoint.x = w * 0.5f;
			anchorPoint.y = h * 0.5f;
			mapPoint(transform, anchorPoint);
			mapPoint(transform, centerPoint);
			centerPoint.subtract(anchorPoint);
			return centerPoint.length() * 2;
		}
		
		public void 	setItem(Item item) {
			this.item = item;
			
			if (item != null)
				updateHandle();
		}
		
		public float 	getRadius() {
			return (item.getWidth() * 0.5f) + (getWidth() * 0.5f);
		}
		
		public static double pointAngle(Vector2D p) {		
			return atan2Angle(p.x, p.y);		
		}
		
		/**
		 * Angle of (x,y) from the +x axis, found by acos and given the sign of y, in (-pi, pi]:
		 * (0,-1) gives -pi/2 and (-1,0) gives pi. A zero vector produces NaN.
		 */
		public static double atan2Angle(double x, double y) {
			double		angle = Math.acos(x / Math.sqrt(x * x + y * y));
			if (y < 0) return -angle;
			return angle;
		}
		
		/**
		 * Without a bitmap the matrix is left as it was; with no item it is reset to identity.
		 * Otherwise the handle follows the item's transformed right-edge midpoint.
		 */
		public void		updateHandle() {
			if (bitmap == null)
				return;
			getBounds(handleRect);
			matrix.reset();

			if (item != null) {
				float w = getWidth();
				float h = getHeight();
				// handleVec starts one item width further along the item's x axis, so after both
				// points are mapped their difference points along the item's transformed x axis.
				handlePos.set(item.getWidth(), item.getHeight() * 0.5f);
				handleVec.set(item.getWidth() * 2, item.getHeight() * 0.5f);
				mapPoint(item.matrix, handlePos);
				mapPoint(item.matrix, handleVec);
				handleVec.subtract(handlePos);				
				double a = pointAngle(handleVec);		
				// The composed matrix centres the handle bitmap half a handle width beyond the
				// edge midpoint along that axis and turns it by the same angle, so its inner edge
				// touches the item.
				matrix.preTranslate(handlePos.x + (float)Math.cos(a) * w / 2, 
						handlePos.y + (float)Math.sin(a) * w / 2);
				matrix.preRotate((float) (a * 180 / Math.PI));
				matrix.preTranslate(-w / 2, -h / 2);
				updateInverse();
			}
		}
		
		/**
		 * Same flow as ScaleHandle, except that a move rotates and rescales the item instead of
		 * translating it.
		 */
		@Override
		public boolean		handleTouch(TouchTracker tt) {
			if (item == null || !item.selected) 
				return false;
			
			getBounds(handleRect);
			selected = true;
			boolean		hit = super.handleTouch(tt);

			if (tt.isIdle()) {
			    updateHandle();
			}

			if (hit) {
				updateItemTransform();
				return true;
			}
			
			return false;
		}

		Matrix		rotateMatrix = new Matrix();
		Vector2D	centerPoint = new Vector2D();
		Vector2D	anchorPoint = new Vector2D();
		Vector2D	itemCenter = new Vector2D();
		Vector2D	handleCenter = new Vector2D();
		
		/**
		 * Pivots on the item's transformed centre. The centre-to-handle distance minus half the
		 * handle's transformed width becomes the new half-width, and it is divided by half the
		 * item's bitmap width to get the scale. For a 200 px item with a 40 px unrotated handle
		 * whose centre is 170 to the right, length is 150, ro is 100, scale is 1.5 and the angle
		 * is 0.
		 */
		void		updateItemTransform() {
			if (item == null || bitmap == null)
				return;
			float		ax, ay;
			
			item.getBounds(itemRect);
			itemCenter.x = item.getWidth() * 0.5f;
			itemCenter.y = item.getHeight() * 0.5f;
			mapPoint(item.matrix, itemCenter);

			ax = itemCenter.x;
			ay = itemCenter.y;

			getBounds(handleRect);
			handleCenter.x = getWidth() * 0.5f;
			handleCenter.y = getHeight() * 0.5f;
			mapPoint(matrix, handleCenter);
			
			float			dx = handleCenter.x - ax;
			float			dy = handleCenter.y - ay;
			
			float 		w = computeHandleWidth(matrix, getWidth(), getHeight());
			// getRadius minus half this handle's width leaves half the item's bitmap width.
			float 		ro = getRadius() - getWidth() * 0.5f;
			
			float length = (float) Math.sqrt(dx * dx + dy * dy) - w * 0.5f; 

			float scale = length / ro;
			float angle = (float) (atan2Angle(dx, dy) * 180 / Math.PI);
			
			// The rebuilt matrix keeps only the centre position: any earlier non-uniform scale is
			// replaced by the uniform scale and the angle just computed.
			item.matrix.reset();
			item.matrix.preTranslate(ax, ay);
			item.matrix.preScale(scale, scale);
			item.matrix.preRotate(angle);
			item.matrix.preTranslate(-item.getWidth() * 0.5f, -item.getHeight() * 0.5f);
			item.updateInverse();
		}
	}

	
	/**
	 * Invalidates only on change, since this flag decides whether handles are drawn and whether
	 * touches are handled.
	 */
	public void		setEditable(boolean yes) {
		if (editable == yes)
			return;
		editable = yes;
		invalidateSelf();
	}
	
	public boolean	isEditable() {
		return editable;
	}
	
	/**
	 * m is content-to-view; its inverse is given to the tracker so that mapped touch positions
	 * arrive in content coordinates.
	 */
	public synchronized void setTransform(Matrix m) {
		this.matrix.set(m);
		m.invert(inverseMatrix);
		touchTracker.setTransform(inverseMatrix);
		
		// The inverse's x scale is content units per view unit: a transform that zooms content 2x
		// gives 0.5, which halves the handles' size and sets tapRadius to 0.4 times getDotsPerCm
		// times 0.5.
		float		viewZoom = MatrixUtils.getScaleX(inverseMatrix);
		tapRadius = DeviceInfo.getDotsPerCm() * 0.4 * viewZoom;
		
		scaleHandle.setScale(viewZoom);
		rotateHandle.setScale(viewZoom);
		closeHandle.setScale(viewZoom);
	
		for (Item i : items)
			i.updateInverse();
	}
	
	public void		setViewSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}
	
	/**
	 * Removes from the end, so the remove listener fires once per item, each time with the index
	 * of the current last item.
	 */
	public synchronized void clear()  {
		while (items.size() > 0)
			removeItemAt(items.size() - 1);
		scaleHandle.setItem(null);
		rotateHandle.setItem(null);
		closeHandle.setItem(null);
		invalidateSelf();
	}

	/**
	 * factor is absolute: each item's scale is set to it rather than multiplied, while the centre
	 * of its bounding box (the transformed bitmap centre) and its rotation are kept.
	 */
	public synchronized void scaleItems(float factor) {
		RectF	bounds = new RectF();
		for (Item item: items) {
			item.getBounds(bounds);
			float		cx = bounds.left + bounds.width()/2;
			float		cy = bounds.top + bounds.height()/2;
			float		rot = MatrixUtils.getRotation(item.matrix, true);
			
			item.matrix.reset();
			item.matrix.preTranslate(cx, cy);
			item.matrix.preScale(factor, factor);
			item.matrix.preRotate(rot);
			item.matrix.preTranslate(-item.getWidth()/2, -item.getHeight()/2);
			item.updateInverse();
		}
	}

	/**
	 * Keeps the rotation and the x scale and moves the item's center to newCenter. The inverse
	 * matrix and handles are refreshed afterwards.
	 */
	public synchronized void positionItem(int index, Vector2D newCenter) {
		Item			item = items.get(index);
		float			rot = MatrixUtils.getRotation(item.matrix, true);
		float			scale = MatrixUtils.getScaleX(item.matrix);
		
		item.matrix.reset();
		item.matrix.preTranslate(newCenter.x, newCenter.y);
		item.matrix.preScale(scale, scale);
		item.matrix.preRotate(rot);
		item.matrix.preTranslate(-item.getWidth()/2, -item.getHeight()/2);
		item.updateInverse();
	}
	
	/**
	 * Returns a new vector, or null for an index at or past the end; a negative index throws.
	 */
	public synchronized Vector2D	getItemCenter(int index) {
		if (index >= items.size())
			return null;
		
		Item			item = items.get(index);		
		Vector2D		center = new Vector2D();
		item.getCenterInto(center);
		return center;
	}
	
	/**
	 * Same result as indexOf, but without taking the display's lock.
	 */
	public int findIndex(Item item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}
	
	/**
	 * Throws a RuntimeException when the item is not in the list.
	 */
	public void sendToBack(Item item) {
		int			index = findIndex(item);
		if (index < 0)
			throw new RuntimeException("no such item");
		sendToBackAt(index);
	}

	/**
	 * Moves the item to index 0 so it is drawn first, shifting the items before it up by one:
	 * [A,B,C] with index 2 becomes [C,A,B]. Nothing is invalidated.
	 */
	public synchronized void sendToBackAt(int index) {
		Item			item = items.get(index);
		items.remove(index);
		items.add(0, item);
	}

	/**
	 * selectItem leaves at most one list item selected, so this returns that item's index, or -1
	 * when none is selected.
	 */
	public synchronized int findSelected() {
		int			count = items.size();
		for (int i = 0; i < count; i++)
			if (items.get(i).selected)
				return i;
		return -1;
	}
}
