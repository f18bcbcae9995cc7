/*
 * Renders one of a set of shared models through a reflection shader that samples the centre square
 * of the image, tinted by one entry of colors. multiEffectList builds one effect per model, plus a
 * colour item that shares the teapot model. multiEffectSelected is handed the menu's current
 * effect: it either passes the current tint to a newly picked model, or applies the colour item's
 * tint and advances it. Models with a shape array are drawn as a grid of parameters that the
 * toroid vertex shader turns into a surface; the others are drawn from their vertex and normal
 * arrays.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * A chrome model that reflects the image around it, turned by dragging; the last item of its
 * menu cycles the tint.
 */
public class ReflectiveModelEffect extends Rotating3DEffect {
	/**
	 * These models are static, so every effect shares them; draw calls load on the chosen one each
	 * frame before using its arrays.
	 */
	static Model model_tetrahedron = new Model(AppResources.raw.model_tetrahedron);
	static Model model_star = new Model(AppResources.raw.model_star);
	static Model model_heart = new Model(AppResources.raw.model_heart);
	static Model model_car = new Model(AppResources.raw.model_car);
	static Model model_dolphin = new Model(AppResources.raw.model_dolphin);
	static Model model_apple = new Model(AppResources.raw.model_apple);
	static Model model_pawn = new Model(AppResources.raw.model_pawn);
	static Model model_martini = new Model(AppResources.raw.model_martini);
	static Model model_gdodec = new Model(AppResources.raw.model_gdodec);
	static Model model_smstdo = new Model(AppResources.raw.model_smstdo);
	static Model model_diamond = new Model(AppResources.raw.model_diamond);
	static Model model_dodecahedron = new Model(AppResources.raw.model_dodecahedron);
	static Model model_teapot = new Model(AppResources.raw.model_teapot);
	static Model model_torus = new Model(1, 1, (float) Math.PI, 2);
	static Model model_roundedCube = new Model(.3f, .3f, (float) Math.PI/2, 0);

	// chrome, gold, copper, blue and green tints
	static final float colors[][] = {
		{ 1, 1, 1, 1 }, { 1, .8f, .35f, 1 }, { 1, .55f, .4f, 1 }, { .6f, .75f, 1, 1 }, { .6f, 1, .6f, 1 }
	};
	/**
	 * The colour menu item, stored by multiEffectList and recognised by identity in
	 * multiEffectSelected.
	 */
	static ReflectiveModelEffect colorEffect;

	Model model;
	boolean smooth;
	/**
	 * Index into colors; for the colour item it is the tint the item will apply next.
	 */
	int color;

	/**
	 * v selects smooth normals (curved models) rather than flat ones (faceted solids).
	 */
	ReflectiveModelEffect(Model m, boolean v) {
		model = m;
		smooth = v;
	}

	public static StandardEffect[] multiEffectList() {
		ReflectiveModelEffect colorEff = new ReflectiveModelEffect(model_teapot, true);
		// The same object is also placed last in the list, so the identity test in
		// multiEffectSelected can match it.
		colorEffect = colorEff;
		StandardEffect effects[] = {
			new ReflectiveModelEffect(model_teapot, true),
			new ReflectiveModelEffect(model_tetrahedron, false),
			new ReflectiveModelEffect(model_dodecahedron, false),
			new ReflectiveModelEffect(model_diamond, false),
			new ReflectiveModelEffect(model_gdodec, false),
			new ReflectiveModelEffect(model_smstdo, false),
			new ReflectiveModelEffect(model_star, false),
			new ReflectiveModelEffect(model_heart, true),
			new ReflectiveModelEffect(model_car, true),
			new ReflectiveModelEffect(model_dolphin, true),
			new ReflectiveModelEffect(model_apple, true),
			new ReflectiveModelEffect(model_pawn, true),
			new ReflectiveModelEffect(model_martini, true),
			new ReflectiveModelEffect(model_torus, true),
			new ReflectiveModelEffect(model_roundedCube, true),
			colorEff,
		};
		// the colour item shows the tint it will apply next
		colorEff.color = 1;
		return effects;
	}

	/**
	 * The colour item gives the current model its tint and moves on to the next tint, without
	 * switching; any other model takes over the current tint.
	 */
	public static boolean multiEffectSelected(StandardEffect e, int index, MultiEffect m) {
		// Casting currentEffect requires every effect of this menu to be a ReflectiveModelEffect;
		// it is the effect shown before this pick.
		ReflectiveModelEffect me = (ReflectiveModelEffect) m.currentEffect;
		ReflectiveModelEffect picked = (ReflectiveModelEffect) e;
		// A model item takes over the tint shown now, and returning true lets the menu switch to
		// it.
		if (e != colorEffect) {
			picked.color = me.color;
			return true;
		}
		me.color = picked.color;
		// Example: with the item at 1 and the model chrome (0), a pick makes the model gold (1)
		// and moves the item to 2; from 4 it wraps to 0.
		picked.color = (picked.color+1) % colors.length;
		return false;
	}

