/*
 * Holds the fixed values that the other classes read. These include the SDK version sent as the sv
 * parameter, the three request endpoints that Config chooses between by Env, and the name of the
 * SharedPreferences file. They also cover the keys that link the fullscreen activity to its
 * broadcasts, the HTTP timeout, and the sizes, padding and image URLs for the player controls.
 */
package com.nordelin.ads;

/**
 * 各種固定値情報を格納するクラス
 *
 */
public class Const {

	/** SDKのバージョン */
	public static final String VERSION = "3.07";

	/** 広告リクエスト用URL */
	public static final String AD_REQUEST_URL = "http://ads.example/v2/vast.xml.php";

	/** 広告リクエスト用URL(開発用) */
	public static final String AD_REQUEST_URL_DEV = "http://dev1.srv.adserver.example/endpoints2/vast.xml.php";

	/** 広告リクエスト用URL(テスト用) */
	public static final String AD_REQUEST_URL_TEST = "http://test.adserver.example/sdktest/dev/vast/testing-vast-wrapper.xml.php";

	/** SharedPreferencesに保存する設定値のキーの共通プレフィックス */
	public static final String SHARED_PREFERENCES_KEY = "apvSharedPreferences";

    /**
     * FullscreenActivity reads the ad manager's broadcast identifier from its launch Intent under
     * this key. FullscreenManager then uses that identifier to address events back to the ad
     * manager.
     */
    public static final String ADMANAGER_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdManagerBroadcastIdentifier";

    /**
     * Used twice: as the Intent extra key carrying the activity's broadcast identifier, and as the
     * SharedPreferences key under which FullscreenManager stores that identifier.
     */
    public static final String ADACTIVITY_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdActivityBroadcastIdentifier";

	/** HTTP通信で用いるリクエストタイムアウト時間 (msec) */
	public static final int HTTP_REQUEST_TIMEOUT = 10000;

    /** 動画素材の想定Aspect比 */
    public static final double VIDEO_ASPECT_RATIO = 9.0/16.0;

    /** コントローラーパネル内の要素の基準パディング (px) */
    public static final int BASE_PADDING_PIX = 5;

    /** コントローラーパネル内の要素の基準マージン (px) */
    public static final int BASE_MARGIN_PIX = 5;

    public static final float CONTROL_UI_OPACITY = 1;

    /** コントローラーバーのデフォルトサイズ（/インライン） (px) */
    public static final int BASE_CONTROL_SIZE = 20;

    /** コントローラーバーのデフォルトサイズ (フルスクリーン) (px) */
    public static final int FULLSCREEN_CONTROL_SIZE = 30;

    /** コントローラーパネル内閉じるボタン画像URL */
    public static final String IMAGE_CLOSE_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/close.png";

    /** コントローラーパネル内再生ボタン画像URL */
    public static final String IMAGE_REPLAY_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/replay.png";

    /** インタースティシャルテキストリンク画像URL */
    public static final String IMAGE_LINK_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/link.png";

    /** インタースティシャルポーズ再生ボタン画像URL */
    public static final String IMAGE_PLAY_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/play.png";

    /** コントローラーパネル音声ON画像URL */
    public static final String IMAGE_SOUND_ON_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/soundoff.png";

    /** コントローラーパネル音声OFF画像URL */
    public static final String IMAGE_SOUND_OFF_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/soundon.png";

    /** コントローラーパネルイコライザー画像URL */
    public static final String IMAGE_BTN_EQ_URL = "http://cdn.ads.example/ui/uvat-2.x/equalizer.png";
}
