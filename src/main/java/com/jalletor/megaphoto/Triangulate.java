package com.jalletor.megaphoto;

@SuppressWarnings("ALL")
public class Triangulate 
{
    static final float EPSILON=0.0000000001f;

    /**
     * Signed shoelace area: positive for a counter-clockwise contour, negative for clockwise, zero
     * for fewer than three points or a degenerate loop.
     */
    static float Area (Vector2dVector contour)
    {

        int n = contour.size ();

        float A=0.0f;

        // p trails q by one, starting at the last vertex, so the closing edge from the last point
        // back to the first is included.
        for(int p=n-1,q=0; q<n; p=q++)
        {
            A+= contour.getX(p)*contour.getY(q) - contour.getX(q)*contour.getY(p);
        }
        return A*0.5f;
    }
    
    /**
     * Ear-clipping triangulation: appends three points per triangle to result, n-2 triangles for a
     * simple polygon; returns false for fewer than 3 points or when no ear is found.
     */
    static boolean Process (Vector2dVector contour, Vector2dVector result)
    {
        // allocate and initialize list of Vertices in polygon
        int n = contour.size ();
        if ( n < 3 )
            return false;
        
        int[] V = new int[n];
        
        // we want a counter-clockwise polygon in V
        float area = Area (contour);
        // A zero-area contour takes the reversed order, so every ear test then fails and the error
        // counter ends the loop.
        if ( 0.0f < area)
            for (int v=0; v<n; v++)
                V[v] = v;
        else
            for ( int v=0; v<n; v++)
                V[v] = (n-1)-v;

        int nv = n;
        
        //  remove nv-2 Vertices, creating 1 triangle every time
        int count = 2*nv; //error count
        int v=nv-1;
        while (nv>2)
        {
            // if we loop, it is probably a non-simple polygon
            if ( 0 >= (count--))
            {
                //  Triangulate: ERROR - probable bad polygon!
                return false;
            }
            
            //  three consecutive vertices in current polygon, <u,v,w>
            int u = v;
            // v is carried over from the previous pass, so the scan resumes just after the last
            // clipped ear; u wraps to 0 once nv has shrunk past it.
            if (nv<=u) u=0;     // previous
            v=u+1;
            if (nv<=v) v=0;     // new v
            int w=v+1;
            if (nv<=w) w=0; // next
            
            if (Snip(contour, u,v,w,nv,V))
            {
                int a,b,c,s,t;
                // true names of the vertices
                a=V[u]; b=V[v]; c=V[w];
                // output Triangle
                result.push_back (contour, a);
                result.push_back (contour, b);
                result.push_back (contour, c);
                // remove v from remaining polygon
                for (s=v, t=v+1; t<nv; s++,t++)
                    V[s] = V[t];
                nv--;
                // resest error detection counter
                count = 2*nv;
            }
        }
        
        return true;
    }
    
    // true if Triangle <a,b,c> contains no Vertices of V
    static boolean Snip(Vector2dVector contour,int u,int v,int w,int n,int[] V)
    {
        int p;
        float ax, ay, bx, by;
        float cx, cy, px, py;
        
        ax = contour.getX(V[u]);
        ay = contour.getY(V[u]);
        
        bx = contour.getX(V[v]);
        by = contour.getY(V[v]);
        
        cx = contour.getX(V[w]);
        cy = contour.getY(V[w]);
        
        // Rejects clockwise or near-collinear corners (cross product below EPSILON), since V is
        // kept counter-clockwise and reflex corners are not ears.
        if ( EPSILON > (((bx-ax)*(cy-ay)) - ((by-ay)*(cx-ax))) )
            return false;
        
        for (p=0; p<n; p++)
        {
            if( (p == u) || (p == v) || (p == w) )
                continue;
            px = contour.getX(V[p]);
            py = contour.getY(V[p]);
            if (InsideTriangle(ax,ay,bx,by,cx,cy,px,py))
                return false;
        }
        
        return true;
    }
    
    static boolean InsideTriangle(float Ax, float Ay,
                               float Bx, float By,
                               float Cx, float Cy,
                               float Px, float Py)
        
    {
        float ax, ay, bx, by, cx, cy, apx, apy, bpx, bpy, cpx, cpy;
        float cCROSSap, bCROSScp, aCROSSbp;
        
        ax = Cx - Bx;  ay = Cy - By;
        bx = Ax - Cx;  by = Ay - Cy;
        cx = Bx - Ax;  cy = By - Ay;
        apx= Px - Ax;  apy= Py - Ay;
        bpx= Px - Bx;  bpy= Py - By;
        cpx= Px - Cx;  cpy= Py - Cy;
        
        aCROSSbp = ax*bpy - ay*bpx;
        cCROSSap = cx*apy - cy*apx;
        bCROSScp = bx*cpy - by*cpx;
        
        // Points on an edge count as inside, so a vertex touching the candidate triangle blocks
        // the clip.
        return ((aCROSSbp >= 0.0f) && (bCROSScp >= 0.0f) && (cCROSSap >= 0.0f));
    };
}
