/*
 * Groups the package's callback and capability contracts as nested interfaces, plus one abstract
 * adapter binder, so a caller implements a small contract and receives results through it. Several
 * pair a success method with a failure method (cache, image path, JSON key, file bytes), so the
 * implementer must handle both outcomes. Others expose a boolean state through a getter and setter
 * (favoritable, wishable, savedInLists). The outer class holds no state.
 */
package com.ixralor.goods;

import android.location.Location;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

public class interfaces
{
	public interface callback
	{
		/**
		 * Takes an untyped Object, so an implementer must cast it to whatever the caller passes.
		 */
		void call(Object o);
	}

	public interface interfaceCacheListener
	{
		void onCacheOk(String uri);
		void onCacheFailed();
	}

	public interface interfaceImageGetter
	{
		void onImagePathReceived(String path, int pos);
		void onImageError(String uri, int pos);
	}

	public interface interfaceInitBeaconMgr
	{
		void onInitBeaconMgr();
	}

	public interface interfaceJSONListener
	{
		/**
		 * The found and not-found callbacks carry the same pak and data arguments, and only the
		 * found case adds the located value o.
		 */
		void onJSONKeyFound(controller.pakkage pak, String key, Object o, Object data);
		void onJSONKeyNotFound(controller.pakkage pak, String key, Object data);
	}

	public interface interfaceOnPakFormed
	{
		void onPakFormed(controller.pakkage pak);
	}

	public interface interfaceNotificationChanged
	{
		void onNotificationSettingChanged(protocol.notificationTarget target, protocol.notificationSettingType type);
	}
	
	public interface interfaceResumeStop
	{
		void onRes(Object o);
		void onStp(Object o);
	}

	public interface interfaceFileConsumer
	{
		void onFileNotFound(String path);
		void onFileBytesGot(byte[] fileBytes, String mime);
		
	}
	public interface savedInLists
	{
		void setSavedInLists(boolean status);
		boolean isSavedInLists();
	}

	public interface socialViewCallBack
	{
		void updateSocialView(protocol.key sk, String id);
	}

	public interface locationListener
	{
		void onLocation(Location loc);
	}
	public interface favoritable
	{
		boolean isFav();
		void setFav(boolean fav);
	}
	
	public interface wishable
	{
		boolean isWished();
		void setWished(boolean wished);
	}
	
	public interface interfaceUpdater
	{
		void updateData(Object o);
	}
	
	/**
	 * Nested interfaces are implicitly static, so the explicit static here changes nothing
	 * compared with the interfaces above.
	 */
	public static interface onCheckedListener
	{
		void onChecked(checkBoxListItem clbi, boolean checked);
	}
	
	public static interface onRateClickedListener
	{
		void onRateClicked(String rate, int pos);
	}
	/**
	 * The type parameter lets each implementer fix the type of scan result it receives, with no
	 * cast.
	 */
	public static interface  onBarcodeScanListener<T>
	{
		void onBarcodeScanned(T barcodePak);
	}
	public static interface syncUpdate
	{
		void updateGuiOnSync();
	}
	
	/**
	 * setImageViewValue is package-private, so a concrete subclass must live in com.ixralor.goods.
	 * It must also implement setViewValue from SimpleAdapter.ViewBinder.
	 */
	public static abstract class viewBinderDelayedImageBinding implements SimpleAdapter.ViewBinder
	{
		abstract void setImageViewValue(ImageView iv, Object value);
	}
}
