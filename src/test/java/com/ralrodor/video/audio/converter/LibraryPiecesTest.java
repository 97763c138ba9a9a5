/*
 * Exercises three components directly, outside any screen. The registry test registers a bitmap
 * transcoder and a GIF-wrapper transcoder built on top of it, then checks lookups by (from, to)
 * class pair: the identity pair, both registered pairs, and the error for an unknown pair. It also
 * checks how the GIF transcoder picks between a wrapper's bitmap and its GIF resource. The other
 * two tests check PackageAccess queries for the app's own package against an unknown one, and
 * check when MaterialCheckBox2 applies the theme's button tint. Held is a minimal Resource used to
 * feed values into transcode.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import androidx.core.widget.CompoundButtonCompat;
import app.security.PackageAccess;
import app.ui.MaterialCheckBox2;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import host.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import transcode.GifBitmapWrapperDrawableTranscoder;
import transcode.GlideBitmapDrawableTranscoder;
import transcode.TranscoderRegistry;
import transcode.UnitTranscoder;

/** The library pieces no screen uses yet: the transcoder registry, PackageAccess, MaterialCheckBox2. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void registryGivesUnitRegisteredOrThrows() {
        Device.install();
        // One pool serves both the bitmap transcoder and the BitmapResource obtained further down.
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        GlideBitmapDrawableTranscoder bitmaps = new GlideBitmapDrawableTranscoder(RuntimeEnvironment.getApplication().getResources(), pool);
        // The GIF transcoder is given the bitmap transcoder, and it passes still-frame wrappers on
        // to that transcoder.
        GifBitmapWrapperDrawableTranscoder gifs = new GifBitmapWrapperDrawableTranscoder(bitmaps);
        TranscoderRegistry registry = new TranscoderRegistry();
        registry.register(Bitmap.class, GlideBitmapDrawable.class, bitmaps);
        registry.register(GifBitmapWrapper.class, GlideDrawable.class, gifs);

        // A lookup whose source and target class are equal yields the shared UnitTranscoder even
        // though nothing was registered for it; assertSame checks it is that exact instance.
        assertSame(UnitTranscoder.get(), registry.getTranscoder(Bitmap.class, Bitmap.class));
        assertSame(bitmaps, registry.getTranscoder(Bitmap.class, GlideBitmapDrawable.class));
        assertSame(gifs, registry.getTranscoder(GifBitmapWrapper.class, GlideDrawable.class));
        // An unregistered pair throws. The message prints both classes through Class.toString,
        // which is why each name carries the "class " prefix.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> registry.getTranscoder(Bitmap.class, String.class));
        assertEquals("No transcoder registered for class android.graphics.Bitmap and class java.lang.String", unknown.getMessage());

        // a GIF wrapper's bitmap goes through the bitmap transcoder; without one its GIF resource is returned
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The wrapper has a bitmap resource and no GIF resource, so the result must be a
        // GlideBitmapDrawable around the very same Bitmap object.
        Resource<GlideDrawable> still = gifs.transcode(new Held<>(new GifBitmapWrapper(BitmapResource.obtain(bitmap, pool), null)));
        assertSame(bitmap, ((GlideBitmapDrawable) still.get()).getBitmap());
        // The raw Resource type lets a Held of a String be passed as the wrapper's GIF resource.
        // transcode must return that same instance rather than a new one.
        Resource gif = new Held<>("gif");
        assertSame(gif, gifs.transcode(new Held<>(new GifBitmapWrapper(null, gif))));
    }

    @Test
    public void packageAccessAnswersForOwnPackageOnly() throws Exception {
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        String own = context.getPackageName();
        PackageAccess access = new PackageAccess(context);
        assertEquals(own, access.getApplicationInfo(own, 0).packageName);
        assertEquals("1.14", access.getPackageInfo(own, 0).versionName);
        assertEquals(context.getString(R.string.app_name), access.getApplicationLabel(own).toString());
        assertEquals(context.getString(R.string.app_name), access.getApplicationLabelAndIcon(own).first.toString());
        // isPackageOfUid is true for the process's own uid paired with its own package, and false
        // for that uid with a package that is not installed.
        assertTrue(access.isPackageOfUid(android.os.Process.myUid(), own));
        assertEquals(false, access.isPackageOfUid(android.os.Process.myUid(), "no.such.app"));
        assertEquals(false, access.isCallingInstantApp());
        // Each lookup that takes a package name throws NameNotFoundException for a name with no
        // installed package, rather than returning null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> access.getApplicationInfo("no.such.app", 0));
        assertThrows(PackageManager.NameNotFoundException.class, () -> access.getApplicationLabel("no.such.app"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> access.getPackageInfo("no.such.app", 0));
    }

    @Test
    public void checkBoxTintsFromAppThemeWhenAsked() {
        Device.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app theme's checkbox style asks for the theme's colours; an explicit false declines them
        MaterialCheckBox2 themed = new MaterialCheckBox2(activity, null);
        // The attribute set overrides only useMaterialThemeColors, so both boxes share the app
        // theme's checkbox style apart from this one flag.
        MaterialCheckBox2 declined = new MaterialCheckBox2(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.useMaterialThemeColors, "false").build());
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.addView(themed);
        root.addView(declined);
        // Both boxes are attached to the activity's content before any tint is read.
        activity.setContentView(root);

        // A null tint list means no theme tint was applied to the declined box.
        assertNull(CompoundButtonCompat.getButtonTintList(declined));
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(themed);
        // AppTheme's accent when checked; onSurface over surface at 54 % unchecked, 38 % disabled
        assertEquals(activity.getColor(R.color.subthemecolor), tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertEquals(0xFF757575, tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        assertEquals(0xFF9E9E9E, tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        // Switching the flag off after creation clears the tint list again.
        themed.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(themed));
    }

    /** A resource that just holds its value. */
    private static class Held<T> implements Resource<T> {
        /**
         * Returned unchanged by get.
         */
        private final T value;

        Held(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public int getSize() {
            // The size is fixed at 1. recycle does nothing, so a value handed in is never released
            // by the transcoders under test.
            return 1;
        }

        @Override
        public void recycle() {
        }
    }
}
