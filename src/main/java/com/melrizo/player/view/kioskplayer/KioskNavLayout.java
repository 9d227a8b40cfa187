/*
 * Builds a floating strip of navigation buttons inside a ConstraintLayout from a NavConfig. A
 * NavConfig comes from fromPlayer or fromAsset; bind() then clears all children, pins this view to
 * a corner or edge of the parent, paints a translucent rounded panel and creates buttons whose
 * drawables, sizes and padding follow the config's style and size type. Clicks are forwarded to
 * the CenterClickListener or NavActionListener stored by setListeners, and are ignored while those
 * are null. setNavEnabled() dims and disables the left and right buttons from the last bind(), and
 * calling bind() again replaces every button.
 */
package com.melrizo.player.view.kioskplayer;

import app.health.ResourceIdsL;
import app.health.StringResources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.vo.KioskAsset;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.NavigationConfig;

import kiosk.BorderedImageView;

/**
 * Holds navigation buttons (left, center, right) for the player.
 * Configurable for position, style (solid / round / label), size, and colors.
 */
public class KioskNavLayout extends LinearLayout {

    // --- Listener interfaces ---

    public interface CenterClickListener {
        void onCenterClick();
    }

    /**
     * Receives left, right, back and home clicks; back and home come only from the side buttons
     * that bind() adds when showSideButtons is set.
     */
    public interface NavActionListener {
        void onLeftClick();

        void onRightClick();

        void onBackClick();

        void onHomeClick();
    }

    // --- State ---

    private NavActionListener navListener;
    private CenterClickListener centerListener;

    /**
     * Views from the most recent bind(); left and right stay null when that config hid navigation,
     * and setNavEnabled() skips them then.
     */
    private View centerButton;
    private View leftButton;
    private View rightButton;
    /**
     * Back and home clicks are dropped when no NavActionListener is set.
     */
    private void onBackClicked(View view) {
        if (navListener != null) navListener.onBackClick();
    }
    private void onHomeClicked(View view) {
        if (navListener != null) navListener.onHomeClick();
    }

    // --- Config ---

    public static class NavConfig {
        /**
         * One of the six corner or edge keys read by applyPosition() and bind(); any other value,
         * including null, is placed top-right.
         */
        public final String position;
        /**
         * Only the value "custom" makes getIconColor() parse iconBackgroundColor; otherwise icons
         * are black.
         */
        public final String iconBackgroundColorType;
        public final String iconBackgroundColor;
        /**
         * "solid", "round" or "label" select the button drawables; any other value gets the plain
         * icon set.
         */
        public final String style;
        /**
         * "small", "large" or "custom" scale button size, padding and spacing together; "custom"
         * only takes effect when sizeValue is above zero.
         */
        public final String sizeType;
        /**
         * For "custom", the button edge in dp; its ratio to 40 also scales the other dp values.
         */
        public final float sizeValue;
        public final String backgroundColor;
        public final float opacity; // 0 to 1, negative means use default
        /**
         * When false, bind() creates no left or right button.
         */
        public final boolean showNavigation;
        /**
         * Switches the center button to its app-specific drawables and label text.
         */
        public final boolean melrizoApp;
        public final boolean showSideButtons;

        /**
         * Private, so instances come only from fromPlayer() and fromAsset().
         */
        private NavConfig(String position, String iconBackgroundColorType, String iconBackgroundColor,
                          String style, String sizeType, float sizeValue,
                          String backgroundColor, float opacity, boolean showNavigation,
                          boolean melrizoApp, boolean showSideButtons) {
            this.position = position;
            this.iconBackgroundColorType = iconBackgroundColorType;
            this.iconBackgroundColor = iconBackgroundColor;
            this.style = style;
            this.sizeType = sizeType;
            this.sizeValue = sizeValue;
            this.backgroundColor = backgroundColor;
            this.opacity = opacity;
            this.showNavigation = showNavigation;
            this.melrizoApp = melrizoApp;
            this.showSideButtons = showSideButtons;
        }

        /**
         * Player-level config: sizeType and sizeValue come from the player's font size fields, and
         * side buttons are never shown.
         */
        public static NavConfig fromPlayer(KioskPlayer player) {
            return new NavConfig(
                    player.iconPos,
                    player.iconBackgroundColorType,
                    player.iconBackgroundColor,
                    player.style,
                    player.fontSizeType,
                    player.fontSize,
                    player.backgroundColor,
                    player.opacity,
                    player.isShowNavigation(),
                    player.isMelrizoApp(),
                    false
            );
        }

