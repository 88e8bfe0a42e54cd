// TextureSizeFilter (cross stitching): texSize is the output size in pixels. The image is cut into
// 8-pixel cells; each cell shows its top-left colour along its two diagonals over dark cloth.
varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform highp vec2 texSize;
uniform lowp int isPreview;

const highp float stitch = 8.0;

void main()
{
    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
    if (isPreview == 1 && textureColor.a == 0.0) discard;
    highp vec2 position = textureCoordinate * texSize;
    highp vec2 cell = floor(position / stitch) * stitch;
    highp vec2 inCell = floor(position - cell);
    lowp vec4 cellColor = texture2D(inputImageTexture, (cell + 0.5) / texSize);
    if (inCell.x == inCell.y || inCell.x == stitch - 1.0 - inCell.y) {
        gl_FragColor = vec4(min(cellColor.rgb * 1.4, vec3(cellColor.a)), cellColor.a);
    } else {
        gl_FragColor = vec4(0.0, 0.0, 0.0, textureColor.a);
    }
}
