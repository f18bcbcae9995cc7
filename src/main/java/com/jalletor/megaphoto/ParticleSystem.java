/*
 * Holds groups of particles whose starting state comes from a delegate. Each drawAtTime call draws
 * every live particle as a GL point, steps it by its velocity, and drops a group once all its
 * particles have expired. delegate and effect must be set before groups are created or drawn.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class ParticleSystem {
	static class Particle {
		float x, y, vx, vy, tx, ty;
		float endTime;
	};
	
	interface ParticleSystemDelegate {
		void initParticle(ParticleSystem.Particle p, int index, int groupId);
		void prepareToDrawParticleGroupWithId(int groupId);
	};
	
	ParticleSystemDelegate delegate;
	StandardEffect effect;
	Shader shader;

	static class ParticleGroup {
		int groupId;
		ArrayList<Particle> parts = new ArrayList<Particle>();
	};
	
	ArrayList<ParticleGroup> groups = new ArrayList<ParticleGroup>();
	
	ParticleSystem() {}
	
	void createParticleGroupWithId(int id, int count) {
		ParticleGroup g = new ParticleGroup();
		g.groupId = id;
		for (int i = 0; i != count; i++) {
			Particle p = new Particle();
			delegate.initParticle(p, i, id);
			g.parts.add(p);
		}
		groups.add(g);
	}
	
	void drawAtTime(float t, float dt) {
		int gi;
		for (gi = 0; gi < groups.size(); gi++) {
			ParticleGroup g = groups.get(gi);
			delegate.prepareToDrawParticleGroupWithId(g.groupId);
			int vct = g.parts.size();
			float[] vert = new float[vct*2];
			float[] tcoord = new float[vct*2];
			// Reused as a float count of live particles packed at the front, so vct/2 is the point
			// count.
			vct = 0;
			for (Particle p : g.parts) {
				if (t > p.endTime)
					continue;
				vert[vct] = p.x;
				vert[vct+1] = p.y;
				tcoord[vct] = p.tx;
				tcoord[vct+1] = p.ty;
				vct += 2;
				p.x += p.vx*dt;
				p.y += p.vy*dt;
				// Constant downward acceleration of 1 per time unit squared; the drawn position is
				// the one before this step.
				p.vy -= dt;
			}
			if (vct == 0) {
				// group done
				groups.remove(gi);
				// Step back so the group shifted into this index is not skipped.
				gi--;
				continue;
			}
			effect.loadPositionAndTcoord(vert, tcoord);
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vct/2);
		}
	}

}
