/*
 * Builds an Android Path of cubic Bézier segments through an ordered list of points, with two
 * control points per segment kept in controlPoints: segment i to i+1 uses entries 2i and 2i+1, and
 * a closed spline adds one more segment from the last point back to point 0. The constructors copy
 * the points, seed the controls with computeTangents and draw the instance's own path. The static
 * build methods then overwrite every control with computeDistanceControls, may adjust sharp
 * corners with smoothAngles, swap in the caller's Path and force a rebuild. The dirty flag records
 * when setters have changed data that rebuildPath has not yet drawn.
 */
package com.selverel.libs.widget.dotview;

import android.graphics.Path;

import com.selverel.geometry.PointArrays;
import com.selverel.geometry.Vector2D;
import com.selverel.geometry.Vector2D2;

import java.util.Arrays;
import java.util.Comparator;

public class DotSpline {
	
	public Vector2D2 [] points;
	public Vector2D2 [] controlPoints;
	public int index=0;
	
	public DotSpline(final Vector2D [] pointList, final int offset, final int length, boolean closed){
		allocate(length,closed);
		setPoints(pointList, offset, length);
		computeTangents();
	}
	public DotSpline(final Vector2D2 [] pointList, final int offset, final int length, boolean closed){
		allocate(length,closed);
		setPoints(pointList, offset, length);
		computeTangents();
	}

	
	/**
	 * Sizes both arrays for pointCount points: four points give 6 controls when open (three
	 * segments) and 8 when closed. An open spline needs at least one point, since pointCount 0
	 * makes the control array size negative and the allocation throws.
	 */
	public void allocate(int pointCount, boolean closed){		
		points = new Vector2D2[pointCount];
		for(int i=0;i<points.length;i++){
			points[i] = new Vector2D2();
		}
		if(closed){
			controlPoints = new Vector2D2[pointCount*2];
		}else{
			controlPoints = new Vector2D2[(pointCount-1)*2];
		}
		for(int i=0;i<controlPoints.length;i++){
			controlPoints[i] = new Vector2D2();
		}
		this.closed = closed;
	}
	
	/**
	 * Target of rebuildPath; the static build methods replace it with the caller's Path.
	 */
	Path path = new Path();
	/**
	 * Set by every setter and by invalidate, cleared by rebuildPath; update only redraws while it
	 * is set.
	 */
	boolean dirty = true;
	boolean closed;
	
	public static void buildPath(final Vector2D2[] normalizedPoints, boolean isCurve, Path out) {
		// isCurve is passed as the closed flag, so true draws a loop back to the first point.
		DotSpline spline = new DotSpline(normalizedPoints,0,normalizedPoints.length,isCurve);
		// Replaces every control the constructor set, then draws into out; with a single point
		// nothing is drawn and out keeps its old contents.
		spline.computeDistanceControls();
		spline.path = out;
		spline.rebuildPath(true);
	}
	
	public static void buildPath(final Vector2D[] normalizedPoints, boolean isCurve, Path out) {
		DotSpline spline = new DotSpline(normalizedPoints,0,normalizedPoints.length,isCurve);
		spline.computeDistanceControls();
		spline.path = out;
		spline.rebuildPath(true);
	}

	
	/**
	 * this version will try to smooth out the spline if the angle is too small
	 * if less than the min it will make the control point non-colocated with the dot
	 */
	public static void buildSmoothPath(final Vector2D[] normalizedPoints, boolean isCurve, double minAngle, Path out) {
		DotSpline spline = new DotSpline(normalizedPoints,0,normalizedPoints.length,isCurve);
		spline.computeDistanceControls();
		// Runs after the distance controls so its replacements at sharp corners are the ones
		// drawn; it does not mark the spline dirty, hence the forced rebuild.
		spline.smoothAngles(minAngle);
		spline.path = out;
		spline.rebuildPath(true);
	}

	public int indexOf(Vector2D2 p){
		return PointArrays.nearestIndex(p, points);
	}

	public int indexOf(Vector2D p){
		return PointArrays.nearestIndex(p, points);
	}
	
	/**
	 * Copies length points starting at pointList[offset] into points[0..length-1] by value, so
	 * length may not exceed points.length. Controls are not recomputed, so call a compute method
	 * before rebuilding.
	 */
	public void setPoints(final Vector2D[] pointList, final int offset, final int length) {
		int end = offset+length;
		for(int i=offset;i<end;i++){
			points[i-offset].set(pointList[i]);
		}
		dirty = true;
	}

	public void setPoints(final Vector2D2[] pointList, final int offset, final int length) {
		int end = offset+length;
		for(int i=offset;i<end;i++){
			points[i-offset].set(pointList[i]);
		}
		dirty = true;
	}

