/*
 * Five drawable ids for look-up map images, kept as int constants so
 * ShaderResourceLoader.loadTexture can upload each unscaled to its own GL texture.
 */
package jp.co.cyberagent.android.gpuimage;

import com.media.zatashima.studio.R;

/**
 * Look-up maps of MultiTextureFilter, bound to samplers inputImageTexture2 to inputImageTexture6.
 */
public final class TextureResources {
    public static final int MULTI_TEXTURE_INPUT2 = R.drawable.multi_texture_input2;
    public static final int MULTI_TEXTURE_INPUT3 = R.drawable.multi_texture_input3;
    public static final int MULTI_TEXTURE_INPUT4 = R.drawable.multi_texture_input4;
    public static final int MULTI_TEXTURE_INPUT5 = R.drawable.multi_texture_input5;
    public static final int MULTI_TEXTURE_INPUT6 = R.drawable.multi_texture_input6;

    /**
     * No instances: only the constants are used.
     */
    private TextureResources() {
    }
}
