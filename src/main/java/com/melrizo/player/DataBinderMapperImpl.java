/*
 * Maps layout resource ids to data-binding classes for views inflated through Android's data
 * binding framework. A static table turns each LayoutResources id into a private index from 1 to
 * 41. getDataBinder looks the id up, checks the root view's tag against the one exact tag string
 * expected for that layout, and then builds the matching binding. An id missing from the table
 * yields null, so another mapper, such as the one collectDependencies returns, can supply the
 * binding. A missing or wrong tag on a listed layout throws instead.
 */
package com.melrizo.player;

import app.health.LayoutResources;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import app.databinding.ActivityMainBinding;
import app.databinding.ContentErrorLayBinding;
import app.databinding.ContentPairCodeBinding;
import app.databinding.ContentPairCodePairedBinding;
import app.databinding.ContentQrCodeBinding;
import app.databinding.ContentQrCodePortraitBinding;
import app.databinding.OptionBinding;
import databinding.AutoUpdateDialogBinding;
import databinding.EveryHourDialogBinding;
import app.databinding.ConfirmBinding;
import databinding.IntervalDialogBinding;
import databinding.DurationDialogBinding;
import databinding.TextInputDialogBinding;
import databinding.MessageDialogBinding;
import app.databinding.DialogOrientationBinding;
import app.databinding.DialogRs232Binding;
import app.databinding.DialogServerUrlBinding;
import app.databinding.StorageBinding;
import app.databinding.ConnectionBinding2;
import app.databinding.DialogTroubleshootingBinding;
import app.databinding.TutorialBinding;
import app.databinding.TextInputBinding;
import app.databinding.VideoSettingsBinding;
import databinding.ModeDialogBinding;
import app.databinding.DownloadingStatusLayBinding;
import app.databinding.FragmentDisplayBinding;
import app.databinding.FragmentDisplayStandaloneBinding;
import app.databinding.FragmentInactiveBinding;
import app.databinding.FragmentKioksWebLinkBinding;
import app.databinding.FragmentKioskPlayerBinding;
import app.databinding.FragmentKioskSessionBinding;
import app.databinding.FragmentRestBinding;
import app.databinding.FragmentSplitScreenBinding;
import app.databinding.SplashActivityBinding;
import app.databinding.TroubleshootingBottomLayBinding;
import app.databinding.TroubleshootingCheckingLayBinding;
import app.databinding.TroubleshootingInfo1LayBinding;
import app.databinding.TroubleshootingInfo2LayBinding;
import app.databinding.TroubleshootingNetworkInfoLayBinding;
import app.databinding.TroubleshootingReportLayBinding;
import app.databinding.TroubleshootingTopLayBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The only state is the static table, filled once when the class loads and only read afterwards.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The indices start at 1 because SparseIntArray.get returns 0 for a missing key; 0 therefore
   * means the layout is not handled here. Any renumbering must keep every index positive and
   * unique, and each must keep its case in getDataBinder.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  /**
   * Indices follow the alphabetical order of the layout file names in the tag strings, from
   * activity_main at 1 to troubleshooting_top_lay at 41, and 2 to 6 are the content_* layouts.
   * Inserting a layout in that order shifts every later index, and each shifted value must change
   * in the constants, puts and cases together.
   */
  private static final int LAYOUT_CONTENTERRORLAY = 2;

  private static final int LAYOUT_CONTENTPAIRCODE = 3;

  private static final int LAYOUT_CONTENTPAIRCODEPAIRED = 4;

  private static final int LAYOUT_CONTENTQRCODE = 5;

  private static final int LAYOUT_CONTENTQRCODEPORTRAIT = 6;

  /**
   * Indices 7 to 24 are the dialog_* layouts. Their binding classes do not follow the layout
   * names: this one builds an OptionBinding and index 19 a ConnectionBinding2, so the class
   * produced for an index is found only in its case.
   */
  private static final int LAYOUT_DIALOGAUDIOOUTPUT = 7;

  private static final int LAYOUT_DIALOGAUTOUPDATE = 8;

  private static final int LAYOUT_DIALOGAUTOUPDATEINTERVAL = 9;

  private static final int LAYOUT_DIALOGCONFIRMATION = 10;

  private static final int LAYOUT_DIALOGINTERVALSETUP = 11;

  private static final int LAYOUT_DIALOGKEEPONTOPTIMEOUT = 12;

  private static final int LAYOUT_DIALOGMASTERPASSWORD = 13;

  private static final int LAYOUT_DIALOGMESSAGE = 14;

  private static final int LAYOUT_DIALOGORIENTATION = 15;

  private static final int LAYOUT_DIALOGRS232 = 16;

  private static final int LAYOUT_DIALOGSERVERURL = 17;

  private static final int LAYOUT_DIALOGSTORAGE = 18;

  private static final int LAYOUT_DIALOGSYNCPLAYTIME = 19;

  private static final int LAYOUT_DIALOGTROUBLESHOOTING = 20;

  private static final int LAYOUT_DIALOGTUTORIAL = 21;

  private static final int LAYOUT_DIALOGUNLOCK = 22;

  private static final int LAYOUT_DIALOGVIDEOPLAYERSETTING = 23;

  private static final int LAYOUT_DIALOGWEBVIEWSETTING = 24;

  /**
   * Index 25, the single downloading_status_lay entry, sits between the dialogs and the fragments.
   */
  private static final int LAYOUT_DOWNLOADINGSTATUSLAY = 25;

  /**
   * Indices 26 to 33 are the fragment_* layouts. The tag checked for index 29 spells kioks, as its
   * constant does, and must match that spelling exactly.
   */
  private static final int LAYOUT_FRAGMENTDISPLAY = 26;

  private static final int LAYOUT_FRAGMENTDISPLAYSTANDALONE = 27;

  private static final int LAYOUT_FRAGMENTINACTIVE = 28;

  private static final int LAYOUT_FRAGMENTKIOKSWEBLINK = 29;

  private static final int LAYOUT_FRAGMENTKIOSKPLAYER = 30;

  private static final int LAYOUT_FRAGMENTKIOSKSESSION = 31;

  private static final int LAYOUT_FRAGMENTREST = 32;

  private static final int LAYOUT_FRAGMENTSPLITSCREEN = 33;

  /**
   * Index 34 is splash_activity, and 35 to 41 are the troubleshooting_* layouts that end the
   * table.
   */
  private static final int LAYOUT_SPLASHACTIVITY = 34;

  private static final int LAYOUT_TROUBLESHOOTINGBOTTOMLAY = 35;

  private static final int LAYOUT_TROUBLESHOOTINGCHECKINGLAY = 36;

  private static final int LAYOUT_TROUBLESHOOTINGINFO1LAY = 37;

  private static final int LAYOUT_TROUBLESHOOTINGINFO2LAY = 38;

  private static final int LAYOUT_TROUBLESHOOTINGNETWORKINFOLAY = 39;

  private static final int LAYOUT_TROUBLESHOOTINGREPORTLAY = 40;

  private static final int LAYOUT_TROUBLESHOOTINGTOPLAY = 41;

  /**
   * The capacity of 41 equals the number of entries. Adding a layout takes three changes together:
   * a new constant, a put below and a case in getDataBinder.
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(41);

  static {
    // Keys are resource ids from LayoutResources and values are the indices above. If two layouts
    // shared one resource id, the later put would replace the earlier one, so that id would map to
    // the later index and views of the earlier layout would fail their tag check.
    layoutIdMap.put(LayoutResources.activityMain, LAYOUT_ACTIVITYMAIN);
    layoutIdMap.put(LayoutResources.contentErrorLay, LAYOUT_CONTENTERRORLAY);
    layoutIdMap.put(LayoutResources.contentPairCode, LAYOUT_CONTENTPAIRCODE);
    layoutIdMap.put(LayoutResources.contentPairCodePaired, LAYOUT_CONTENTPAIRCODEPAIRED);
    layoutIdMap.put(LayoutResources.contentQrCode, LAYOUT_CONTENTQRCODE);
    layoutIdMap.put(LayoutResources.contentQrCodePortrait, LAYOUT_CONTENTQRCODEPORTRAIT);
    // Each put pairs a resource id with the constant of the same name, and that constant's case
    // checks the matching tag. Pairing an id with another layout's constant makes every view of
    // that layout throw IllegalArgumentException.
    layoutIdMap.put(LayoutResources.dialogAudioOutput, LAYOUT_DIALOGAUDIOOUTPUT);
    layoutIdMap.put(LayoutResources.dialogAutoUpdate, LAYOUT_DIALOGAUTOUPDATE);
    layoutIdMap.put(LayoutResources.dialogAutoUpdateInterval, LAYOUT_DIALOGAUTOUPDATEINTERVAL);
    layoutIdMap.put(LayoutResources.dialogConfirmation, LAYOUT_DIALOGCONFIRMATION);
    layoutIdMap.put(LayoutResources.dialogIntervalSetup, LAYOUT_DIALOGINTERVALSETUP);
    layoutIdMap.put(LayoutResources.dialogKeepOnTopTimeout, LAYOUT_DIALOGKEEPONTOPTIMEOUT);
    layoutIdMap.put(LayoutResources.dialogMasterPassword, LAYOUT_DIALOGMASTERPASSWORD);
    layoutIdMap.put(LayoutResources.dialogMessage, LAYOUT_DIALOGMESSAGE);
    layoutIdMap.put(LayoutResources.dialogOrientation, LAYOUT_DIALOGORIENTATION);
    layoutIdMap.put(LayoutResources.dialogRs232, LAYOUT_DIALOGRS232);
    layoutIdMap.put(LayoutResources.dialogServerUrl, LAYOUT_DIALOGSERVERURL);
    layoutIdMap.put(LayoutResources.dialogStorage, LAYOUT_DIALOGSTORAGE);
    layoutIdMap.put(LayoutResources.dialogSyncPlayTime, LAYOUT_DIALOGSYNCPLAYTIME);
    layoutIdMap.put(LayoutResources.dialogTroubleshooting, LAYOUT_DIALOGTROUBLESHOOTING);
    layoutIdMap.put(LayoutResources.dialogTutorial, LAYOUT_DIALOGTUTORIAL);
    layoutIdMap.put(LayoutResources.dialogUnlock, LAYOUT_DIALOGUNLOCK);
    layoutIdMap.put(LayoutResources.dialogVideoPlayerSetting, LAYOUT_DIALOGVIDEOPLAYERSETTING);
    layoutIdMap.put(LayoutResources.dialogWebviewSetting, LAYOUT_DIALOGWEBVIEWSETTING);
    layoutIdMap.put(LayoutResources.downloadingStatusLay, LAYOUT_DOWNLOADINGSTATUSLAY);
    layoutIdMap.put(LayoutResources.fragmentDisplay, LAYOUT_FRAGMENTDISPLAY);
    layoutIdMap.put(LayoutResources.fragmentDisplayStandalone, LAYOUT_FRAGMENTDISPLAYSTANDALONE);
    layoutIdMap.put(LayoutResources.fragmentInactive, LAYOUT_FRAGMENTINACTIVE);
    layoutIdMap.put(LayoutResources.fragmentKioksWebLink, LAYOUT_FRAGMENTKIOKSWEBLINK);
    layoutIdMap.put(LayoutResources.fragmentKioskPlayer, LAYOUT_FRAGMENTKIOSKPLAYER);
    layoutIdMap.put(LayoutResources.fragmentKioskSession, LAYOUT_FRAGMENTKIOSKSESSION);
    layoutIdMap.put(LayoutResources.fragmentRest, LAYOUT_FRAGMENTREST);
    layoutIdMap.put(LayoutResources.fragmentSplitScreen, LAYOUT_FRAGMENTSPLITSCREEN);
    layoutIdMap.put(LayoutResources.splashActivity, LAYOUT_SPLASHACTIVITY);
    layoutIdMap.put(LayoutResources.troubleshootingBottomLay, LAYOUT_TROUBLESHOOTINGBOTTOMLAY);
    layoutIdMap.put(LayoutResources.troubleshootingCheckingLay, LAYOUT_TROUBLESHOOTINGCHECKINGLAY);
    layoutIdMap.put(LayoutResources.troubleshootingInfo1Lay, LAYOUT_TROUBLESHOOTINGINFO1LAY);
    layoutIdMap.put(LayoutResources.troubleshootingInfo2Lay, LAYOUT_TROUBLESHOOTINGINFO2LAY);
    layoutIdMap.put(LayoutResources.troubleshootingNetworkInfoLay, LAYOUT_TROUBLESHOOTINGNETWORKINFOLAY);
    layoutIdMap.put(LayoutResources.troubleshootingReportLay, LAYOUT_TROUBLESHOOTINGREPORTLAY);
    layoutIdMap.put(LayoutResources.troubleshootingTopLay, LAYOUT_TROUBLESHOOTINGTOPLAY);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Returns a new list on each call, holding one new instance of the data binding library's
    // base-adapters mapper, so the framework also has that mapper when resolving bindings.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A missing key reads as 0, so an unknown id skips straight to return null. Example:
    // LayoutResources.dialogRs232 maps to 16, passes the > 0 check and reaches the
    // LAYOUT_DIALOGRS232 case.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for listed layouts. An untagged root view of a listed layout throws
      // RuntimeException rather than returning null, so a null result from this method always
      // means the id is not in the table.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every value stored in the table has a case, and each case either returns or throws, so
      // control never leaves the switch for a listed id. A table value without a case would fall
      // through to return null.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIN: {
          // The tag must equal the literal exactly, including the _0 suffix. equals is called on
          // the literal, so a tag that is not a String simply fails the check. Example: an
          // activity_main view tagged "layout/activity_main_1" reaches the throw below, with that
          // tag in the message.
          if("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          // The IllegalArgumentException names the layout and echoes the received tag. This
          // separates a tagged but mismatched view from an untagged one, which is reported earlier
          // as RuntimeException.
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        // Cases appear in index order, mirroring the constants, so a gap in the sequence marks a
        // missing case.
        case  LAYOUT_CONTENTERRORLAY: {
          if("layout/content_error_lay_0".equals(tag)) {
            return new ContentErrorLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_error_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTPAIRCODE: {
          if("layout/content_pair_code_0".equals(tag)) {
            return new ContentPairCodeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_pair_code is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTPAIRCODEPAIRED: {
          if("layout/content_pair_code_paired_0".equals(tag)) {
            return new ContentPairCodePairedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_pair_code_paired is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTQRCODE: {
          if("layout/content_qr_code_0".equals(tag)) {
            return new ContentQrCodeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_qr_code is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTQRCODEPORTRAIT: {
          if("layout/content_qr_code_portrait_0".equals(tag)) {
            return new ContentQrCodePortraitBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_qr_code_portrait is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAUDIOOUTPUT: {
          if("layout/dialog_audio_output_0".equals(tag)) {
            // To change which binding a layout produces, only the class in its case changes; the
            // constant and put stay as they are.
            return new OptionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_audio_output is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAUTOUPDATE: {
          if("layout/dialog_auto_update_0".equals(tag)) {
            return new AutoUpdateDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_auto_update is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAUTOUPDATEINTERVAL: {
          if("layout/dialog_auto_update_interval_0".equals(tag)) {
            return new EveryHourDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_auto_update_interval is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCONFIRMATION: {
          if("layout/dialog_confirmation_0".equals(tag)) {
            return new ConfirmBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_confirmation is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGINTERVALSETUP: {
          if("layout/dialog_interval_setup_0".equals(tag)) {
            return new IntervalDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_interval_setup is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGKEEPONTOPTIMEOUT: {
          if("layout/dialog_keep_on_top_timeout_0".equals(tag)) {
            // dialog_keep_on_top_timeout produces a DurationDialogBinding, and index 24 produces a
            // ModeDialogBinding. The class a layout's views are bound with is set only by these
            // case bodies.
            return new DurationDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_keep_on_top_timeout is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGMASTERPASSWORD: {
          if("layout/dialog_master_password_0".equals(tag)) {
            return new TextInputDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_master_password is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGMESSAGE: {
          if("layout/dialog_message_0".equals(tag)) {
            return new MessageDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_message is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGORIENTATION: {
          if("layout/dialog_orientation_0".equals(tag)) {
            return new DialogOrientationBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_orientation is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGRS232: {
          if("layout/dialog_rs232_0".equals(tag)) {
            return new DialogRs232Binding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_rs232 is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSERVERURL: {
          if("layout/dialog_server_url_0".equals(tag)) {
            return new DialogServerUrlBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_server_url is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSTORAGE: {
          if("layout/dialog_storage_0".equals(tag)) {
            return new StorageBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_storage is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSYNCPLAYTIME: {
          if("layout/dialog_sync_play_time_0".equals(tag)) {
            // Code that casts the returned binding for dialog_sync_play_time must cast to
            // ConnectionBinding2; a cast to any other binding class fails.
            return new ConnectionBinding2(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_sync_play_time is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGTROUBLESHOOTING: {
          if("layout/dialog_troubleshooting_0".equals(tag)) {
            return new DialogTroubleshootingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_troubleshooting is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGTUTORIAL: {
          if("layout/dialog_tutorial_0".equals(tag)) {
            return new TutorialBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_tutorial is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGUNLOCK: {
          if("layout/dialog_unlock_0".equals(tag)) {
            return new TextInputBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_unlock is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGVIDEOPLAYERSETTING: {
          if("layout/dialog_video_player_setting_0".equals(tag)) {
            return new VideoSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_video_player_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGWEBVIEWSETTING: {
          if("layout/dialog_webview_setting_0".equals(tag)) {
            return new ModeDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_webview_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_DOWNLOADINGSTATUSLAY: {
          if("layout/downloading_status_lay_0".equals(tag)) {
            return new DownloadingStatusLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for downloading_status_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDISPLAY: {
          if("layout/fragment_display_0".equals(tag)) {
            return new FragmentDisplayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_display is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDISPLAYSTANDALONE: {
          if("layout/fragment_display_standalone_0".equals(tag)) {
            return new FragmentDisplayStandaloneBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_display_standalone is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTINACTIVE: {
          if("layout/fragment_inactive_0".equals(tag)) {
            return new FragmentInactiveBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_inactive is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTKIOKSWEBLINK: {
          // The tag and the constant both spell kioks. Changing the spelling in the tag alone
          // makes every view of this layout throw.
          if("layout/fragment_kioks_web_link_0".equals(tag)) {
            return new FragmentKioksWebLinkBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_kioks_web_link is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTKIOSKPLAYER: {
          if("layout/fragment_kiosk_player_0".equals(tag)) {
            return new FragmentKioskPlayerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_kiosk_player is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTKIOSKSESSION: {
          if("layout/fragment_kiosk_session_0".equals(tag)) {
            return new FragmentKioskSessionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_kiosk_session is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTREST: {
          if("layout/fragment_rest_0".equals(tag)) {
            return new FragmentRestBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_rest is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSPLITSCREEN: {
          if("layout/fragment_split_screen_0".equals(tag)) {
            return new FragmentSplitScreenBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_split_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_SPLASHACTIVITY: {
          if("layout/splash_activity_0".equals(tag)) {
            return new SplashActivityBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for splash_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGBOTTOMLAY: {
          if("layout/troubleshooting_bottom_lay_0".equals(tag)) {
            return new TroubleshootingBottomLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_bottom_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGCHECKINGLAY: {
          if("layout/troubleshooting_checking_lay_0".equals(tag)) {
            return new TroubleshootingCheckingLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_checking_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGINFO1LAY: {
          if("layout/troubleshooting_info1_lay_0".equals(tag)) {
            return new TroubleshootingInfo1LayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_info1_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGINFO2LAY: {
          if("layout/troubleshooting_info2_lay_0".equals(tag)) {
            return new TroubleshootingInfo2LayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_info2_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGNETWORKINFOLAY: {
          if("layout/troubleshooting_network_info_lay_0".equals(tag)) {
            return new TroubleshootingNetworkInfoLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_network_info_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGREPORTLAY: {
          if("layout/troubleshooting_report_lay_0".equals(tag)) {
            return new TroubleshootingReportLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_report_lay is invalid. Received: " + tag);
        }
        case  LAYOUT_TROUBLESHOOTINGTOPLAY: {
          // Last case. A layout appended as index 42 needs its own case after this one, as well as
          // its constant and put.
          if("layout/troubleshooting_top_lay_0".equals(tag)) {
            return new TroubleshootingTopLayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for troubleshooting_top_lay is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the id is absent from the table, leaving the binding to another mapper.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The multi-root overload returns null for a null or empty array without looking the id up.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as the single-view overload, but only the tag of views[0] is examined, and only
    // to check that it is present.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      // For a listed id, an untagged first view throws. Past this check the method returns null
      // for every input, whether or not the id is listed.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
