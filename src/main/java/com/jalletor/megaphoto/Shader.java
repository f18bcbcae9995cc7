/*
 * Builds OpenGL ES 2.0 programs from pairs of GLSL source strings and hands them out through a
 * static cache, so one pair of names and source texts always maps to one shared Shader object.
 * Each Shader keeps up to two linked programs, one that samples external camera textures and one
 * where every samplerExternalOES in the sources is rewritten to sampler2D. Each program is built
 * lazily, the first time useProgram or worksWithCamera asks for that variant. A failed build
 * leaves the slot at -1, so the next request tries again. surfaceCreated forgets every cached
 * handle so the programs are rebuilt on next use, and the long tail of string constants is the
 * source library that callers pass to createShader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

/**
 * Instances come from createShader, which fills in the names and sources before caching the
 * object. Because the cache hands the same object to every caller with the same key, the program
 * handles and flags below are shared state across all of those callers.
 */
public class Shader {
	
	private static final String TAG = "Shader";
	/**
	 * The program that was last created by load or selected by useProgram. attributeWithName and
	 * uniformWithName query this handle, so call useProgram with the right camera flag before
	 * looking up locations, or the locations belong to the other variant.
	 */
	int program;
	/**
	 * fname decides whether load leaves the extension line off the vertex source, and it names the
	 * shader in the compile-failure report. In this class vname is only read by toString.
	 */
	String vname, fname;
	/**
	 * The sources as given to createShader. load builds each variant's text from these every time
	 * it runs, so the rewritten camera and non-camera texts are never stored back here.
	 */
	String vcode, fcode;
	/**
	 * -1 means not built, or the last build failed. useProgram and worksWithCamera call load again
	 * whenever they find -1 here.
	 */
	int programNoCamera = -1;
	int programCamera = -1;
	/**
	 * Set by useProgram and cleared by flush; no code in this class reads it.
	 */
	boolean drawnWith;

	Shader() {
		// -1 marks "no program yet" for the location lookups and for the slot tests in useProgram.
		program = -1;
	}
	
	/**
	 * Created by the first createShader call and never cleared, so each cached Shader lives for
	 * the rest of the process.
	 */
	static HashMap<String, Shader> shaderCache;
	
	/**
	 * Returns the cached Shader for this name pair and source text, or creates and caches an
	 * unbuilt one. No GL call happens here, so it can run before any context exists; compilation
	 * waits until useProgram or worksWithCamera.
	 */
	static Shader createShader(String vn, String frn, String vs, String frs) {
		if (shaderCache == null)
			shaderCache = new HashMap<String, Shader>();
		// The key joins both names with the hash codes of both sources, for example
		// "SimpleTexture/Pixelate/" followed by the two hash numbers. Passing the same names with
		// edited source text gives a new key and a new Shader, but the old entry stays in the map.
		String hash = vn + "/" + frn + "/" + vs.hashCode() + "/" + frs.hashCode();
		Shader s = (Shader) shaderCache.get(hash);
		// On a hit the sources passed in are not compared with the stored ones; the key alone
		// decides, and the caller shares the existing object's handles.
		if (s != null)
			return s;
		Shader shader = new Shader();
		shader.fname = frn;
		shader.vname = vn; 
		shader.fcode = frs; 
		shader.vcode = vs;
		// The object is stored before anything is compiled, so a later build failure still leaves
		// it in the cache.
		shaderCache.put(hash, shader);
		return shader;
	}
	
	/**
	 * Call this when a new GL surface is created, so that every cached shader drops its handles
	 * and rebuilds in the current context on its next use. It expects the cache to exist already,
	 * so at least one createShader call must come first.
	 */
	static void surfaceCreated() {
		for (Shader shader : shaderCache.values())
			shader.flush();
	}
	
