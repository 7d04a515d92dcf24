/*
 * Holds the shared string keys and codec identifiers that the ALS code puts into intents and
 * messages. `aptxalsUI` uses the action names to tag notifications and the extra names as keys for
 * stream and preference values; the codec type fields are mutable integers.
 */
package com.qualcomm.qtil.aptxals;

/**
 * Holds only static fields and is never instantiated in the shown code.
 */
public class aptxalsUIDefs {
  // a2dp codec configured broadcast intent
  public static final String ACTION_A2DP_CODEC_CONFIGURED = "ACTION_A2DP_CODEC_CONFIGURED";
  /**
   * `NotifyLeAudioCodecConfigured` sets this as the intent action before sending it to the UI
   * service.
   */
  public static final String ACTION_LE_AUDIO_CODEC_CONFIGURED = "ACTION_LE_AUDIO_CODEC_CONFIGURED";

  // als preferences updated broadcast intent
  public static final String ACTION_ALS_PREFERENCES_UPDATED = "ACTION_ALS_PREFERENCES_UPDATED";

  // source values
  public static final String AUDIO_PROFILE = "audio_profile";
  public static final String CONNECTED_DEVICE_ADDRESS = "connected_device_address";
  /**
   * `AddStreamParams` stores this extra as the string "true" or "false".
   */
  public static final String QSS_SUPPORT = "qss_support";
  public static final String CODEC = "codec";

  // preference values
  public static final String APTX_AND_APTX_HD_PRIORITY = "aptx_and_aptx_hd_priority";
  public static final String APTX_ADAPTIVE_96KHZ_SAMPLE_RATE = "aptx_adaptive_96khz_sample_rate";
  public static final String AUDIO_PROFILE_OVERRIDE = "audio_profile_override";

  // combined values
  public static final String APP_AUDIO_PROFILE_PREFERENCE_LIST = "app_audio_profile_preference_list";

  // preference values from ACU app
  public static final String ACTION_ACU_APTX_AND_APTX_HD_PRIORITY = "ACTION_ACU_APTX_AND_APTX_HD_PRIORITY";
  /**
   * These action names are distinct from `ACTION_ALS_PREFERENCES_UPDATED`, which tags the outgoing
   * preference notification.
   */
  public static final String ACTION_ACU_APTX_ADAPTIVE_96KHZ_SAMPLE_RATE = "ACTION_ACU_APTX_ADAPTIVE_96KHZ_SAMPLE_RATE";
  public static final String ACTION_ACU_AUDIO_PROFILE_OVERRIDE = "ACTION_ACU_AUDIO_PROFILE_OVERRIDE";
  public static final String ACTION_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST = "ACTION_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST";

  // a2dp codec definitions
  public static int SOURCE_CODEC_TYPE_SBC = -1;
  /**
   * These codec type fields are non-final statics initialised to -1, so they can be assigned at
   * run time; until then every one holds the same value.
   */
  public static int SOURCE_CODEC_TYPE_AAC = -1;
  public static int SOURCE_CODEC_TYPE_APTX = -1;
  public static int SOURCE_CODEC_TYPE_APTX_HD = -1;
  public static int SOURCE_CODEC_TYPE_APTX_ADAPTIVE = -1;
  public static int SOURCE_CODEC_TYPE_LDAC = -1;
  public static int SOURCE_CODEC_TYPE_APTX_TWSP = -1;
  public static int SOURCE_CODEC_TYPE_MAX = -1;
  public static int SOURCE_QVA_CODEC_TYPE_MAX = -1;
  // le audio codec definitions
  public static int SOURCE_CODEC_TYPE_LC3 = -1;
  /**
   * The LE audio codec fields follow the same rule, non-final and -1 until assigned.
   */
  public static int SOURCE_CODEC_TYPE_NONE = -1;
  public static int SOURCE_CODEC_TYPE_LC3_LE = -1;
  public static int SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE = -1;
  // invalid definition for le audio
  public static int SOURCE_CODEC_TYPE_INVALID = -1;
}