	/**
	 * Expects controls in the same layout as controlPoints, two per segment.
	 */
	public void setControlPoints(final Vector2D[] pointList,  final int offset, final int length){
		int end = offset+length;
		for(int i=offset;i<end;i++){
			controlPoints[i-offset].set(pointList[i]);
		}
		dirty = true;
	}

	void update(){
		rebuildPath(false);
	}

	public void invalidate(){
		dirty = true;
	}

	/**
	 * Segment to point i uses controls 2i-2 and 2i-1: with three points the segments use 0,1 and
	 * 2,3, and when closed the loop leaves i at points.length so the closing segment uses 4,5.
	 */
	void rebuildPath(boolean force){
		if(force || dirty){			
			// With fewer than two points no segment exists; the path is not rewound and keeps
			// whatever it held.
			if(points.length<=1){
				dirty = false;
			}else{
				path.rewind();
				path.moveTo((float)points[0].x, (float)points[0].y);
				int i;
				for(i=1;i<points.length;i++){
					int j = i*2-2;
					path.cubicTo(
							(float)controlPoints[j].x, (float)controlPoints[j].y, 					
							(float)controlPoints[j+1].x, (float)controlPoints[j+1].y, 
							(float)points[i].x, (float)points[i].y);
				}
				if(closed){
					int j = i*2-2;
					path.cubicTo(
							(float)controlPoints[j].x, (float)controlPoints[j].y, 					
							(float)controlPoints[j+1].x, (float)controlPoints[j+1].y, 
							(float)points[0].x, (float)points[0].y);					
				}
				dirty = false;
			}
		}
	}
	
	
	
	/**
	 * Works only on a closed seven-point outline and throws otherwise. For each point i the
	 * outgoing control is 2i and the incoming control is 2i-1, which wraps to 13 for point 0.
	 */
	public void computeLipControls(){
		if(points.length!=7){
			throw new RuntimeException("designed for 7 points on lips");
		}
		if(closed==false){
			throw new RuntimeException("designed for closed points on lips");			
		}
		
		
		int bit = 1;
		// bit holds 1<<i; mask 0x15 has bits 0, 2 and 4 set, so those points take the straight
		// branch and points 1, 3, 5 and 6 take the tangent branch.
		for(int i=0,N=points.length;i<N;i++,bit<<=1){
			int j = i+1;
			int k = i-1;
			int p = i*2;

			if(j>=points.length){
				j-=points.length;
			}
			if(k<0){
				k+=points.length;
			}

			int l = j;
			if((l&1)==0){
				l--;
			}
			if(l<0){
				l+=points.length;
			}
						
			if((bit&0x15)!=0){
				// flat segments
				controlPoints[p].set(points[j]);
				// Each control sits on the chord toward its neighbour: the offset from point i to
				// the neighbour, put through divide2(3), added back to point i; the incoming
				// control does the same toward point k.
				controlPoints[p].subtract(points[i]);
				controlPoints[p].divide2(3);
				controlPoints[p].add(points[i]);
				p--;
				if(p<0){
					p+=controlPoints.length;
				}
				controlPoints[p].set(points[k]);
				controlPoints[p].subtract(points[i]);
				controlPoints[p].divide2(3);
				controlPoints[p].add(points[i]);
			}else{
				// angled segments 
				computeTangent(i,scratch);

				// Both controls share the normalized tangent through point i, outgoing at a third
				// of the distance to the next point and incoming, reversed, at a third of the
				// distance to the previous one, so the curve has no kink at i.
				double da = Math.sqrt( points[i].distanceSquared(points[j]));
				double db = Math.sqrt( points[i].distanceSquared(points[k]));
				scratch.normalize();
				
				controlPoints[p].set(scratch);
				controlPoints[p].scale(da/3);
				controlPoints[p].add(points[i]);
				p--;
				if(p<0){
					p+=controlPoints.length;
				}
				controlPoints[p].set(scratch);
				controlPoints[p].scale(-db/3);
				controlPoints[p].add(points[i]);
			}
		}
						
			
		// Marks the path dirty and redraws the instance's own path straight away.
		invalidate();
		update();		
	}
	
