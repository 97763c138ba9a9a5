/*
 * Turns a wrapper holding either a bitmap or a GIF into one drawable resource, handing bitmaps to
 * another transcoder and passing GIFs through.
 */
package transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import com.bumptech.glide.load.engine.Resource;

public class GifBitmapWrapperDrawableTranscoder implements ResourceTranscoder<GifBitmapWrapper, GlideDrawable> {
    private final ResourceTranscoder<Bitmap, GlideBitmapDrawable> transcoder;

    public GifBitmapWrapperDrawableTranscoder(ResourceTranscoder<Bitmap, GlideBitmapDrawable> transcoder) {
        this.transcoder = transcoder;
    }

    @Override
    public Resource<GlideDrawable> transcode(Resource<GifBitmapWrapper> toTranscode) {
        GifBitmapWrapper drawable = toTranscode.get();
        Resource<Bitmap> bitmapResource = drawable.getBitmapResource();
        // A present bitmap resource wins, and the GIF resource is returned unchanged only when it
        // is null. The raw casts rely on both results being GlideDrawable resources.
        return bitmapResource != null
                ? (Resource<GlideDrawable>) (Resource) transcoder.transcode(bitmapResource)
                : (Resource<GlideDrawable>) (Resource) drawable.getGifResource();
    }

    @Override
    public String getId() {
        return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
