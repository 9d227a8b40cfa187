/*
 * Exposes a set of device-management operations (device and network status, display and volume
 * control, screenshots and screen recording, updates, time zone, Wi-Fi and cache) as a Binder IPC
 * interface. On the serving side, Stub.onTransact checks the interface token, reads each call's
 * arguments from the incoming Parcel in a fixed order, calls the local implementation and writes a
 * status header followed by the result. On the calling side, Proxy writes the token and the
 * arguments in that same order, runs a blocking transact, rethrows any remote exception and reads
 * the result back. Both sides must agree on the descriptor string, the transaction codes and the
 * argument order, or calls fail the token check, reach the wrong method or read misaligned data.
 * _Parcel frames each nullable Parcelable with an int presence flag, and Default answers every
 * call with null or false.
 */
package com.amazon.ads.ema.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.CacheClearOptions;
import com.amazon.ads.ema.api.model.CacheClearResult;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenRecordChunk;
import com.amazon.ads.ema.api.model.ScreenRecordConfig;
import com.amazon.ads.ema.api.model.ScreenRecordStatus;
import com.amazon.ads.ema.api.model.ScreenshotChunk;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.TimezoneListResult;
import com.amazon.ads.ema.api.model.UpdateStatus;
import com.amazon.ads.ema.api.model.WifiConfig;

/**
 * Any implementation can be used directly in the same process or exposed through Stub. The methods
 * declared with RemoteException are the ones whose Proxy versions let that checked exception reach
 * the caller as declared; the rest still let it escape, but undeclared.
 */
