/*
 * Two threads share the two maps. The main thread adds pending requests and draws; the loader
 * thread reads the pending requests, fetches missing bitmaps, stores new holders in the cache and
 * posts back. One round runs as follows: loadPhoto marks a view pending, requestLoading queues one
 * MESSAGE_REQUEST_LOADING, and handleMessage wakes the loader. The loader then posts
 * MESSAGE_PHOTOS_LOADED, and processLoadedPhotos draws what is ready and starts another round
 * while any requests remain. Bitmaps sit behind soft references, so memory pressure can clear them
 * and a later bind reloads them.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人头像的异步加载器（单例）。
 * loadPhoto 先显示缓存中的头像或默认图，未缓存的头像由后台线程通过 IContactIMAccessor.loadContactPhoto
 * 读出，读完后回到主线程设置到仍在等待该联系人的 ImageView 上。列表滚动时可 pause，停下后 resume；
 * 通讯录变化时 clear 清空缓存。使用前须调用 init，且 IContactIMAccessor 已经初始化。
 */
public class ContactPhotoLoader implements Handler.Callback {

	/* 主线程消息：开始加载 / 一批头像已读完 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	private static ContactPhotoLoader sInstance;

	/**
	 * 联系人ID -> 头像。loaded 为 true 且 bitmap 为 null 表示该联系人没有头像。
	 */
	private final ConcurrentHashMap<Long, PhotoHolder> mPhotoCache = new ConcurrentHashMap<Long, PhotoHolder>();

	/**
	 * 每个 ImageView 正在等待的头像；同一个 ImageView 再次请求时替换旧的请求。
	 */
	private final ConcurrentHashMap<ImageView, Request> mPendingRequests = new ConcurrentHashMap<ImageView, Request>();

	private final Handler mMainHandler;

	private LoaderThread mLoaderThread;

	/**
	 * Main-thread flag that merges several requestLoading calls into one queued message until that
	 * message is handled.
	 */
	private boolean mLoadingRequested;

	/**
	 * While set, no new loads start and finished loads are not drawn; resume restarts both.
	 */
	private boolean mPaused;

	private static class PhotoHolder {
		/**
		 * Holder fields are volatile because both the main thread and the loader thread read and
		 * write them.
		 */
		volatile boolean loaded;
		volatile SoftReference<Bitmap> bitmapRef;
	}

	private static class Request {
		final long contactId;
		final int defaultResId;

		Request(long contactId, int defaultResId) {
			this.contactId = contactId;
			this.defaultResId = defaultResId;
		}
	}

	private ContactPhotoLoader(Context context) {
		// Bound to the main looper, so handleMessage and processLoadedPhotos run on the main
		// thread, whatever thread calls init.
		mMainHandler = new Handler(context.getMainLooper(), this);
	}

	public static synchronized void init(Context context) {
		// Only the first init creates the loader and later contexts are ignored; getInstance
		// returns null until init runs.
		if (sInstance == null) {
			sInstance = new ContactPhotoLoader(context);
		}
	}

	public static synchronized ContactPhotoLoader getInstance() {
		return sInstance;
	}

	/**
	 * 加载联系人头像，没有头像时显示默认头像 default_contact_head_icon。
	 */
	public void loadPhoto(ImageView view, long contactId) {
		loadPhoto(view, contactId, R.drawable.default_contact_head_icon);
	}

	/**
	 * @param contactId 联系人ID，0 表示不是通讯录联系人，直接显示 defaultResId
	 * @param defaultResId 加载前和没有头像时显示的图片
	 */
	public void loadPhoto(ImageView view, long contactId, int defaultResId) {
		// Dropping the pending entry stops a recycled view from later receiving a photo for the
		// contact it showed before.
		if (contactId == 0) {
			view.setImageResource(defaultResId);
			mPendingRequests.remove(view);
			return;
		}
		Request request = new Request(contactId, defaultResId);
		if (loadCachedPhoto(view, request)) {
			mPendingRequests.remove(view);
		} else {
			// put replaces any older request for this view, so only the latest contact is drawn
			// into it.
			mPendingRequests.put(view, request);
			if (!mPaused) {
				requestLoading();
			}
		}
	}

