package com.selverel.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WidgetManager
{
	/**
	 * Can be applied to all views regardless of type.
	 *
	 * Only adds a WidgetTag if one does not exist.
	 *
	 * Tags the view with an object.
	 *
	 * @see #findChildById(View, int)
	 * @param view
	 */
	public static void attachWidget(View view)
	{
		// Only the first attach creates a tag, so a view keeps its instanceId when attached again.
		if(getWidgetTag(view) == null)
		{
			WidgetTag tag = new WidgetTag();
			view.setTag(R.id.widgetManager_widget, tag);
		}
	}

	public static View inflateLayout(int layoutResId, ViewGroup parent){
		LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(layoutResId, parent);
	}

	public static WidgetTag getWidgetTag(View view)
	{
		return (WidgetTag)view.getTag(R.id.widgetManager_widget);
	}

	public static boolean isWidgetEnabled(View view)
	{
		WidgetTag tag = getWidgetTag(view);

		// Views without a tag count as not enabled widgets.
		return tag == null ? false : tag.enabled;
	}

	public static View getContentView(Activity activity)
	{
		return activity.findViewById(android.R.id.content);
	}

	/**
	 * Find the view with the specified view id in the activity's content view.
	 *
	 * @see #findChildById(View, int)
	 * @param activity
	 * @param id
	 * @return the View with the given id or null
	 */
	public static View findContentChild(Activity activity, final int id)
	{
		return findChildById(activity.findViewById(android.R.id.content), id);
	}

	/**
	 * Find the descendant view with the specified view id and returns it.
	 *
	 * Child views with an enabled WidgetTag are matched by id but not
	 * searched further; other ViewGroups are searched recursively.
	 *
	 * @see #attachWidget(View)
	 * @param parentView
	 * @param id
	 * @result the View with the given id or null
	 */
	public static View findChildById(View parentView, final int id)
	{
		// The starting view matches its own id only if it is not an enabled widget; its children
		// are still searched either way.
		if(!isWidgetEnabled(parentView) && parentView.getId() == id)
			return parentView;
		else if(parentView instanceof ViewGroup)
		{
			ViewGroup parentGroup = (ViewGroup)parentView;
			int childCount = parentGroup.getChildCount();
			for(int i = 0; i < childCount; ++i)
			{
				View child = parentGroup.getChildAt(i);

				// Enabled widgets are leaves here: their own id is compared but their children are
				// never visited.
				if(isWidgetEnabled(child))
				{
					if(child.getId() == id)
						return child;
				}
				else
				{
					View result = findChildById(child, id);
					if(result != null)
						return result;
				}
			}
		}

		return null;
	}

	public static boolean allMatch(View parentView, ViewPredicate predicate)
	{
		// The predicate is applied to the root before anything else, so a failing root returns
		// false without visiting children.
		if(!predicate.accept(parentView))
			return false;
		else if(parentView instanceof ViewGroup)
		{
			ViewGroup parentGroup = (ViewGroup)parentView;
			int childCount = parentGroup.getChildCount();
			for(int i = 0; i < childCount; ++i)
			{
				View child = parentGroup.getChildAt(i);

				if(isWidgetEnabled(child))
				{
					if(!predicate.accept(child))
						return false;
				}
				else
				{
					if(!allMatch(child, predicate))
						return false;
				}
			}

			return true;
		}
		else
			return true;
	}

	public static boolean toggleVisibility(View view)
	{
		if(view.getVisibility() == View.VISIBLE)
		{
			view.setVisibility(View.GONE);
			return false;
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			return true;
		}
	}

	public static interface ViewPredicate
	{
		boolean accept(View view);
	}

	public static class WidgetTag
	{
		static int idCounter = 1;
		static Object lock = new Object();

		static int nextId()
		{
			synchronized(lock)
			{
				// Ids start at 1 and increase by one per tag; the lock keeps concurrent creation
				// from giving out the same id.
				return idCounter++;
			}
		}

		boolean enabled;
		int instanceId;

		public WidgetTag()
		{
			enabled = true;
			instanceId = nextId();
		}

	}

	public static interface LayoutListener
	{
		void onLayoutChanged(View view, int left, int top, int right, int bottom);
	}
}
