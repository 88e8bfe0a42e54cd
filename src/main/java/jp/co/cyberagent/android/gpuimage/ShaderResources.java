package jp.co.cyberagent.android.gpuimage;

import com.media.zatashima.studio.R;

/**
 * Raw resources holding the fragment shaders of the filters that load theirs.
 */
public final class ShaderResources {
    public static final int MULTI_TEXTURE_FRAGMENT = R.raw.multi_texture_fragment;
    public static final int OFFSET_FRAGMENT = R.raw.offset_fragment;
    public static final int TEXEL_OFFSET_FRAGMENT = R.raw.texel_offset_fragment;
    public static final int TEXTURE_SIZE_FRAGMENT = R.raw.texture_size_fragment;

    private ShaderResources() {
    }
}