	/**
	 * Fills controls without tangents. An open spline has one segment fewer than points, so its
	 * last point starts none.
	 */
	public void computeTangents() {
		
		// two b-spline control points for every point
		
		int N = points.length;
		if(closed==false){
			N--;
		}
		for(int i=0;i<N;i++){
			int j = i+1;
			int k = i*2;
			if(j>=points.length){
				j-=points.length;
			}
			
			// l is j when j is odd and j-1 when even, wrapping -1 to the last index: j=2 gives 1,
			// j=3 gives 3, and j=0 on the closing segment gives points.length-1.
			int l = j;
			if((l&1)==0){
				l--;
			}
			if(l<0){
				l+=points.length;
			}
						
			// Control 2i starts from points i and j combined through divide2(2), takes its y from
			// point l, then is combined with point i; control 2i+1 repeats this but combines with
			// point j.
			controlPoints[k].set(points[i]);
			controlPoints[k].add(points[j]);
			controlPoints[k].divide2(2);					
			controlPoints[k].y = points[l].y;
			controlPoints[k].add(points[i]);
			controlPoints[k].divide2(2);
			
			k++;
			if(k>=controlPoints.length){
				break;
			}
			
			controlPoints[k].set(points[i]);
			controlPoints[k].add(points[j]);
			controlPoints[k].divide2(2);									
			controlPoints[k].y = points[l].y;
			controlPoints[k].add(points[j]);
			controlPoints[k].divide2(2);
		}
		
		invalidate();
		update();		
	}
	
	/**
	 * Writes an unnormalized tangent into normOut. Open ends use a one-sided difference,
	 * points[1]-points[0] at the start and last minus second-to-last at the end; otherwise it is
	 * next minus previous with wrap-around, so point 0 of a closed five-point spline gets
	 * points[1]-points[4].
	 */
	public void computeTangent(int beginIndex, Vector2D2 normOut){				
		final int nextInXZ = beginIndex+1;
		final int prevInXZ = beginIndex-1;
		
		if(closed==false){
			if(beginIndex==0){
				normOut.set(points[1]);
				normOut.subtract(points[0]);
				return;
			}else
			if(nextInXZ==points.length){
				normOut.set(points[beginIndex]);
				normOut.subtract(points[beginIndex-1]);
				return;
			}
		}
		
		int nextInIndex;
		int prevInIndex;
		if(nextInXZ>=points.length){
			nextInIndex = nextInXZ-points.length;
		}else{
			nextInIndex = nextInXZ;
		}
		if(prevInXZ<0){
			prevInIndex = prevInXZ+points.length;
		}else{
			prevInIndex = prevInXZ;
		}
			
		normOut.set(points[nextInIndex]);							
		normOut.subtract(points[prevInIndex]);
	}

	
	
	
	/**
	 * Work vector overwritten by each computeTangent call from computeLipControls and
	 * computeDistanceControls, so those must not run at the same time on one instance.
	 */
	Vector2D2 scratch = new Vector2D2();
	Vector2D spare = new Vector2D();
	Intersector intersector = new Intersector();

	/**
	 * places the control points along the tangent of each point,
	 * at a third of the distance to the neighbouring points
	 */
	public void computeDistanceControls(){
		final int N = points.length;
		if(N==1){
			// the 'curves' are just points
			return;
		}
		
		// compute the spline as if it were from point to point to point instead of having
		// two control points for each point				
		for(int i=0;i<N;i++){
			int k = i*2;		
			int j = i;
			if(j >= points.length){
				j -= points.length;
			}
			computeTangent(j,scratch);
			scratch.normalize();
			
			// -1 marks a missing neighbour at the ends of an open spline; closed splines replace
			// it with the wrap-around distance below.
			float nextDistance = -1;
			float prevDistance = -1;
						
			if((j+1)<(points.length)){
				nextDistance = (float)Math.sqrt(points[j].distanceSquared(points[j+1]));
			}
			if(j>0){
				prevDistance = (float)Math.sqrt(points[j].distanceSquared(points[j-1]));				
			}				
			
			if(closed){
				// need last point to next point
				if(nextDistance<0){
					nextDistance = (float)Math.sqrt(points[j].distanceSquared(points[0]));
				}				
				if(prevDistance<0){
					prevDistance = (float)Math.sqrt(points[j].distanceSquared(points[N-1]));
				}
			}
											
			// Only a positive distance moves a control; a neighbour at the same position leaves
			// that control as computeTangents set it.
			if(nextDistance>0){				
				controlPoints[k].set(scratch);
				controlPoints[k].scale(nextDistance/3);
				controlPoints[k].add(points[j]);				
			}

			// the previous point is the last computed one
			if(prevDistance>0){
				// For point 0 the incoming control is the last entry: with four closed points k
				// becomes 8 and index 7 is written. Open splines never get here for point 0 since
				// it has no previous distance.
				if(k==0){
					k = N*2;
				}
				controlPoints[k-1].set(scratch);
				controlPoints[k-1].scale(-prevDistance/3);				
				controlPoints[k-1].add(points[j]);				
			}
		}
	}