public interface IDeviceManagement extends IInterface {
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends Binder implements IDeviceManagement {
    /**
     * Transaction codes, one per interface method, numbered 1 through 33 with no gaps and no
     * repeats. A Proxy method sends a code and onTransact switches on the same constant, so
     * changing a value on only one side sends calls to the wrong method or to the default branch.
     * All of them lie in the FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION range, so every call
     * gets the token check.
     */
    static final int TRANSACTION_adjustVolume = 11;

    static final int TRANSACTION_captureScreen = 14;

    static final int TRANSACTION_captureScreenScaled = 24;

    static final int TRANSACTION_checkCmsUpdate = 20;

    static final int TRANSACTION_checkOsUpdate = 21;

    static final int TRANSACTION_clearCache = 16;

    static final int TRANSACTION_clearScreenRecord = 29;

    static final int TRANSACTION_clearScreenshot = 33;

    static final int TRANSACTION_configureWifi = 15;

    static final int TRANSACTION_factoryResetDevice = 7;

    static final int TRANSACTION_getApiVersion = 17;

    static final int TRANSACTION_getDeviceInfo = 1;

    static final int TRANSACTION_getHdmiStatus = 4;

    static final int TRANSACTION_getNetworkStatus = 3;

    static final int TRANSACTION_getScreenRecordChunk = 28;

    static final int TRANSACTION_getScreenRecordStatus = 27;

    static final int TRANSACTION_getScreenRotation = 22;

    static final int TRANSACTION_getScreenshotChunk = 32;

    static final int TRANSACTION_getSystemResources = 2;

    static final int TRANSACTION_getTimezoneList = 30;

    static final int TRANSACTION_getUpdateStatus = 19;

    static final int TRANSACTION_isFeatureSupported = 18;

    static final int TRANSACTION_rebootDevice = 6;

    static final int TRANSACTION_refreshHdmiStatus = 5;

    static final int TRANSACTION_restartCms = 25;

    static final int TRANSACTION_setDisplayPower = 10;

    static final int TRANSACTION_setScreenRotation = 23;

    static final int TRANSACTION_setTimezone = 31;

    static final int TRANSACTION_setVolumeLevel = 13;

    static final int TRANSACTION_startScreenRecord = 26;

    static final int TRANSACTION_toggleDisplayPower = 9;

    static final int TRANSACTION_toggleMute = 12;

    static final int TRANSACTION_wakeScreen = 8;

    /**
     * Construct the stub and attach it to the interface.
     */
    public Stub() {
      // Registers this object under the descriptor, so queryLocalInterface on this binder returns
      // it and asInterface in the same process skips the Proxy and all parceling. The literal must
      // stay identical to DESCRIPTOR, because Proxy writes DESCRIPTOR as the token and onTransact
      // enforces this literal.
      this.attachInterface(this, "com.amazon.ads.ema.api.IDeviceManagement");
    }

    /**
     * Cast an IBinder object into an IDeviceManagement interface,
     * generating a proxy if needed.
     */
    public static IDeviceManagement asInterface(IBinder obj) {
      // A null binder, such as a service that never connected, yields null instead of a Proxy that
      // would fail on its first call.
      if (obj == null) {
        return null;
      }
      // This returns an object only when obj is a Stub living in this process and registered under
      // this exact descriptor; for a binder from another process it returns null.
      IInterface iin = obj.queryLocalInterface("com.amazon.ads.ema.api.IDeviceManagement");
      if (iin != null && iin instanceof IDeviceManagement) {
        return (IDeviceManagement) iin;
      }
      // Otherwise every call goes through a new Proxy that marshals it over obj. Each asInterface
      // call builds a fresh Proxy; nothing here caches one.
      return new IDeviceManagement.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      // The Stub is its own binder, so handing it to another process passes this object's identity
      // across.
      return this;
    }

    /**
     * Runs on the serving side for each incoming call. It returns true once a known code has been
     * handled and its reply written; otherwise it defers to Binder's own handling. Every case
     * writes the no-exception header before the result, because the Proxy reads that header before
     * it reads any value.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // enforceInterface reads and checks the token the Proxy put at the front of the Parcel.
      // Reading it here also moves the read position past it, so the argument reads below start at
      // the first argument. A Parcel with the wrong token is rejected before any method runs.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface("com.amazon.ads.ema.api.IDeviceManagement");
      }
      // INTERFACE_TRANSACTION is outside the call range, so it gets no token check; it only asks
      // for the descriptor and returns before the switch.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString("com.amazon.ads.ema.api.IDeviceManagement");
        return (true);
      }
      switch (code) {
        case TRANSACTION_getDeviceInfo: {
          DeviceInfo _result = this.getDeviceInfo();
          reply.writeNoException();
          // The result goes out as a presence flag followed by its fields, or a lone 0 when the
          // implementation returns null. PARCELABLE_WRITE_RETURN_VALUE tells the model's
          // writeToParcel that it is writing a return value.
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getSystemResources: {
          SystemResources _result = this.getSystemResources();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getNetworkStatus: {
          NetworkStatus _result = this.getNetworkStatus();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getHdmiStatus: {
          HdmiStatus _result = this.getHdmiStatus();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_refreshHdmiStatus: {
          ApiResponse _result = this.refreshHdmiStatus();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_rebootDevice: {
          int _arg0;
          // The int arrives exactly as the caller wrote it. No range check happens here, so a
          // negative or zero delay reaches rebootDevice unchanged.
          _arg0 = data.readInt();
          ApiResponse _result = this.rebootDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_factoryResetDevice: {
          boolean _arg0;
          // Booleans travel as ints. The Proxy writes 1 or 0, and any nonzero value reads as true,
          // so setDisplayPower(true) sends 1 and arrives as true.
          _arg0 = (0 != data.readInt());
          ApiResponse _result = this.factoryResetDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_wakeScreen: {
          ApiResponse _result = this.wakeScreen();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleDisplayPower: {
          ApiResponse _result = this.toggleDisplayPower();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setDisplayPower: {
          boolean _arg0;
          _arg0 = (0 != data.readInt());
          ApiResponse _result = this.setDisplayPower(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_adjustVolume: {
          boolean _arg0;
          _arg0 = (0 != data.readInt());
          ApiResponse _result = this.adjustVolume(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleMute: {
          ApiResponse _result = this.toggleMute();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setVolumeLevel: {
          int _arg0;
          _arg0 = data.readInt();
          ApiResponse _result = this.setVolumeLevel(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_captureScreen: {
          String _arg0;
          // The string must be read before the int because the Proxy writes filename and then
          // quality. A null filename written by the Proxy reads back as null.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          ScreenshotResult _result = this.captureScreen(_arg0, _arg1);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_configureWifi: {
          WifiConfig _arg0;
          // A 0 flag from the caller gives a null WifiConfig here, and that null is passed to
          // configureWifi as is.
          _arg0 = (WifiConfig) _Parcel.readParcelable(data, WifiConfig.CREATOR);
          ApiResponse _result = this.configureWifi(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearCache: {
          CacheClearOptions _arg0;
          _arg0 = (CacheClearOptions) _Parcel.readParcelable(data, CacheClearOptions.CREATOR);
          CacheClearResult _result = this.clearCache(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getApiVersion: {
          String _result = this.getApiVersion();
          reply.writeNoException();
          // A String result is written directly with no _Parcel flag, because writeString has its
          // own null marker; the Proxy matches this with a plain readString.
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_isFeatureSupported: {
          String _arg0;
          _arg0 = data.readString();
          boolean _result = this.isFeatureSupported(_arg0);
          reply.writeNoException();
          // The boolean result is sent as 1 or 0 in an int, the same encoding used for boolean
          // arguments.
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_getUpdateStatus: {
          UpdateStatus _result = this.getUpdateStatus();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_checkCmsUpdate: {
          boolean _arg0;
          _arg0 = (0 != data.readInt());
          ApiResponse _result = this.checkCmsUpdate(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_checkOsUpdate: {
          boolean _arg0;
          _arg0 = (0 != data.readInt());
          ApiResponse _result = this.checkOsUpdate(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRotation: {
          ApiResponse _result = this.getScreenRotation();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setScreenRotation: {
          String _arg0;
          _arg0 = data.readString();
          ApiResponse _result = this.setScreenRotation(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_captureScreenScaled: {
          String _arg0;
          // The read order is filename, then maxWidth, then quality. Swapping the two int reads
          // would compile fine but exchange width and quality silently.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          ScreenshotResult _result = this.captureScreenScaled(_arg0, _arg1, _arg2);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_restartCms: {
          ApiResponse _result = this.restartCms();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_startScreenRecord: {
          ScreenRecordConfig _arg0;
          _arg0 = (ScreenRecordConfig) _Parcel.readParcelable(data, ScreenRecordConfig.CREATOR);
          ScreenRecordStatus _result = this.startScreenRecord(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRecordStatus: {
          ScreenRecordStatus _result = this.getScreenRecordStatus();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRecordChunk: {
          long _arg0;
          // The long is read with readLong to match the Proxy's writeLong. Reading it as an int
          // would misalign every later read in the Parcel.
          _arg0 = data.readLong();
          ScreenRecordChunk _result = this.getScreenRecordChunk(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearScreenRecord: {
          ApiResponse _result = this.clearScreenRecord();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getTimezoneList: {
          TimezoneListResult _result = this.getTimezoneList();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setTimezone: {
          String _arg0;
          _arg0 = data.readString();
          ApiResponse _result = this.setTimezone(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenshotChunk: {
          long _arg0;
          _arg0 = data.readLong();
          ScreenshotChunk _result = this.getScreenshotChunk(_arg0);
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearScreenshot: {
          ApiResponse _result = this.clearScreenshot();
          reply.writeNoException();
          _Parcel.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        default: {
          // Codes this switch does not list go to Binder's own handling, whose return value
          // reports whether the code was recognized.
          return (super.onTransact(code, data, reply, flags));
        }
      }
      // Reached only from a listed case after its break, telling the Binder runtime that the reply
      // Parcel is complete.
      return (true);
    }

    private static class Proxy implements IDeviceManagement {
      /**
       * The binder passed in by asInterface. It is set once in the constructor and used by every
       * call.
       */
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      /**
       * Shows the pattern every Proxy method follows: take two Parcels from the pool, write the
       * token and arguments, transact, check the reply header, read the result and recycle both
       * Parcels. This variant wraps the work in a catch of Throwable, so a RemoteException leaves
       * through sneakyRethrow even though the signature declares none.
       */
      @Override
      public ApiResponse adjustVolume(boolean up) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            // The token has to be the first thing written, because onTransact's enforceInterface
            // reads it before any argument.
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeInt((up) ? (1) : (0));
            // Flags 0 makes this a two-way call. The thread blocks until the remote onTransact
            // finishes and the reply Parcel is filled.
            mRemote.transact(Stub.TRANSACTION_adjustVolume, _data, _reply, 0);
            // If the serving side wrote an exception instead of the no-exception header, this
            // throws it here, so the result is read only after a successful call.
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            // Both Parcels return to the pool on every path, success or throw. The result is read
            // before this point and is never read from a recycled Parcel.
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          // The thrown value leaves as is, not wrapped, so callers that catch RemoteException or a
          // specific runtime exception still see the original type.
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public ScreenshotResult captureScreen(String filename, int quality) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ScreenshotResult _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeString(filename);
            _data.writeInt(quality);
            mRemote.transact(Stub.TRANSACTION_captureScreen, _data, _reply, 0);
            _reply.readException();
            _result = (ScreenshotResult) _Parcel.readParcelable(_reply, ScreenshotResult.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ScreenshotResult captureScreenScaled(String filename, int maxWidth, int quality) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ScreenshotResult _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeString(filename);
            // The write order here (filename, maxWidth, quality) is the contract that the
            // TRANSACTION_captureScreenScaled case reads back one field at a time.
            _data.writeInt(maxWidth);
            _data.writeInt(quality);
            mRemote.transact(Stub.TRANSACTION_captureScreenScaled, _data, _reply, 0);
            _reply.readException();
            _result = (ScreenshotResult) _Parcel.readParcelable(_reply, ScreenshotResult.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse checkCmsUpdate(boolean forced) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeInt((forced) ? (1) : (0));
            mRemote.transact(Stub.TRANSACTION_checkCmsUpdate, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse checkOsUpdate(boolean forced) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeInt((forced) ? (1) : (0));
            mRemote.transact(Stub.TRANSACTION_checkOsUpdate, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      /**
       * Unlike the wrapped methods, this one declares RemoteException and has no catch, so a
       * transport failure reaches the caller as a checked exception.
       */
      @Override
      public CacheClearResult clearCache(CacheClearOptions options) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CacheClearResult _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // A null options object is sent as a single 0 flag and reaches clearCache as null. Flags
          // 0 marks it as a plain argument rather than a return value.
          _Parcel.writeParcelable(_data, options, 0);
          mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
          _reply.readException();
          _result = (CacheClearResult) _Parcel.readParcelable(_reply, CacheClearResult.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ApiResponse clearScreenRecord() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ApiResponse _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_clearScreenRecord, _data, _reply, 0);
          _reply.readException();
          _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ApiResponse clearScreenshot() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_clearScreenshot, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse configureWifi(WifiConfig config) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _Parcel.writeParcelable(_data, config, 0);
            mRemote.transact(Stub.TRANSACTION_configureWifi, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse factoryResetDevice(boolean confirm) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ApiResponse _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeInt((confirm) ? (1) : (0));
          mRemote.transact(Stub.TRANSACTION_factoryResetDevice, _data, _reply, 0);
          _reply.readException();
          _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public String getApiVersion() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getApiVersion, _data, _reply, 0);
          _reply.readException();
          // Read straight from the reply with no presence flag, matching the writeString in the
          // TRANSACTION_getApiVersion case.
          _result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public DeviceInfo getDeviceInfo() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          DeviceInfo _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
            _reply.readException();
            _result = (DeviceInfo) _Parcel.readParcelable(_reply, DeviceInfo.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public HdmiStatus getHdmiStatus() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          HdmiStatus _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getHdmiStatus, _data, _reply, 0);
            _reply.readException();
            _result = (HdmiStatus) _Parcel.readParcelable(_reply, HdmiStatus.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public NetworkStatus getNetworkStatus() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          NetworkStatus _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getNetworkStatus, _data, _reply, 0);
            _reply.readException();
            _result = (NetworkStatus) _Parcel.readParcelable(_reply, NetworkStatus.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ScreenRecordChunk getScreenRecordChunk(long offset) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ScreenRecordChunk _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // The offset is passed through unchecked as a 64-bit value. Any limit on it is applied
          // by whatever implements getScreenRecordChunk.
          _data.writeLong(offset);
          mRemote.transact(Stub.TRANSACTION_getScreenRecordChunk, _data, _reply, 0);
          _reply.readException();
          _result = (ScreenRecordChunk) _Parcel.readParcelable(_reply, ScreenRecordChunk.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ScreenRecordStatus getScreenRecordStatus() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ScreenRecordStatus _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getScreenRecordStatus, _data, _reply, 0);
          _reply.readException();
          _result = (ScreenRecordStatus) _Parcel.readParcelable(_reply, ScreenRecordStatus.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ApiResponse getScreenRotation() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getScreenRotation, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ScreenshotChunk getScreenshotChunk(long index) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ScreenshotChunk _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeLong(index);
            mRemote.transact(Stub.TRANSACTION_getScreenshotChunk, _data, _reply, 0);
            _reply.readException();
            // A 0 flag in the reply, from an implementation that returned null, gives a null chunk
            // here rather than an exception.
            _result = (ScreenshotChunk) _Parcel.readParcelable(_reply, ScreenshotChunk.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public SystemResources getSystemResources() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          SystemResources _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getSystemResources, _data, _reply, 0);
            _reply.readException();
            _result = (SystemResources) _Parcel.readParcelable(_reply, SystemResources.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public TimezoneListResult getTimezoneList() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        TimezoneListResult _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getTimezoneList, _data, _reply, 0);
          _reply.readException();
          _result = (TimezoneListResult) _Parcel.readParcelable(_reply, TimezoneListResult.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public UpdateStatus getUpdateStatus() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          UpdateStatus _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getUpdateStatus, _data, _reply, 0);
            _reply.readException();
            _result = (UpdateStatus) _Parcel.readParcelable(_reply, UpdateStatus.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public boolean isFeatureSupported(String feature) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeString(feature);
          mRemote.transact(Stub.TRANSACTION_isFeatureSupported, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int reads as true, matching the 1 or 0 written by the serving side.
          _result = (0 != _reply.readInt());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      /**
       * Returns the same descriptor string that the Stub registers and checks.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public ApiResponse rebootDevice(int delaySeconds) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            // The delay is written as a raw int. A caller's negative or huge value crosses the
            // process boundary unchanged.
            _data.writeInt(delaySeconds);
            mRemote.transact(Stub.TRANSACTION_rebootDevice, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse refreshHdmiStatus() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_refreshHdmiStatus, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse restartCms() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_restartCms, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse setDisplayPower(boolean on) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeInt((on) ? (1) : (0));
            mRemote.transact(Stub.TRANSACTION_setDisplayPower, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse setScreenRotation(String orientation) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeString(orientation);
            mRemote.transact(Stub.TRANSACTION_setScreenRotation, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse setTimezone(String timezone) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            _data.writeString(timezone);
            mRemote.transact(Stub.TRANSACTION_setTimezone, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse setVolumeLevel(int level) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ApiResponse _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeInt(level);
          mRemote.transact(Stub.TRANSACTION_setVolumeLevel, _data, _reply, 0);
          _reply.readException();
          _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ScreenRecordStatus startScreenRecord(ScreenRecordConfig config) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ScreenRecordStatus _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // The config is framed by _Parcel, so a null config costs one int and arrives as null on
          // the serving side.
          _Parcel.writeParcelable(_data, config, 0);
          mRemote.transact(Stub.TRANSACTION_startScreenRecord, _data, _reply, 0);
          _reply.readException();
          _result = (ScreenRecordStatus) _Parcel.readParcelable(_reply, ScreenRecordStatus.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ApiResponse toggleDisplayPower() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ApiResponse _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // This method, like the other declared-RemoteException ones, has a single try/finally
          // level. A failing transact still recycles both Parcels before the exception propagates.
          mRemote.transact(Stub.TRANSACTION_toggleDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return (_result);
      }

      @Override
      public ApiResponse toggleMute() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_toggleMute, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      @Override
      public ApiResponse wakeScreen() {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          ApiResponse _result;
          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_wakeScreen, _data, _reply, 0);
            _reply.readException();
            _result = (ApiResponse) _Parcel.readParcelable(_reply, ApiResponse.CREATOR);
          } finally {
            _reply.recycle();
            _data.recycle();
          }
          return (_result);
        } catch (Throwable thrown) {
          throw sneakyRethrow(thrown);
        }
      }

      /**
       * Rethrows any throwable, including checked RemoteExceptions, without
       * declaring it on the calling method.
       */
      private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown
        // unchanged. At each call site T is inferred as RuntimeException, which is why the
        // compiler accepts the undeclared throw. The RuntimeException return type lets callers
        // write throw in front of the call, so the compiler sees that the path ends there.
        throw (T) thrown;
      }
    }
  }

  /**
   * Default implementation for IDeviceManagement.
   */
  public static class Default implements IDeviceManagement {
    /**
     * Every method here returns null, or false for the boolean one, without doing anything, so a
     * caller using Default must be ready for null results.
     */
    @Override
    public ApiResponse adjustVolume(boolean up) {
      return null;
    }

    @Override
    public IBinder asBinder() {
      // Returns null, so a Default instance has no binder to hand to another process.
      return null;
    }

    @Override
    public ScreenshotResult captureScreen(String filename, int quality) {
      return null;
    }

    @Override
    public ScreenshotResult captureScreenScaled(String filename, int maxWidth, int quality) {
      return null;
    }

    @Override
    public ApiResponse checkCmsUpdate(boolean forced) {
      return null;
    }

    @Override
    public ApiResponse checkOsUpdate(boolean forced) {
      return null;
    }

    @Override
    public CacheClearResult clearCache(CacheClearOptions options) {
      return null;
    }

    @Override
    public ApiResponse clearScreenRecord() {
      return null;
    }

    @Override
    public ApiResponse clearScreenshot() {
      return null;
    }

    @Override
    public ApiResponse configureWifi(WifiConfig config) {
      return null;
    }

    @Override
    public ApiResponse factoryResetDevice(boolean confirm) {
      return null;
    }

    @Override
    public String getApiVersion() {
      return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
      return null;
    }

    @Override
    public HdmiStatus getHdmiStatus() {
      return null;
    }

    @Override
    public NetworkStatus getNetworkStatus() {
      return null;
    }

    @Override
    public ScreenRecordChunk getScreenRecordChunk(long offset) {
      return null;
    }

    @Override
    public ScreenRecordStatus getScreenRecordStatus() {
      return null;
    }

    @Override
    public ApiResponse getScreenRotation() {
      return null;
    }

    @Override
    public ScreenshotChunk getScreenshotChunk(long index) {
      return null;
    }

    @Override
    public SystemResources getSystemResources() {
      return null;
    }

    @Override
    public TimezoneListResult getTimezoneList() {
      return null;
    }

    @Override
    public UpdateStatus getUpdateStatus() {
      return null;
    }

    @Override
    public boolean isFeatureSupported(String feature) {
      // false is the only non-null answer in this class: every feature reads as unsupported.
      return false;
    }

    @Override
    public ApiResponse rebootDevice(int delaySeconds) {
      return null;
    }

    @Override
    public ApiResponse refreshHdmiStatus() {
      return null;
    }

    @Override
    public ApiResponse restartCms() {
      return null;
    }

    @Override
    public ApiResponse setDisplayPower(boolean on) {
      return null;
    }

    @Override
    public ApiResponse setScreenRotation(String orientation) {
      return null;
    }

    @Override
    public ApiResponse setTimezone(String timezone) {
      return null;
    }

    @Override
    public ApiResponse setVolumeLevel(int level) {
      return null;
    }

    @Override
    public ScreenRecordStatus startScreenRecord(ScreenRecordConfig config) {
      return null;
    }

    @Override
    public ApiResponse toggleDisplayPower() {
      return null;
    }

    @Override
    public ApiResponse toggleMute() {
      return null;
    }

    @Override
    public ApiResponse wakeScreen() {
      return null;
    }
  }

  /**
   * Helpers for reading and writing nullable Parcelables, each preceded by
   * an int flag telling whether a value follows.
   */
  static class _Parcel {
    /**
     * The raw Creator type lets one helper serve every model class. The caller casts the Object
     * result to the type it expects.
     */
    static Object readParcelable(Parcel in, Parcelable.Creator c) {
      return (readTypedObject(in, c));
    }

    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
      // Reads the presence flag first: 0 gives null and the Creator is never called; any other
      // value makes the Creator read the fields that follow. For example, a reply holding 1 and
      // then a DeviceInfo's fields yields a DeviceInfo.
      return (parcel.readInt() != 0 ? c.createFromParcel(parcel) : null);
    }

    static void writeParcelable(Parcel dest, Parcelable p, int parcelableFlags) {
      // The flags pass unchanged to the value's writeToParcel. Proxy arguments use 0, and Stub
      // results use PARCELABLE_WRITE_RETURN_VALUE.
      writeTypedObject(dest, p, parcelableFlags);
    }

    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
      // A non-null value is written as 1 followed by its own fields, and null as a lone 0.
      // readTypedObject depends on exactly this layout, so the two must change together.
      if (val != null) {
        parcel.writeInt(1);
        val.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  /**
   * The one descriptor string on the Proxy side. Stub's literals and the interface-token check
   * depend on it matching exactly.
   */
  static final String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";

  ApiResponse adjustVolume(boolean up);

  ScreenshotResult captureScreen(String filename, int quality);

  ScreenshotResult captureScreenScaled(String filename, int maxWidth, int quality);

  ApiResponse checkCmsUpdate(boolean forced);

  ApiResponse checkOsUpdate(boolean forced);

  /**
   * Declared with RemoteException, so both Proxy and Default implementations may surface it as a
   * checked exception; Default never throws it.
   */
  CacheClearResult clearCache(CacheClearOptions options) throws RemoteException;

  ApiResponse clearScreenRecord() throws RemoteException;

  ApiResponse clearScreenshot();

  ApiResponse configureWifi(WifiConfig config);

  ApiResponse factoryResetDevice(boolean confirm) throws RemoteException;

  String getApiVersion() throws RemoteException;

  DeviceInfo getDeviceInfo();

  HdmiStatus getHdmiStatus();

  NetworkStatus getNetworkStatus();

  /**
   * The long parameter is sent with writeLong and read with readLong. Its meaning as an offset is
   * decided by the implementation, not by this contract.
   */
  ScreenRecordChunk getScreenRecordChunk(long offset) throws RemoteException;

  ScreenRecordStatus getScreenRecordStatus() throws RemoteException;

  ApiResponse getScreenRotation();

  /**
   * Like getScreenRecordChunk, this takes a long and returns a model that may be null when the
   * serving side returns nothing.
   */
  ScreenshotChunk getScreenshotChunk(long index);

  SystemResources getSystemResources();

  TimezoneListResult getTimezoneList() throws RemoteException;

  UpdateStatus getUpdateStatus();

  /**
   * The only interface method besides getApiVersion whose result is not a Parcelable; it is
   * carried as an int holding 1 or 0.
   */
  boolean isFeatureSupported(String feature) throws RemoteException;

  ApiResponse rebootDevice(int delaySeconds);

  ApiResponse refreshHdmiStatus();

  ApiResponse restartCms();

  ApiResponse setDisplayPower(boolean on);

  ApiResponse setScreenRotation(String orientation);

  ApiResponse setTimezone(String timezone);

  ApiResponse setVolumeLevel(int level) throws RemoteException;

  /**
   * Returns a status model rather than ApiResponse. A null config is allowed through the wire
   * format and arrives as null.
   */
  ScreenRecordStatus startScreenRecord(ScreenRecordConfig config) throws RemoteException;

  ApiResponse toggleDisplayPower() throws RemoteException;

  ApiResponse toggleMute();

  /**
   * Takes no arguments, so its transaction carries only the interface token, and its reply holds
   * only the header and one framed ApiResponse.
   */
  ApiResponse wakeScreen();
}
