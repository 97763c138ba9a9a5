package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.o_2;
import androidx.core.widget.g_2;

import app.color.ThemeColors;
import app.resources.ThemeResources;
import app.styles.ThemeAttrs;
import app.styles.ThemeStyleables;
import app.styles.ThemeStyles;
import app.theme.ThemeOverlays;

/**
 * Checkbox whose tint can come from the theme's checked, unchecked and background colors. The flag
 * is read in the constructor and applied again on attach.
 */
public class MaterialCheckBox2 extends o_2 {
    private static final int DEF_STYLE_RES;
    /**
     * Row order must match the colors indices in getMaterialThemeColorsTintList: enabled+checked,
     * enabled+unchecked, disabled+checked, disabled+unchecked. A negated attr means that state is
     * absent.
     */
    private static final int[][] STATES;
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    static {
        DEF_STYLE_RES = ThemeStyles.checkBoxDefaultStyle;
        STATES = new int[][]{
                {android.R.attr.state_enabled, android.R.attr.state_checked},
                {android.R.attr.state_enabled, -android.R.attr.state_checked},
                {-android.R.attr.state_enabled, android.R.attr.state_checked},
                {-android.R.attr.state_enabled, -android.R.attr.state_checked}
        };
    }

    public MaterialCheckBox2(Context context,
                             AttributeSet attributeSet) {
        this(context, attributeSet, ThemeAttrs.checkboxStyle);
    }

    /**
     * Built once and cached, so a later theme change is not reflected.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int checkedColor = ThemeColors.getColor(this, ThemeAttrs.colorChecked);
            int uncheckedColor = ThemeColors.getColor(this, ThemeAttrs.colorUnchecked);
            int backgroundColor = ThemeColors.getColor(this, ThemeAttrs.colorBackground);
            int[][] states = STATES;
            int[] colors = new int[states.length];
            // Weights: 1.0 enabled checked, 0.54 enabled unchecked, 0.38 for both disabled rows.
            // Both disabled states therefore get the same color.
            colors[0] = ThemeColors.blend(backgroundColor, checkedColor, 1.0f);
            colors[1] = ThemeColors.blend(backgroundColor, uncheckedColor, 0.54f);
            colors[2] = ThemeColors.blend(backgroundColor, uncheckedColor, 0.38f);
            colors[3] = ThemeColors.blend(backgroundColor, uncheckedColor, 0.38f);
            this.tintList = new ColorStateList(states, colors);
        }
        return this.tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only reapplies when the flag is set and g_2.b(this) returns null.
        if (this.useMaterialThemeColors && g_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false sends null to g_2.c.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            g_2.c(this, getMaterialThemeColorsTintList());
        } else {
            g_2.c(this, null);
        }
    }

    public MaterialCheckBox2(Context context,
                             AttributeSet attributeSet,
                             int defStyleAttr) {
        // The context is wrapped before super, so getContext() below returns the wrapped one used
        // for attribute reading.
        super(
                ThemeOverlays.wrap(
                        context,
                        attributeSet,
                        defStyleAttr,
                        DEF_STYLE_RES
                ),
                attributeSet,
                defStyleAttr
        );
        Context themedContext = getContext();
        TypedArray attributes = com.google.android.material.internal.l_2.h(
                themedContext,
                attributeSet,
                ThemeStyleables.checkBox,
                defStyleAttr,
                DEF_STYLE_RES
        );
        int tint = ThemeStyleables.checkBoxButtonTint;
        if (attributes.hasValue(tint)) {
            g_2.c(this, ThemeResources.getColorStateList(themedContext, attributes, tint));
        }
        this.useMaterialThemeColors = attributes.getBoolean(ThemeStyleables.checkBoxUseMaterialThemeColors, false);
        // Recycle after the last read; the TypedArray must not be used afterwards.
        attributes.recycle();
    }
}
