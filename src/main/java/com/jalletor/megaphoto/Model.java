package com.jalletor.megaphoto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Triangle mesh read from a raw resource (res/raw/model_*.obj), a plain-text subset of Wavefront
 * OBJ: "v x y z" adds a vertex, "f a b c ..." adds a polygon by 1-based vertex numbers, wound
 * counter-clockwise seen from outside (fanned into triangles); other lines and "#" comments are
 * ignored. The mesh is centred and scaled to fit a unit sphere. Normals are flat (one per face) or
 * smooth (averaged over the faces sharing a vertex). It loads on first use; a missing or broken
 * file gives an empty mesh. A Model can instead be a surface computed by ReflectionToroid_vsh from
 * its shape parameters.
 */
public class Model {
	int resource;
	boolean loaded;
	int vertexCount;
	float vertices[], flatNormals[], smoothNormals[];
	float shape[];

	Model(int res) {
		resource = res;
	}

	/**
	 * Superquadric with exponents epow and npow and u over plus or minus urange; innerR 0 gives a
	 * closed ball, more a ring around a hole.
	 */
	Model(float epow, float npow, float urange, float innerR) {
		shape = new float[] { epow, npow, urange, innerR };
		// Marked loaded so load() never reads a resource for a computed shape.
		loaded = true;
	}

	void load() {
		if (loaded)
			return;
		// Set before reading, so a failed file is not retried; its arrays stay null and
		// vertexCount stays 0.
		loaded = true;
		ArrayList<float[]> pts = new ArrayList<>();
		ArrayList<int[]> tris = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				MainActivity.mainContext.getResources().openRawResource(resource)))) {
			String line;
			while ((line = r.readLine()) != null) {
				String w[] = line.trim().split("\\s+");
				if (w[0].equals("v"))
					pts.add(new float[] { Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]) });
				else if (w[0].equals("f"))
					for (int i = 2; i+1 < w.length; i++)
						tris.add(new int[] { Integer.parseInt(w[1])-1, Integer.parseInt(w[i])-1, Integer.parseInt(w[i+1])-1 });
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// centre on the bounding box and scale the farthest vertex to radius 1
		float min[] = { 1e9f, 1e9f, 1e9f }, max[] = { -1e9f, -1e9f, -1e9f };
		for (float p[] : pts)
			for (int k = 0; k != 3; k++) {
				min[k] = Math.min(min[k], p[k]);
				max[k] = Math.max(max[k], p[k]);
			}
		float rad = 0;
		for (float p[] : pts) {
			for (int k = 0; k != 3; k++)
				p[k] -= (min[k]+max[k])/2;
			// The radius is measured after centring.
			rad = Math.max(rad, (float) Math.sqrt(p[0]*p[0]+p[1]*p[1]+p[2]*p[2]));
		}
		float sums[][] = new float[pts.size()][3];
		float v[] = new float[tris.size()*9], fn[] = new float[tris.size()*9], sn[] = new float[tris.size()*9];
		for (int i = 0; i != tris.size(); i++) {
			int t[] = tris.get(i);
			float a[] = pts.get(t[0]), b[] = pts.get(t[1]), c[] = pts.get(t[2]);
			// the cross product's length is twice the triangle's area, which weights the smooth sums
			float n[] = {
				(b[1]-a[1])*(c[2]-a[2])-(b[2]-a[2])*(c[1]-a[1]),
				(b[2]-a[2])*(c[0]-a[0])-(b[0]-a[0])*(c[2]-a[2]),
				(b[0]-a[0])*(c[1]-a[1])-(b[1]-a[1])*(c[0]-a[0]) };
			for (int j = 0; j != 3; j++)
				for (int k = 0; k != 3; k++) {
					// Only the positions are scaled; the normals are normalised below.
					v[i*9+j*3+k] = pts.get(t[j])[k]/rad;
					fn[i*9+j*3+k] = n[k];
					// Summed unnormalised, so larger faces weigh more in the smooth normal.
					sums[t[j]][k] += n[k];
				}
		}
		// Each triangle corner takes the summed normal of its vertex.
		for (int i = 0; i != tris.size()*3; i++)
			System.arraycopy(sums[tris.get(i/3)[i%3]], 0, sn, i*3, 3);
		normalize(fn);
		normalize(sn);
		vertices = v;
		flatNormals = fn;
		smoothNormals = sn;
		vertexCount = tris.size()*3;
	}

	static void normalize(float n[]) {
		for (int i = 0; i < n.length; i += 3) {
			float l = (float) Math.sqrt(n[i]*n[i]+n[i+1]*n[i+1]+n[i+2]*n[i+2]);
			// Zero-length normals from degenerate triangles stay zero.
			if (l > 0) {
				n[i] /= l;
				n[i+1] /= l;
				n[i+2] /= l;
			}
		}
	}
}
