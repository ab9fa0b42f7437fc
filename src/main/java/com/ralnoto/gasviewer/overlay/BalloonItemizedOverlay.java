package com.ralnoto.gasviewer.overlay;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralnoto.gasviewer.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * ItemizedOverlay with support for balloon-style feedback on the map.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/**
	 * Map this overlay belongs to; the balloon view is added to it as a child.
	 */
	private MapView mMapView;
	private BalloonOverlayView<Item> mBalloonView;
	private View mClickRegion;
	private int mViewOffset;
	final MapController mMc;
	private Item mCurrentFocusedItem;
	private boolean mSnapToCenter = true;

	/**
	 * Create a new BalloonItemizedOverlay
	 * 
	 * @param defaultMarker
	 *            - A bounded Drawable to be drawn as the marker for each item
	 *            in the overlay.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
		mViewOffset = 0;
		mMc = mapView.getController();
	}

	/**
	 * Bottom offset of the balloon in pixels. 0 by default.
	 * Override it for custom setting.
	 */
	public int getBalloonBottomOffset() {
		return mViewOffset;
	}
	
	protected void onBalloonOpen(int index) {
	}

	/**
	 * Final, so subclasses react to taps only through onBalloonOpen and animateTo.
	 */
	@Override
	protected final boolean onTap(int index) {
		// Set before the balloon is built, because createAndDisplayBalloonOverlay reads the
		// focused item.
		mCurrentFocusedItem = createItem(index);
		setLastFocusedIndex(index);
		onBalloonOpen(index);
		createAndDisplayBalloonOverlay();
		if (mSnapToCenter) {
			animateTo(index, mCurrentFocusedItem.getPoint());
		}
		// Returning true consumes the tap, so the map does not handle it too.
		return true;
	}

	/**
	 * Hook so subclasses can centre somewhere other than the item's point.
	 */
	protected void animateTo(int index, GeoPoint center) {
		mMc.animateTo(center);
	}

	/**
	 * Creates the balloon view. Override to create a sub-classed view that can
	 * populate additional sub-views.
	 */
	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		// Built on the application context, so the balloon does not hold the activity that owns
		// the map.
		return new BalloonOverlayView<Item>(getMapView().getContext().getApplicationContext(), getBalloonBottomOffset());
	}

	/**
	 * Expose map view to subclasses. Can be used to calculate offset of
	 * newly-created balloons.
	 * 
	 * @return the MapView this overlay is bound to
	 */
	protected MapView getMapView() {
		return mMapView;
	}

	/**
	 * Hide the balloon currently being shown.
	 */
	public void hideBalloon() {
		// The view is only hidden, never removed, so the next tap can reuse it.
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
		mCurrentFocusedItem = null;
	}

	/**
	 * Hide all balloons of other BalloonItemizedOverlay instances besides the
	 * current one.
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlay && overlay != this) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}

	/***
	 * Hides the balloon when it is touched.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideBalloon();
				// Consumes the touch so it never reaches the map underneath.
				return true;
			}
		};
	}

	/**
	 * Creates the balloon view if needed and displays it at the focused item.
	 */
	private boolean createAndDisplayBalloonOverlay() {
		boolean isRecycled;
		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			// Only the inner layout takes touches; touching it hides the balloon.
			mClickRegion = mBalloonView.findViewById(R.id.balloon_inner_layout);
			mClickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		} else {
			isRecycled = true;
		}

		// Kept hidden while its data and position change, then shown again below.
		mBalloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mMapView.getOverlays();
		// With a single overlay, no other balloon can exist.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		if (mCurrentFocusedItem != null)
			mBalloonView.setData(mCurrentFocusedItem);

		GeoPoint point = mCurrentFocusedItem.getPoint();
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP anchors the balloon's bottom centre to the geo point, so it moves with the map
		// when panned or zoomed.
		params.mode = MapView.LayoutParams.MODE_MAP;

		mBalloonView.setVisibility(View.VISIBLE);

		// A reused view already has the map as its parent, so only its position changes; adding it
		// a second time would throw.
		if (isRecycled) {
			mBalloonView.setLayoutParams(params);
		} else {
			mMapView.addView(mBalloonView, params);
		}

		return isRecycled;
	}
}
