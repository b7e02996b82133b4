// Ray-casts the volume: a ray per pixel from the camera through the box.
uniform vec4 viewport;
uniform sampler2D volume;  // the n slices side by side
uniform vec3 atlas;        // n, columns, rows
uniform vec3 eye, right, up, forward;
uniform float focal;
uniform vec3 boxHalf;
uniform float sampleStep;
uniform int compositeMode; // 0: front-to-back alpha compositing, 1: maximum intensity
uniform int tfMode;        // 0 step, 1 rect, 2 hat, 3 bump, 4 ramp
uniform vec3 tf;           // centre, width, density
uniform vec3 tfColor1, tfColor2;
uniform bool lightEnabled;
uniform vec4 light;        // ambient, diffuse, specular, exponent

// a texel: gradient in rgb, value in alpha
vec4 slice(vec2 xy, float z) {
  float row = floor((z + 0.5) / atlas.y);
  vec2 tile = vec2(z - row * atlas.y, row);
  return texture2D(volume, (tile * atlas.x + xy + 0.5) / (atlas.yz * atlas.x));
}

// trilinear at a position in voxels: bilinear in the two nearest slices
vec4 voxel(vec3 v) {
  v = clamp(v, 0.0, atlas.x - 1.0);
  float z0 = floor(v.z);
  return mix(slice(v.xy, z0), slice(v.xy, min(z0 + 1.0, atlas.x - 1.0)), v.z - z0);
}

float opacity(float s) {
  float t = (s - tf.x) / (0.5 * tf.y);
  if (tfMode == 0) return step(tf.x, s);
  if (tfMode == 1) return step(abs(t), 1.0);
  if (tfMode == 2) return max(1.0 - abs(t), 0.0);
  if (tfMode == 3) return abs(t) < 1.0 ? 0.5 + 0.5 * cos(3.14159265 * t) : 0.0;
  return clamp(0.5 + 0.5 * t, 0.0, 1.0);
}

vec3 colour(float s) {
  return mix(tfColor1, tfColor2, clamp((s - tf.x) / tf.y + 0.5, 0.0, 1.0));
}

void main() {
  vec2 ndc = (gl_FragCoord.xy - viewport.xy) / viewport.zw * 2.0 - 1.0;
  vec3 dir = normalize(focal * forward + ndc.x * viewport.z / viewport.w * right + ndc.y * up);
  vec3 t0 = (-boxHalf - eye) / dir;
  vec3 t1 = (boxHalf - eye) / dir;
  vec3 tmin = min(t0, t1);
  vec3 tmax = max(t0, t1);
  float near = max(max(tmin.x, tmin.y), max(tmin.z, 0.0));
  float far = min(min(tmax.x, tmax.y), tmax.z);

  // the ray in voxels
  vec3 scale = 0.5 * atlas.x / boxHalf;
  vec3 p = (eye + near * dir) * scale + 0.5 * atlas.x - 0.5;
  vec3 dp = dir * sampleStep * scale;

  vec4 sum = vec4(0.0);
  float smax = 0.0;
  for (float t = near; t < far && sum.a < 0.99; t += sampleStep) {
    vec4 v = voxel(p);
    p += dp;
    float s = v.a;
    smax = max(smax, s);
    // opacity per step, the same for any sampleStep
    float a = compositeMode == 1 ? 0.0 : 1.0 - exp(-100.0 * opacity(s) * tf.z * sampleStep);
    if (a > 0.0) {
      vec3 c = colour(s);
      if (lightEnabled) {
        // Phong, the light at the camera: L = V = H
        vec3 g = (v.rgb * 255.0 - 128.0) / boxHalf;
        float d = max(dot(-g / max(length(g), 1e-6), -dir), 0.0);
        c = c * (light.x + light.y * d) + light.z * pow(d, light.w);
      }
      sum += (1.0 - sum.a) * vec4(a * c, a);
    }
  }
  if (compositeMode == 1) {
    sum = vec4(colour(smax), 1.0) * clamp(opacity(smax) * tf.z, 0.0, 1.0);
  }
  gl_FragColor = sum.a > 0.0 ? vec4(sum.rgb / sum.a, sum.a) : vec4(0.0);
}
