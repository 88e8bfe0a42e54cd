// TexelOffsetFilter (crayon): a lightened copy of the image with dark strokes wherever a texel is
// darker than the brightest texel within two steps of singleStepOffset; strength scales the strokes.
precision mediump float;
varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform highp vec2 singleStepOffset;
uniform float strength;
uniform lowp int isPreview;

const vec3 luma = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 source = texture2D(inputImageTexture, textureCoordinate);
    if (isPreview == 1 && source.a == 0.0) discard;
    float lum = dot(source.rgb, luma);
    float brightest = lum;
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            vec2 offset = singleStepOffset * vec2(float(i), float(j));
            brightest = max(brightest, dot(texture2D(inputImageTexture, textureCoordinate + offset).rgb, luma));
        }
    }
    float stroke = clamp(1.0 - (brightest - lum) * strength * 2.0, 0.0, 1.0);
    vec3 paper = source.rgb * 0.5 + vec3(0.5 * source.a);
    gl_FragColor = vec4(paper * stroke, source.a);
}