	/**
	 * 暂停加载，例如列表快速滚动时
	 */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * 清空缓存的头像和等待中的请求，之后的 loadPhoto 重新读取
	 */
	public void clear() {
		mPendingRequests.clear();
		mPhotoCache.clear();
	}

	/**
	 * 缓存中已有结果时设置到 view 上并返回 true；否则先显示默认图，返回 false。
	 */
	private boolean loadCachedPhoto(ImageView view, Request request) {
		PhotoHolder holder = mPhotoCache.get(request.contactId);
		if (holder == null) {
			holder = new PhotoHolder();
			// putIfAbsent keeps one holder per contact when two callers race; this empty holder,
			// with loaded false, is what the loader thread looks for.
			PhotoHolder old = mPhotoCache.putIfAbsent(request.contactId, holder);
			if (old != null) {
				holder = old;
			}
		}
		if (holder.loaded) {
			SoftReference<Bitmap> ref = holder.bitmapRef;
			// Loaded with no reference means the contact has no photo: the default image is final
			// and the request is done.
			if (ref == null) {
				view.setImageResource(request.defaultResId);
				return true;
			}
			Bitmap bitmap = ref.get();
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				return true;
			}
			// 头像已被回收，重新读取
			holder.loaded = false;
		}
		// Either not loaded yet or the bitmap was reclaimed, so the default shows now and the
		// request stays pending.
		view.setImageResource(request.defaultResId);
		return false;
	}

	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			// Cleared first so any request made after this point queues a new message.
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			return true;
		case MESSAGE_PHOTOS_LOADED:
			// While paused, finished photos wait in the cache; resume queues a new round, and the
			// loader's next pass posts this message again to draw them.
			if (!mPaused) {
				processLoadedPhotos();
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * 把读完的头像设置到等待的 ImageView 上；仍未读到的再请求一次。
	 */
	private void processLoadedPhotos() {
		Iterator<Map.Entry<ImageView, Request>> iterator = mPendingRequests.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ImageView, Request> entry = iterator.next();
			if (loadCachedPhoto(entry.getKey(), entry.getValue())) {
				iterator.remove();
			}
		}
		// Views still waiting, for example because their bitmap was reclaimed, go through the
		// loader again.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * 后台读取头像的线程
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private Handler mLoaderHandler;

		LoaderThread() {
			super("ContactPhotoLoader");
		}

		void requestLoading() {
			// Created on first use; getLooper waits until the started thread has a looper.
			if (mLoaderHandler == null) {
				mLoaderHandler = new Handler(getLooper(), this);
			}
			mLoaderHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Each contact id is collected once, so three views waiting on contact 7 give one load
			// of 7; contacts already loaded are skipped.
			ArrayList<Long> contactIds = new ArrayList<Long>();
			for (Request request : mPendingRequests.values()) {
				PhotoHolder holder = mPhotoCache.get(request.contactId);
				if (holder != null && !holder.loaded && !contactIds.contains(request.contactId)) {
					contactIds.add(request.contactId);
				}
			}
			for (Long contactId : contactIds) {
				Bitmap bitmap = null;
				try {
					// A failed read is logged and treated as no photo, so the contact shows the
					// default until clear empties the cache.
					bitmap = IContactIMAccessor.getInstance().loadContactPhoto(contactId);
				} catch (Exception e) {
					LogCat.getInstance().log(e);
				}
				// A new holder replaces the old one instead of changing it, so the map publishes
				// both fields together.
				PhotoHolder holder = new PhotoHolder();
				holder.bitmapRef = bitmap == null ? null : new SoftReference<Bitmap>(bitmap);
				holder.loaded = true;
				mPhotoCache.put(contactId, holder);
			}
			// Posted even when nothing was loaded, so the main thread always re-checks the waiting
			// views.
			mMainHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}
	}
}
