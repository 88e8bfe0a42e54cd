// MultiTextureFilter: the frame on unit 0 and five 256x1 look-up maps on units 1 to 5. Colours
// arrive premultiplied; the look is worked out on straight colour and mixed in by strength.
precision mediump float;
varying mediump vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2; // per-channel curve: each channel looks itself up in its own channel
uniform sampler2D inputImageTexture3; // vignette: brightness factor by distance from the centre
uniform sampler2D inputImageTexture4; // soft-light overlay colour by luminance
uniform sampler2D inputImageTexture5; // luminance remap
uniform sampler2D inputImageTexture6; // screen tint by luminance
uniform float strength;
uniform lowp int isPreview;

const vec3 luma = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 source = texture2D(inputImageTexture, textureCoordinate);
    if (isPreview == 1 && source.a == 0.0) discard;
    vec3 original = source.rgb / max(source.a, 0.0001);
    vec3 color = vec3(texture2D(inputImageTexture2, vec2(original.r, 0.5)).r,
                      texture2D(inputImageTexture2, vec2(original.g, 0.5)).g,
                      texture2D(inputImageTexture2, vec2(original.b, 0.5)).b);
    vec3 overlay = texture2D(inputImageTexture4, vec2(dot(color, luma), 0.5)).rgb;
    color = mix(2.0 * color * overlay + color * color * (1.0 - 2.0 * overlay),
                sqrt(color) * (2.0 * overlay - 1.0) + 2.0 * color * (1.0 - overlay),
                step(0.5, overlay));
    float lum = dot(color, luma);
    color = clamp(color + texture2D(inputImageTexture5, vec2(lum, 0.5)).r - lum, 0.0, 1.0);
    vec3 tint = texture2D(inputImageTexture6, vec2(dot(color, luma), 0.5)).rgb;
    color = 1.0 - (1.0 - color) * (1.0 - tint);
    float dist = distance(textureCoordinate, vec2(0.5)) * 1.4142135;
    color *= texture2D(inputImageTexture3, vec2(dist, 0.5)).r;
    gl_FragColor = vec4(mix(original, color, strength) * source.a, source.a);
}
