/*
 * Turns a FilterType choice into a new GPU image filter object and builds the rows for the filter
 * picker. createFilter allocates GPUImage library filters, several with fixed starting parameters,
 * and createFilterWithStrength allocates the parallel ImageFilter classes. create first handles
 * the renderer's own colour, blur and background passes and otherwise delegates to
 * createFilterWithStrength with the effect's filterType. buildFilterList assembles OptionItem
 * rows, drops some of them unless a stored reward time is recent or AppUtils.showAds is false,
 * sorts the rest by title and pins fixed rows at the top. Every call allocates fresh objects; the
 * only outside state read is one shared preference, the system clock and AppUtils.showAds.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.view.BackgroundFilter;
import com.media.zatashima.studio.view.BlurFilter;
import com.media.zatashima.studio.view.ColorAdjustFilter;
import com.media.zatashima.studio.view.EffectType;
import com.media.zatashima.studio.view.GLFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageColorShiftFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSubtractBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSunriseFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAddBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLinearBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSunsetFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrossStitchingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSweetsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminosityBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTenderFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMicroscopeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToaster2Filter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWarmFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteCatFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDivideBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageAntiqueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDynamicGlitchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNoiseWrapFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBlackCatFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrooklynFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCalmFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCoolFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage1977Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageAmaroFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrannanFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEarlybirdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHefeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHudsonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageInkwellFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLomoFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLordKelvinFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNashvilleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRiseFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSierraFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSutroFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToasterFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageValenciaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWaldenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageXproIIFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrayonFilter;
import jp.co.cyberagent.android.gpuimage.filter.FalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.FreudFilter;
import jp.co.cyberagent.android.gpuimage.filter.GammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.I1977Filter;
import jp.co.cyberagent.android.gpuimage.filter.GlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.AmaroFilter;
import jp.co.cyberagent.android.gpuimage.filter.GrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.AntiqueFilter;
import jp.co.cyberagent.android.gpuimage.filter.ImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.ContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.LevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.MultiTextureFilter;
import jp.co.cyberagent.android.gpuimage.filter.OffsetFilter;
import jp.co.cyberagent.android.gpuimage.filter.SwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.TexelOffsetFilter;
import jp.co.cyberagent.android.gpuimage.filter.TextureSizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.HazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.HealthyFilter;
import jp.co.cyberagent.android.gpuimage.filter.HefeFilter;
import jp.co.cyberagent.android.gpuimage.filter.HighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.HudsonFilter;
import jp.co.cyberagent.android.gpuimage.filter.HueFilter;
import jp.co.cyberagent.android.gpuimage.filter.BulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.ColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.EvergreenFilter;
import jp.co.cyberagent.android.gpuimage.filter.ExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.FairytaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.RiseFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmeraldFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEvergreenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRotateCircleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFairytaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFreudFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHealthyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLatteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNostalgiaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixarFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRomanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSakuraFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchLookFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLichtensteinFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSourceOverBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkinWhitenFilter;

/**
 * Has no fields and every member is static, so nothing carries over between calls and no method
 * depends on another having run first; the two factory switches and the FilterType enum are kept
 * in step only by hand.
 */
public class FilterFactory {

    /**
     * This creates a filter reflectively through the class's no-argument constructor. Any
     * Exception, including a missing or inaccessible constructor or one thrown by the constructor,
     * yields null instead of propagating, so BLEND_ callers of createFilter can receive null.
     * Errors such as ExceptionInInitializerError are not Exceptions and still propagate. Returning
     * a GPUImageTwoInputFilter as GPUImageFilter compiles only because it is a subtype.
     */
    private static GPUImageFilter instantiateFilter(Context context, Class<? extends GPUImageTwoInputFilter> cls) {
        try {
            // No second input image is attached here, unlike the LOOKUP_AMATORKA case in
            // createFilter, so a returned blend filter leaves this method in the library's own
            // default state.
            return cls.newInstance();
        } catch (Exception ex) {
            // createFilter hands this null straight back, so to a caller a failed BLEND_
            // construction looks exactly like the deliberate null returned for NO_EFFECT.
            return null;
        }
    }

