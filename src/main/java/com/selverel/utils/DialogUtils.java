/*
 * Builds and shows AlertDialogs and Toasts from CharSequence text or string resources. Each method
 * that builds a dialog or Toast first calls ThreadUtils.assertOnUiThread. The dialog helpers
 * return the AlertDialog that builder.show() gives, so callers can dismiss it later. The "Ok" and
 * cancel buttons get a null listener, so they only close the dialog. Toasts use the AppKeys
 * context rather than a caller's.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.libs.bitmap.ThreadUtils;

public class DialogUtils {

	/**
	 * Shows a message dialog with an "Ok" button
	 * @param context the Context
	 * @param messageRes the message part of the dialog
	 * @return the shown dialog
	 */
	public static AlertDialog showMessageDialog(Context context, CharSequence messageRes) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageRes);
		builder.setPositiveButton("Ok", null);
		return builder.show();
	}
	
	public static AlertDialog showTitledMessageDialog(Context context, CharSequence title, CharSequence messageRes) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(messageRes);
		builder.setPositiveButton("Ok", null);
		return builder.show();
	}
	
	public static AlertDialog showTitledResDialog(Context context, int titleRes, int messageRes) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setPositiveButton("Ok", null);
		return builder.show();
	}
	
	/**
	 * A null cancelRes leaves only the confirm button. The ok listener runs only for the positive
	 * button.
	 */
	public static AlertDialog showConfirmDialog(Context context, CharSequence messageRes, CharSequence okRes, CharSequence cancelRes, DialogInterface.OnClickListener ok) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageRes);
		builder.setPositiveButton(okRes, ok);
		if( cancelRes != null )
			builder.setNegativeButton(cancelRes, null);
		return builder.show();
	}
		
	/**
	 * In this resource variant, 0 means "no cancel button", because 0 is never a valid resource
	 * ID.
	 */
	public static AlertDialog showConfirmResDialog(Context context, int messageRes, int okRes, int cancelRes, DialogInterface.OnClickListener ok) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageRes);
		builder.setPositiveButton(okRes, ok);
		if( cancelRes != 0 )
			builder.setNegativeButton(cancelRes, null);
		return builder.show();
	}
	
	public static AlertDialog showTitledConfirmResDialog(Context context, int titleRes, int messageRes, int okRes, int cancelRes, DialogInterface.OnClickListener ok) {
		ThreadUtils.assertOnUiThread();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setPositiveButton(okRes, ok);
		if( cancelRes != 0 )
			builder.setNegativeButton(cancelRes, null);
		return builder.show();
	}

	/**
	 * Messages longer than 30 characters get LENGTH_LONG, so a 31-character message stays on
	 * screen longer than a 30-character one.
	 */
	public static void showToast(CharSequence message) {
		ThreadUtils.assertOnUiThread();
		showToastWithLength(message, message.length() > 30);
	}
	
	/**
	 * This method doesn't assert the thread itself; showToast does it after the string is looked
	 * up.
	 */
	public static void showToastRes(int messageRes) {
		showToast(AppKeys.getContext().getString(messageRes));
	}
	
	public static void showToastWithLength(CharSequence message, boolean isLong) {
		ThreadUtils.assertOnUiThread();
		int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(AppKeys.getContext(), message, duration).show();
	}
	
	/**
	 * Confirming finishes the passed activity. The negative button only closes the dialog.
	 */
	public static void showExitDialog(final Activity activity) {
		ThreadUtils.assertOnUiThread();
		DialogUtils.showConfirmResDialog(activity, R.string.dialog_exit_app_message, R.string.dialog_exit_app_yes, R.string.dialog_exit_app_no, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			}
		);
	}
}