        /**
         * Without a navigationConfig every setting stays empty, so bind() falls back to top-right,
         * a white panel at 0.5 opacity (from the -1 default), black icons, 40 dp buttons and no
         * left or right buttons. inPageNav decides whether left and right buttons appear, and
         * melrizoApp is always false here.
         */
        public static NavConfig fromAsset(KioskAsset asset, boolean showSideButtons) {
            NavigationConfig navigationConfig = asset.navigationConfig;
            String position = null;
            String colorType = null;
            String iconColor = null;
            String style = null;
            String sizeType = null;
            float sizeValue = 0;
            String backgroundColor = null;
            float opacity = -1f;
            boolean inPageNav = false;
            if (navigationConfig != null) {
                position = navigationConfig.iconPos;
                colorType = navigationConfig.iconBackgroundColorType;
                iconColor = navigationConfig.iconBackgroundColor;
                style = navigationConfig.style;
                sizeType = navigationConfig.fontSizeType;
                sizeValue = navigationConfig.fontSize;
                backgroundColor = navigationConfig.backgroundColor;
                opacity = navigationConfig.opacity;
                inPageNav = navigationConfig.inPageNav;
            }
            return new NavConfig(
                    position,
                    colorType,
                    iconColor,
                    style,
                    sizeType,
                    sizeValue,
                    backgroundColor,
                    opacity,
                    inPageNav,
                    false,
                    showSideButtons
            );
        }
    }

    // --- Constructor ---

    public KioskNavLayout(Context context) {
        super(context);
        initView();
    }