	/**
	 * Creates and compiles one shader object of the given type and returns its handle. On a
	 * compile failure it reports the log and returns -1. When glCreateShader itself returns 0,
	 * that 0 is returned unchanged and load's "< 0" test lets it through.
	 */
	int compileShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, code);
			GLES20.glCompileShader(shader);

			// GL writes the query result into element 0 of this one-slot array.
			int status[] = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			// A status of 0 is GL_FALSE, meaning the compile failed.
			if (status[0] == 0) {
				new StringBuilder().append("Could not compile shader ").append(type).append(":");
				new StringBuilder().append("log: ").append(GLES20.glGetShaderInfoLog(shader));
				FirebaseCrashlytics.getInstance().log("Could not compile shader " + type + ":");
				// The info log belongs to the shader object, so it has to be read here, before
				// glDeleteShader at the next line.
				FirebaseCrashlytics.getInstance().log("log: " + GLES20.glGetShaderInfoLog(shader));
				// The failed shader object is deleted here, so load only has to clean up the
				// program and any shader that compiled earlier.
				GLES20.glDeleteShader(shader);
				// The error is only recorded and printed, never thrown. The message uses fname
				// even when the vertex stage failed.
				Throwable t = new AssertionError("can't compile shader " + fname);
				FirebaseCrashlytics.getInstance().recordException(t);
				t.printStackTrace();
				// -1 is the failure marker that load tests with "< 0".
				shader = -1;
			}
		}
		return shader;
	}

	/**
	 * Looks up an attribute in the current program. glGetAttribLocation returns -1 when the name
	 * is missing or inactive, and that -1 is passed back to the caller.
	 */
	int attributeWithName(String name) {
		int rc = GLES20.glGetAttribLocation(program, name);
		if (rc < 0)
			new StringBuilder().append("attribute not found: ").append(name);
		return rc;
	}

	/**
	 * Same lookup for attributes that a given source may not declare; it just returns GL's -1.
	 */
	int attributeWithNameQuiet(String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	/**
	 * Looks up a uniform in the current program and returns -1 when it is absent or inactive. The
	 * returned location is only valid for the program that was current at lookup time.
	 */
	int uniformWithName(String name) {
		int rc = GLES20.glGetUniformLocation(program, name);
		if (rc < 0)
			new StringBuilder().append("uniform not found: ").append(name);
		return rc;
	}

	/**
	 * Same uniform lookup without the not-found branch.
	 */
	int uniformWithNameQuiet(String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	/**
	 * Only forgets the handles and makes no GL calls, so it works after a context change. The next
	 * useProgram then builds fresh programs in whatever context is current.
	 */
	void flush() {
		programNoCamera = programCamera = program = -1;
		drawnWith = false;
	}

	/**
	 * Builds the camera or non-camera variant and returns true only when linking succeeds. The new
	 * handle goes into the matching slot before anything compiles, so after a failure the slot
	 * still holds a handle until the caller resets it to -1. On success the program stays current
	 * in `program`.
	 */
	boolean load(boolean doesCamera) {
		// Filled by glGetProgramiv with GL_TRUE or GL_FALSE after the link.
		int linkStatus[] = new int[1];
		program = GLES20.glCreateProgram();
		if (doesCamera)
			programCamera = program;
		else
			programNoCamera = program;
		int vertexShader, fragmentShader;
		// camera frames arrive as external OES textures; other sources are plain 2D textures
		String vs = vcode;
		// The directive is prepended so it comes before every declaration in the source. It is
		// left off when the fragment name is SimpleTexture. Without the camera, the replace below
		// turns every samplerExternalOES in the vertex source into sampler2D, so Halftone_vsh and
		// Hide_vsh sample a 2D texture only in that variant.
		if (!fname.equals("SimpleTexture") && doesCamera)
			vs = "#extension GL_OES_EGL_image_external : require\n" + vs;
		// Applies only to the non-camera variant. With the sampler type changed to sampler2D, no
		// extension line is needed, and none is added.
		if (!doesCamera)
			vs = vs.replace("samplerExternalOES", "sampler2D");
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vs);
		// The failed vertex shader was already deleted inside compileShader, so only the program
		// is left to delete here.
		if (vertexShader < 0) {
			GLES20.glDeleteProgram(program);
			return false;
		}
		// In the fragment source the extension line is added for every camera build, whatever
		// fname is, unlike the vertex source above.
		String fs = fcode;
		if (!doesCamera)
			fs = fs.replace("samplerExternalOES", "sampler2D");
		else
			fs = "#extension GL_OES_EGL_image_external : require\n" + fs; 
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
		// The vertex shader compiled, so it has to be deleted here along with the program.
		if (fragmentShader < 0) {
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteProgram(program);
			return false;
		}
		// Both stages are attached before linking. Varyings and any uniforms they share are
		// matched by name at link time.
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On a link failure the program and both shaders are deleted and `program` is set to -1.
		// The slot field still holds the deleted handle until useProgram or worksWithCamera sets
		// it to -1.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			new StringBuilder().append("Could not link program: ").append(linkStatus[0]);
			new StringBuilder().append("log: ").append(GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			program = -1;
			return false;
		}
		// On success the shader objects stay attached to the program and are not deleted here.
		return true;
	}
	
	/**
	 * Makes the requested variant current, building it first if its slot is -1. For example, the
	 * first call with true runs load(true), which sets programCamera; later calls with true skip
	 * straight to glUseProgram. If the build fails, the slot is set back to -1 so the next call
	 * tries again.
	 */
	void useProgram(boolean cameraTexture) {
		if (cameraTexture && programCamera < 0) {
			if (!load(true)) {
				programCamera = -1;
			}
		} else if (!cameraTexture && programNoCamera < 0) {
			if (!load(false)) {
				programNoCamera = -1;
			}
		}
		// After a failed build this picks -1, so `program` and the GL call both get -1.
		program = (cameraTexture ? programCamera : programNoCamera);
		GLES20.glUseProgram(program);
		// Set even when no program was built.
		drawnWith = true;
	}
	
	/**
	 * Answers whether the camera variant can be built, building it if needed. Because load sets
	 * `program`, a fresh build here leaves the camera program as the one later location lookups
	 * query, until the next useProgram.
	 */
	boolean worksWithCamera() {
		if (programCamera < 0) {
			if (!load(true))
				programCamera = -1;
		}
		return programCamera >= 0;
	}
	
	@Override
	public String toString() {
		// Adds the fragment and vertex names to the default identity string, so log lines show
		// which cached shader is meant.
		return super.toString() + " " + fname + " " + vname;
	}
	
	/**
	 * Holds the instance in a static field as well as the cache; both refer to the same object, so
	 * flush via surfaceCreated resets it too.
	 */
	static Shader getSimpleTextureShader() {
		if (cachedSimpleTexture == null) {
			// Because fname is "SimpleTexture", camera builds of this shader get no extension line
			// on the vertex source.
			cachedSimpleTexture = Shader.createShader("SimpleTexture", "SimpleTexture",
                    SimpleTexture_vsh, SimpleTexture_fsh);
		}
		return cachedSimpleTexture;
	}
	
	/**
	 * Not stored in a field, but the cache returns the same instance for these arguments on every
	 * call. Its fname is "Pixelate", so, unlike getSimpleTextureShader, camera builds do prepend
	 * the extension line to the shared SimpleTexture vertex source.
	 */
	static Shader pixelateShader() {
		return Shader.createShader("SimpleTexture", "Pixelate",
                SimpleTexture_vsh, Pixelate_fsh);
	}
	
	static Shader multiplyTexturesShader() {
		if (cachedMultiplyTextures == null) {
			cachedMultiplyTextures = createShader("MultiplyTextures", "MultiplyTextures",
                    MultiplyTextures_vsh, MultiplyTextures_fsh);
		}
		return cachedMultiplyTextures;
	}
	
	/**
	 * Same cache-only pattern as pixelateShader: the SimpleTexture vertex source with the
	 * SwapColors fragment source.
	 */
	public static Shader getSwapColorsShader() {
		return Shader.createShader("SimpleTexture", "SwapColors",
                SimpleTexture_vsh, SwapColors_fsh);
	}
	
	/**
	 * Fast-path references to cached instances; they are filled on first call to their getters and
	 * are never cleared.
	 */
	static Shader cachedMultiplyTextures, cachedSketch, cachedSimpleTexture;
	static Shader cachedPlainColor;

	/**
	 * Uses the PlainColor pair, which samples no texture, so the sampler rewrite in load has
	 * nothing to change in this pair.
	 */
	public static Shader plainColorShader() {
		if (cachedPlainColor == null) {
			cachedPlainColor = createShader("PlainColor", "PlainColor",
                    PlainColor_vsh, PlainColor_fsh);
		}
		return cachedPlainColor;
	}
	
	/**
	 * Returns the cached Sobel-edge sketch pair. Its vertex source needs the downPixel and
	 * rightPixel uniforms set before drawing.
	 */
	static Shader sketchShader() {
		if (cachedSketch == null) {
			cachedSketch = createShader("Sketch", "Sketch",
                    Sketch_vsh, Sketch_fsh);
		}
		return cachedSketch;
	}

	/**
	 * Shows the pattern most vertex sources here share. The clip position is matrix times
	 * position, and the texture coordinate is (tcoord, 1) taken through textureEffectMatrix first
	 * and textureBaseMatrix second, since the rightmost matrix applies first. .xy drops the third
	 * component without dividing by it.
	 */
	public static final String ColorMap_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n" +
					"\n";

	/**
	 * Maps each camera colour through a map texture. Red picks the row, blue the column within a
	 * strip, and green picks two neighbouring strips that are blended by fract(g). Tracing green
	 * 0.6: times .92 gives .552, so g = 8.28 and the strips are 8 and 9. Each whole step of g
	 * moves 240/(256*15) = 1/16 across, so mapx1 = mapx0 + .5, blended 28% toward strip 9. The
	 * clamps to .05..99 keep the lookups off the very ends.
	 */
	public static final String ColorMap_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_mapTexture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying)*.92;\n" +
					"    mediump float mapy = clamp(col.r, .05, .99)*(15./16.) + (.5/16.);\n" +
					"    mediump float mapx0 = (.5/256.) + clamp(col.b, .05, .99)*(15./256.);\n" +
					"    mediump float g = clamp(col.g, .05, .99)*15.;\n" +
					"    mediump float mapx1 = mapx0 + floor(g)*(240./(256.*15.));\n" +
					"    mediump float mapx2 = mapx0 + ceil (g)*(240./(256.*15.));\n" +
					"    gl_FragColor = mix(texture2D(s_mapTexture, vec2(mapx1, mapy)),\n" +
					"                       texture2D(s_mapTexture, vec2(mapx2, mapy)),\n" +
					"                   fract(g));\n" +
					"}\n" +
					"\n";

	/**
	 * Passes the texture colour through but replaces alpha with the per-vertex alpha that
	 * MosaicZoomPlain_vsh forwards, so each quad can be faded on its own.
	 */
	public static final String MosaicZoomPlain_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"varying mediump float alphaVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    col.a = alphaVarying;\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Turns the image into a two-colour gradient. The plain RGB average picks a point between
	 * color1 (black) and color2 (white), so a gray of .25 gives 75% color1 and 25% color2, with
	 * alpha forced to 1.
	 */
	public static final String SingleColor_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec3 color1;\n" +
					"uniform mediump vec3 color2;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float gray = (col.r+col.g+col.b)/3.;\n" +
					"    gl_FragColor = vec4(mix(color1, color2, gray), 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * val is .333 times the channel sum, so pure white gives .999, not 1. With invert 0, pixels
	 * strictly between the thresholds become highlightColor; for example, min .4 and max .6 turn
	 * val .5 into highlightColor but leave .4 itself unchanged. Any nonzero invert swaps which
	 * pixels are replaced.
	 */
	public static final String LumSelect_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float minThreshold;\n" +
					"uniform mediump float maxThreshold;\n" +
					"uniform mediump vec3 highlightColor;\n" +
					"uniform int invert;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float val = .333*(col.r+col.g+col.b);\n" +
					"   gl_FragColor = ((invert == 0) ? (val > minThreshold && val < maxThreshold) : !(val > minThreshold && val < maxThreshold))" +
					"    ? vec4(highlightColor, 1.) : col;\n" +
					"}\n" +
					"\n";

	/**
	 * Point-sprite vertex source. gl_PointSize comes from the per-vertex dotSize attribute, so
	 * each particle can have its own size; this only takes effect when drawing GL_POINTS.
	 */
	public static final String FruitParticles_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat4 matrix;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"attribute float dotSize;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    gl_PointSize = dotSize;\n" +
					"}\n" +
					"\n";

	/**
	 * Makes each point a disc by discarding fragments more than .5 from the sprite centre in
	 * gl_PointCoord units. Inside the disc it samples around the particle's coordinate, shifted by
	 * offset*scale, so each dot shows a small patch rather than one colour. The vec4*mat4 product
	 * treats the colour as a row vector.
	 */
	public static final String FruitParticles_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float scale;\n" +
					"uniform mediump mat4 colorMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 offset = gl_PointCoord - vec2(.5, .5);\n" +
					"    if (length(offset) > .5)\n" +
					"        discard;\n" +
					"    gl_FragColor = texture2D(s_texture, tcoordVarying+offset*scale) * colorMatrix;\n" +
					"}\n" +
					"\n";

	/**
	 * Same as FruitParticles_vsh except that dotSize is a uniform, so every point in one draw has
	 * the same size.
	 */
	public static final String BreakoutParticles_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat4 matrix;\n" +
					"uniform float dotSize;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    gl_PointSize = dotSize;\n" +
					"}\n" +
					"\n";

	/**
	 * Round dots as in FruitParticles_fsh, but without the offset. tcoordVarying holds the single
	 * vertex's value across the whole point, so each disc is one flat colour, mixed by colorMatrix
	 * as a row vector.
	 */
	public static final String BreakoutParticles_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump mat4 colorMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
					"        discard;\n" +
					"    gl_FragColor = texture2D(s_texture, tcoordVarying) * colorMatrix;\n" +
					"}\n" +
					"\n";

	/**
	 * Applies fract before textureBaseMatrix, so tunnel coordinates beyond 0..1 repeat the image
	 * instead of running off it. The result is scaled by the fade factor from Tunnel_vsh, and that
	 * scaling includes alpha.
	 */
	public static final String Tunnel_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump mat3 textureBaseMatrix;\n" +
					"varying mediump float multVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 color = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
					"    gl_FragColor = multVarying*color;\n" +
					"}\n" +
					"\n";

	/**
	 * Only textureEffectMatrix is applied here; the fragment stage applies the base matrix after
	 * wrapping. The fade uses NDC depth: at z/w of .95, depth is .05 and mult is .5; at .9 or less
	 * mult is 1, and at 1 or more it is 0. textureBaseMatrix is mediump in both stages, and a
	 * uniform shared by the two stages must have the same precision, so change both together.
	 */
	public static final String Tunnel_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mediump mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying float multVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    vec4 pos = matrix * position;\n" +
					"    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    float depth = pos.z / pos.w;\n" +
					"    depth -= .9;\n" +
					"    if (pos.z < 0.) depth = 0.;   // this is apparently necessary to stop weird flicker near edges of tunnel\n" +
					"    float mult = 1.-clamp(depth/.1, 0., 1.);\n" +
					"    multVarying = mult;\n" +
					"    gl_Position = pos;\n" +
					"}\n" +
					"\n";

	/**
	 * Builds a parametric ring surface from position.xy in 0..1. u spans -urange..urange and v
	 * spans -pi..pi. qpow keeps the sign, so qpow(-.25, .5) is -.5. With epow = npow = 1 and
	 * invert 1, the x and y terms become baseMult*(cos u + innerR)*cos v or sin v, a tube swept
	 * around z. The reflection direction feeds Reflection_fsh, and the texture coordinates use the
	 * swapped position.yx.
	 */
	public static final String ReflectionToroid_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"uniform mat4 matrix;\n" +
					"uniform mat4 modelMatrix;\n" +
					"uniform vec3 eyePosition;\n" +
					"uniform mediump float reflectScale;\n" +
					"uniform vec3 baseMult;\n" +
					"uniform vec2 innerR;\n" +
					"varying vec3 reflectDirVarying;\n" +
					"varying vec3 normalVarying;\n" +
					"varying vec2 tcoordVarying;\n" +
					"uniform float epow;\n" +
					"uniform float npow;\n" +
					"uniform float urange;\n" +
					"uniform float invert;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"\n" +
					"highp float qpow(highp float w, highp float m) { return (w < 0.) ? -pow(-w, m) : pow(w, m); }\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    highp float u = urange*2.*(position.x-.5);\n" +
					"    highp float v = 3.14159265*2.*(position.y-.5);\n" +
					"    highp float cu = cos(u);\n" +
					"    highp float su = sin(u);\n" +
					"    highp float cv = cos(v);\n" +
					"    highp float sv = sin(v);\n" +
					"    vec4 realPos = vec4(baseMult.x*qpow(cv, epow)*(qpow(cu, npow)*invert+innerR.x),\n" +
					"                        baseMult.y*qpow(sv, epow)*(qpow(cu, npow)*invert+innerR.y),\n" +
					"                        baseMult.z*qpow(su, npow),\n" +
					"                        1.);\n" +
					"    vec3 normal = vec3(qpow(cu, 2.-npow)*qpow(cv, 2.-epow)*invert/baseMult.x,\n" +
					"                       qpow(cu, 2.-npow)*qpow(sv, 2.-epow)*invert/baseMult.y,\n" +
					"                       qpow(su, 2.-npow)/baseMult.z);\n" +
					"\n" +
					"    gl_Position = matrix * realPos;\n" +
					"    mediump vec3 eyeDir = normalize((modelMatrix*realPos).xyz - eyePosition);\n" +
					"    mediump vec3 xformedNormal = normalize((matrix * vec4(normal, 0.)).xyz);\n" +
					"    normalVarying = xformedNormal;\n" +
					"    reflectDirVarying = reflectScale * reflect(eyeDir, xformedNormal);\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(position.yx, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Per-vertex reflection of the eye ray about the transformed normal, scaled by reflectScale.
	 * The #if 1 means only the reflect line is compiled, so the #else line has no effect unless
	 * that 1 becomes 0.
	 */
	public static final String Reflection_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"attribute vec3 normal;\n" +
					"uniform mat4 matrix;\n" +
					"uniform mat4 modelMatrix;\n" +
					"uniform vec3 eyePosition;\n" +
					"uniform mediump float reflectScale;\n" +
					"\n" +
					"varying vec3 reflectDirVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    \n" +
					"    mediump vec3 eyeDir = normalize((modelMatrix*position).xyz - eyePosition);\n" +
					"    \n" +
					"    mediump vec3 xformedNormal = normalize((matrix * vec4(normal, 0.)).xyz);\n" +
					"#if 1\n" +
					"    reflectDirVarying = reflectScale * reflect(eyeDir, xformedNormal);\n" +
					"#else\n" +
					"    reflectDirVarying = xformedNormal;\n" +
					"#endif\n" +
					"}\n" +
					"\n";

	/**
	 * Looks the reflection direction up in a six-face layout. The largest absolute component picks
	 * the face, and the other two become sc and tc, divided by that component and mapped from
	 * -1..1 to 0..1. For direction (.2, -.4, .8), z wins, so sc = .2, tc = .4, ma = .8, and tcoord
	 * is (.625, .75) at textureScale 1. Ties go to the later branch. Only the `#if 1` output line
	 * is compiled.
	 */
	public static final String Reflection_fsh =
			"\n" +
					"varying mediump vec3 reflectDirVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform highp mat3 textureSquareMatrix;\n" +
					"uniform mediump float textureScale;\n" +
					"uniform mediump vec4 color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    //gl_FragColor = texture2D(s_texture, fract(tcoordVarying));\n" +
					"    mediump vec3 nabs = abs(reflectDirVarying);\n" +
					"    mediump float sc = 0.;\n" +
					"    mediump float tc = 0.;\n" +
					"    mediump float ma = 0.;\n" +
					"    mediump vec4 woof = vec4(1., 0., 0., 1.);\n" +
					"    if (nabs.x > nabs.y) {\n" +
					"        if (nabs.x > nabs.z) {\n" +
					"            sc = reflectDirVarying.z * sign(reflectDirVarying.x);\n" +
					"            tc = -reflectDirVarying.y;\n" +
					"            ma = nabs.x;\n" +
					"            //woof = vec4(1., 1., .5, 1.);\n" +
					"        } else {\n" +
					"            sc = reflectDirVarying.x * sign(reflectDirVarying.z);\n" +
					"            tc = -reflectDirVarying.y;\n" +
					"            ma = nabs.z;\n" +
					"            //woof = vec4(.5, 1., .5, 1.);\n" +
					"        }\n" +
					"    } else {\n" +
					"        if (nabs.y > nabs.z) {\n" +
					"            sc = reflectDirVarying.x;\n" +
					"            tc = reflectDirVarying.z * sign(reflectDirVarying.y);\n" +
					"            ma = nabs.y;\n" +
					"            //woof = vec4(.5, 1., 1., 1.);\n" +
					"        } else {\n" +
					"            sc = reflectDirVarying.x * sign(reflectDirVarying.z);\n" +
					"            tc = -reflectDirVarying.y;\n" +
					"            ma = nabs.z;\n" +
					"            //woof = vec4(.5, .5, 1., 1.);\n" +
					"        }\n" +
					"    }\n" +
					"    ma *= textureScale;\n" +
					"    mediump vec2 tcoord = vec2(.5*(sc/ma+1.), .5*(1.+tc/ma));\n" +
					"    mediump vec4 q = texture2D(s_texture, (textureBaseMatrix * textureSquareMatrix * vec3(fract(tcoord), 1.)).xy);\n" +
					"/*    mediump float r = distance(tcoord, vec2(.5, .5))*5.;\n" +
					"    if (r-floor(r) < .5)\n" +
					"        q = vec4(1.-q.r, 1.-q.g, 1.-q.b, 1.);\n" +
					"    gl_FragColor = q * woof;*/\n" +
					"#if 1\n" +
					"    gl_FragColor = q * color; //  * vec4(0., 1., 0., 1.);\n" +
					"#else\n" +
					"    gl_FragColor = vec4(abs(reflectDirVarying), 1.);\n" +
					"#endif\n" +
					"    \n" +
					"}\n" +
					"\n";

	/**
	 * Lit emboss from eight neighbour averages. gu is right minus left and gv is up minus down,
	 * and the normal (gu, gv, 2) is shaded against the direction to a movable light point. On a
	 * flat patch with the light straight above, the normalized direction is (0, 0, 1), ndotl is 2,
	 * the length is 2, and shade is 1. Negative ndotl is clamped to black.
	 */
	public static final String LitEmboss_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"uniform mediump vec2 light;\n" +
					"\n" +
					"mediump float getVal(mediump vec2 x)\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, x);\n" +
					"    return (col.r+col.g+col.b)*.3333;\n" +
					"}\n" +
					"\n" +
					"mediump float lx = .75;\n" +
					"mediump float ly = .433;\n" +
					"mediump float lz = .5;\n" +
					"mediump float nz = 2.;\n" +
					"mediump float nz2 = 2.*2.;\n" +
					"mediump float nzlz = 2.*.5;\n" +
					"mediump float background = .5;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float g1 = getVal(tcoordVarying-downPixel-rightPixel);\n" +
					"    mediump float g2 = getVal(tcoordVarying+downPixel-rightPixel);\n" +
					"    mediump float g3 = getVal(tcoordVarying-downPixel+rightPixel);\n" +
					"    mediump float g4 = getVal(tcoordVarying+downPixel+rightPixel);\n" +
					"    mediump float g5 = getVal(tcoordVarying-rightPixel);\n" +
					"    mediump float g6 = getVal(tcoordVarying+rightPixel);\n" +
					"    mediump float g7 = getVal(tcoordVarying-downPixel);\n" +
					"    mediump float g8 = getVal(tcoordVarying+downPixel);\n" +
					"    mediump float gu = -g1-g5-g2+g3+g6+g4;\n" +
					"    mediump float gv = g1+g7+g3-g2-g8-g4;\n" +
					"/*    if (gu == 0. && gv == 0.)\n" +
					"        shade = background;\n" +
					"    else {*/\n" +
					"    mediump vec3 lightDist = normalize(vec3(light.x-positionVarying.x, light.y-positionVarying.y, .5));\n" +
					"        mediump float ndotl = gu*lightDist.x+gv*lightDist.y+nz*lightDist.z;\n" +
					"        mediump float shade = (ndotl < 0.) ? 0. : ndotl/sqrt(gu*gu+gv*gv+nz2);\n" +
					"    gl_FragColor = vec4(shade, shade, shade, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Vertex-stage texture fetch: each vertex reads the camera colour, and the dot with
	 * brightnessMult sets the dot size. With msize 8 and brightness .75, sqrt(.25) times 8 gives
	 * 4. Full brightness gives 0, which the clamp raises to 1, so every point still draws at least
	 * one pixel.
	 */
	public static final String Halftone_vsh =
			"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"\n" +
					"uniform mat4 matrix;\n" +
					"uniform vec3 brightnessMult;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float msize;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"\n" +
					"    float brightness = dot(brightnessMult, texture2D(s_texture, (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy).rgb);\n" +
					"\n" +
					"    // fractional point sizes are bad!\n" +
					"    gl_PointSize = clamp(msize*sqrt(1.-brightness), 1., msize);\n" +
					"}\n";

	/**
	 * Discards outside the inscribed circle of the point sprite and fills the rest with one
	 * uniform colour. Alpha is always 1.
	 */
	public static final String Halftone_fsh =
			"uniform mediump vec3 color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
					"    discard;\n" +
					"    gl_FragColor = vec4(color, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Radial remap inside a disc of radius 2 around the origin. At r = 1, x = .5 and newR =
	 * .4*(2*.5*sqrt(.75))/(1-.5), about .693. The denominator reaches zero at x*x = .5 and newR
	 * turns negative beyond, so only 0 <= newR < 3 samples the image. Everything else, and
	 * everything past r = 2, stays opaque black. The .0001 keeps r above zero for the division.
	 */
	public static final String Escher_fsh =
			"\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mediump float yScale;\n" +
					"\n" +
					"mediump float ballR = 2.; // was 1.5\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tc = positionVarying.xy;\n" +
					"    mediump float r = length(tc)+.0001;\n" +
					"    mediump vec4 col = vec4(0., 0., 0., 1.);\n" +
					"    if (r < ballR) {\n" +
					"        mediump float x = r/ballR;\n" +
					"        mediump float x2 = x*x;\n" +
					"        mediump float newR = .4*(2.*x*sqrt(1.-x2))/(1.-2.*x2);\n" +
					"        if (newR >= 0. && newR < 3.) {\n" +
					"            tc *= newR/r;\n" +
					"            tc.y *= yScale;\n" +
					"            col = texture2D(s_texture, fract((textureBaseMatrix * vec3(tc.x+.5, tc.y+.5, 1.)).xy));\n" +
					"        }\n" +
					"    }\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Radial ripple around center. The shift is (t - center)*wave*.015/r, so its length is
	 * .015*|wave| at any distance. At r = .1 and phase 0, sin(5) is about -.959, a pull of about
	 * .0144 toward the centre. The clamp keeps r at least .01, so the centre pixel never divides
	 * by zero.
	 */
	public static final String Ripple_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform highp mat3 textureEffectMatrix;\n" +
					"\n" +
					"\n" +
					"uniform mediump float phase;\n" +
					"\n" +
					"uniform mediump vec2 center;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 xx = center;\n" +
					"    mediump float r = clamp(distance(tcoordVarying, xx), 1e-2, 1e8);\n" +
					"    mediump float wave = sin(r*50.-phase);\n" +
					"    mediump float waver = wave*.015/r; // was .05\n" +
					"    mediump vec2 wxy = (tcoordVarying-xx)*waver;\n" +
					"    mediump vec4 col = texture2D(s_texture,\n" +
					"                                 fract((textureBaseMatrix *\n" +
					"                                        vec3(tcoordVarying+wxy, 1.)).xy));\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * tile2 rescales each grid cell so its own content appears twice across it. With g = .1 and
	 * off = 0, x = .13 becomes 1.3, fract(2.6) + 1 = 1.6, giving .16; x = .15 maps back to .10.
	 * The result then goes through textureBaseMatrix, and fract wraps it.
	 */
	public static final String GlassTile_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"uniform mediump vec2 grid;\n" +
					"uniform mediump vec2 gridOffset;\n" +
					"\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"highp mat3 textureEffectMatrix;\n" +
					"\n" +
					"mediump vec2 tile2(mediump vec2 x, mediump vec2 off, mediump vec2 g)\n" +
					"{\n" +
					"    x = (x+off)/g;\n" +
					"    return (fract(2.*x) + floor(x))*g - off;\n" +
					"}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = texture2D(s_texture,\n" +
					"                             fract(textureBaseMatrix *\n" +
					"                                    vec3(tile2(tcoordVarying, gridOffset, grid), 1.)).xy);\n" +
					"}\n" +
					"\n";

	/**
	 * Passes the raw tcoord through with no texture matrices; GlassTile_fsh applies
	 * textureBaseMatrix after tiling.
	 */
	public static final String GlassTile_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = tcoord;\n" +
					"}\n" +
					"\n";

	/**
	 * Red glow whose alpha falls off with distance from center, as (1.1 - 2r) cubed, times the
	 * mask's red channel. At r = .3 that is .5 cubed, .125. At r = .55 it reaches 0, and beyond
	 * that the base goes negative, so the cube is negative too.
	 */
	public static final String GlassesLensBall_fsh =
			"\n" +
					"varying mediump vec2 maskTcoordVarying;\n" +
					"uniform sampler2D s_lensMaskTexture;\n" +
					"uniform mediump vec4 color;\n" +
					"uniform mediump vec2 center;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
					"    mediump vec2 pos = positionVarying.xy - center;\n" +
					"    mediump float r = length(pos);\n" +
					"    mediump float c = 1.1-r*2.;\n" +
					"    c *= c*c;\n" +
					"    gl_FragColor = vec4(1., 0., 0., c*mask.r);\n" +
					"}\n" +
					"\n";

	/**
	 * Concentric red and white bands each .05 wide, shifted outward by offset, with alpha from the
	 * mask. GLSL mod uses floor, so a negative r still lands in 0..1: r = -.02 gives .08, which is
	 * white.
	 */
	public static final String GlassesLensCircles_fsh =
			"\n" +
					"varying mediump vec2 maskTcoordVarying;\n" +
					"uniform sampler2D s_lensMaskTexture;\n" +
					"uniform mediump vec4 color;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float offset;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
					"    mediump vec2 pos = positionVarying.xy - center;\n" +
					"    mediump float r = length(pos) - offset;\n" +
					"    gl_FragColor = (mod(r, .1) < .05) ? vec4(1., 0., 0., mask.r) : vec4(1., 1., 1., mask.r);\n" +
					"}\n" +
					"\n";

	/**
	 * Hard mask: where the mask's red channel is above .5 the lens shows `color`, and everywhere
	 * else it is fully transparent.
	 */
	public static final String GlassesLensPlainColor_fsh =
			"\n" +
					"varying mediump vec2 maskTcoordVarying;\n" +
					"uniform sampler2D s_lensMaskTexture;\n" +
					"uniform mediump vec4 color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
					"    gl_FragColor = (mask.r > .5) ? color : vec4(0.);\n" +
					"}\n" +
					"\n";

	/**
	 * Supplies the maskTcoordVarying and positionVarying read by the GlassesLens fragment sources.
	 * vec3(maskTcoord, 1.).xy is just maskTcoord, and positionVarying is the untransformed
	 * position, so center is given in those model units.
	 */
	public static final String GlassesLensPlainColor_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 maskTcoord;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 maskTcoordVarying;\n" +
					"varying vec4 positionVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    positionVarying = position;\n" +
					"    maskTcoordVarying = vec3(maskTcoord, 1.).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Two-tone spiral. div2 is about 2*pi and div1 about pi, so half of each turn is black. With
	 * rmult 0 and offset 0, angles from 0 up to pi (the upper half) are black. rmult twists the
	 * boundary by r*rmult radians, and offset turns it.
	 */
	public static final String GlassesLensSpiral_fsh =
			"\n" +
					"varying mediump vec2 maskTcoordVarying;\n" +
					"uniform sampler2D s_lensMaskTexture;\n" +
					"uniform mediump vec4 color;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float offset;\n" +
					"uniform mediump float rmult;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"\n" +
					"mediump float div2 = 3.14159 / .5;\n" +
					"mediump float div1 = 3.14159 / 1.;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
					"    mediump vec2 pos = positionVarying.xy - center;\n" +
					"    mediump float r = length(pos);\n" +
					"    mediump float ang = atan(pos.y, pos.x) + r*rmult + offset;\n" +
					"    gl_FragColor = (mod(ang, div2) < div1) ? vec4(0., 0., 0., mask.r) : vec4(1., 1., 1., mask.r);\n" +
					"}\n" +
					"\n";

	/**
	 * Camera colour through a mask. The mask's red channel becomes alpha, and the camera
	 * coordinate is wrapped with fract while the mask coordinate is not.
	 */
	public static final String GlassesLensTexture_fsh =
			"\n" +
					"varying mediump vec2 maskTcoordVarying;\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform sampler2D s_lensMaskTexture;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec4 color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 mask = texture2D(s_lensMaskTexture, maskTcoordVarying);\n" +
					"    mediump vec4 tcol = texture2D(s_texture, fract(tcoordVarying));\n" +
					"    gl_FragColor = vec4(tcol.rgb, mask.r);\n" +
					"}\n" +
					"\n";

	/**
	 * Two coordinate sets: mask coordinates pass through untouched, while camera coordinates go
	 * through the effect and base matrices in the usual order.
	 */
	public static final String GlassesLensTexture_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 maskTcoord;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 maskTcoordVarying;\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    maskTcoordVarying = vec3(maskTcoord, 1.).xy;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * No matrix: position is used directly as clip coordinates, and every point in a draw gets the
	 * same pointSize.
	 */
	public static final String Star_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"uniform float pointSize;\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = position;\n" +
					"    gl_PointSize = pointSize;\n" +
					"}\n";

	/**
	 * Opaque white round dot, using the same circle discard as the other point sprites.
	 */
	public static final String Star_fsh =
			"\n" +
					"void main()\n" +
					"{\n" +
					"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
					"        discard;\n" +
					"    gl_FragColor = vec4(1., 1., 1., 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Like Star_vsh but transformed by matrix. w is forced to 1, so any w in the position
	 * attribute is ignored.
	 */
	public static final String Star2_vsh =
			"attribute vec4 position;\n" +
					"uniform mat4 matrix;\n" +
					"uniform float pointSize;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * vec4(position.xyz, 1.);\n" +
					"    gl_PointSize = pointSize;\n" +
					"}\n";

	/**
	 * Camera coordinates go through both texture matrices; shield coordinates pass through raw, so
	 * the shield texture stays fixed to the geometry.
	 */
	public static final String SpaceInvadersShields_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"attribute vec2 shieldTcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordCameraVarying;\n" +
					"varying vec2 tcoordShieldVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    tcoordShieldVarying = shieldTcoord;\n" +
					"}\n" +
					"\n";

	/**
	 * Green-only output: shield red times (.2 + .8 times camera green). A shield value of 1 over
	 * camera green .5 gives .6, and a shield value of 0 is black whatever the camera shows.
	 */
	public static final String SpaceInvadersShields_fsh =
			"\n" +
					"varying mediump vec2 tcoordCameraVarying;\n" +
					"varying mediump vec2 tcoordShieldVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_shield;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col2 = texture2D(s_shield, tcoordShieldVarying);\n" +
					"    mediump vec4 col1 = texture2D(s_texture, fract(tcoordCameraVarying));\n" +
					"    gl_FragColor = vec4(0., col2.r*(.2+.8*col1.g), 0., 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Weighted sum of the colour, its gray, and a tiled static texture placed by staticMatrix. The
	 * gray term has alpha 0, so output alpha is weights.x*col.a + weights.z*kernel.a. Weights (.5,
	 * .5, .2) on mid gray with no static give .5*.5 + .5*.5 = .5 per channel.
	 */
	public static final String TV_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_static;\n" +
					"uniform mediump mat3 staticMatrix;\n" +
					"uniform mediump vec3 weights;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, fract(tcoordVarying));\n" +
					"    mediump float gray = .3333*(col.r+col.g+col.b);\n" +
					"    mediump vec4 kernel = texture2D(s_static, fract(staticMatrix * vec3(positionVarying.xy, 1.)).xy);\n" +
					"    // was .35, 1, .8\n" +
					"    gl_FragColor = weights.x*col+weights.y*vec4(gray, gray, gray, 0.)+weights.z*kernel;\n" +
					"}\n" +
					"\n";

	/**
	 * Shifts texture coordinates per vertex by two sine-product modes. At tcoord (.5, .5) with
	 * mode1 (pi, pi), w1 = 1 and the full offset1 applies. The shift is computed only at vertices
	 * and interpolated linearly, so the mesh has to be fine for curves to show.
	 */
	public static final String Mode_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"uniform vec2 offset1;\n" +
					"uniform vec2 offset2;\n" +
					"uniform vec2 mode1;\n" +
					"uniform vec2 mode2;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    float w1 = sin(mode1.x*tcoord.x)*sin(mode1.y*tcoord.y);\n" +
					"    float w2 = sin(mode2.x*tcoord.x)*sin(mode2.y*tcoord.y);\n" +
					"    tcoordVarying = (textureBaseMatrix * vec3(tcoord + offset1*w1 + offset2*w2, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Vertical wave that is zero on the 0 and 1 edges and equals amplitude at (.5, .5), from
	 * sin(pi x)*sin(pi y). fract wraps the shifted coordinate before the base matrix.
	 */
	public static final String Mode_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float amplitude;\n" +
					"\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float wave = sin(tcoordVarying.x*3.14159)*sin(tcoordVarying.y*3.14159)*amplitude;\n" +
					"    mediump vec4 col = texture2D(s_texture,\n" +
					"                                 fract((textureBaseMatrix *\n" +
					"                                        vec3(tcoordVarying.x, tcoordVarying.y+wave, 1.)).xy));\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Sphere map inside radius .5 around (.5, .5). Each radius r is stretched to asin(2r): at r =
	 * .25 that is about .524, a stretch of about 2.09. phase scrolls the image horizontally, and
	 * fract wraps it. Past r = .5 asin has no defined value, and those fragments are discarded
	 * after the sample.
	 */
	public static final String Sphere_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mediump float phase;\n" +
					"uniform mediump float xScale;\n" +
					"uniform mediump float yScale;\n" +
					"\n" +
					"mediump float ballR = .5;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tc = vec2(tcoordVarying.x-.5, tcoordVarying.y-.5);\n" +
					"    mediump float r = clamp(length(tc), 1e-2, 1e8);\n" +
					"    mediump vec4 col = vec4(0., 0., 0., 1.);\n" +
					"    mediump float x = r/ballR;\n" +
					"    mediump float newR = asin(x);\n" +
					"    tc *= newR/r;\n" +
					"    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tc.x*xScale+.5+phase),\n" +
					"                                                                  fract(tc.y*yScale+.5), 1.)).xy);\n" +
					"    if (r > ballR)\n" +
					"        discard;\n" +
					"}\n" +
					"\n";

	/**
	 * Colours the image by a rainbow strip. The index is angle/pi (-1..1) plus distance from the
	 * origin: at (0, 1) that is .5 + 1 = 1.5, read at x = .75 + phase. Brightness is half the
	 * channel sum, so it can reach 1.5, and alpha is 1.
	 */
	public static final String Rainbow_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_rainbow;\n" +
					"uniform mediump float phase;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float val = .5*(col.r+col.g+col.b); // was .3333\n" +
					"    //mediump float offset = positionVarying.x;\n" +
					"    mediump float offset = atan(positionVarying.y, positionVarying.x) / 3.14159265;\n" +
					"offset += length(positionVarying.xy);\n" +
					"//offset = length(positionVarying.xy);\n" +
					"//offset = max(abs(positionVarying.x), abs(positionVarying.y));\n" +
					"    mediump vec4 rain = texture2D(s_rainbow, vec2(offset*.5+phase, 0));\n" +
					"    gl_FragColor = vec4(rain.rgb*val, 1.);\n" +
					"    //gl_FragColor = vec4(col.rgb * .5 + .5*rain.rgb*val, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Camera coordinates go through both texture matrices; picture coordinates stay raw, so the
	 * overlay picture stays fixed to the quad.
	 */
	public static final String Picture_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordCameraVarying;\n" +
					"varying vec2 tcoordPictureVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    tcoordPictureVarying = tcoord;\n" +
					"}\n" +
					"\n";

	/**
	 * The picture is read with y flipped. Its red channel sets alpha: above .98 it is fully
	 * transparent, otherwise 1 - red, so red .25 gives .75. The rgb is `color` times the camera
	 * channel sum, so a camera gray of .5 gives color*1.5.
	 */
	public static final String Picture_fsh =
			"\n" +
					"varying mediump vec2 tcoordCameraVarying;\n" +
					"varying mediump vec2 tcoordPictureVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_picture;\n" +
					"\n" +
					"uniform mediump vec3 color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col2 = texture2D(s_picture, vec2(tcoordPictureVarying.x, 1.-tcoordPictureVarying.y));\n" +
					"    \n" +
					"    // can't move texture fetch inside else, or will break in iPad 2 w/ iOS 5\n" +
					"    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying);\n" +
					"\n" +
					"    col1.a = (col2.r > .98) ? 0. : 1.-col2.r;\n" +
					"    col1.rgb = color * (col1.r+col1.g+col1.b);\n" +
					"    gl_FragColor = col1;\n" +
					"}\n" +
					"\n";

	/**
	 * Raw coordinates for the image, plus a second set through noiseMatrix for the noise texture.
	 */
	public static final String NoisePick_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat4 matrix;\n" +
					"uniform mat3 noiseMatrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec2 noiseTcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = tcoord;\n" +
					"    noiseTcoordVarying = (noiseMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Each pixel takes a neighbour chosen by the noise red value. floor(r*3 - 1) is -1, 0 or 1 for
	 * the thirds of 0..1, and the same is done on fract(r*3) for y. r = .9 gives x +1 and y +1
	 * step, r = .5 gives no shift, and r = .1 gives -1 and -1.
	 */
	public static final String NoisePick_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 noiseTcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_noiseTexture;\n" +
					"uniform mediump mat3 noiseMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 ncol = texture2D(s_noiseTexture, fract(noiseTcoordVarying));\n" +
					"    mediump vec2 ncoords = tcoordVarying;\n" +
					"    // this doesn't work on iOS 6\n" +
					"    //ncoords.x += (ncol.r-.5)/320.;\n" +
					"    //ncoords.y += (fract(ncol.r*16.)-.5)/480.;\n" +
					"    ncoords.x += floor(ncol.r*3.-1.)/640.;\n" +
					"    ncoords.y += floor(fract(ncol.r*3.)*3.-1.)/960.;\n" +
					"    gl_FragColor = texture2D(s_texture, fract(ncoords));\n" +
					"}\n" +
					"\n";

	/**
	 * Posterizes by rounding each channel, alpha included, to the nearest multiple of 1/quant:
	 * with quant 4, .6 becomes floor(2.9)/4 = .5. Unless useColor is 1, all four components first
	 * become the plain average. quant must not be zero.
	 */
	public static final String QuantizeColors_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float quant;\n" +
					"uniform int useColor;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    col = (useColor == 1) ? col : vec4(.3333*(col.r+col.g+col.b));\n" +
					"    col = floor(col*quant + .5) / quant;\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Rotates the image inside radius around center. The extra angle is (radius - r)*spin, the
	 * most at the centre and zero at the rim, so the edge joins smoothly. With radius .5, spin 4
	 * and r = .25 the turn is 1 radian. The rotated screen point goes back to texture space
	 * through screenToTextureMatrix.
	 */
	public static final String Swirl_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float radius;\n" +
					"uniform mediump float spin;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tvec = tcoordVarying;\n" +
					"    mediump vec2 pvec = positionVarying.xy - center;\n" +
					"    mediump float r = length(pvec);\n" +
					"    if (r < radius) {\n" +
					"        mediump float ang = atan(pvec.y, pvec.x) + (radius-r)*spin;\n" +
					"        tvec = (screenToTextureMatrix * vec3(r*cos(ang)+center.x, r*sin(ang)+center.y, 1.)).xy;\n" +
					"    }\n" +
					"    gl_FragColor = texture2D(s_texture, tvec);\n" +
					"}\n" +
					"\n";

	/**
	 * Inside the circle, the sample distance (r + radius)/2 squeezes the disc into its outer half,
	 * and the colour fades toward fillColor at the centre. With radius .4 and r = .1 it samples at
	 * .25 with cadj .25: 25% image and 75% fill. Outside the circle the image is unchanged.
	 */
	public static final String Hide_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float radius;\n" +
					"uniform mediump float spin;\n" +
					"uniform mediump float pinch;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump vec3 fillColor;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tvec = tcoordVarying;\n" +
					"    mediump vec2 pvec = positionVarying.xy - center;\n" +
					"    mediump float r = length(pvec);\n" +
					"    if (r < radius) {\n" +
					"        mediump float radj = (r+radius)*.5/r;\n" +
					"        mediump float cadj = r/radius;\n" +
					"        tvec = (screenToTextureMatrix * vec3(radj*pvec+center, 1.)).xy;\n" +
					"        gl_FragColor = vec4(texture2D(s_texture, tvec).rgb * cadj + fillColor*(1.-cadj), 1.);\n" +
					"    } else\n" +
					"        gl_FragColor = texture2D(s_texture, tvec);\n" +
					"}\n" +
					"\n";

	/**
	 * Note the order textureEffectMatrix * textureBaseMatrix, so the base matrix applies first
	 * here, the reverse of SimpleTexture_vsh. positionVarying is the untransformed position that
	 * Hide_fsh compares with center. Its samplerExternalOES also goes through load's rename.
	 */
	public static final String Hide_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"varying vec4 positionVarying;\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump vec2 tcenter;\n" +
					"uniform mediump float radius;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    positionVarying = position;\n" +
					"    \n" +
					"/*    // sample at four places to get fill color  oops, can't do texture lookups in vertex shader!\n" +
					"    mediump vec2 fillColorTcoords1 = tcenter + vec2( radius*.5*.8, 0.);\n" +
					"    mediump vec2 fillColorTcoords1X = (textureBaseMatrix * vec3(fillColorTcoords1, 1.)).xy;\n" +
					"    mediump vec2 fillColorTcoords2 = tcenter + vec2(-radius*.5*.8, 0.);\n" +
					"    mediump vec2 fillColorTcoords2X = (textureBaseMatrix * vec3(fillColorTcoords2, 1.)).xy;\n" +
					"    mediump vec2 fillColorTcoords3 = tcenter + vec2(0., -radius*.5*.8);\n" +
					"    mediump vec2 fillColorTcoords3X = (textureBaseMatrix * vec3(fillColorTcoords3, 1.)).xy;\n" +
					"    mediump vec2 fillColorTcoords4 = tcenter + vec2(0., radius*.5*.8);\n" +
					"    mediump vec2 fillColorTcoords4X = (textureBaseMatrix * vec3(fillColorTcoords4, 1.)).xy;\n" +
					"    fillColorVarying = (texture2D(s_texture, fillColorTcoords1X) +\n" +
					"                        texture2D(s_texture, fillColorTcoords2X) +\n" +
					"                        texture2D(s_texture, fillColorTcoords3X) +\n" +
					"                        texture2D(s_texture, fillColorTcoords4X)).rgb*.25;*/\n" +
					"}\n" +
					"\n";

	/**
	 * Emboss with a fixed light. ndotl is gu*.75 + gv*.433 + 2*.5, and the shade is that over the
	 * length of (gu, gv, 2). A flat patch gives 1/2 = .5 gray, and slopes facing away until ndotl
	 * goes negative become black.
	 */
	public static final String Emboss_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"\n" +
					"mediump float getVal(mediump vec2 x)\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, x);\n" +
					"    return (col.r+col.g+col.b)*.3333;\n" +
					"}\n" +
					"\n" +
					"mediump float lx = .75;\n" +
					"mediump float ly = .433;\n" +
					"mediump float lz = .5;\n" +
					"mediump float nz = 2.;\n" +
					"mediump float nz2 = 2.*2.;\n" +
					"mediump float nzlz = 2.*.5;\n" +
					"mediump float background = .5;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float g1 = getVal(tcoordVarying-downPixel-rightPixel);\n" +
					"    mediump float g2 = getVal(tcoordVarying+downPixel-rightPixel);\n" +
					"    mediump float g3 = getVal(tcoordVarying-downPixel+rightPixel);\n" +
					"    mediump float g4 = getVal(tcoordVarying+downPixel+rightPixel);\n" +
					"    mediump float g5 = getVal(tcoordVarying-rightPixel);\n" +
					"    mediump float g6 = getVal(tcoordVarying+rightPixel);\n" +
					"    mediump float g7 = getVal(tcoordVarying-downPixel);\n" +
					"    mediump float g8 = getVal(tcoordVarying+downPixel);\n" +
					"    mediump float gu = -g1-g5-g2+g3+g6+g4;\n" +
					"    mediump float gv = g1+g7+g3-g2-g8-g4;\n" +
					"/*    if (gu == 0. && gv == 0.)\n" +
					"        shade = background;\n" +
					"    else {*/\n" +
					"        mediump float ndotl = gu*lx+gv*ly+nzlz;\n" +
					"        mediump float shade = (ndotl < 0.) ? 0. : ndotl/sqrt(gu*gu+gv*gv+nz2);\n" +
					"    gl_FragColor = vec4(shade, shade, shade, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Sobel edge strength on channel sums (0..3). A hard vertical black-to-white edge gives gx = 3
	 * + 2*3 + 3 = 12 and gy = 0. val = base - mult*length, and the whole colour including alpha is
	 * multiplied by it, so flat areas keep base times the colour. The nine coordinate varyings
	 * must come from the paired vertex source.
	 */
	public static final String ColorSketch_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 tcoordDVarying;\n" +
					"varying mediump vec2 tcoordUVarying;\n" +
					"varying mediump vec2 tcoordLVarying;\n" +
					"varying mediump vec2 tcoordRVarying;\n" +
					"varying mediump vec2 tcoordULVarying;\n" +
					"varying mediump vec2 tcoordDLVarying;\n" +
					"varying mediump vec2 tcoordURVarying;\n" +
					"varying mediump vec2 tcoordDRVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float mult;\n" +
					"uniform mediump float base;\n" +
					"\n" +
					"mediump float getVal(mediump vec2 x)\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, x);\n" +
					"    return col.r+col.g+col.b;\n" +
					"}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float g1 = getVal(tcoordULVarying);\n" +
					"    mediump float g2 = getVal(tcoordDLVarying);\n" +
					"    mediump float g3 = getVal(tcoordURVarying);\n" +
					"    mediump float g4 = getVal(tcoordDRVarying);\n" +
					"    mediump float g5 = getVal(tcoordLVarying);\n" +
					"    mediump float g6 = getVal(tcoordRVarying);\n" +
					"    mediump float g7 = getVal(tcoordUVarying);\n" +
					"    mediump float g8 = getVal(tcoordDVarying);\n" +
					"    mediump float gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n" +
					"    mediump float gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n" +
					"    mediump float val = base-mult*length(vec2(gx, gy)); // was .3333\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    gl_FragColor = col * val;\n" +
					"}\n" +
					"\n";

	/**
	 * Same Sobel sums, but the edge strength times .3 indexes a horizontal map at y .5. A gradient
	 * length of 2 reads x = .6, so flat areas take the colour at the map's left end.
	 */
	public static final String ColorSketch2_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 tcoordDVarying;\n" +
					"varying mediump vec2 tcoordUVarying;\n" +
					"varying mediump vec2 tcoordLVarying;\n" +
					"varying mediump vec2 tcoordRVarying;\n" +
					"varying mediump vec2 tcoordULVarying;\n" +
					"varying mediump vec2 tcoordDLVarying;\n" +
					"varying mediump vec2 tcoordURVarying;\n" +
					"varying mediump vec2 tcoordDRVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"uniform sampler2D s_mapTexture;\n" +
					"\n" +
					"mediump float getVal(mediump vec2 x)\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, x);\n" +
					"    return col.r+col.g+col.b;\n" +
					"}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float g1 = getVal(tcoordULVarying);\n" +
					"    mediump float g2 = getVal(tcoordDLVarying);\n" +
					"    mediump float g3 = getVal(tcoordURVarying);\n" +
					"    mediump float g4 = getVal(tcoordDRVarying);\n" +
					"    mediump float g5 = getVal(tcoordLVarying);\n" +
					"    mediump float g6 = getVal(tcoordRVarying);\n" +
					"    mediump float g7 = getVal(tcoordUVarying);\n" +
					"    mediump float g8 = getVal(tcoordDVarying);\n" +
					"    mediump float gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n" +
					"    mediump float gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n" +
					"    mediump float val = length(vec2(gx, gy))*.3;\n" +
					"    gl_FragColor = texture2D(s_mapTexture, vec2(val, .5));\n" +
					"}\n" +
					"\n";

	/**
	 * Inside tunnelRadius the image is untouched. Outside, each pixel samples a point on the rim:
	 * with tunnelSpin 0 it projects straight in, so r = .6 on radius .3 samples at half the
	 * offset. Otherwise it uses the rim point turned by (r - radius)*spin radians, which streaks
	 * the rim outward.
	 */
	public static final String LightTunnel_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 tunnelCenter;\n" +
					"uniform mediump float tunnelRadius;\n" +
					"uniform mediump float tunnelSpin;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tvec = tcoordVarying;\n" +
					"    mediump vec2 pvec = positionVarying.xy - tunnelCenter;\n" +
					"    mediump float r = length(pvec);\n" +
					"    if (r > tunnelRadius) {\n" +
					"        if (tunnelSpin != 0.) {\n" +
					"            mediump float ang = atan(pvec.y, pvec.x) + (r-tunnelRadius)*tunnelSpin;\n" +
					"            tvec = (screenToTextureMatrix * vec3(tunnelRadius*cos(ang)+tunnelCenter.x,\n" +
					"                                                 tunnelRadius*sin(ang)+tunnelCenter.y, 1.)).xy;\n" +
					"        } else {\n" +
					"            mediump vec2 pvec2 = pvec * tunnelRadius/r;\n" +
					"            tvec = (screenToTextureMatrix * vec3(pvec2+tunnelCenter, 1.)).xy;\n" +
					"        }\n" +
					"    }\n" +
					"    gl_FragColor = texture2D(s_texture, tvec);\n" +
					"    //    gl_FragColor = texture2D(s_texture, vec2(1.-tcoordVarying.y, tcoordVarying.x));\n" +
					"}\n" +
					"\n";

	/**
	 * Palette cycling. The clamped average picks a spot on a map row and offset scrolls it,
	 * wrapping with fract: average .5 and offset .7 read x = .2. Alpha is forced to 1.
	 */
	public static final String Sandin_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_mapTexture;\n" +
					"uniform mediump float offset;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float colf = clamp(.333*(col.r+col.g+col.b), .01, .99);\n" +
					"    gl_FragColor = vec4(texture2D(s_mapTexture, vec2(fract(colf+offset), .5)).rgb, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Each pixel is the camera image at a coarse wrapped coordinate (the shifted coordinate times
	 * multX), scaled by a brightness from the mosaic tile texture. That texture repeats once per
	 * unit of tcoordVarying.
	 */
	public static final String MosaicZoom_fsh =
			"\n" +
					"varying highp vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_mtexture;\n" +
					"uniform highp mat3 textureMatrix1;\n" +
					"uniform highp mat3 textureMatrix2;\n" +
					"uniform mediump float brightMult;\n" +
					"uniform highp vec2 baseVec;\n" +
					"\n" +
					"highp float multX = 1./(320.);\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    highp vec2 tv = tcoordVarying + baseVec;" +
					"    highp vec2 tcoord1 = fract(vec2(tv.x*multX,\n" +
					"                                    tv.y*multX));\n" +
					"    mediump vec4 col = texture2D(s_texture, (textureMatrix1 * vec3(tcoord1, 1.)).xy);\n" +
					"    mediump vec4 mcol = texture2D(s_mtexture, (textureMatrix2 * vec3(fract(tcoordVarying), 1.)).xy);\n" +
					"    gl_FragColor = vec4(brightMult*.3333*(mcol.r+mcol.g*mcol.b)*col.rgb, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Forwards the per-vertex alpha attribute for MosaicZoomPlain_fsh, plus the raw tcoord and the
	 * matrix-mapped texture coordinate.
	 */
	public static final String MosaicZoomPlain_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec2 baseTcoordVarying;\n" +
					"\n" +
					"attribute float alpha;\n" +
					"varying mediump float alphaVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    baseTcoordVarying = tcoord;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    alphaVarying = alpha;\n" +
					"}\n" +
					"\n";

	/**
	 * Each cell of a grid-by-grid layout takes its colour from the image at the cell's corner, and
	 * its brightness from the whole image shrunk into the cell. With grid 10 and t = .37, the
	 * colour is read at .3 and the brightness at .7.
	 */
	public static final String Mosaic_fsh =
			"\n" +
					"varying highp vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float brightAdjust;\n" +
					"\n" +
					"uniform mediump float grid;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, floor(tcoordVarying*grid)/grid);\n" +
					"    mediump vec4 mcol = texture2D(s_texture, fract(tcoordVarying*grid));\n" +
					"    gl_FragColor = vec4(brightAdjust*.3333*(mcol.r+mcol.g+mcol.b)*col.rgb, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * The camera coordinate goes through both matrices; blurTcoordVarying is the raw tcoord, so
	 * the accumulation texture is addressed in quad space.
	 */
	public static final String MotionBlur_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec2 positionVarying;\n" +
					"varying vec2 blurTcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    positionVarying = position.xy;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    blurTcoordVarying = tcoord;\n" +
					"}\n" +
					"\n";

	/**
	 * Blends the accumulated blur texture with the live frame as weight1*blur + weight2*frame.
	 * Weights that add to 1, such as .8 and .2, keep overall brightness, and alpha is blended the
	 * same way.
	 */
	public static final String MotionBlur_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 blurTcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_blurTexture;\n" +
					"uniform mediump float weight1;\n" +
					"uniform mediump float weight2;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col1 = texture2D(s_texture,     tcoordVarying);\n" +
					"    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n" +
					"    gl_FragColor = weight1*col2 + weight2*col1;\n" +
					"}\n" +
					"\n";

	/**
	 * With blue 0, it shows .5 gray plus the frame minus the previous frame, so still areas read
	 * as mid gray. Otherwise half the summed channel change tints toward blue: a summed change of
	 * 1 gives a halfway mix. That mix also pulls alpha toward 1.
	 */
	public static final String MotionDetector_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 blurTcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_blurTexture;\n" +
					"uniform int blue;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col1 = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n" +
					"    if (blue == 0) {\n" +
					"       gl_FragColor = vec4(vec3(.5, .5, .5)+col1.rgb-col2.rgb, 1.);\n" +
					"    } else {\n" +
					"       mediump vec4 change = abs(col1-col2);\n" +
					"       mediump float chval = (change.r+change.g+change.b)*.5;\n" +
					"       gl_FragColor = mix(col1, vec4(0.,0.,1.,1.), chval);\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Stretches each colour so its smallest channel becomes 0 and its largest keeps its value:
	 * (.2, .4, .6) times .6/.4 gives (0, .3, .6). Alpha goes through the same subtract and scale.
	 * Grays skip the stretch, which also avoids dividing by zero.
	 */
	public static final String Saturate_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float minval = min(col.r, min(col.g, col.b));\n" +
					"    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
					"    if (minval == maxval)\n" +
					"        gl_FragColor = col;\n" +
					"    else {\n" +
					"        mediump float mult = maxval/(maxval-minval);\n" +
					"        gl_FragColor = (col-minval)*mult;\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Keeps only the channels that are not above either other channel and zeroes the rest: (.2,
	 * .2, .5) gives (.2, .2, 0). The tests read the untouched col while the writes go to result,
	 * so earlier zeroing cannot change later tests.
	 */
	public static final String MinRGB_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump vec4 result = col;\n" +
					"    if (col.r > col.g || col.r > col.b)\n" +
					"        result.r = 0.;\n" +
					"    if (col.g > col.r || col.g > col.b)\n" +
					"        result.g = 0.;\n" +
					"    if (col.b > col.r || col.b > col.g)\n" +
					"        result.b = 0.;\n" +
					"    gl_FragColor = result;\n" +
					"}\n" +
					"\n";

	/**
	 * Keeps only the channels that are not below either other channel: (.5, .8, .3) gives (0, .8,
	 * 0). Ties keep every tied channel, so a gray pixel passes unchanged.
	 */
	public static final String MaxRGB_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    if (col.r < col.g || col.r < col.b)\n" +
					"        col.r = 0.;\n" +
					"    if (col.g < col.r || col.g < col.b)\n" +
					"        col.g = 0.;\n" +
					"    if (col.b < col.r || col.b < col.g)\n" +
					"        col.b = 0.;\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Scales so the brightest channel becomes 1: (.2, .4, .5, 1) gives (.4, .8, 1, 2), since alpha
	 * is divided too. Black passes through unchanged, with no division.
	 */
	public static final String MaxValue_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
					"    gl_FragColor = (maxval == 0.) ? col : col/maxval;\n" +
					"}\n" +
					"\n";

	/**
	 * Reads a coordinate packed into the map's three channels: red and green give 0..255, and blue
	 * adds multiples of 256. For r, g and b of 128, 64 and 6 over 255: mod(6, 4) = 2 gives x = 128
	 * + 512 = 640, floor(1.5 + .125) = 1 gives y = 64 + 256 = 320, then dividing by 1023 gives
	 * about (.626, .313). Adding .125 never moves the floor for a whole-number b.
	 */
	public static final String Displacement_fsh =
			"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_displacementMap;\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mediump vec2 translation;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    highp vec4 disp = texture2D(s_displacementMap, tcoordVarying);\n" +
					"    highp vec2 newCoords = disp.rg*255.;\n" +
					"    highp float b = disp.b*255.;\n" +
					"    newCoords.x += 256.*mod(b, 4.);\n" +
					"    newCoords.y += floor(b*.25 +.125)*256.;\n" +
					"    newCoords *= (1./1023.);\n" +
					"    newCoords = fract(newCoords+translation);\n" +
					"    mediump vec4 col = texture2D(s_texture, (textureBaseMatrix * vec3(newCoords, 1.)).xy);\n" +
					"    // this next line causes weird behavior\n" +
					"    // if (b < 1000.) col.r = 0.;\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * One map row per axis. Each coordinate is red*255 + 256*(blue*255), over 1023: red 255 with
	 * blue 1 gives 511/1023, about .4995. There is no fract here, so results outside 0..1 are
	 * passed to the sampler as they are.
	 */
	public static final String Displacement2_fsh =
			"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_displacementMapX;\n" +
					"uniform sampler2D s_displacementMapY;\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    highp vec4 dispX = texture2D(s_displacementMapX, vec2(tcoordVarying.x, 0.));\n" +
					"    highp vec4 dispY = texture2D(s_displacementMapY, vec2(tcoordVarying.y, 0.));\n" +
					"    highp float newX = dispX.r*255.;\n" +
					"    highp float newY = dispY.r*255.;\n" +
					"    highp float bX = dispX.b*255.;\n" +
					"    highp float bY = dispY.b*255.;\n" +
					"    newX += 256.*bX;\n" +
					"    newX *= (1./1023.);\n" +
					"    newY += 256.*bY;\n" +
					"    newY *= (1./1023.);\n" +
					"    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(newX, newY, 1.)).xy);\n" +
					"}\n" +
					"\n";

	/**
	 * Camera colour with one uniform alpha for the whole draw, so overlapping pieces blend by that
	 * alpha.
	 */
	public static final String Cubism_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"uniform mediump float alpha;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = vec4(texture2D(s_texture, tcoordVarying).rgb, alpha);\n" +
					"}\n" +
					"\n";

	/**
	 * Moves each vertex size units along its own angle attribute before the transform. The texture
	 * matrices apply in the order base first, then effect.
	 */
	public static final String Cubism_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"attribute float angle;\n" +
					"uniform mat4 matrix;\n" +
					"uniform float size;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    vec4 pos = position + vec4(size*cos(angle), size*sin(angle), 0., 0.);\n" +
					"    gl_Position = matrix * pos;\n" +
					"    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Shifts the sample along waveDir2 by a sine of the position measured along waveDir1. With
	 * waveDir1 (0, 1), waveMult2 20, phase 0 and y = .1, the shift is sin(2), about .909, times
	 * waveMult. fract wraps it before the base matrix.
	 */
	public static final String Wavy_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float phase;\n" +
					"uniform mediump float waveMult;\n" +
					"uniform mediump float waveMult2; // 80\n" +
					"uniform mediump vec2 waveDir1;\n" +
					"uniform mediump vec2 waveDir2;\n" +
					"\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float wave = sin(dot(tcoordVarying, waveDir1)*waveMult2 + phase)*waveMult;\n" +
					"    mediump vec4 col = texture2D(s_texture,\n" +
					"                                 fract((textureBaseMatrix *\n" +
					"                                        vec3(tcoordVarying+wave*waveDir2, 1.)).xy));\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Takes the per-channel minimum of the pixel and its four edge neighbours, so darker values
	 * spread by one texel each pass.
	 */
	public static final String Dilate_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = min(texture2D(s_texture, tcoordVarying),\n" +
					"                   min(texture2D(s_texture, tcoordVarying-downPixel),\n" +
					"                   min(texture2D(s_texture, tcoordVarying+downPixel),\n" +
					"                   min(texture2D(s_texture, tcoordVarying-rightPixel),\n" +
					"                       texture2D(s_texture, tcoordVarying+rightPixel)))));\n" +
					"}\n" +
					"\n";

	/**
	 * Takes the per-channel maximum of the same five samples, so brighter values spread by one
	 * texel each pass.
	 */
	public static final String Erode_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = max(texture2D(s_texture, tcoordVarying),\n" +
					"                   max(texture2D(s_texture, tcoordVarying-downPixel),\n" +
					"                   max(texture2D(s_texture, tcoordVarying+downPixel),\n" +
					"                   max(texture2D(s_texture, tcoordVarying-rightPixel),\n" +
					"                       texture2D(s_texture, tcoordVarying+rightPixel)))));\n" +
					"}\n" +
					"\n";

	/**
	 * Wraps the coordinate into 0..1 before textureBaseMatrix, so large coordinates repeat the
	 * image. This pairs with RepeatedTexture_vsh, which leaves the base matrix out.
	 */
	public static final String RepeatedTexture_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
					"}\n" +
					"\n";

	/**
	 * Applies only textureEffectMatrix; the fragment stage applies the base matrix after wrapping.
	 * textureBaseMatrix is highp in both stages, as a shared uniform's precision must match.
	 */
	public static final String RepeatedTexture_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying highp vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Picks one of eight colour matrices per vertex by truncating colorIndex, so 2.9 selects index
	 * 2. colorIndex must stay within 0..7. The chosen matrix is interpolated like any varying, so
	 * it is constant across a primitive only when all its vertices share an index.
	 */
	public static final String SwapColorsArray_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"attribute float colorIndex;\n" +
					"uniform mediump mat4 colorMatrices[8];\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying float colorIndexVarying;\n" +
					"varying mat4 colorMatrixVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    colorMatrixVarying = colorMatrices[int(colorIndex)];\n" +
					"}\n" +
					"\n";

	/**
	 * Multiplies the colour as a row vector by the interpolated matrix, so each output channel is
	 * the dot product of the colour with one matrix column.
	 */
	public static final String SwapColorsArray_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"varying highp mat4 colorMatrixVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    gl_FragColor = col*colorMatrixVarying; // ces[int(colorIndexVarying)];\n" +
					"}\n" +
					"\n";

	/**
	 * Rings around center: each radius is rounded up to the next ring edge, and the pixel is
	 * sampled in the same direction at that radius. With grid 10, offset 0 and r = .23, newr is
	 * ceil(2.3)/10 = .3. offset moves the ring edges.
	 */
	public static final String PolarPixelate_fsh =
			"\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float grid;\n" +
					"uniform mediump float offset;\n" +
					"uniform mediump vec2 center;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tc = positionVarying.xy-center;\n" +
					"    mediump float r = length(tc);\n" +
					"    mediump float newr = (ceil(r*grid+offset)-offset)/grid;\n" +
					"    gl_FragColor = texture2D(s_texture,\n" +
					"                             (screenToTextureMatrix * vec3(center+tc*newr/r, 1.)).xy);\n" +
					"}\n" +
					"\n";

	/**
	 * Inside radius, it samples at factor times the offset from center, where factor = sin(pi/2 *
	 * r/radius) to the power -pinch. At the rim the factor is 1, so the edge joins smoothly. With
	 * pinch .5 and r = radius/3, sin is .5 and the factor is about 1.414, so it samples farther
	 * out; a negative pinch samples closer in.
	 */
	public static final String Pinch_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float radius;\n" +
					"uniform mediump float pinch;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tvec = tcoordVarying;\n" +
					"    mediump vec2 pvec = positionVarying.xy - center;\n" +
					"    mediump float r = length(pvec);\n" +
					"    if (r < radius) {\n" +
					"        mediump float factor = pow (sin (.5*3.14159265 * r/radius), -pinch);\n" +
					"        tvec = (screenToTextureMatrix * vec3(factor*pvec+center, 1.)).xy;\n" +
					"    }\n" +
					"    gl_FragColor = texture2D(s_texture, tvec);\n" +
					"}\n" +
					"\n";

	/**
	 * Two coordinate sets from the same tcoord: plainMatrix gives the position within a cell, and
	 * flipMatrix picks which cell's image is used.
	 */
	public static final String BlitSpin_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"\n" +
					"uniform mat4 matrix;\n" +
					"uniform mat3 flipMatrix;\n" +
					"uniform mat3 plainMatrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec2 tcoordFlipVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (plainMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    tcoordFlipVarying = (flipMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Splits each cell into strips and shifts the strip between moveMin and moveMax by moveMin;
	 * pixels in no such strip turn black. For moveType 1 with moveMin .2 and moveMax .6, tf.x = .5
	 * becomes .3, while tf.x = .9 matches neither test and turns black. moveType 0 tests x strips
	 * by the tf.y half first, then y strips; values other than 0 and 1 swap vertically.
	 */
	public static final String BlitSpin_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec2 tcoordFlipVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mediump vec2 grid;\n" +
					"\n" +
					"uniform mediump float moveMin;\n" +
					"uniform mediump float moveMax;\n" +
					"uniform int moveType;\n" +
					"\n" +
					"highp mat3 textureEffectMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tf = fract(tcoordVarying * grid);\n" +
					"    int found = 0;\n" +
					"    if (moveType == 0) {\n" +
					"        // rotate\n" +
					"        if (tf.y < .5) {\n" +
					"            if (tf.x >= moveMin && tf.x <= moveMax) {\n" +
					"                tf.x -= moveMin;\n" +
					"                found = 1;\n" +
					"            }\n" +
					"        } else {\n" +
					"            mediump float tfx2 = 1.-tf.x;\n" +
					"            if (tfx2 >= moveMin && tfx2 <= moveMax) {\n" +
					"                tf.x += moveMin;\n" +
					"                found = 1;\n" +
					"            }\n" +
					"        }\n" +
					"        if (found == 0) {\n" +
					"            if (tf.x > .5) {\n" +
					"                if (tf.y >= moveMin && tf.y <= moveMax) {\n" +
					"                    tf.y -= moveMin;\n" +
					"                    found = 1;\n" +
					"                }\n" +
					"            } else {\n" +
					"                mediump float tfy2 = 1.-tf.y;\n" +
					"                if (tfy2 >= moveMin && tfy2 <= moveMax) {\n" +
					"                    tf.y += moveMin;\n" +
					"                    found = 1;\n" +
					"                }\n" +
					"            }\n" +
					"        }\n" +
					"    } else if (moveType == 1) {\n" +
					"        // swap horizontal\n" +
					"        if (tf.x >= moveMin && tf.x <= moveMax) {\n" +
					"            tf.x -= moveMin;\n" +
					"            found = 1;\n" +
					"        } else {\n" +
					"            mediump float tfx2 = 1.-tf.x;\n" +
					"            if (tfx2 >= moveMin && tfx2 <= moveMax) {\n" +
					"                tf.x += moveMin;\n" +
					"                found = 1;\n" +
					"            }\n" +
					"        }\n" +
					"    } else {\n" +
					"        // swap vertical\n" +
					"        if (tf.y >= moveMin && tf.y <= moveMax) {\n" +
					"            tf.y -= moveMin;\n" +
					"            found = 1;\n" +
					"        } else {\n" +
					"            mediump float tfy2 = 1.-tf.y;\n" +
					"            if (tfy2 >= moveMin && tfy2 <= moveMax) {\n" +
					"                tf.y += moveMin;\n" +
					"                found = 1;\n" +
					"            }\n" +
					"        }        \n" +
					"    }\n" +
					"    if (found == 0)\n" +
					"        gl_FragColor = vec4(0., 0., 0., 1.);\n" +
					"    else {\n" +
					"        mediump vec2 tc = (tf + floor(tcoordFlipVarying * grid)) / grid;\n" +
					"        gl_FragColor = texture2D(s_texture,\n" +
					"                                 (textureBaseMatrix *\n" +
					"                                        vec3(tc, 1.)).xy);\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Splits the angle around center into 20 wedges and blends the pixel with a sample one unit
	 * away along its wedge's angle. The weight grows with half the distance: at distance .4 it is
	 * .2, so 80% of the original remains. Past distance 2 the clamp makes it all offset sample.
	 */
	public static final String Illusion_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float rotation;\n" +
					"uniform mediump vec2 center;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"mediump float divisions = 20.;\n" +
					"mediump float roffset = 1.;\n" +
					"\n" +
					"#define PI 3.14159265\n" +
					"#define PI2 (PI*2.)\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 pvec = positionVarying.xy - center;\n" +
					"    mediump float angle0 = atan(pvec.y, pvec.x) + rotation;\n" +
					"    mediump float angle = floor(angle0*divisions/PI2) / (divisions/PI2) - rotation;\n" +
					"    mediump float r = length(pvec)*.5; // was .75\n" +
					"    mediump float ca = cos(angle);\n" +
					"    mediump float sa = sin(angle);\n" +
					"    mediump vec4 col1 = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump vec4 col2 = texture2D(s_texture,\n" +
					"                                  (screenToTextureMatrix * vec3(positionVarying.x-roffset*cos(angle),\n" +
					"                                                                positionVarying.y-roffset*sin(angle),\n" +
					"                                                                1.)).xy);\n" +
					"    r = clamp(r, 0., 1.);\n" +
					"    gl_FragColor = (1.-r)*col1 + r*col2;\n" +
					"}\n" +
					"\n";

	/**
	 * No matrix: position is used as clip coordinates, and y is moved by sin(translate)/2, so the
	 * picture bobs between -.5 and .5 as translate advances.
	 */
	public static final String Shader_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"uniform float translate;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = position;\n" +
					"    gl_Position.y += sin(translate) / 2.0;\n" +
					"\n" +
					"    tcoordVarying = tcoord;\n" +
					"}\n" +
					"\n";

	/**
	 * Reads the texture at (1 - y, x), which turns the image a quarter turn. The lowp varying
	 * gives coordinates low precision.
	 */
	public static final String Shader_fsh =
			"\n" +
					"varying lowp vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = texture2D(s_texture, vec2(1.-tcoordVarying.y, tcoordVarying.x));\n" +
					"}\n" +
					"\n";

	/**
	 * Like SimpleTexture_vsh but also passes the untransformed position for fragment sources that
	 * work in position space. Note its effect * base matrix order, so the base matrix applies
	 * first.
	 */
	public static final String SimpleTextureWithPosition_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec4 positionVarying;\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    positionVarying = position;\n" +
					"}\n" +
					"\n";

	/**
	 * Only transforms the position; ResetDisplacement_fsh works from gl_FragCoord and reads no
	 * varyings.
	 */
	public static final String ResetDisplacement_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"}\n" +
					"\n";

	/**
	 * Writes an identity map for Displacement_fsh. x = gl_FragCoord.x*1024/640 is split into its
	 * remainder mod 256, stored so that red*255 equals it, and its multiple of 256, stored in
	 * blue. y is split the same way, with its multiple times 4 added to blue. At fragment x 320.5,
	 * x = 512.8: red*255 is .8 and blue gets 2, which Displacement_fsh turns back into 512.8.
	 */
	public static final String ResetDisplacement_fsh =
			"\n" +
					"void main()\n" +
					"{\n" +
					"    highp float x = (gl_FragCoord.x*(1024./640.));\n" +
					"    highp float y = (gl_FragCoord.y*(1024./960.));\n" +
					"    gl_FragColor = vec4(fract(x/256.)*(256./255.),\n" +
					"                        fract(y/256.)*(256./255.),\n" +
					"                        floor(x/256.)/255. + floor(y/256.)*4./255.,\n" +
					"                        1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Computes the eight neighbour coordinates per vertex and packs two per vec4, so they take
	 * four varyings instead of eight. Each vec4 holds its first coordinate in .xy and its second
	 * in .zw. downPixel and rightPixel are one-texel steps supplied by the caller.
	 */
	public static final String Sketch_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"uniform vec2 downPixel;\n" +
					"uniform vec2 rightPixel;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec4 tcoordDxUVarying;\n" +
					"varying vec4 tcoordLxRVarying;\n" +
					"varying vec4 tcoordULxDLVarying;\n" +
					"varying vec4 tcoordURxDRVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    vec2 tx = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    tcoordVarying = tx;\n" +
					"    tcoordDxUVarying = vec4(tx + downPixel, tx - downPixel);\n" +
					"    tcoordLxRVarying = vec4(tx - rightPixel, tx + rightPixel);\n" +
					"    tcoordULxDLVarying = vec4(tx - downPixel - rightPixel, tx + downPixel - rightPixel);\n" +
					"    tcoordURxDRVarying = vec4(tx - downPixel + rightPixel, tx + downPixel + rightPixel);\n" +
					"}\n" +
					"\n";

	/**
	 * Unpacks the neighbours (.rg is the first coordinate and .ba the second, so g7 is the tx -
	 * downPixel sample) and runs the same Sobel sums as ColorSketch_fsh. Values above threshold
	 * snap to 1, which gives foregroundColor; lower values lean toward bc. With base 1 and
	 * threshold .9, flat areas are foregroundColor. val is not clamped below 0, so strong edges
	 * push mix past bc.
	 */
	public static final String Sketch_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 tcoordDxUVarying;\n" +
					"varying mediump vec4 tcoordLxRVarying;\n" +
					"varying mediump vec4 tcoordULxDLVarying;\n" +
					"varying mediump vec4 tcoordURxDRVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 downPixel;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"uniform mediump float mult;\n" +
					"uniform mediump float threshold;\n" +
					"uniform mediump float base;\n" +
					"uniform mediump vec4 foregroundColor;\n" +
					"uniform mediump vec4 backgroundColor;\n" +
					"uniform int useTexture;\n" +
					"\n" +
					"mediump float getVal(mediump vec2 x)\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, x);\n" +
					"    return col.r+col.g+col.b;\n" +
					"}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump float g1 = getVal(tcoordULxDLVarying.rg);\n" +
					"    mediump float g2 = getVal(tcoordULxDLVarying.ba);\n" +
					"    mediump float g3 = getVal(tcoordURxDRVarying.rg);\n" +
					"    mediump float g4 = getVal(tcoordURxDRVarying.ba);\n" +
					"    mediump float g5 = getVal(tcoordLxRVarying.rg);\n" +
					"    mediump float g6 = getVal(tcoordLxRVarying.ba);\n" +
					"    mediump float g7 = getVal(tcoordDxUVarying.ba);\n" +
					"    mediump float g8 = getVal(tcoordDxUVarying.rg);\n" +
					"    mediump float gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n" +
					"    mediump float gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n" +
					"    mediump float val = base-mult*length(vec2(gx, gy));\n" +
					"    if (val > threshold)\n" +
					"        val = 1.;\n" +
					"    mediump vec4 bc = (useTexture == 0) ? backgroundColor : texture2D(s_texture, tcoordVarying);\n" +
					"    gl_FragColor = vec4(mix(bc, foregroundColor, val));\n" +
					"    //gl_FragColor = vec4(mix(texture2D(s_texture, tcoordVarying), vec4(0.), val));\n" +
					"}\n" +
					"\n";

	/**
	 * The common vertex source. baseTcoordVarying keeps the raw tcoord for fragment sources that
	 * need untransformed positions, such as HueShift_fsh's hueVector gradient.
	 */
	public static final String SimpleTexture_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"varying vec2 baseTcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    baseTcoordVarying = tcoord;\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * fract wraps coordinates outside 0..1 so the image repeats. Because this pair's fname is
	 * "SimpleTexture", the camera variant adds the extension line only to this fragment source.
	 */
	public static final String SimpleTexture_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = texture2D(s_texture, fract(tcoordVarying));\n" +
					"}\n" +
					"\n";

	/**
	 * Transforms the normal with w .1 instead of 0, so a tenth of the matrix's translation reaches
	 * the normal before it is normalized.
	 */
	public static final String SimpleTextureWithColor_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"attribute vec3 normal;\n" +
					"uniform mat4 matrix;\n" +
					"varying vec3 normalVarying;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    normalVarying = normalize((matrix * vec4(normal, 0.1)).xyz);\n" +
					"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"}\n" +
					"\n";

	/**
	 * Tints the texture by color and adds a light term to rgb only, since that vector's alpha is
	 * 0. A normal of (0, 0, -1) gives .2/3, about .067, of brightening, and a normal facing the
	 * other way darkens by the same amount.
	 */
	public static final String SimpleTextureWithColor_fsh =
			"                         \n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec3 normalVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec4 color;\n" +
					"              \n" +
					"void main()\n" +
					"{\n" +
					"        gl_FragColor = texture2D(s_texture, fract(tcoordVarying)) * color + \n" +
					"                vec4(1., 1., 1., 0.)*dot(normalVarying, vec3(.3, .3, -.2)/3.);\n" +
					"}\n" +
					"                         \n";

	/**
	 * Each dot's texture coordinate is its screen position mapped by screenToTextureMatrix, so the
	 * dots sample the image under them wherever they move.
	 */
	public static final String MovingDots_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"uniform mat3 screenToTextureMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"uniform float dotSize;\n" +
					"\n" +
					"varying vec2 tcoordVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordVarying = (screenToTextureMatrix * vec3(position.xy, 1.)).xy;\n" +
					"    \n" +
					"    gl_PointSize = dotSize;\n" +
					"}\n" +
					"\n";

	/**
	 * Round dots filled with the single colour sampled at the dot's vertex.
	 */
	public static final String MovingDots_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
					"        discard;\n" +
					"    gl_FragColor = texture2D(s_texture, tcoordVarying); // * (1.5+tx2.r+tx2.g+tx2.b) * .1666;\n" +
					"}\n" +
					"\n";

	/**
	 * Alpha is set to 1 before the row-vector product, so the fourth entry of each matrix column
	 * acts as a constant added to that output channel.
	 */
	public static final String SwapColors_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump mat4 colorMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    col.a = 1.;\n" +
					"    gl_FragColor = col*colorMatrix;\n" +
					"}\n" +
					"\n";

	/**
	 * The frame texture's red, doubled, becomes alpha: red .25 gives .5. The whole vec4, alpha
	 * included, then goes through colorMatrix as a row vector, so the matrix can also remix alpha.
	 */
	public static final String MultiplyTextures_fsh =
			"                                                                                                             \n" +
					"varying mediump vec2 tcoordCameraVarying;\n" +
					"varying mediump vec2 tcoordFrameVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_frameTexture;\n" +
					"uniform mediump mat4 colorMatrix;\n" +
					"                                                                                                             \n" +
					"uniform mediump vec3 color;\n" +
					"                                                                                                             \n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col2 = texture2D(s_frameTexture, tcoordFrameVarying);\n" +
					"    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying); //  * colorMatrix;\n" +
					"    gl_FragColor = vec4(col1.rgb, col2.r*2.) * colorMatrix;\n" +
					"}\n" +
					"\n";

	/**
	 * Camera coordinates go through both texture matrices; frame coordinates come from their own
	 * attribute untouched.
	 */
	public static final String MultiplyTextures_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec2 tcoord;\n" +
					"attribute vec2 tcoordFrame;\n" +
					"uniform mat3 textureBaseMatrix;\n" +
					"uniform mat3 textureEffectMatrix;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec2 tcoordCameraVarying;\n" +
					"varying vec2 tcoordFrameVarying;\n" +
					"                                                                       \n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
					"    tcoordFrameVarying = tcoordFrame;\n" +
					"}\n" +
					"\n";

	/**
	 * Maps the channel sum 0..3 onto x from .03125 to .96875 of a map row, half of one sixteenth
	 * in from each edge. A mid gray with sum 1.5 reads x = .5.
	 */
	public static final String ColorMapGray_fsh =
			"                         \n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_mapTexture;\n" +
					"                         \n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float mapx = (col.r+col.g+col.b)*(15./(16.*3.)) + (.5/16.);\n" +
					"    gl_FragColor = texture2D(s_mapTexture, vec2(mapx, .5));\n" +
					"}\n" +
					"                         \n";

	/**
	 * Takes red from sep pixels to the left, green from the pixel itself and blue from sep pixels
	 * to the right. When color is not 1, each of the three samples becomes its own gray average
	 * instead of a single channel.
	 */
	public static final String ColorSeparation_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 rightPixel;\n" +
					"uniform mediump float sep;\n" +
					"uniform int color;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 colr = texture2D(s_texture, fract(tcoordVarying-sep*rightPixel));\n" +
					"    mediump vec4 colg = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump vec4 colb = texture2D(s_texture, fract(tcoordVarying+sep*rightPixel));\n" +
					"    gl_FragColor = (color == 1) ? vec4(colr.r, colg.g, colb.b, 1.) :\n" +
					"                   vec4(.333*(colr.r+colr.g+colr.b), .333*(colg.r+colg.g+colg.b),\n" +
					"                        .333*(colb.r+colb.g+colb.b), 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Ordered dithering against a tiled kernel placed by ditherMatrix. In mono mode, white when
	 * the channel sum beats three times the kernel value less .004: a kernel of .5 against sum 1.5
	 * compares with 1.488, so it is white. Colour mode makes the same test per channel.
	 */
	public static final String Dither_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_ditherTexture;\n" +
					"uniform int color;\n" +
					"uniform highp mat3 ditherMatrix; // need highp or get artifacts\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump vec4 kernel = texture2D(s_ditherTexture, fract(ditherMatrix * vec3(positionVarying.xy, 1.)).xy);\n" +
					"    if (color == 0) {\n" +
					"        if (col.r+col.g+col.b > 3.*(kernel.r - .004))\n" +
					"            gl_FragColor = vec4(1., 1., 1., 1.);\n" +
					"        else\n" +
					"            gl_FragColor = vec4(0., 0., 0., 1.);\n" +
					"    } else {\n" +
					"        // in crosshatch, there are some blacks in kernel, so we subtract .004 to force FragColor to be white in that case\n" +
					"        mediump float br = kernel.r - .004;\n" +
					"//br *= 1.5;\n" +
					"        gl_FragColor = vec4(col.r > br ? 1. : 0.,\n" +
					"                            col.g > br ? 1. : 0.,\n" +
					"                            col.b > br ? 1. : 0.,\n" +
					"                            1.);\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Horizontal engraving bands of height grid. Each band samples the row at its bottom and draws
	 * black where the position within the band, scaled to 0..95, is below the darkness. With grid
	 * .1, y .37 and gray .5, the offset .665 beats darkness .5, so it is white. black has alpha 0,
	 * and a black sample never reaches the division because its darkness of 1 covers every offset.
	 */
	public static final String Engraving_fsh =
			"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform highp float grid;\n" +
					"uniform highp float adjust;\n" +
					"uniform int color;\n" +
					"varying highp vec4 positionVarying;\n" +
					"uniform highp mat3 screenToTextureMatrix;\n" +
					"\n" +
					"mediump vec4 white = vec4(1., 1., 1., 1.);\n" +
					"mediump vec4 black = vec4(0., 0., 0., 0.);\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    highp float y = positionVarying.y+adjust;\n" +
					"    highp float base = floor(y/grid)*grid;\n" +
					"    mediump float offset = (y-base)/grid * .95;\n" +
					"    mediump vec4 col = texture2D(s_texture,\n" +
					"                                 (screenToTextureMatrix * vec3(positionVarying.x, base, 1.)).xy);\n" +
					"    mediump float val = 1.-.3333*(col.r+col.g+col.b);\n" +
					"    if (color == 1) {\n" +
					"        mediump float maxcol = max(col.r, max(col.g, col.b));\n" +
					"        gl_FragColor = (offset <= val) ? black : col/maxcol;\n" +
					"    } else {\n" +
					"        gl_FragColor = (offset <= val) ? black : white;\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Hue in sixths of a turn (red 0, green 2, blue 4), with c floored so grays do not divide by
	 * zero. Colours whose hue lies within two units at or above hue stay in colour; the rest
	 * become .2 times the channel sum, alpha included. With hue 5, pure red gives mod(55, 6) = 1,
	 * so it stays. Adding 60 keeps the mod argument positive.
	 */
	public static final String HueSelect_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float hue;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float minval = min(col.r, min(col.g, col.b));\n" +
					"    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
					"    mediump float c = max(maxval-minval, .00001);\n" +
					"    mediump float h = 0.;\n" +
					"    if (maxval == col.r) {\n" +
					"        h = (col.g-col.b)/c;\n" +
					"    } else if (maxval == col.g)\n" +
					"        h = (col.b-col.r)/c + 2.;\n" +
					"    else if (maxval == col.b)\n" +
					"        h = (col.r-col.g)/c + 4.;\n" +
					"    if (mod(h-hue+60., 6.) < 2.)\n" +
					"        gl_FragColor = col;\n" +
					"    else\n" +
					"        gl_FragColor = vec4(1., 1., 1., 1.) * (col.r+col.g+col.b) * .2;\n" +
					"    /*mediump float q = mod(h-hue+63., 6.);\n" +
					"    mediump float q2 = clamp(1.9*abs(q-3.), 0., 1.);\n" +
					"    gl_FragColor = mix(col, vec4((col.r+col.g+col.b) * .2), q2);*/\n" +
					"}\n" +
					"\n";

	/**
	 * RGB to HSV, turn the hue, then back again. The turn is hue plus a gradient given by dot(raw
	 * tcoord, hueVector), and saturation is raised by 1.5 and clamped. Pure red (1, 0, 0) with hue
	 * 2 gives h = 2, f = 0 and p = t = 0, which lands in the (p, 1, t) branch as pure green.
	 */
	public static final String HueShift_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"varying mediump vec2 baseTcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float hue;\n" +
					"uniform mediump vec2 hueVector;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float minval = min(col.r, min(col.g, col.b));\n" +
					"    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
					"    mediump float c = maxval-minval;\n" +
					"    mediump float h = 0.;\n" +
					"    if (c == 0.) {\n" +
					"        h = 0.;\n" +
					"    } else if (maxval == col.r) {\n" +
					"        h = (col.g-col.b)/c;\n" +
					"    } else if (maxval == col.g)\n" +
					"        h = (col.b-col.r)/c + 2.;\n" +
					"    else if (maxval == col.b)\n" +
					"        h = (col.r-col.g)/c + 4.;\n" +
					"    mediump float v = maxval;\n" +
					"    mediump float s = clamp(c/v * 1.5, 0., 1.);\n" +
					"    \n" +
					"    h = mod(h+hue+dot(baseTcoordVarying, hueVector)+60., 6.);\n" +
					"    //h = mod(60.-h*2., 6.);\n" +
					"\n" +
					"    mediump float f = fract(h);\n" +
					"    mediump float p = 1.0-s;\n" +
					"    mediump float q = 1.0-s*f;\n" +
					"    mediump float t = 1.0-s*(1.-f);\n" +
					"    \n" +
					"    if (h < 1.)\n" +
					"        gl_FragColor = v*vec4(1., t, p, 1.);\n" +
					"    else if (h < 2.)\n" +
					"        gl_FragColor = v*vec4(q, 1., p, 1.);\n" +
					"    else if (h < 3.)\n" +
					"        gl_FragColor = v*vec4(p, 1., t, 1.);\n" +
					"    else if (h < 4.)\n" +
					"        gl_FragColor = v*vec4(p, q, 1., 1.);\n" +
					"    else if (h < 5.)\n" +
					"        gl_FragColor = v*vec4(t, p, 1., 1.);\n" +
					"    else\n" +
					"        gl_FragColor = v*vec4(1., p, q, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Posterizes into five fixed colours by gray bands at .2, .4, .6 and .8. In the .6 to .8 band,
	 * rows alternate with mod(gl_FragCoord.y*lineScale, 2), giving stripes. With adjust .3333, a
	 * channel sum of 1.5 gives .5, the third band.
	 */
	public static final String Obama_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"uniform mediump float adjust;\n" +
					"uniform mediump float lineScale;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float gray = adjust*(col.r+col.g+col.b);\n" +
					"    if (gray < .2)\n" +
					"        gl_FragColor = vec4(0./255., 50./255., 77./255., 1.);\n" +
					"    else if (gray < .4)\n" +
					"        gl_FragColor = vec4(215./255., 26./255., 33./255., 1.);\n" +
					"    else if (gray < .6)\n" +
					"        gl_FragColor = vec4(124./255., 164./255., 174./255., 1.);\n" +
					"    else if (gray < .8 && mod(gl_FragCoord.y*lineScale, 2.) < 1.) {\n" +
					"        gl_FragColor = vec4(124./255., 164./255., 174./255., 1.);\n" +
					"    } else\n" +
					"        gl_FragColor = vec4(252./255., 228./255., 168./255., 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * Mirror of Swirl_fsh: only pixels outside radius turn, by (radius - r)*spin, which grows with
	 * distance. With radius .2, r .7 and spin 2 that is -1 radian.
	 */
	public static final String OuterSwirl_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec2 center;\n" +
					"uniform mediump float radius;\n" +
					"uniform mediump float spin;\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 tvec = tcoordVarying;\n" +
					"    mediump vec2 pvec = positionVarying.xy - center;\n" +
					"    mediump float r = length(pvec);\n" +
					"    if (r > radius) {\n" +
					"        mediump float ang = atan(pvec.y, pvec.x) + (radius-r)*spin;\n" +
					"        tvec = (screenToTextureMatrix * vec3(r*cos(ang)+center.x, r*sin(ang)+center.y, 1.)).xy;\n" +
					"    }\n" +
					"    gl_FragColor = texture2D(s_texture, tvec);\n" +
					"}\n" +
					"\n";

	/**
	 * Snaps each axis to the lower edge of its own grid cell: with gridX 20, x = .37 becomes
	 * floor(7.4)/20 = .35. gridX and gridY can differ for non-square blocks.
	 */
	public static final String Pixelate_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump float gridX;\n" +
					"uniform mediump float gridY;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = texture2D(s_texture, vec2(floor(tcoordVarying.x*gridX)/gridX, floor(tcoordVarying.y*gridY)/gridY));\n" +
					"}\n" +
					"\n";

	/**
	 * Outputs the interpolated vertex colour at low precision, which is enough for 8-bit colour
	 * output.
	 */
	public static final String PlainColor_fsh =
			"\n" +
					"varying lowp vec4 colorVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_FragColor = colorVarying;\n" +
					"}\n" +
					"\n";

	/**
	 * Forwards a per-vertex colour attribute; no texture is involved, so the camera and non-camera
	 * builds differ only by the fragment extension line.
	 */
	public static final String PlainColor_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"attribute vec4 color;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec4 colorVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    colorVarying = color;\n" +
					"}\n" +
					"\n";

	/**
	 * getVal steps by x/320 and y/480, snaps to a 1/80 grid, and swaps channels with .gbra.
	 * Because the snap is coarser than the steps, neighbours often land in the same cell, so the
	 * per-channel Sobel magnitudes light up mostly along cell borders. mult is fixed at 1.
	 */
	public static final String Predator_fsh =
			"\n" +
					"\n" +
					"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"mediump vec4 getVal(mediump float x, mediump float y)\n" +
					"{\n" +
					"    x /= 320.;\n" +
					"    y /= 480.;\n" +
					"    x += tcoordVarying.x;\n" +
					"    y += tcoordVarying.y;\n" +
					"    x = floor(x*80.)/80.;\n" +
					"    y = floor(y*80.)/80.;\n" +
					"    mediump vec4 col = texture2D(s_texture, vec2(x, y));\n" +
					"    /*\n" +
					"     if (col.r > col.g || col.r > col.b)\n" +
					"     result.r = 0.;\n" +
					"     if (col.g > col.r || col.g > col.b)\n" +
					"     result.g = 0.;\n" +
					"     if (col.b > col.r || col.b > col.g)\n" +
					"     result.b = 0.;\n" +
					"     */\n" +
					"  /*  \n" +
					"    mediump float gray = 1.-(col.r+col.g+col.b)/3.;\n" +
					"    //    mediump float gray = tcoordVarying.y;\n" +
					"    if (gray < .2)\n" +
					"        return vec4(1., gray*5., 0., 1.);\n" +
					"    else if (gray < .4)\n" +
					"        return vec4(2.-gray*5., 1., 0., 1.);\n" +
					"    else if (gray < .6)\n" +
					"        return vec4(0., 1., gray*5.-2., 1.);\n" +
					"    else if (gray < .8)\n" +
					"        return vec4(0., 4.-gray*5., 1., 1.);\n" +
					"    else {\n" +
					"        mediump float val = 5.-gray*5.;\n" +
					"        return vec4(val*(gray*5.-4.), 0., val, 1.);\n" +
					"    }\n" +
					"*/\n" +
					"    return col.gbra;\n" +
					"}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"/*    mediump vec2 tf = fract(tcoordVarying*80.)/80.;\n" +
					"    if (tf.x < 2./320. || tf.x > 317./320. ||\n" +
					"        tf.y < 2./480. || tf.y > 478./480.) {*/\n" +
					"        mediump vec4 g1 = getVal(-1., -1.);\n" +
					"        mediump vec4 g2 = getVal(-1.,  1.);\n" +
					"        mediump vec4 g3 = getVal( 1., -1.);\n" +
					"        mediump vec4 g4 = getVal( 1.,  1.);\n" +
					"        mediump vec4 g5 = getVal(-1., 0.);\n" +
					"        mediump vec4 g6 = getVal( 1., 0.);\n" +
					"        mediump vec4 g7 = getVal( 0.,-1.);\n" +
					"        mediump vec4 g8 = getVal( 0., 1.);\n" +
					"        mediump vec4 gx = -g1-2.*g5-g2 + g3+2.*g6+g4;\n" +
					"        mediump vec4 gy = -g1-2.*g7-g3 + g2+2.*g8+g4;\n" +
					"        mediump float mult = 1.;\n" +
					"        mediump float sobr = mult*length(vec2(gx.r, gy.r));\n" +
					"        mediump float sobg = mult*length(vec2(gx.g, gy.g));\n" +
					"        mediump float sobb = mult*length(vec2(gx.b, gy.b));\n" +
					"        gl_FragColor = vec4(sobr, sobg, sobb, 1.);\n" +
					"/*    } else\n" +
					"        gl_FragColor = vec4(0., 0., 0., 1.);*/\n" +
					"}\n" +
					"\n";

	/**
	 * Up to four raindrop rings. WAVE opens two if blocks that WAVE2 closes, so the macros must
	 * always be used in pairs. A drop counts while its phase is below 50, and only where 12.5r - p
	 * lies between 0 and pi. With p = 5 and r = .6, ph is 2.5 and sin is about .6, which moves the
	 * sample about .12 along the radial direction.
	 */
	public static final String Rain_fsh =
			"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"varying mediump vec4 positionVarying;\n" +
					"uniform mediump mat3 screenToTextureMatrix;\n" +
					"\n" +
					"#define MAX_WAVES 4\n" +
					"\n" +
					"uniform mediump float phase[MAX_WAVES];\n" +
					"uniform mediump vec2 center[MAX_WAVES];\n" +
					"\n" +
					"#define WAVE(X) p = phase[X];ct = center[X];if (p < 50.) { mediump float r = distance(positionVarying.xy, ct); mediump float ph = r*12.5-p; if (ph > 0. && ph < 3.14159) {\n" +
					"\n" +
					"#define WAVE2(X) mediump float wave = sin(ph); mediump float waver = wave*.2/r; wxy += (positionVarying.xy-ct)*waver;}}\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec2 wxy = vec2(0., 0.);\n" +
					"    mediump float p; mediump vec2 ct;\n" +
					"    // unrolled loops are MUCH faster\n" +
					"    WAVE(0)WAVE2(0);\n" +
					"    WAVE(1)WAVE2(1);\n" +
					"    WAVE(2)WAVE2(2);\n" +
					"    WAVE(3)WAVE2(3);\n" +
					"    \n" +
					"    gl_FragColor = texture2D(s_texture,\n" +
					"                             (screenToTextureMatrix * vec3(positionVarying.xy+wxy, 1.)).xy);\n" +
					"}\n" +
					"\n";

	/**
	 * Forwards the untransformed position, so fragment sources can work in the same units as
	 * center and screenToTextureMatrix.
	 */
	public static final String SimplePosition_vsh =
			"\n" +
					"attribute vec4 position;\n" +
					"uniform mat4 matrix;\n" +
					"\n" +
					"varying vec4 positionVarying;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    gl_Position = matrix * position;\n" +
					"    positionVarying = position;\n" +
					"}\n" +
					"\n";

	/**
	 * Same HSV round trip as HueShift_fsh, but the hue goes through a lookup row instead of an
	 * offset. h/6 picks the x (h = 2 reads .333), the map's red channel gives the new hue as a
	 * fraction, and multiplying by 6 returns it to sectors.
	 */
	public static final String TapColor_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_hueMap;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float minval = min(col.r, min(col.g, col.b));\n" +
					"    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
					"    mediump float c = maxval-minval;\n" +
					"    mediump float h = 0.;\n" +
					"    if (c == 0.) {\n" +
					"        h = 0.;\n" +
					"    } else if (maxval == col.r) {\n" +
					"        h = (col.g-col.b)/c;\n" +
					"    } else if (maxval == col.g)\n" +
					"        h = (col.b-col.r)/c + 2.;\n" +
					"    else if (maxval == col.b)\n" +
					"        h = (col.r-col.g)/c + 4.;\n" +
					"    mediump float v = maxval;\n" +
					"    mediump float s = clamp(c/v * 1.5, 0., 1.);\n" +
					"    \n" +
					"    h = texture2D(s_hueMap, vec2(fract(h*.16666667), .5)).r;\n" +
					"    // convert to mediump before doing this\n" +
					"    h *= 6.;\n" +
					"    \n" +
					"    mediump float f = fract(h);\n" +
					"    mediump float p = 1.0-s;\n" +
					"    mediump float q = 1.0-s*f;\n" +
					"    mediump float t = 1.0-s*(1.-f);\n" +
					"    \n" +
					"    if (h < 1.)\n" +
					"        gl_FragColor = v*vec4(1., t, p, 1.);\n" +
					"    else if (h < 2.)\n" +
					"        gl_FragColor = v*vec4(q, 1., p, 1.);\n" +
					"    else if (h < 3.)\n" +
					"        gl_FragColor = v*vec4(p, 1., t, 1.);\n" +
					"    else if (h < 4.)\n" +
					"        gl_FragColor = v*vec4(p, q, 1., 1.);\n" +
					"    else if (h < 5.)\n" +
					"        gl_FragColor = v*vec4(t, p, 1., 1.);\n" +
					"    else\n" +
					"        gl_FragColor = v*vec4(1., p, q, 1.);\n" +
					"}\n" +
					"\n";

	/**
	 * False colour from inverted brightness through five ramps. Inverted gray .1 gives (1, .5, 0),
	 * .3 gives (.5, 1, 0), .5 gives (0, 1, .5), .7 gives (0, .5, 1), and .9 gives (.25, 0, .5),
	 * fading to black at 1.
	 */
	public static final String Thermal_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    mediump float gray = 1.-(col.r+col.g+col.b)/3.;\n" +
					"    if (gray < .2)\n" +
					"        gl_FragColor = vec4(1., gray*5., 0., 1.);\n" +
					"    else if (gray < .4)\n" +
					"        gl_FragColor = vec4(2.-gray*5., 1., 0., 1.);\n" +
					"    else if (gray < .6)\n" +
					"        gl_FragColor = vec4(0., 1., gray*5.-2., 1.);\n" +
					"    else if (gray < .8)\n" +
					"        gl_FragColor = vec4(0., 4.-gray*5., 1., 1.);\n" +
					"    else {\n" +
					"        mediump float val = 5.-gray*5.;\n" +
					"        gl_FragColor = vec4(val*(gray*5.-4.), 0., val, 1.);\n" +
					"    }\n" +
					"}\n" +
					"\n";

	/**
	 * Per-channel step against its own threshold, so each channel becomes 0 or 1; alpha is kept.
	 */
	public static final String Threshold_fsh =
			"\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform mediump vec3 threshold;\n" +
					"\n" +
					"void main()\n" +
					"{\n" +
					"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
					"    col.r = (col.r > threshold.r) ? 1. : 0.;\n" +
					"    col.g = (col.g > threshold.g) ? 1. : 0.;\n" +
					"    col.b = (col.b > threshold.b) ? 1. : 0.;\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

	/**
	 * Per grid cell, the local 0..1 position goes through displacementMatrix and is added back to
	 * the cell's corner. With grid (4, 4), x = .3 lies in cell 1 at local .2, and an identity
	 * matrix returns .3 unchanged.
	 */
	public static final String TiledMatrix_fsh =
			"\n" +
					"uniform samplerExternalOES s_texture;\n" +
					"uniform sampler2D s_displacementMap;\n" +
					"varying mediump vec2 tcoordVarying;\n" +
					"uniform highp mat3 textureBaseMatrix;\n" +
					"uniform mediump mat3 displacementMatrix;\n" +
					"uniform mediump mat3 tcoordMatrix;\n" +
					"uniform mediump vec2 grid;\n" +
					"                                                                                                    \n" +
					"void main()\n" +
					"{\n" +
					"    highp vec2 tv = tcoordVarying*grid;\n" +
					"    highp vec2 newCoords = (floor(tv) + (displacementMatrix * vec3(fract(tv), 1.)).xy) / grid;\n" +
					"    mediump vec4 col = texture2D(s_texture, (textureBaseMatrix * vec3(newCoords, 1.)).xy);\n" +
					"    gl_FragColor = col;\n" +
					"}\n" +
					"\n";

}