    /**
     * Maps a FilterType to a new GPUImageFilter instance on every call; nothing is cached or shared between
     * calls. This returns null for NO_EFFECT, and may return null for the BLEND_ types when
     * instantiateFilter fails. It throws IllegalStateException for types with no case.
     */
    public static GPUImageFilter createFilter(Context context, FilterType filterType) {
        // Switching on a null filterType throws NullPointerException before any case runs. Apart
        // from the B constants, UPGRADE_TO_PRO is the only constant with no case here, so it
        // reaches the throw at the end rather than returning null like NO_EFFECT.
        switch (filterType) {
            case GAMMA:
                // Arguments in these simple cases set the starting value of the library filter's
                // main parameter: gamma 2, a brightness offset of 0.25, a hue rotation of 90
                // degrees and contrast 2. Other values have to be set on the returned object by
                // the caller.
                return new GPUImageGammaFilter(2f);
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.25f);
            case INVERT:
                return new GPUImageColorInvertFilter();
            case PIXELATION:
                // PIXELATION, INVERT, GRAYSCALE and several cases below use the no-argument
                // constructor, so they start from the library's own defaults.
                return new GPUImagePixelationFilter();
            case HUE:
                return new GPUImageHueFilter(90.0f);
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SHARPEN:
                // This instance is configured by calling setSharpness(2f) after construction, rather than
                // through a constructor argument as most other cases are.
                GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
                sharpness.setSharpness(2f);
                return sharpness;
            case SEPIA:
                return new GPUImageSepiaToneFilter();
            case SOBEL_EDGE_DETECTION:
                return new GPUImageSobelEdgeDetectionFilter();
            case THREE_X_THREE_CONVOLUTION:
                // The kernel is read row by row as a 3x3 neighbourhood. Its weights sum to zero,
                // so a flat area gives 0. For a left column of 10 and a right column of 20 the
                // result is -(10+20+10) + (20+40+20) = 40, so it responds to left-to-right changes
                // in intensity.
                GPUImage3x3ConvolutionFilter convolution = new GPUImage3x3ConvolutionFilter();
                convolution
                        .setConvolutionKernel(new float[]{
                                -1.0f, 0.0f, 1.0f,
                                -2.0f, 0.0f, 2.0f,
                                -1.0f, 0.0f, 1.0f
                        });
                return convolution;
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case FILTER_GROUP:
                // A fresh empty list on each call, so returned groups never share member filters;
                // the group starts with no members and anything it applies has to be added
                // afterwards.
                LinkedList<GPUImageFilter> filters = new LinkedList<>();
                return new GPUImageFilterGroup(filters);
            case SATURATION:
                // SATURATION 1.0, EXPOSURE 0.0, HIGHLIGHT_SHADOW with shadows 0 and highlights 1,
                // OPACITY 1.0 and RGB 1, 1, 1 are the library's normal levels, so these filters
                // leave the image unchanged until their values are changed.
                return new GPUImageSaturationFilter(1.0f);
            case EXPOSURE:
                return new GPUImageExposureFilter(0.0f);
            case HIGHLIGHT_SHADOW:
                return new GPUImageHighlightShadowFilter(0.0f, 1.0f);
            case MONOCHROME:
                // Intensity 1.0 with a four-component RGBA tint colour whose alpha is 1.0.
                return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case OPACITY:
                return new GPUImageOpacityFilter(1.0f);
            case RGB:
                return new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
            case WHITE_BALANCE:
                // Temperature 7500 with tint 0; unlike the neutral presets above, this temperature
                // differs from the library's 5000 default, so the filter alters the image as soon
                // as it is applied.
                return new GPUImageWhiteBalanceFilter(7500.0f, 0.0f);
            case VIGNETTE:
                // Center (0.5, 0.5) is the middle of the image in normalized texture coordinates;
                // the vignette colour is black, darkening begins at distance 0.3 from the center
                // and is complete at 0.75.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new GPUImageVignetteFilter(centerPoint,new float[]{0.0f, 0.0f, 0.0f},0.3f, 0.75f);
            case TONE_CURVE:
                GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                // The curve data is read from a raw resource while the filter is being created, so
                // this case does resource I/O on the calling thread and needs a usable context;
                // with a null context, context.getResources() throws NullPointerException.
                toneCurveFilter
                        .setFromCurveFileInputStream(context
                                .getResources()
                                .openRawResource(R.raw.tone_cuver_sample));
                return toneCurveFilter;
            case BLEND_DIFFERENCE:
                // Every BLEND_ case goes through instantiateFilter with the matching class
                // literal. A new blend mode needs both an enum constant and a case here, since
                // createFilterWithStrength has no BLEND_ cases and sends them to its default.
                return instantiateFilter(context, GPUImageDifferenceBlendFilter.class);
            case BLEND_SOURCE_OVER:
                return instantiateFilter(context, GPUImageSourceOverBlendFilter.class);
            case BLEND_COLOR_BURN:
                return instantiateFilter(context, GPUImageColorBurnBlendFilter.class);
            case BLEND_COLOR_DODGE:
                return instantiateFilter(context, GPUImageColorDodgeBlendFilter.class);
            case BLEND_DARKEN:
                return instantiateFilter(context, GPUImageDarkenBlendFilter.class);
            case BLEND_DISSOLVE:
                return instantiateFilter(context, GPUImageDissolveBlendFilter.class);
            case BLEND_EXCLUSION:
                return instantiateFilter(context, GPUImageExclusionBlendFilter.class);
            case BLEND_HARD_LIGHT:
                return instantiateFilter(context, GPUImageHardLightBlendFilter.class);
            case BLEND_LIGHTEN:
                return instantiateFilter(context, GPUImageLightenBlendFilter.class);
            case BLEND_ADD:
                return instantiateFilter(context, GPUImageAddBlendFilter.class);
            case BLEND_DIVIDE:
                return instantiateFilter(context, GPUImageDivideBlendFilter.class);
            case BLEND_MULTIPLY:
                return instantiateFilter(context, GPUImageMultiplyBlendFilter.class);
            case BLEND_OVERLAY:
                return instantiateFilter(context, GPUImageOverlayBlendFilter.class);
            case BLEND_SCREEN:
                return instantiateFilter(context, GPUImageScreenBlendFilter.class);
            case BLEND_ALPHA:
                return instantiateFilter(context, GPUImageAlphaBlendFilter.class);
            case BLEND_COLOR:
                return instantiateFilter(context, GPUImageColorBlendFilter.class);
            case BLEND_HUE:
                return instantiateFilter(context, GPUImageHueBlendFilter.class);
            case BLEND_SATURATION:
                return instantiateFilter(context, GPUImageSaturationBlendFilter.class);
            case BLEND_LUMINOSITY:
                return instantiateFilter(context, GPUImageLuminosityBlendFilter.class);
            case BLEND_LINEAR_BURN:
                return instantiateFilter(context, GPUImageLinearBurnBlendFilter.class);
            case BLEND_SOFT_LIGHT:
                return instantiateFilter(context, GPUImageSoftLightBlendFilter.class);
            case BLEND_SUBTRACT:
                return instantiateFilter(context, GPUImageSubtractBlendFilter.class);
            case BLEND_CHROMA_KEY:
                return instantiateFilter(context, GPUImageChromaKeyBlendFilter.class);
            case BLEND_NORMAL:
                return instantiateFilter(context, GPUImageNormalBlendFilter.class);
            case LOOKUP_AMATORKA:
                // Declared as the two-input base type because setBitmap is all this case needs;
                // the decoded drawable becomes the filter's second input image. The bitmap is
                // decoded again on every call, so each returned filter gets its own copy rather
                // than a shared one.
                GPUImageTwoInputFilter ft = new GPUImageLookupFilter();
                ft.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return ft;
            case KUWAHARA:
                return new GPUImageKuwaharaFilter();
            case SWIRL:
                return new GPUImageSwirlFilter();
            case FALSE_COLOR:
                return new GPUImageFalseColorFilter();
            case LEVELS:
                return new GPUImageLevelsFilter();
            case I_1977:
                // From here on most constructors take the context, so unlike the no-argument cases
                // above they cannot be built without one.
                return new GPUImage1977Filter(context);
            case I_AMARO:
                return new GPUImageAmaroFilter(context);
            case I_BRANNAN:
                return new GPUImageBrannanFilter(context);
            case I_EARLYBIRD:
                return new GPUImageEarlybirdFilter(context);
            case I_HEFE:
                return new GPUImageHefeFilter(context);
            case I_HUDSON:
                return new GPUImageHudsonFilter(context);
            case I_INKWELL:
                return new GPUImageInkwellFilter(context);
            case I_LOMO:
                return new GPUImageLomoFilter(context);
            case I_LORDKELVIN:
                return new GPUImageLordKelvinFilter(context);
            case I_NASHVILLE:
                return new GPUImageNashvilleFilter(context);
            case I_RISE:
                return new GPUImageRiseFilter(context);
            case I_SIERRA:
                return new GPUImageSierraFilter(context);
            case I_SUTRO:
                return new GPUImageSutroFilter(context);
            case I_TOASTER:
                return new GPUImageToasterFilter(context);
            case I_VALENCIA:
                return new GPUImageValenciaFilter(context);
            case I_WALDEN:
                return new GPUImageWaldenFilter(context);
            case I_XPROII:
                return new GPUImageXproIIFilter(context);
            case BULGE_DISTORTION:
                // BULGE_DISTORTION through HAZE are built without a context, while FAIRYTALE and
                // the effects after it pass the context again.
                return new GPUImageBulgeDistortionFilter();
            case COLOR_BALANCE:
                return new GPUImageColorBalanceFilter();
            case GLASS_SPHERE:
                return new GPUImageGlassSphereFilter();
            case HAZE:
                return new GPUImageHazeFilter();
            case FAIRYTALE:
                return new GPUImageFairytaleFilter(context);
            case SUNRISE:
                return new GPUImageSunriseFilter(context);
            case SUNSET:
                return new GPUImageSunsetFilter(context);
            case WHITECAT:
                return new GPUImageWhiteCatFilter(context);
            case BLACKCAT:
                return new GPUImageBlackCatFilter(context);
            case SKINWHITEN:
                return new GPUImageSkinWhitenFilter(context);
            case HEALTHY:
                return new GPUImageHealthyFilter(context);
            case SWEETS:
                return new GPUImageSweetsFilter(context);
            case ROMANCE:
                return new GPUImageRomanceFilter(context);
            case SAKURA:
                return new GPUImageSakuraFilter(context);
            case WARM:
                return new GPUImageWarmFilter(context);
            case ANTIQUE:
                return new GPUImageAntiqueFilter(context);
            case NOSTALGIA:
                return new GPUImageNostalgiaFilter(context);
            case CALM:
                return new GPUImageCalmFilter(context);
            case LATTE:
                return new GPUImageLatteFilter(context);
            case TENDER:
                return new GPUImageTenderFilter(context);
            case COOL:
                return new GPUImageCoolFilter(context);
            case EMERALD:
                return new GPUImageEmeraldFilter(context);
            case EVERGREEN:
                return new GPUImageEvergreenFilter(context);
            case CRAYON:
                return new GPUImageCrayonFilter(context);
            case SKETCH:
                return new GPUImageSketchLookFilter(context);
            case BROOKLYN:
                return new GPUImageBrooklynFilter(context);
            case FREUD:
                return new GPUImageFreudFilter(context);
            case PIXAR:
                return new GPUImagePixarFilter(context);
            case TOASTER2:
                return new GPUImageToaster2Filter(context);
            case MICROSCOPE:
                return new GPUImageMicroscopeFilter(context);
            case LICHTENSTEIN:
                return new GPUImageLichtensteinFilter(context);
            case CROSS_STITCHING:
                return new GPUImageCrossStitchingFilter(context);
            case COLOR_SHIFT:
                return new GPUImageColorShiftFilter(context);
            case CROSS_HATCH:
                // CROSS_HATCH and ZOOM_BLUR break the pattern of this block: they take no context.
                return new GPUImageCrosshatchFilter();
            case ZOOM_BLUR:
                return new GPUImageZoomBlurFilter();
            case SCALE:
                return new GPUImageScaleFilter(context);
            case ROTATE_CIRCLE:
                return new GPUImageRotateCircleFilter(context);
            case DYNAMIC_GLITCH:
                return new GPUImageDynamicGlitchFilter(context);
            case ASCII:
                // ASCII and BLUE_ORANGE are written with their full package name because they are
                // not among the imports.
                return new jp.co.cyberagent.android.gpuimage.GPUImageAsciiFilter(context);
            case BLUE_ORANGE:
                return new jp.co.cyberagent.android.gpuimage.GPUImageBlueOrangeFilter();
            case NOISE_WRAP:
                return new GPUImageNoiseWrapFilter();

            case NO_EFFECT:
                // The only deliberate null from this method; code that applies the result without
                // a null check fails when the user picks no effect.
                return null;
        }

