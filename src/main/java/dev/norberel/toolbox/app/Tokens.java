/*
 * Holds the app's design constants, colors, text sizes, spacing and corner radii, as nested
 * constant classes, plus two view helpers. Spacing and radii are in dip and become pixels through
 * dp; ripple adds touch feedback over a view's existing background.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * 设计 Token：颜色 / 字号 / 间距 / 圆角。
 */
public final class Tokens {
    private Tokens() {
    }

    /** 语义色。 */
    public static final class C {
        public static final int BRAND = 0xFF2B6CB0;       // 主色
        public static final int BRAND_SOFT = 0xFFEAF2FB;  // 主色浅背景
        public static final int BRAND_DARK = 0xFF1A4E86;  // 深主色
        public static final int STAR = 0xFFF6AD1F;        // 星标
        public static final int STAR_OFF = 0xFFDDE3EC;
        public static final int INK = 0xFF16202F;         // 深色文字（非纯黑）
        public static final int INK2 = 0xFF4A5568;
        public static final int MUTED = 0xFF8A94A6;
        public static final int LINE = 0xFFE7ECF3;        // 分隔线
        public static final int BG = 0xFFEDF1F8;          // 页面底色
        public static final int CARD = 0xFFFFFFFF;
        public static final int OK = 0xFF2F855A;
        public static final int DANGER = 0xFFC53030;
    }

    /** 字号。 */
    public static final class T {
        public static final float CAPTION = 11.5f;
        public static final float BODY2 = 13f;
        public static final float BODY = 14f;
        public static final float HEAD = 22f;
        public static final float TITLE = 27f;
        public static final float DIGIT = 42f;
    }

    /** 间距（dip 基准；运行时换算像素）。 */
    public static final class D {
        public static final int TOUCH = 44;   // 触控热区下限
        public static final int ITEM = 64;
        public static final int CARD = 16;
        public static final int PAGE = 20;
        public static final int GAP = 12;
    }

    /** 圆角（dip）。 */
    public static final class R {
        public static final int SM = 16;
        public static final int CARD = 18;
        public static final int HERO = 20;
        public static final int PILL = 22;
    }

    /** dip → px。 */
    public static int dp(Context c, float dip) {
        // Rounds to the nearest pixel, e.g. 16 dip at density 2.75 gives 44 px.
        return Math.round(dip * c.getResources().getDisplayMetrics().density);
    }

    /**
     * 给视图装上触摸涟漪（RippleDrawable）：设为可点击，并套在现有背景之上（无背景则透明），
     * 现有背景同时作遮罩。
     */
    public static void ripple(View v) {
        // Made clickable so the view receives press state and the ripple can show.
        if (!v.isClickable()) v.setClickable(true);
        int ripple = 0x141A4E86;
        ColorStateList cs = ColorStateList.valueOf(ripple);
        Drawable background = v.getBackground();
        // The existing background is both the ripple's content and its mask; calling this twice
        // wraps the earlier RippleDrawable inside a new one.
        Drawable cur = background != null ? background : new ColorDrawable(0x00000000);
        Drawable mask = background;
        RippleDrawable rd = new RippleDrawable(cs, cur, mask);
        v.setBackground(rd);
    }
}
