/*
 * reset fills the points with the view's four local corners. It then maps them in place into
 * rootView's coordinates, which requires rootView to be an ancestor.
 */
package com.selverel.libs.widget.transform;

import android.view.View;

public class ViewPointListHolder extends PointListHolder {
	View view;
	View rootView;

	public ViewPointListHolder(View view, View rootView) {
		this.view = view;
		this.rootView = rootView;
	}
	
	public View getView() {
		return view;
	}

	@Override
	public void reset() {
		setPoints(ViewTransforms.cornersOf(view));
		ViewTransforms.transformCorners(view, rootView, getPoints());
	}
}