        // Reached only by constants without a case above, which are UPGRADE_TO_PRO and the B
        // constants; any new enum constant lands here too until a case is added.
        throw new IllegalStateException("No filter of that type!");
    }

    /**
     * This is the parallel factory for the ImageFilter family. It keeps its own switch, so a type
     * added to createFilter must also be added here, or it silently falls to the default
     * ImageFilter. The strength argument reaches only the FILTER_GROUP constructor; every other
     * branch ignores it.
     */
    public static ImageFilter createFilterWithStrength(Context context, FilterType filterType, float strength) {
        // Every branch, default included, assigns this, so for a non-null filterType the result is
        // never null; a null filterType throws NullPointerException at the switch.
        ImageFilter filter = null;
        switch (filterType) {
            case WHITE_BALANCE:
                // Classes missing from the import list are written with their full package name;
                // the short-named ones are imported from the same filter package.
                filter = new jp.co.cyberagent.android.gpuimage.filter.WhiteBalanceFilter(context);
                break;
            case VIGNETTE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.VignetteFilter(context);
                break;
            case CONTRAST:
                // Unlike createFilter, every branch here passes the context, including basic
                // adjustments such as CONTRAST and BRIGHTNESS that are built there without one.
                filter = new ContrastFilter(context);
                break;
            case GAMMA:
                filter = new GammaFilter(context);
                break;
            case INVERT:
                filter = new ColorInvertFilter(context);
                break;
            case PIXELATION:
                filter = new jp.co.cyberagent.android.gpuimage.filter.PixelationFilter(context);
                break;
            case HUE:
                filter = new HueFilter(context);
                break;
            case BRIGHTNESS:
                filter = new jp.co.cyberagent.android.gpuimage.filter.BrightnessFilter(context);
                break;
            case GRAYSCALE:
                filter = new GrayscaleFilter(context);
                break;
            case SEPIA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SepiaFilter(context);
                break;
            case SHARPEN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SharpenFilter(context);
                break;
            case FILTER_GROUP:
                LinkedList<ImageFilter> filters = new LinkedList<>();
                // A fresh empty list per call, so groups never share members.
                filter = new jp.co.cyberagent.android.gpuimage.filter.ImageFilterGroup(context, filters, strength);
                break;
            case SATURATION:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SaturationFilter(context);
                break;
            case EXPOSURE:
                filter = new ExposureFilter(context);
                break;
            case HIGHLIGHT_SHADOW:
                filter = new HighlightShadowFilter(context);
                break;
            case MONOCHROME:
                filter = new jp.co.cyberagent.android.gpuimage.filter.MonochromeFilter(context);
                break;
            case KUWAHARA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.KuwaharaFilter(context);
                break;
            case SWIRL:
                filter = new SwirlFilter(context);
                break;
            case FALSE_COLOR:
                filter = new FalseColorFilter(context);
                break;
            case LEVELS:
                filter = new LevelsFilter(context);
                break;
            case I_1977:
                filter = new I1977Filter(context);
                break;
            case I_AMARO:
                filter = new AmaroFilter(context);
                break;
            case I_BRANNAN:
                // I_BRANNAN maps to MultiTextureFilter rather than to a class named after it, so
                // searching for the type's name will not find this pairing.
                filter = new MultiTextureFilter(context);
                break;
            case I_EARLYBIRD:
                filter = new jp.co.cyberagent.android.gpuimage.filter.EarlybirdFilter(context);
                break;
            case I_HEFE:
                filter = new HefeFilter(context);
                break;
            case I_HUDSON:
                filter = new HudsonFilter(context);
                break;
            case I_INKWELL:
                filter = new jp.co.cyberagent.android.gpuimage.filter.InkwellFilter(context);
                break;
            case I_LOMO:
                filter = new jp.co.cyberagent.android.gpuimage.filter.LomoFilter(context);
                break;
            case I_LORDKELVIN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.LordKelvinFilter(context);
                break;
            case I_NASHVILLE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.NashvilleFilter(context);
                break;
            case I_RISE:
                filter = new RiseFilter(context);
                break;
            case I_SIERRA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SierraFilter(context);
                break;
            case I_SUTRO:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SutroFilter(context);
                break;
            case I_TOASTER:
                filter = new jp.co.cyberagent.android.gpuimage.filter.ToasterFilter(context);
                break;
            case I_VALENCIA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.ValenciaFilter(context);
                break;
            case I_WALDEN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.WaldenFilter(context);
                break;
            case I_XPROII:
                filter = new jp.co.cyberagent.android.gpuimage.filter.XproIIFilter(context);
                break;
            case BULGE_DISTORTION:
                filter = new BulgeDistortionFilter(context);
                break;
            case COLOR_BALANCE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.ColorBalanceFilter(context);
                break;
            case GLASS_SPHERE:
                filter = new GlassSphereFilter(context);
                break;
            case HAZE:
                filter = new HazeFilter(context);
                break;
            case FAIRYTALE:
                filter = new FairytaleFilter(context);
                break;
            case SUNRISE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SunriseFilter(context);
                break;
            case SUNSET:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SunsetFilter(context);
                break;
            case WHITECAT:
                filter = new jp.co.cyberagent.android.gpuimage.filter.WhiteCatFilter(context);
                break;
            case BLACKCAT:
                filter = new jp.co.cyberagent.android.gpuimage.filter.BlackCatFilter(context);
                break;
            case SKINWHITEN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SkinWhitenFilter(context);
                break;
            case HEALTHY:
                filter = new HealthyFilter(context);
                break;
            case SWEETS:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SweetsFilter(context);
                break;
            case ROMANCE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.RomanceFilter(context);
                break;
            case SAKURA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SakuraFilter(context);
                break;
            case WARM:
                filter = new jp.co.cyberagent.android.gpuimage.filter.WarmFilter(context);
                break;
            case ANTIQUE:
                filter = new AntiqueFilter(context);
                break;
            case NOSTALGIA:
                filter = new jp.co.cyberagent.android.gpuimage.filter.NostalgiaFilter(context);
                break;
            case CALM:
                filter = new jp.co.cyberagent.android.gpuimage.filter.CalmFilter(context);
                break;
            case LATTE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.LatteFilter(context);
                break;
            case TENDER:
                filter = new jp.co.cyberagent.android.gpuimage.filter.TenderFilter(context);
                break;
            case COOL:
                filter = new jp.co.cyberagent.android.gpuimage.filter.CoolFilter(context);
                break;
            case EMERALD:
                filter = new jp.co.cyberagent.android.gpuimage.filter.EmeraldFilter(context);
                break;
            case EVERGREEN:
                filter = new EvergreenFilter(context);
                break;
            case CRAYON:
                // CRAYON, CROSS_STITCHING and COLOR_SHIFT likewise map to TexelOffsetFilter,
                // TextureSizeFilter and OffsetFilter, whose names do not follow the type they
                // serve; keep these pairings intact when renaming either side.
                filter = new TexelOffsetFilter(context);
                break;
            case SKETCH:
                filter = new jp.co.cyberagent.android.gpuimage.filter.SketchFilter(context);
                break;
            case BROOKLYN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.BrooklynFilter(context);
                break;
            case FREUD:
                filter = new FreudFilter(context);
                break;
            case PIXAR:
                filter = new jp.co.cyberagent.android.gpuimage.filter.PixarFilter(context);
                break;
            case TOASTER2:
                filter = new jp.co.cyberagent.android.gpuimage.filter.Toaster2Filter(context);
                break;
            case MICROSCOPE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.MicroscopeFilter(context);
                break;
            case LICHTENSTEIN:
                filter = new jp.co.cyberagent.android.gpuimage.filter.LichtensteinFilter(context);
                break;
            case CROSS_STITCHING:
                filter = new TextureSizeFilter(context);
                break;
            case COLOR_SHIFT:
                filter = new OffsetFilter(context);
                break;
            case CROSS_HATCH:
                filter = new jp.co.cyberagent.android.gpuimage.filter.CrossHatchFilter(context);
                break;
            case ZOOM_BLUR:
                filter = new jp.co.cyberagent.android.gpuimage.filter.ZoomBlurFilter(context);
                break;
            case SCALE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.ScaleFilter(context);
                break;
            case ROTATE_CIRCLE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.RotateCircleFilter(context);
                break;
            case DYNAMIC_GLITCH:
                filter = new jp.co.cyberagent.android.gpuimage.filter.DynamicGlitchFilter(context);
                break;
            case ASCII:
                filter = new jp.co.cyberagent.android.gpuimage.filter.AsciiFilter(context);
                break;
            case BLUE_ORANGE:
                filter = new jp.co.cyberagent.android.gpuimage.filter.BlueOrangeFilter(context);
                break;
            case NOISE_WRAP:
                filter = new jp.co.cyberagent.android.gpuimage.filter.NoiseWrapFilter(context);
                break;
            default:
                // Reached by NO_EFFECT, UPGRADE_TO_PRO and every type that only createFilter
                // handles: SOBEL_EDGE_DETECTION, THREE_X_THREE_CONVOLUTION, EMBOSS, POSTERIZE,
                // OPACITY, RGB, TONE_CURVE, LOOKUP_AMATORKA and all BLEND_ types. So for NO_EFFECT
                // this method returns a real filter object where createFilter returns null.
                filter = new ImageFilter(context, true);
                break;
        }
        return filter;
    }

    /**
     * The renderer's filters (GLAnimateView): its own passes (colour adjustments, the two blur
     * directions, the background) and, for a frame effect, the preview filter of that type.
     */
    public static GLFilter create(Context context, EffectType effectType) {
        // The three special checks run before the fallback, so an effect type matching one of them
        // never consults its filterType.
        if (effectType == EffectType.COLORS_ADJUSTMENT) {
            return new ColorAdjustFilter(context);
        } else if (effectType == EffectType.BLUR_V || effectType == EffectType.BLUR_H) {
            // One class serves both blur passes; the flag is true only for BLUR_V, so BLUR_H gets
            // false.
            return new BlurFilter(context, effectType == EffectType.BLUR_V);
        } else if (effectType == EffectType.BG_COLOR) {
            // BG_COLOR is the last special case; every other effect type falls through to the
            // FilterType switch.
            return new BackgroundFilter(context);
        }
        // Strength is fixed at 1.0F, which only a FILTER_GROUP filterType notices. A null
        // effectType passes the equality checks above and then throws NullPointerException when
        // filterType is read; a null filterType throws inside createFilterWithStrength.
        return createFilterWithStrength(context, effectType.filterType, 1.0F);
    }

    /**
     * Returns a new mutable ArrayList on every call, so the premium check is re-evaluated against
     * the current clock and preferences each time the list is built.
     */
    public static List<OptionItem> buildFilterList(Context context) {
        List<OptionItem> optionItemLst = new ArrayList<>();
        // These 67 rows are added in no particular order because the list is sorted by title
        // further down; their titles are fixed English strings, and only the None and pro rows use
        // string resources.
        optionItemLst.add(new OptionItem("Amaro", FilterType.I_AMARO, R.drawable.amaro, false));
        optionItemLst.add(new OptionItem("Brannan", FilterType.I_BRANNAN, R.drawable.brannan, false));
        optionItemLst.add(new OptionItem("Bulge Distortion", FilterType.BULGE_DISTORTION, R.drawable.bulge_distortion, false));
        optionItemLst.add(new OptionItem("Color Balance", FilterType.COLOR_BALANCE, R.drawable.color_balance, false));
        optionItemLst.add(new OptionItem("EarlyBird", FilterType.I_EARLYBIRD, R.drawable.earlybird, false));
        optionItemLst.add(new OptionItem("Gamma", FilterType.GAMMA, R.drawable.gamma , false));
        optionItemLst.add(new OptionItem("Glass Sphere", FilterType.GLASS_SPHERE, R.drawable.glass_sphere, false));
        optionItemLst.add(new OptionItem("GrayScale", FilterType.GRAYSCALE, R.drawable.grayscale, false));
        optionItemLst.add(new OptionItem("Haze", FilterType.HAZE, R.drawable.haze, false));
        optionItemLst.add(new OptionItem("Hefe", FilterType.I_HEFE, R.drawable.hefe ,false));
        optionItemLst.add(new OptionItem("HightLight Shadow", FilterType.HIGHLIGHT_SHADOW, R.drawable.hightlight_shadow, false));
        optionItemLst.add(new OptionItem("Hudson", FilterType.I_HUDSON, R.drawable.hudson, false));
        optionItemLst.add(new OptionItem("Inkwell", FilterType.I_INKWELL, R.drawable.inkwell, false));
        optionItemLst.add(new OptionItem("Kuwahara", FilterType.KUWAHARA, R.drawable.kuwahara, false));
        optionItemLst.add(new OptionItem("Levels", FilterType.LEVELS, R.drawable.levels, false));
        optionItemLst.add(new OptionItem("Lomo", FilterType.I_LOMO, R.drawable.lomo ,false));
        optionItemLst.add(new OptionItem("Lord Kelvin", FilterType.I_LORDKELVIN, R.drawable.lord_kelvin, false));
        optionItemLst.add(new OptionItem("Mono Chrome", FilterType.MONOCHROME, R.drawable.mono_chrome, false));
        optionItemLst.add(new OptionItem("Nash Ville", FilterType.I_NASHVILLE, R.drawable.nash_ville, false));
        optionItemLst.add(new OptionItem("Rise", FilterType.I_RISE, R.drawable.rise, false));
        optionItemLst.add(new OptionItem("Sepia", FilterType.SEPIA, R.drawable.sepia, false));
        optionItemLst.add(new OptionItem("Sharpen", FilterType.SHARPEN, R.drawable.sharpen, false));
        optionItemLst.add(new OptionItem("Sierra", FilterType.I_SIERRA, R.drawable.sierra, false));
        optionItemLst.add(new OptionItem("Sutro", FilterType.I_SUTRO, R.drawable.sutro, false));
        optionItemLst.add(new OptionItem("Swirl", FilterType.SWIRL, R.drawable.swirl ,false));
        optionItemLst.add(new OptionItem("Pixelation", FilterType.PIXELATION, R.drawable.pixelation, false));
        optionItemLst.add(new OptionItem("Toaster", FilterType.I_TOASTER, R.drawable.toaster, false));
        optionItemLst.add(new OptionItem("Valencia", FilterType.I_VALENCIA, R.drawable.valencia, false));
        optionItemLst.add(new OptionItem("Vignette", FilterType.VIGNETTE, R.drawable.vignette, false));
        optionItemLst.add(new OptionItem("Walden", FilterType.I_WALDEN, R.drawable.walden, false));
        optionItemLst.add(new OptionItem("Xproll", FilterType.I_XPROII, R.drawable.xproll, false));
        optionItemLst.add(new OptionItem("MicroScope", FilterType.MICROSCOPE, R.drawable.microscope, false));
        optionItemLst.add(new OptionItem("Lichtenstein", FilterType.LICHTENSTEIN, R.drawable.lichtenstein, false));
        optionItemLst.add(new OptionItem("Cross Stitching", FilterType.CROSS_STITCHING, R.drawable.cross_stitching, false));
        optionItemLst.add(new OptionItem("Color shift", FilterType.COLOR_SHIFT, R.drawable.color_shift, false));
        optionItemLst.add(new OptionItem("Cross hatch", FilterType.CROSS_HATCH, R.drawable.cross_hatch, false));
        optionItemLst.add(new OptionItem("Zoom blur", FilterType.ZOOM_BLUR, R.drawable.zoom_blur, false));
        optionItemLst.add(new OptionItem("Scale", FilterType.SCALE, R.drawable.zoom_blur, false));
        optionItemLst.add(new OptionItem("Rotate circle", FilterType.ROTATE_CIRCLE, R.drawable.microscope, false));
        optionItemLst.add(new OptionItem("Dynamic glitch", FilterType.DYNAMIC_GLITCH, R.drawable.dynamic_glitch, false));
        optionItemLst.add(new OptionItem("Ascii", FilterType.ASCII, R.drawable.ascii, false));
        optionItemLst.add(new OptionItem("Fairytale", FilterType.FAIRYTALE, R.drawable.fairytale, false));
        optionItemLst.add(new OptionItem("Sunrise", FilterType.SUNRISE, R.drawable.sunrise, true));
        optionItemLst.add(new OptionItem("Whitecat", FilterType.WHITECAT, R.drawable.whitecat, true));
        optionItemLst.add(new OptionItem("Sunset", FilterType.SUNSET, R.drawable.sunset, true));
        optionItemLst.add(new OptionItem("Blackcat", FilterType.BLACKCAT, R.drawable.blackcat, true));
        optionItemLst.add(new OptionItem("Skin whiten", FilterType.SKINWHITEN, R.drawable.skin_whiten, false));
        optionItemLst.add(new OptionItem("Healthy", FilterType.HEALTHY, R.drawable.healthy, true));
        optionItemLst.add(new OptionItem("Sweets", FilterType.SWEETS, R.drawable.sweets, true));
        optionItemLst.add(new OptionItem("Romance", FilterType.ROMANCE, R.drawable.romance, false));
        optionItemLst.add(new OptionItem("Sakura", FilterType.SAKURA, R.drawable.sakura, false));
        optionItemLst.add(new OptionItem("Warm", FilterType.WARM, R.drawable.warm, false));
        optionItemLst.add(new OptionItem("Antique", FilterType.ANTIQUE, R.drawable.antique, false));
        optionItemLst.add(new OptionItem("Nostalgia", FilterType.NOSTALGIA,  R.drawable.nostalgia, true));
        optionItemLst.add(new OptionItem("Calm", FilterType.CALM, R.drawable.calm, false));
        optionItemLst.add(new OptionItem("Latte", FilterType.LATTE, R.drawable.latte, true));
        optionItemLst.add(new OptionItem("Tender", FilterType.TENDER, R.drawable.tender, false));
        optionItemLst.add(new OptionItem("Cool", FilterType.COOL, R.drawable.cool, false));
        optionItemLst.add(new OptionItem("Emarald", FilterType.EMERALD, R.drawable.emarald, true));
        optionItemLst.add(new OptionItem("Evergreen", FilterType.EVERGREEN, R.drawable.evergreen, true));
        optionItemLst.add(new OptionItem("Crayon", FilterType.CRAYON, R.drawable.crayon, false));
        optionItemLst.add(new OptionItem("Sketch", FilterType.SKETCH, R.drawable.sketch, false));
        optionItemLst.add(new OptionItem("Brooklyn", FilterType.BROOKLYN, R.drawable.brooklyn, true));
        optionItemLst.add(new OptionItem("Freud", FilterType.FREUD, R.drawable.freud, true));
        optionItemLst.add(new OptionItem("Pixar", FilterType.PIXAR, R.drawable.pixar, false));
        optionItemLst.add(new OptionItem("Blue Orange", FilterType.BLUE_ORANGE, R.drawable.blue_orange, false));
        optionItemLst.add(new OptionItem("Noise Wrap", FilterType.NOISE_WRAP, R.drawable.noise_wrap, false));

        // Premium filters stay available for five days after a reward, or when ads are off
        boolean showPremiumFilter =
                System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(context).getLong("latest_reward_filter_time", 0)
                        <= 5 * 24 * 60 * 60 * 1000 || !AppUtils.showAds;
        // The window is 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which fits in an int before
        // being widened to long for the comparison. With no stored reward the default 0 makes the
        // difference the whole epoch time, far past the window, so the rows stay only when
        // AppUtils.showAds is false; a reward stored 3 days ago gives 259,200,000 ms, inside it.
        if (!showPremiumFilter) {
            // Walks from the end so that removing an item never shifts an index the loop has yet
            // to visit; a forward loop would skip the element after each removal.
            for (int i = optionItemLst.size() - 1; i >= 0; i--) {
                OptionItem optionItem = optionItemLst.get(i);
                // Rows whose isVisible() reports true are the ones dropped when premium rows are
                // not allowed.
                if (optionItem.isVisible()) {
                    optionItemLst.remove(optionItem);
                }
            }
        }

        // Sorts case-insensitively on trimmed titles, e.g. Cross hatch comes before Cross
        // Stitching because h precedes s once both are lowered. Collections.sort is stable, so
        // rows with equal titles keep their insertion order.
        Collections.sort(optionItemLst, (s1, s2) -> s1.getTitle().trim().compareToIgnoreCase(s2.getTitle().trim()));
        // Each add at index 0 pushes earlier ones down, so the final head is None, then the pro
        // row when premium rows are hidden, then 1977, then the sorted rows; 1977 is inserted
        // after sorting and so keeps that place.
        optionItemLst.add(0, new OptionItem("1977", FilterType.I_1977, R.drawable.i_1977, false));
        // Added only when premium rows were removed, so the pro row and the hidden rows never
        // appear in the same list.
        if (!showPremiumFilter)
            optionItemLst.add(0, new OptionItem(context.getString(R.string.pro_filter), FilterType.UPGRADE_TO_PRO, R.drawable.origin_thumb, false));
        // Added last at index 0, so None is the first row whether or not the pro row exists.
        optionItemLst.add(0, new OptionItem(context.getString(R.string.none), FilterType.NO_EFFECT, R.drawable.origin_thumb, false));
        return optionItemLst;
    }

    /**
     * Constant names are what both switches compile against. A new constant needs a case in
     * createFilter, or it throws; a case in createFilterWithStrength, or it silently gets the
     * default ImageFilter; and an OptionItem in buildFilterList if it should show in the picker.
     */
    public enum FilterType {
        /**
         * createFilter returns null for it while createFilterWithStrength returns the default
         * ImageFilter; buildFilterList always puts it first.
         */
        NO_EFFECT,
        /**
         * Appears only as the picker row added when premium rows are hidden; createFilter throws
         * IllegalStateException for it and createFilterWithStrength gives it the default
         * ImageFilter.
         */
        UPGRADE_TO_PRO,
        CONTRAST,
        GRAYSCALE,
        SHARPEN,
        SEPIA,
        SOBEL_EDGE_DETECTION,
        THREE_X_THREE_CONVOLUTION,
        /**
         * Both factories build this with an empty member list, and it is the one type whose
         * createFilterWithStrength constructor receives the strength argument.
         */
        FILTER_GROUP,
        MICROSCOPE,
        LICHTENSTEIN,
        CROSS_STITCHING,
        COLOR_SHIFT,
        CROSS_HATCH,
        ZOOM_BLUR,
        EMBOSS,
        ASCII,
        SCALE,
        ROTATE_CIRCLE,
        DYNAMIC_GLITCH,
        POSTERIZE,
        GAMMA,
        BRIGHTNESS,
        INVERT,
        HUE,
        PIXELATION,
        SATURATION,
        EXPOSURE,
        HIGHLIGHT_SHADOW,
        MONOCHROME,
        OPACITY,
        RGB,
        WHITE_BALANCE,
        VIGNETTE,
        TONE_CURVE,
        /**
         * Only createFilter builds the BLEND_ constants, through instantiateFilter, and none of
         * them has a row in buildFilterList.
         */
        BLEND_COLOR_BURN,
        BLEND_COLOR_DODGE,
        BLEND_DARKEN,
        BLEND_DIFFERENCE,
        BLEND_DISSOLVE,
        BLEND_EXCLUSION,
        BLEND_SOURCE_OVER,
        BLEND_HARD_LIGHT,
        BLEND_LIGHTEN,
        BLEND_ADD,
        BLEND_DIVIDE,
        BLEND_MULTIPLY,
        BLEND_OVERLAY,
        BLEND_SCREEN,
        BLEND_ALPHA,
        BLEND_COLOR,
        BLEND_HUE,
        BLEND_SATURATION,
        BLEND_LUMINOSITY,
        BLEND_LINEAR_BURN,
        BLEND_SOFT_LIGHT,
        BLEND_SUBTRACT,
        BLEND_CHROMA_KEY,
        BLEND_NORMAL,
        /**
         * Built only by createFilter, which is also where its lookup bitmap is attached.
         */
        LOOKUP_AMATORKA,
        /**
         * The one row buildFilterList adds after sorting, directly below None and the optional pro
         * row.
         */
        I_1977,
        I_AMARO,
        I_BRANNAN,
        I_EARLYBIRD,
        I_HEFE,
        I_HUDSON,
        I_INKWELL,
        I_LOMO,
        I_LORDKELVIN,
        I_NASHVILLE,
        I_RISE,
        I_SIERRA,
        I_SUTRO,
        I_TOASTER,
        I_VALENCIA,
        I_WALDEN,
        I_XPROII,
        BULGE_DISTORTION,
        COLOR_BALANCE,
        GLASS_SPHERE,
        HAZE,
        KUWAHARA,
        SWIRL,
        FALSE_COLOR,
        LEVELS,
        FAIRYTALE,
        SUNRISE,
        SUNSET,
        WHITECAT,
        BLACKCAT,
        SKINWHITEN,
        HEALTHY,
        SWEETS,
        ROMANCE,
        SAKURA,
        WARM,
        ANTIQUE,
        NOSTALGIA,
        CALM,
        LATTE,
        TENDER,
        COOL,
        EMERALD,
        EVERGREEN,
        CRAYON,
        SKETCH,
        BROOKLYN,
        FREUD,
        PIXAR,
        TOASTER2,

        /**
         * No case in either factory names B01 through B30. createFilter throws
         * IllegalStateException for them, and createFilterWithStrength returns the default
         * ImageFilter.
         */
        B01,
        B02,
        B03,
        B04,
        B05,
        B06,
        B07,
        B08,
        B09,
        B10,
        B11,
        B12,
        B13,
        B14,
        B15,
        B16,
        B17,
        B18,
        B19,
        B20,
        B21,
        B22,
        B23,
        B24,
        B25,
        B26,
        B27,
        B28,
        B29,
        B30,

        /**
         * Declared after the B block yet handled by both factories and listed in the picker, as is
         * NOISE_WRAP.
         */
        BLUE_ORANGE,
        NOISE_WRAP
    }
}