    public KioskNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Centers the buttons inside the strip.
        setGravity(Gravity.CENTER);
    }
    /**
     * Needs this view to have an id and to be a child of parent, since the constraints are keyed
     * by getId(). The parent's current constraints are cloned first so only this view's change;
     * each branch connects two or three sides with a 10 dp margin and clears the others before
     * applyTo writes the set back.
     */
    private void applyPosition(String position, ConstraintLayout parent) {
        ConstraintSet set = new ConstraintSet();
        set.clone(parent);

        int margin = DeviceCapabilities.dpToPx(10);

        if ("top-left".equals(position)) {
            set.connect(getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, margin);
            set.connect(getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, margin);
            set.clear(getId(), ConstraintSet.END);
            set.clear(getId(), ConstraintSet.BOTTOM);

        } else if ("top-right".equals(position)) {
            set.connect(getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, margin);
            set.connect(getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, margin);
            set.clear(getId(), ConstraintSet.START);
            set.clear(getId(), ConstraintSet.BOTTOM);

        } else if ("bottom-left".equals(position)) {
            set.connect(getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, margin);
            set.connect(getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, margin);
            set.clear(getId(), ConstraintSet.END);
            set.clear(getId(), ConstraintSet.TOP);

        } else if ("bottom-right".equals(position)) {
            set.connect(getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, margin);
            set.connect(getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, margin);
            set.clear(getId(), ConstraintSet.START);
            set.clear(getId(), ConstraintSet.TOP);

        } else if ("top-center".equals(position)) {
            // Tying both start and end to the parent centers the strip horizontally.
            set.connect(getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, margin);
            set.connect(getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, margin);
            set.connect(getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, margin);
            set.clear(getId(), ConstraintSet.BOTTOM);

        } else if ("bottom-center".equals(position)) {
            set.connect(getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, margin);
            set.connect(getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, margin);
            set.connect(getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, margin);
            set.clear(getId(), ConstraintSet.TOP);

        } else {
            // Default: top-right
            set.connect(getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, margin);
            set.connect(getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, margin);
            set.clear(getId(), ConstraintSet.START);
            set.clear(getId(), ConstraintSet.BOTTOM);
        }

        set.applyTo(parent);
    }

    /**
     * Home is added before back, each with scaled 6 dp side margins; the existing params can be
     * cast because createIcon and createRoundIcon already gave each button square LinearLayout
     * params.
     */
    private void addSideButtons(NavConfig config, int iconColor, int btnSize) {
        View homeButton = createHomeButton(config, iconColor, btnSize);
        View backButton = createBackButton(config, iconColor, btnSize);

        LayoutParams paramsHome = (LayoutParams) homeButton.getLayoutParams();
        paramsHome.setMargins(scaledDp(6,config), 0, scaledDp(6,config), 0);
        LayoutParams paramsBack = (LayoutParams) backButton.getLayoutParams();
        paramsBack.setMargins(scaledDp(6,config), 0, scaledDp(6,config), 0);

        addView(homeButton, paramsHome);
        addView(backButton, paramsBack);
    }

    /**
     * Square icon on the shared nav_button_background.
     */
    private BorderedImageView createIcon(int iconSizePx, int drawableRes, int colorFilter, int iconPadding) {
        return createIconView(iconSizePx, drawableRes, colorFilter, iconPadding, ResourceIdsL.nav_button_background);
    }
    /**
     * Passing 0 as bgDrawableRes clears the background, which the label styles use so only the
     * surrounding label container shows one.
     */
    private BorderedImageView createIconView(int iconSizePx, int drawableRes, int colorFilter,
                                             int iconPadding, int bgDrawableRes) {
        BorderedImageView imageView = new BorderedImageView(getContext(), iconPadding);
        imageView.setImageResource(drawableRes);
        imageView.setColorFilter(colorFilter);
        imageView.setLayoutParams(new LayoutParams(iconSizePx, iconSizePx));
        imageView.setBackgroundResource(bgDrawableRes);
        return imageView;
    }

    /**
     * Unlike createIconView, sets no background resource; drawable, color, outline width and
     * corner radius all go to setBorderDrawable.
     */
    private BorderedImageView createRoundIcon(int iconSizePx, int drawableRes, int colorFilter,
                                              int iconPadding, int outlineWidth, int cornerRadius) {
        BorderedImageView imageView = new BorderedImageView(getContext(), iconPadding);
        imageView.setBorderDrawable(drawableRes, colorFilter, outlineWidth, cornerRadius);
        imageView.setColorFilter(colorFilter);
        imageView.setLayoutParams(new LayoutParams(iconSizePx, iconSizePx));
        return imageView;
    }

    /**
     * Wraps an icon and a text in a padded, centered container with the button background; the
     * right button passes textFirst true, so its text comes before its icon, while left and center
     * put the icon first.
     */
    private LinearLayout createLabel(String text, int colorFilter, int fontSizeSp,
                                     int paddingPx, BorderedImageView iconView, boolean textFirst) {
        LinearLayout container = new LinearLayout(getContext());
        container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        container.setBackgroundResource(ResourceIdsL.nav_button_background);
        container.setGravity(Gravity.CENTER);

        TextView textView = new TextView(getContext());
        // The font is loaded from the app assets on every call.
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_regular.ttf"));
        textView.setTextColor(colorFilter);
        textView.setTextSize(fontSizeSp);
        textView.setText(text);

        if (textFirst) {
            container.addView(textView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(iconView);
        } else {
            container.addView(iconView);
            container.addView(textView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        container.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return container;
    }

    // --- Button creation by style ---

    private View createLeftButton(NavConfig tmpConfig, int iconColor, int btnSize, int fontSizeSp) {
        View button;
        // The style string picks the drawable variant; an unknown or null style falls through to
        // the plain icon in the last branch.
        if ("solid".equals(tmpConfig.style)) {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_left_solid, iconColor, scaledDp(6,tmpConfig));
        } else if ("round".equals(tmpConfig.style)) {
            button = createRoundIcon(btnSize, ResourceIdsL.ic_nav_left, iconColor, scaledDp(6,tmpConfig), scaledDp(2,tmpConfig),scaledDp(10,tmpConfig));
        } else if ("label".equals(tmpConfig.style)) {
            BorderedImageView iconView = createIconView(btnSize, ResourceIdsL.ic_nav_left, iconColor, scaledDp(6,tmpConfig), 0);
            button = createLabel(getContext().getString(StringResources.nav_left), iconColor, fontSizeSp, scaledDp(4,tmpConfig), iconView, false);
        } else {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_left, iconColor, scaledDp(6,tmpConfig));
        }
        // A fresh id on every build; the lambda routes through onLeftClicked so the listener is
        // read at click time, not at bind time.
        button.setId(View.generateViewId());
        button.setOnClickListener(v -> onLeftClicked(v));
        return button;
    }

    private View createCenterButton(NavConfig tmpConfig, int iconColor, int btnSize, int fontSizeSp) {
        View button;
        if ("solid".equals(tmpConfig.style)) {
            // melrizoApp swaps in app-specific drawables in every style; in the round style the
            // app variant uses createIcon with the plain button background instead of
            // createRoundIcon.
            if (tmpConfig.melrizoApp) {
                button = createIcon(btnSize, ResourceIdsL.ic_nav_center_app_solid, iconColor, scaledDp(6,tmpConfig));
            } else {
                button = createIcon(btnSize, ResourceIdsL.ic_nav_center_solid, iconColor, scaledDp(6,tmpConfig));
            }
        } else if ("round".equals(tmpConfig.style)) {
            if (tmpConfig.melrizoApp) {
                button = createIcon(btnSize, ResourceIdsL.ic_nav_center_app_round, iconColor, scaledDp(6,tmpConfig));
            } else {
                button = createRoundIcon(btnSize, ResourceIdsL.ic_nav_center, iconColor, scaledDp(6,tmpConfig), scaledDp(2,tmpConfig),scaledDp(12,tmpConfig));
            }
        } else if ("label".equals(tmpConfig.style)) {
            if (tmpConfig.melrizoApp) {
                BorderedImageView homeIcon = createIconView(btnSize, ResourceIdsL.ic_nav_center_app, iconColor, scaledDp(8,tmpConfig), 0);
                button = createLabel(getContext().getString(StringResources.nav_center_app), iconColor, fontSizeSp, scaledDp(4,tmpConfig), homeIcon, false);
            } else {
                BorderedImageView backIcon = createIconView(btnSize, ResourceIdsL.ic_nav_center, iconColor, scaledDp(8,tmpConfig), 0);
                button = createLabel(getContext().getString(StringResources.nav_center), iconColor, fontSizeSp, scaledDp(4,tmpConfig), backIcon, false);
            }
        } else {
            if (tmpConfig.melrizoApp) {
                button = createIcon(btnSize, ResourceIdsL.ic_nav_center_app, iconColor, scaledDp(6,tmpConfig));
            } else {
                // The non-app default center icon gets 8 dp padding where the other default icons
                // get 6 dp.
                button = createIcon(btnSize, ResourceIdsL.ic_nav_center, iconColor, scaledDp(8,tmpConfig));
            }
        }
        button.setId(View.generateViewId());
        button.setOnClickListener(v -> onCenterClicked(v));
        return button;
    }

    private View createRightButton(NavConfig tmpConfig, int iconColor, int btnSize, int fontSizeSp) {
        View button;
        if ("solid".equals(tmpConfig.style)) {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_right_solid, iconColor, scaledDp(6,tmpConfig));
        } else if ("round".equals(tmpConfig.style)) {
            button = createRoundIcon(btnSize, ResourceIdsL.ic_nav_right, iconColor, scaledDp(6,tmpConfig),scaledDp(2,tmpConfig), scaledDp(10,tmpConfig));
        } else if ("label".equals(tmpConfig.style)) {
            BorderedImageView iconView = createIconView(btnSize, ResourceIdsL.ic_nav_right, iconColor, scaledDp(6,tmpConfig), 0);
            button = createLabel(getContext().getString(StringResources.nav_right), iconColor, fontSizeSp, scaledDp(4,tmpConfig), iconView, true);
        } else {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_right, iconColor, scaledDp(6,tmpConfig));
        }
        button.setId(View.generateViewId());
        button.setOnClickListener(v -> onRightClicked(v));
        return button;
    }
    private View createBackButton(NavConfig tmpConfig, int iconColor, int btnSize) {
        View button;
        if ("solid".equals(tmpConfig.style)) {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_back_solid, iconColor, scaledDp(6,tmpConfig));

        } else if ("round".equals(tmpConfig.style)) {
            button = createRoundIcon(btnSize, ResourceIdsL.ic_nav_back, iconColor, scaledDp(6,tmpConfig),scaledDp(2,tmpConfig), scaledDp(10,tmpConfig));

        } else if ("label".equals(tmpConfig.style)) {
            // Back and home have no text, so the label style gives them the same plain icon as the
            // default branch.
            button = createIcon(btnSize, ResourceIdsL.ic_nav_back, iconColor, scaledDp(6,tmpConfig));

        } else {
            button = createIcon(btnSize,ResourceIdsL.ic_nav_back,iconColor, scaledDp(6,tmpConfig));
        }
        button.setId(View.generateViewId());
        button.setOnClickListener(v -> onBackClicked(v));
        return button;
    }
    private View createHomeButton(NavConfig tmpConfig, int iconColor, int btnSize) {
        View button;
        if ("solid".equals(tmpConfig.style)) {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_home_solid, iconColor, scaledDp(6,tmpConfig));

        } else if ("round".equals(tmpConfig.style)) {
            button = createRoundIcon(btnSize, ResourceIdsL.ic_nav_home, iconColor, scaledDp(6,tmpConfig),scaledDp(2,tmpConfig), scaledDp(10,tmpConfig));

        } else if ("label".equals(tmpConfig.style)) {
            button = createIcon(btnSize, ResourceIdsL.ic_nav_home, iconColor, scaledDp(6,tmpConfig));

        } else {
            button = createIcon(btnSize,ResourceIdsL.ic_nav_home,iconColor, scaledDp(6,tmpConfig));
        }
        button.setId(View.generateViewId());
        button.setOnClickListener(v -> onHomeClicked(v));
        return button;
    }

    // --- Config helpers ---

    private float getOpacity(NavConfig tmpConfig) {
        // Clamps into 0..1: negative values such as the -1 from fromAsset become 0.5, values over
        // 1 become 1, and 0 is kept, which leaves the strip without a panel.
        float opacity = tmpConfig.opacity;
        if (opacity < 0) {
            opacity = 0.5f;
        } else if (opacity > 1) {
            opacity = 1f;
        }
        return opacity;
    }

    private int getBackgroundColor(NavConfig tmpConfig) {
        // A color that DeviceUtils.parseColor cannot parse, giving null, falls back to white.
        Integer parsed = DeviceUtils.parseColor(tmpConfig.backgroundColor);
        return parsed != null ? parsed : Color.WHITE;
    }

    private int getIconColor(NavConfig tmpConfig) {
        // This color is used as the icon color filter and as the label text color.
        if ("custom".equals(tmpConfig.iconBackgroundColorType)) {
            Integer parsed = DeviceUtils.parseColor(tmpConfig.iconBackgroundColor);
            if (parsed != null) return parsed;
        }
        return Color.BLACK;
    }

    private void setBackgroundNav(NavConfig tmpConfig) {
        // With opacity 0 the background is set to null, but the scaled 8 by 4 dp padding is still
        // applied.
        float opacity = getOpacity(tmpConfig);

        GradientDrawable background = null;
        if (opacity > 0) {
            int color = getBackgroundColor(tmpConfig);
            // The border is half a step more opaque than the fill, capped at 1: opacity 0.3 gives
            // fill alpha 0.3 and border 0.8, while opacity 0.7 gives a border of 1.
            int borderColor = DeviceUtils.applyAlpha(color, opacity + 0.5f > 1 ? 1 : opacity + 0.5f);
            int bgColor = DeviceUtils.applyAlpha(color, opacity);

            background = new GradientDrawable();
            background.setColor(bgColor);
            background.setCornerRadius(scaledDp(8, tmpConfig));
            background.setStroke(DeviceCapabilities.dpToPx(1), borderColor);
        }
        setBackground(background);
        setPadding(scaledDp(8, tmpConfig), scaledDp(4, tmpConfig), scaledDp(8, tmpConfig), scaledDp(4, tmpConfig));
    }

    /**
     * Default 40 dp; "custom" with sizeValue 0 or below also keeps 40 dp, and a fractional custom
     * value is truncated before conversion, so 36.7 becomes 36 dp.
     */
    private int getButtonSize(NavConfig tmpConfig) {
        int size = DeviceCapabilities.dpToPx(40);
        if ("small".equals(tmpConfig.sizeType)) {
            size = DeviceCapabilities.dpToPx(28);
        } else if ("large".equals(tmpConfig.sizeType)) {
            size = DeviceCapabilities.dpToPx(52);
        } else if ("custom".equals(tmpConfig.sizeType) && tmpConfig.sizeValue > 0) {
            size = DeviceCapabilities.dpToPx((int) tmpConfig.sizeValue);
        }

        return size;
    }
    /**
     * Scales a base dp by 1/1.5 for small, 1.4 for large or sizeValue/40 for custom, truncating
     * before the dp conversion: base 10 gives 6 dp small, 14 dp large and 15 dp for custom 60;
     * base 6 gives 4, 8 and 9.
     */
    private int scaledDp(int baseDp, NavConfig tmpConfig) {
        int size = DeviceCapabilities.dpToPx(baseDp);
        if ("small".equals(tmpConfig.sizeType)) {
            size = DeviceCapabilities.dpToPx((int) (baseDp / 1.5));
        } else if ("large".equals(tmpConfig.sizeType)) {
            size = DeviceCapabilities.dpToPx((int) (baseDp * 1.4));
        } else if ("custom".equals(tmpConfig.sizeType) && tmpConfig.sizeValue > 0) {
            size = DeviceCapabilities.dpToPx((int) (baseDp * (tmpConfig.sizeValue / 40f)));
        }
        return size;
    }
    /**
     * Same size types: 10 dp by default, 7 for small, 13 for large, or a quarter of a positive
     * custom sizeValue, so 60 gives 15 dp.
     */
    private int getSpacing(NavConfig tmpConfig) {
        int spacing = DeviceCapabilities.dpToPx(10);
        if ("small".equals(tmpConfig.sizeType)) {
            spacing = DeviceCapabilities.dpToPx(7);
        } else if ("large".equals(tmpConfig.sizeType)) {
            spacing = DeviceCapabilities.dpToPx(13);
        } else if ("custom".equals(tmpConfig.sizeType) && tmpConfig.sizeValue > 0) {
            spacing = DeviceCapabilities.dpToPx((int) (tmpConfig.sizeValue / 4));
        }

        return spacing;
    }

    // --- Click handlers ---

    private void onLeftClicked(View v) {
        if (navListener != null) navListener.onLeftClick();
    }

    private void onCenterClicked(View v) {
        if (centerListener != null) centerListener.onCenterClick();
    }

    private void onRightClicked(View v) {
        if (navListener != null) navListener.onRightClick();
    }

    // --- Public API ---

    public void setListeners(CenterClickListener centerListener, NavActionListener navListener) {
        // Either listener may be null; the click handlers read these fields when a click happens,
        // so this may be called before or after bind().
        this.centerListener = centerListener;
        this.navListener = navListener;
    }

    /**
     * A side whose button was not built is skipped; disabled buttons are drawn at half alpha.
     */
    public void setNavEnabled(boolean leftEnabled, boolean rightEnabled) {
        if (rightButton != null) {
            rightButton.setEnabled(rightEnabled);
            rightButton.setAlpha(rightEnabled ? 1f : 0.5f);
        }
        if (leftButton != null) {
            leftButton.setEnabled(leftEnabled);
            leftButton.setAlpha(leftEnabled ? 1f : 0.5f);
        }
    }

    /**
     * Applies config and rebuilds the entire layout.
     */
    public void bind(NavConfig config, ConstraintLayout parent) {
        // Old children are removed first so repeated binds don't pile up buttons.
        removeAllViews();
        String position = config.position;

        applyPosition(position, parent);
        setBackgroundNav(config);

        int iconColor = getIconColor(config);
        boolean showNavigation = config.showNavigation;
        boolean showSideButtons = config.showSideButtons;
        int btnSize = getButtonSize(config);
        int fontSizeSp = getSpacing(config);

        // Create buttons
        centerButton = createCenterButton(config, iconColor, btnSize, fontSizeSp);
        // Left and right are replaced or set to null on every bind, so setNavEnabled() never
        // touches views from an earlier bind; the center button is built whatever the config.
        if (showNavigation) {
            leftButton = createLeftButton(config, iconColor, btnSize, fontSizeSp);
            rightButton = createRightButton(config, iconColor, btnSize, fontSizeSp);
        } else {
            leftButton = null;
            rightButton = null;
        }

        // Add buttons to layout
        if ("top-left".equals(position) || "bottom-left".equals(position)) {
            // Left-side positions use the order center, left, right, then home and back; the side
            // margins on the left button separate it from center and right.
            addView(centerButton);

            if (leftButton != null) {
                LayoutParams params = (LayoutParams) leftButton.getLayoutParams();
                params.setMargins(scaledDp(6, config), 0, scaledDp(6, config), 0);
                addView(leftButton, params);
            }
            if (rightButton != null) {
                addView(rightButton);
            }
            if (showSideButtons) {
                addSideButtons(config, iconColor, btnSize);
            }
        } else {
            // All other positions, including unknown ones placed top-right, use the reverse order:
            // home, back, left, right, then center last.
            if (showSideButtons) {
                addSideButtons(config, iconColor, btnSize);
            }
            if (leftButton != null) {
                addView(leftButton);
            }
            if (rightButton != null) {
                // Margins go on the button's existing LinearLayout params, which every create
                // method sets before returning the button.
                LayoutParams params = (LayoutParams) rightButton.getLayoutParams();
                params.setMargins(scaledDp(6, config), 0, scaledDp(6, config), 0);
                addView(rightButton, params);
            }
            addView(centerButton);
        }
    }
}
