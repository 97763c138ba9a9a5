/*
 * Material-styled checkbox built on AppCompatCheckBox, which reads Material attributes and can
 * tint its box from theme colors. The constructor applies any explicit buttonTint and records
 * useMaterialThemeColors. onAttachedToWindow applies the theme tint only if no tint list is
 * present. The tint list is built once from colorControlActivated, colorOnSurface and colorSurface
 * and then cached.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox2 extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES;
    /**
     * State order fixes the color slots: checked-enabled, unchecked-enabled, checked-disabled,
     * unchecked-disabled.
     */
    private static final int[][] STATES;
    /**
     * Built on first use and reused afterwards, so later theme color changes are not picked up.
     */
    private ColorStateList tintList;
    /**
     * Kept so onAttachedToWindow can apply the theme tint once the view is attached.
     */
    private boolean useMaterialThemeColors;

    static {
        DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
        STATES = new int[][]{
                {android.R.attr.state_enabled, android.R.attr.state_checked},
                {android.R.attr.state_enabled, -android.R.attr.state_checked},
                {-android.R.attr.state_enabled, android.R.attr.state_checked},
                {-android.R.attr.state_enabled, -android.R.attr.state_checked}
        };
    }

    /**
     * Uses the AppCompat checkboxStyle attribute as the default style source.
     */
    public MaterialCheckBox2(Context context,
                             AttributeSet attributeSet) {
        this(context, attributeSet, androidx.appcompat.R.attr.checkboxStyle);
    }

    /**
     * Each slot layers a color over the surface color at a given alpha. Checked-enabled is the
     * activated color fully opaque, unchecked-enabled is onSurface at 54%, and both disabled slots
     * are onSurface at 38%, so disabled boxes look the same whether or not they are checked.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int checkedColor = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorControlActivated);
            int uncheckedColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int backgroundColor = MaterialColors.getColor(this, R.attr.colorSurface);
            int[][] states = STATES;
            int[] colors = new int[states.length];
            colors[0] = MaterialColors.layer(backgroundColor, checkedColor, 1.0f);
            colors[1] = MaterialColors.layer(backgroundColor, uncheckedColor, 0.54f);
            colors[2] = MaterialColors.layer(backgroundColor, uncheckedColor, 0.38f);
            colors[3] = MaterialColors.layer(backgroundColor, uncheckedColor, 0.38f);
            this.tintList = new ColorStateList(states, colors);
        }
        return this.tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only reapplies when the flag is set and CompoundButtonCompat.getButtonTintList(this) returns null.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false sends null to CompoundButtonCompat.setButtonTintList.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    /**
     * An explicit buttonTint is applied here, which makes onAttachedToWindow skip the theme tint
     * even when useMaterialThemeColors is true.
     */
    public MaterialCheckBox2(Context context,
                             AttributeSet attributeSet,
                             int defStyleAttr) {
        // The context is wrapped with any Material theme overlay before AppCompat reads its
        // attributes.
        super(
                MaterialThemeOverlay.wrap(
                        context,
                        attributeSet,
                        defStyleAttr,
                        DEF_STYLE_RES
                ),
                attributeSet,
                defStyleAttr
        );
        // Returns the wrapped context, so attributes resolve against the overlay theme.
        Context themedContext = getContext();
        TypedArray attributes = com.google.android.material.internal.ThemeEnforcement.obtainStyledAttributes(
                themedContext,
                attributeSet,
                R.styleable.MaterialCheckBox,
                defStyleAttr,
                DEF_STYLE_RES
        );
        int tint = R.styleable.MaterialCheckBox_buttonTint;
        if (attributes.hasValue(tint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, tint));
        }
        // Defaults to false when the attribute is absent; the flag is only stored here and is
        // applied at attach time.
        this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // Returns the TypedArray to the pool, so it must not be read after this call.
        attributes.recycle();
    }
}
