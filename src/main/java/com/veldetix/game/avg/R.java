package com.veldetix.game.avg;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int freezesAnimation = 2130837577;
		public static final int gifSource = 2130837579;
		public static final int isOpaque = 2130837590;
		public static final int loopCount = 2130837601;

		private attr() {
		}
	}

	public static final class drawable {
		public static final int jpush_ic_richpush_actionbar_back = 2131099703;
		public static final int jpush_ic_richpush_actionbar_divider = 2131099704;
		public static final int jpush_richpush_btn_selector = 2131099705;
		public static final int jpush_richpush_progressbar = 2131099706;

		private drawable() {
		}
	}

	public static final class id {
		public static final int actionbarLayoutId = 2131165197;
		public static final int load_gif = 2131165224;
		public static final int fullWebView = 2131165212;
		public static final int imgRichpushBtnBack = 2131165218;
		public static final int imgView = 2131165219;
		public static final int popLayoutId = 2131165231;
		public static final int pushPrograssBar = 2131165234;
		public static final int rlRichpushTitleBar = 2131165236;
		public static final int tvRichpushTitle = 2131165255;
		public static final int wvPopwin = 2131165260;

		private id() {
		}
	}

	public static final class layout {
		public static final int load_layout = 2131296280;
		public static final int jpush_popwin_layout = 2131296278;
		public static final int jpush_webview_layout = 2131296279;
		public static final int sys_share_layout = 2131296285;

		private layout() {
		}
	}

	public static final class mipmap {
		public static final int gif_1 = 2131361794;
		public static final int gif_2 = 2131361795;
		public static final int gif_3 = 2131361796;
		public static final int gif_4 = 2131361797;
		public static final int load_1 = 2131361799;
		public static final int load_2 = 2131361800;
		public static final int load_3 = 2131361801;
		public static final int background = 2131361792;
		public static final int share_qq = 2131361805;
		public static final int share_wechat = 2131361807;

		private mipmap() {
		}
	}

	public static final class string {
		public static final int app_name = 2131427344;
		public static final int auth_cancel = 2131427345;
		public static final int auth_faild = 2131427346;
		public static final int auth_login = 2131427347;
		public static final int check_version = 2131427348;
		public static final int check_version_end = 2131427349;
		public static final int exit_game = 2131427350;
		public static final int game_name = 2131427351;
		public static final int game_url = 2131427352;
		public static final int net_exp = 2131427353;
		public static final int no = 2131427354;
		public static final int unrealized = 2131427355;
		public static final int yes = 2131427356;

		private string() {
		}
	}

	public static final class style {
		public static final int MyDialogStyle = 2131492980;

		private style() {
		}
	}

	public static final class styleable {
		public static final int[] GifTextureView = new int[]{2130837579, 2130837590};
		public static final int GifTextureView_gifSource = 0;
		public static final int GifTextureView_isOpaque = 1;
		public static final int[] GifView = new int[]{2130837577, 2130837601};
		public static final int GifView_freezesAnimation = 0;
		public static final int GifView_loopCount = 1;

		private styleable() {
		}
	}
}
