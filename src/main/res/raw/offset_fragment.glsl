// OffsetFilter (colour shift): red is read u_offset to the right and blue u_offset to the left of
// each texel, green and alpha in place.
varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform highp float u_offset;
uniform lowp int isPreview;

void main()
{
    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
    if (isPreview == 1 && textureColor.a == 0.0) discard;
    lowp float red = texture2D(inputImageTexture, textureCoordinate + vec2(u_offset, 0.0)).r;
    lowp float blue = texture2D(inputImageTexture, textureCoordinate - vec2(u_offset, 0.0)).b;
    gl_FragColor = vec4(min(red, textureColor.a), textureColor.g, min(blue, textureColor.a), textureColor.a);
}