	/**
	 * moves the controlPoints so the angles they make with the spline are more than the minimum
	 * cos = adj / hyp
	 */
	public void smoothAngles(final double minAngle){
		// Measures the angle at each point between the vectors to its neighbours; acos gives
		// radians in 0..π, so minAngle is in radians. Open splines skip both end points, and
		// nothing is marked dirty.
		Vector2D2 prev = new Vector2D2();
		Vector2D2 next = new Vector2D2();
		
		int N = points.length;
		for(int i=0;i<points.length;i++){
			int k = i-1;
			int j = i+1;
			if(closed){
				if(k<0){
					k+=N;
				}
				if(j>=N){
					j-=N;
				}
			}else{
				if(k<0 || j >= N){
					continue;
				}
			}
			
			Vector2D2 P1 = points[k];
			Vector2D2 P2 = points[j];
			Vector2D2 P = points[i];
			
			prev.set(P1);
			prev.subtract(P);
			next.set(P2);
			next.subtract(P);
			// If a neighbour coincides with P the quotient is NaN, the comparison below is false
			// and the corner is treated as too sharp.
			double angle = Math.acos(prev.dot(next) / (prev.length() * next.length()));
			
			if(angle>=minAngle){
				// angle is big enough				
			}else{
				//fix the angle
				next.scale(.2);
				prev.scale(.2);
				
				next.add(P);
				prev.add(P);
				
				// k becomes 2(i-1)+1, the incoming control of point i (2N-1 for point 0 when
				// closed), and 2i is its outgoing control; both are set a fifth of the way along
				// their own chords instead of along the shared tangent.
				k*=2;
				k++;
				controlPoints[k].set(prev);				
				k++;				
				controlPoints[i*2].set(next);
			}

		}
	}
	
	/**
	 * Reorders points in place only; controls are not recomputed and the path is not marked dirty.
	 * Open splines sort by ascending x, and since Arrays.sort on objects is stable, points with
	 * equal x keep their order.
	 */
	public void sortPoints(){
		if(closed){
			PointArrays.sortByAngle(points);			
		}else{
			Arrays.sort(points, new Comparator<Vector2D2>(){
				@Override
				public int compare(Vector2D2 object1, Vector2D2 object2) {
					return compareByX(object1, object2);
				}
				
				public int compareByX( Vector2D2 l1, Vector2D2 l2) {
					double diff = l1.x - l2.x;
					        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
				}
				
			});
		}			
	} 
	
	
	/**
	 * Scales in place without marking the path dirty, so invalidate and update are needed to
	 * redraw.
	 */
	public void scale(double scale){
		for(int i=0;i<points.length;i++){
			points[i].scale(scale);
		}
		for(int i=0;i<controlPoints.length;i++){
			controlPoints[i].scale(scale);
		}
	}
	
	/**
	 * Finds where the ray origin + ratio·pointC meets the line through pointB along direction by
	 * solving origin + r·C = B + s·D for r; set takes pointC before pointB.
	 */
	public class Intersector{
		
		public double ratio;
		public double extra;
		public Vector2D2 origin = new Vector2D2();
		public Vector2D2 pointB = new Vector2D2();
		public Vector2D2 pointC = new Vector2D2();
		public Vector2D2 direction = new Vector2D2();
		public Vector2D2 result = new Vector2D2();
		Vector2D2 tmp1 = new Vector2D2(),tmp2 = new Vector2D2();
		
		public void set(Vector2D origin, Vector2D pointC, Vector2D pointB, Vector2D direction){
			this.origin.set(origin);
			this.pointB.set(pointB);
			this.pointC.set(pointC);
			this.direction.set(direction);
			solve();
		}
		
		
		public void solve(){
			tmp1.set(pointB);
			tmp1.subtract(origin);
			
			double absX = Math.abs(direction.x);
			double absY = Math.abs(direction.y);							
			// Eliminates s by dividing by the larger component of direction, so the smaller one is
			// never the divisor; if pointC is parallel to direction the denominator is zero and
			// ratio becomes infinite or NaN.
			if(absY>absX){
				// critical X not 0
				ratio = tmp1.x - (direction.x/direction.y) * tmp1.y;
				ratio /= pointC.x - (pointC.y*direction.x)/direction.y;
								
			}else{
				// critical Y not 0
				ratio = tmp1.y - (direction.y*tmp1.x) / direction.x;
				ratio /= pointC.y - (direction.y*pointC.x)/direction.x;
			}
			
			// For origin (0,0), pointC (1,0), pointB (2,-1) and direction (0,1) the first branch
			// gives ratio 2 and result (2,0).
			result.set(pointC);
			result.scale(ratio);
			result.add(origin);
		}
	}
		
}
