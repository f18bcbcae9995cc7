/*
 * Builds a Voronoi-cell displacement map off the render thread and hands it to the tiled
 * displacement effect. loadDisplacementTexture is the entry point: when the texture is lost or its
 * size no longer matches, it records the wanted size and calls startBuild. startBuild launches an
 * AsyncTask from the UI thread, whose background step runs build to fill pixels and whose
 * completion step sets buildingDone under the object lock. A later loadDisplacementTexture call
 * sees buildingDone, uploads pixels and clears the flags. The building flag stops a second build
 * from starting while one is in flight.
 */
package com.jalletor.megaphoto;

import android.os.AsyncTask;

import com.jalletor.megaphoto.texture.Texture;

import java.lang.reflect.Array;

/**
 * A Voronoi diagram with a bump map.  Before building the bump map, we
 * lay out dots, then draw a voronoi diagram using a simple search algorithm.
 */
public class VoronoiMosaicEffect extends TiledDisplacementEffect {
    int buildingRes;
    boolean building, buildingDone;
    int textureRes;
    int pixels[];
    boolean glass;

    void startBuild() {
	buildingDone = false;
	building = true;
	// The old buffer is dropped here; build allocates a fresh one at buildingRes.
	pixels = null;
	PhotoBoothView.theView.activity.runOnUiThread(new Runnable() {
	    public void run() {
		new LongOperation().execute("");
	    }
	});
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
      @Override
      protected String doInBackground(String... params) {
	  build();
	  return null;
      }

      @Override
      protected void onPostExecute(String result) {
	  doneBuilding();
      }

      @Override
      protected void onPreExecute() {}
      @Override
      protected void onProgressUpdate(Void... values) {}
    }
    
    void build() {
	int res = buildingRes;
	pixels = new int[res*res];
	// Glass mode uses fewer seeds, so it gets larger cells.
	int npts = (glass) ? 20 : 60;
	int x[] = new int[npts];
	int y[] = new int[npts];
	int next[] = new int[npts];
	int i, j, k;

	int gres = 4;
	for (i = 0; i != npts; i++) {
	    x[i] = random() % res;
	    y[i] = random() % res;
	    next[i] = -1;
	}
	// The 4x4 grid buckets seed points by region, so each pixel searches bucket chains rather than
	// every seed. Points in one cell are chained through next[], and -1 ends a chain.
	int grid[][] = new int[gres][gres];
	int xcell, ycell;
	for (xcell = 0; xcell != gres; xcell++)
	    for (ycell = 0; ycell != gres; ycell++)
		grid[xcell][ycell] = -1;
	for (i = 0; i != npts; i++) {
	    // With x in [0, res), x*gres/res is in 0..3. For example, res=64 and x=50 gives 200/64 =
	    // 3.
	    xcell = x[i]*gres/res;
	    ycell = y[i]*gres/res;
	    if (grid[xcell][ycell] != -1) {
		for (k = grid[xcell][ycell]; next[k] != -1; ) {
		    k = next[k];
		}
		next[k] = i;
	    } else {
		grid[xcell][ycell] = i;
	    }
	}

	// For each pixel, this finds the nearest seed, measuring distance on a torus so that the map
	// tiles seamlessly.
	for (i = 0; i != res; i++) {
	    for (j = 0; j != res; j++) {
		int bestdist = 1000000000;
		int dx, dy;
		int cellrange = 2;
		int bestrx = 0, bestry = 0;
		xcell = i*gres/res;
		ycell = j*gres/res;
		int x1 = xcell-cellrange, y1 = ycell-cellrange;
		int x2 = xcell+cellrange, y2 = ycell+cellrange;
		for (xcell = x1; xcell <= x2; xcell++)
		    for (ycell = y1; ycell <= y2; ycell++) {
			// Since gres is 4, the mask &3 wraps cell indices. The ±2 window (5x5) therefore
			// reaches all 16 cells, some twice, which does not change the minimum.
			for (k = grid[xcell & 3][ycell & 3]; k != -1; k = next[k]) {
			    dx = x[k] - i;
			    dy = y[k] - j;
			    // This wraps each offset into about [-res/2, res/2]. For example, res=64 and dx=40
			    // becomes -24.
			    if (dx > res/2)
				dx -= res;
			    if (dy > res/2)
				dy -= res;
			    if (dx < -res/2)
				dx += res;
			    if (dy < -res/2)
				dy += res;
			    int dist = (dx*dx+dy*dy);
			    if (dist < bestdist) {
				bestdist = dist;
				bestrx = dx;
				bestry = dy;
			    }
			}
		    }
		if (glass) {
		    bestrx = -bestrx;
		    bestry = -bestry;
		}
		// The nearest seed's offset is packed into the low byte (x) and the next byte (y), centred
		// on 128. For example, res=64 and bestrx=10 gives 10*127/64+128 = 147.
		pixels[i+j*res] = 0xFF000000 | ((bestry*127/res+128) << 8) | (bestrx*127/res+128);
	    }
	}
    }
    
    void doneBuilding() {
	synchronized(this) {
	    buildingDone = true;
	}
    }
    
    void loadDisplacementTexture() {
	int neededRes = (fullScreen) ? ((isPhone()) ? 128 : 256) : 64;
	divisions = 5;
	moving = false;
	linear = true;
	synchronized(this) {
	    // A nonpositive name means the GL texture is gone, so textureRes is reset to force a
	    // rebuild.
	    if (displacementTexture.nameCheck() <= 0) {
		textureRes = 0;
		// we lost our texture
		textureLoaded = false;
	    }
	    if (textureRes != neededRes && !building) {
		buildingRes = neededRes;
		startBuild();
	    }
	    if (buildingDone) {
		displacementTexture.loadWithPixels(pixels, buildingRes, buildingRes);
		pixels = null;
		textureRes = buildingRes;
		building = false;
		buildingDone = false;
		textureLoaded = true;
	    }	
	}
    }
}
