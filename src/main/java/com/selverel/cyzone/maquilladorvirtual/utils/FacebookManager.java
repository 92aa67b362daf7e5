/*
 * Holds the shared state and callback types for a Facebook login and action flow. It includes
 * three permission constants, the pending and completed action, and two activity request codes.
 * Each instance has a handler on the main looper, lists of pending and retry tasks and of action
 * listeners, and a lock.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import android.os.Handler;
import android.os.Looper;

import com.selverel.libs.RequestCodes;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class FacebookManager
{
	static final Permission EMAIL_PERMISSION = new Permission("email");
	static final Permission PHOTOS_PERMISSION = new Permission("user_photos");
	static final Permission PUBLISH_PERMISSION = new Permission("publish_actions");
	static FacebookAction pendingAction;
	static FacebookAction completedAction;
	static final String TAG = FacebookManager.class.getSimpleName();
	/**
	 * Both codes come from RequestCodes, keyed by this class with indexes 1 and 2.
	 */
	public static int REQUEST_CODE_LOGIN = RequestCodes.getCode(FacebookManager.class, Integer.valueOf(1));
	public static int REQUEST_CODE_PUBLISH = RequestCodes.getCode(FacebookManager.class, Integer.valueOf(2));

	static FacebookManager instance;

	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread whichever
	 * thread created the manager.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>(), retryTasks = new ArrayList<Runnable>();
	ArrayList<ActionCallback> listeners = new ArrayList<ActionCallback>();
	ReentrantLock lock = new ReentrantLock();

	public interface PermissionCallback
	{
		void onComplete(FacebookManager manager, boolean success, String message);
	}

	public interface SessionCallback
	{
		void onComplete(FacebookManager manager, boolean success, String message);
	}

	/**
	 * Receives the finished action with a success or failure result.
	 */
	public interface ActionCallback
	{
		void onActionResult(FacebookAction action, LoginResult result);
	}

	public enum LoginResult
	{
		failed, success
	}

	public enum FacebookAction
	{
		login, getPicture, getPermissions, uploadPicture, getAllUserPhotos
	}
}