	@Override
	void createShader() {
		// A shape selects the toroid vertex shader, which builds the surface from the grid
		// parameters and uniforms set in drawShape.
		if (model.shape != null)
			shader = Shader.createShader("ReflectionToroid", "Reflection", Shader.ReflectionToroid_vsh, Shader.Reflection_fsh);
		else
			shader = Shader.createShader("Reflection", "Reflection", Shader.Reflection_vsh, Shader.Reflection_fsh);
	}

	@Override
	void setup() {
		super.setup();
		// Set after super.setup so that this spin speed replaces the base value.
		yRotationSpeed = .4f;
	}

	@Override
	void draw() {
		model.load();
		loadAttribs();
		loadModelMatrixAndEye();
		// the reflection is looked up in the centre square of the image
		float tc[] = new float[8];
		getTextureCoords(tc, 1, 1);
		// Column-major 3x3 matrix that maps 0..1 onto the rectangle from (tc[0], tc[1]) to (tc[6],
		// tc[7]). Example: with tc[0] = .25 and tc[6] = .75, the x scale is .5 and the x offset is
		// .25.
		float square[] = { tc[6]-tc[0], 0, 0, 0, tc[7]-tc[1], 0, tc[0], tc[1], 1 };
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureSquareMatrix"), 1, false, square, 0);
		GLES20.glUniform1f(shader.uniformWithName("textureScale"), 1);
		GLES20.glUniform1f(shader.uniformWithName("reflectScale"), 1);
		float c[] = colors[color];
		GLES20.glUniform4f(shader.uniformWithName("color"), c[0], c[1], c[2], c[3]);
		// Done only when the shader has a tcoord attribute (index not negative); these draws give
		// no texture coordinates per vertex.
		if (attrib_tcoord >= 0)
			pfDisableVertexAttribArray(attrib_tcoord);
		if (model.shape != null) {
			drawShape(model.shape);
		} else if (model.vertexCount > 0) {
			enableDepthTest();
			int normal = shader.attributeWithName("normal");
			pfEnableVertexAttribArray(normal);
			// The positions are the same either way; only the normals differ, chosen by smooth in
			// the constructor.
			loadVertexFloatAttribBuffer(normal, 3, model.vertexCount, smooth ? model.smoothNormals : model.flatNormals);
			loadPositionAndTcoord(model.vertices, null);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, model.vertexCount);
			pfDisableVertexAttribArray(normal);
			// Depth testing is turned off again so that later flat passes are not clipped by this
			// depth.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		update();
	}

	/**
	 * Draws the shader-computed surface over a grid of parameters in 0..1, one strip per row.
	 */
	void drawShape(float sh[]) {
		// Shrinks the surface by its inner radius; with sh[3] = 2 the scale is 1/3.
		float scale = 1/(1+sh[3]);
		GLES20.glUniform1f(shader.uniformWithName("epow"), sh[0]);
		GLES20.glUniform1f(shader.uniformWithName("npow"), sh[1]);
		GLES20.glUniform1f(shader.uniformWithName("urange"), sh[2]);
		GLES20.glUniform1f(shader.uniformWithName("invert"), 1);
		GLES20.glUniform2f(shader.uniformWithName("innerR"), sh[3], sh[3]);
		GLES20.glUniform3f(shader.uniformWithName("baseMult"), scale, scale, scale);
		// In full screen there are 32x32 cells, otherwise 12x12.
		int grid = fullScreen ? 32 : 12;
		// Each row strip has grid+1 columns, and each column holds two 2D points, so it takes 4
		// floats.
		float pos[] = new float[(grid+1)*4];
		enableDepthTest();
		// The grid points are 2D parameters; posDimension goes back to 3 afterwards so that other
		// draws read xyz.
		posDimension = 2;
		for (int j = 0; j != grid; j++) {
			for (int i = 0; i <= grid; i++) {
				// Example: with grid 12, j = 0 and i = 3, the strip gets (.25, 0) and then (.25,
				// 1/12), alternating between the bottom and top edge of the row.
				pos[i*4] = pos[i*4+2] = i/(float) grid;
				pos[i*4+1] = j/(float) grid;
				pos[i*4+3] = (j+1)/(float) grid;
			}
			loadPositionAndTcoord(pos, null);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (grid+1)*2);
		}
		posDimension = 3;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	boolean needInterFrames() {
		// Always true, so the renderer is told this effect needs frames between source frames.
		return true;
	}
}
