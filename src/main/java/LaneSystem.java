/**
 * Models a lane as a chain of up to 500 control points in Q16.16 fixed point and answers questions
 * about positions given as arc length along it. Points are appended with addPoint, which records
 * segment and cumulative lengths; computeTangents must then run once to build unit tangents per
 * point, the closing segment of a closed lane and the length-scaled start tangents that evaluate
 * reads. evaluate finds the segment holding a distance and runs a cubic Hermite curve between its
 * two end points. Up to 20 trackers each hold a wrapped distance plus a cached point and tangent,
 * refreshed through updateTrack only when their dirty bit is set. samplePoint projects an XZ point
 * onto the curve by narrowing an arc-length interval between two tagged points.
 */
public class LaneSystem {
    /**
     * Point coordinates packed as x, y, z triples, so point i starts at index i*3.
     */
    private int[] points;
    /**
     * Unit tangent per point in the same packing, filled by computeTangents.
     */
    private int[] tangents;
    /**
     * Each point's tangent scaled by the length of the segment starting there; evaluate reads it
     * as the Hermite start tangent.
     */
    private int[] scratch;
    /**
     * Entry i is the distance from point i to point i+1; the last entry stays 0 unless
     * computeTangents closes the lane.
     */
    private int[] segmentLengths;
    // Cumulative arc length at each point
    private int[] cumulativeLengths;
    // Per-point metadata bytes
    private byte[] curves;
    /**
     * These are stored as bytes, so getters return sign-extended values (200 reads back as -56),
     * and getDistanceByTag, which compares against an int, never finds a tag outside -128..127.
     */
    private byte[] laneFlags;
    private byte[] tags;
    // Sum of all segment lengths
    private int totalLength;
    // 65536 / totalLength
    private int invTotalLength;
    private int pointCount;
    // Up to 20 tracked positions along the lane
    private int[] trackedSegment = new int[20];
    /**
     * Arc-length position per tracker, kept within one lane length by wrapDistance.
     */
    private int[] trackedPosition = new int[20];
    /**
     * Cached point and tangent, valid only while the tracker's lowest dirty bit is clear.
     */
    private int[][] trackedPoints = new int[20][3];
    private int[][] trackedTangents = new int[20][3];
    // Per-tracker auxiliary vector
    private int[][] trackedAux = new int[20][3];
    // Per-tracker dirty flags
    private byte[] dirtyFlags = new byte[20];
    /**
     * Next free tracker index; reset leaves it unchanged, so slots are never handed out again.
     */
    private int nextTrackId;
    // Shared scratch vectors
    private static int[] tmpVecA = new int[3];
    private static int[] tmpVecB = new int[3];
    private static int[] tmpVecC = new int[3];
    private static int[] tmpVecD = new int[3];
    private static int[] tmpVecE = new int[3];
    private static int[] tmpVecF = new int[3];

    /**
     * These hold the same values as the literal coefficients written out in cubicPoint (first
     * five) and cubicTangent (the rest).
     */
    private final int coeffA = 2;
    private final int coeffB = -2;
    private final int coeffC = -3;
    private final int coeffD = 3;
    private final int coeffE = -2;
    private final int coeffF = 6;
    private final int coeffG = -6;
    private final int coeffH = 3;
    private final int coeffI = 3;
    private final int coeffJ = -6;
    private final int coeffK = 6;
    private final int coeffL = -4;
    private final int coeffM = -2;

    public LaneSystem() {
        reset();
    }

    /**
     * Allocates fresh arrays for 500 points, so an addPoint past that capacity throws
     * ArrayIndexOutOfBoundsException; totalLength is reset by the next first addPoint, and
     * trackers are left alone.
     */
    public void reset() {
        int maxPoints = 500;
        this.points = new int[maxPoints * 3];
        this.tangents = new int[maxPoints * 3];
        this.scratch = new int[maxPoints * 3];
        this.segmentLengths = new int[maxPoints];
        this.invSegmentLengths = new int[maxPoints];
        this.cumulativeLengths = new int[maxPoints];
        this.curves = new byte[maxPoints];
        this.laneFlags = new byte[maxPoints];
        this.tags = new byte[maxPoints];
        this.pointCount = 0;
    }

    /**
     * Entry i is 65536 divided by segment length i, its reciprocal in Q16.16, which turns a
     * distance inside the segment into the Hermite parameter t.
     */
    private int[] invSegmentLengths;

    // Adds a control point, computing the length of the segment leading to it
    public void addPoint(int x, int y, int z, int curve, int laneFlags, int tag) {
        int[] pts = this.points;
        int[] segLens = this.segmentLengths;
        int[] segInvLens = this.invSegmentLengths;
        if (this.pointCount == 0) {
            this.totalLength = 0;
        } else {
            int lastIdx = this.pointCount - 1;
            int lastBase = lastIdx * 3;
            int[] diff = tmpVecA;
            diff[0] = pts[lastBase + 0] - x;
            diff[1] = pts[lastBase + 1] - y;
            diff[2] = pts[lastBase + 2] - z;
            // The squared length passes through an int in Q16.16, so a segment must be shorter
            // than about 181.0 units to avoid overflow.
            int len = Fixed.sqrt(Fixed.normSquared3(diff));
            segLens[lastIdx] = len;
            // A point equal to the previous one gives length 0, and Fixed.div throws.
            segInvLens[lastIdx] = Fixed.div(65536, len);
            this.totalLength += len;
        }
        int base = this.pointCount * 3;
        pts[base + 0] = x;
        pts[base + 1] = y;
        pts[base + 2] = z;
        this.curves[this.pointCount] = (byte)curve;
        this.laneFlags[this.pointCount] = (byte)laneFlags;
        this.tags[this.pointCount] = (byte)tag;
        // Example: points (0,0,0), (3,0,0), (3,4,0) give segment lengths 3 and 4 and cumulative
        // lengths 0, 3 and 7.
        this.cumulativeLengths[this.pointCount] = this.totalLength;
        this.pointCount++;
    }

    // Computes unit tangents from neighbouring points; a closed lane also gets its last-to-first segment
    public void computeTangents(boolean closed) {
        // Call once after the last addPoint: on a closed lane every call adds the closing length
        // to totalLength.
        int[] pts = this.points;
        int[] tans = this.tangents;
        int[] scr = this.scratch;
        int[] v1 = tmpVecA;
        int[] v2 = tmpVecB;
        int[] result = tmpVecC;
        // The walk visits points 1 to n-1 and then point 0, stopping when the index comes back
        // round to 1.
        int idx = 1;
        while (true) {
            int next = (idx + 1) % this.pointCount;
            int prev = (idx - 1 + this.pointCount) % this.pointCount;
            int cur = idx * 3;
            int nxt = next * 3;
            int prv = prev * 3;
            // v1 = normalize(next - cur)
            if (!closed && idx == this.pointCount - 1) {
                v1[0] = 0;
                v1[1] = 0;
                v1[2] = 0;
            } else {
                v1[0] = pts[nxt + 0] - pts[cur + 0];
                v1[1] = pts[nxt + 1] - pts[cur + 1];
                v1[2] = pts[nxt + 2] - pts[cur + 2];
                Fixed.normalize3(v1);
            }
            // v2 = normalize(prev - cur)
            if (!closed && idx == 0) {
                v2[0] = 0;
                v2[1] = 0;
                v2[2] = 0;
            } else {
                v2[0] = pts[prv + 0] - pts[cur + 0];
                v2[1] = pts[prv + 1] - pts[cur + 1];
                v2[2] = pts[prv + 2] - pts[cur + 2];
                Fixed.normalize3(v2);
            }
            // result = normalize(v1 - v2) -> tangent direction
            result[0] = v1[0] - v2[0];
            result[1] = v1[1] - v2[1];
            result[2] = v1[2] - v2[2];
            Fixed.normalize3(result);
            System.arraycopy(result, 0, tans, cur, 3);
            idx = (idx + 1) % this.pointCount;
            if (idx == 1) {
                break;
            }
        }
        if (closed) {
            // adds closing segment from last to first point
            int lastIdx = this.pointCount - 1;
            int lastBase = lastIdx * 3;
            v1[0] = pts[0] - pts[lastBase + 0];
            v1[1] = pts[1] - pts[lastBase + 1];
            v1[2] = pts[2] - pts[lastBase + 2];
            int closingLen = Fixed.sqrt(Fixed.normSquared3(v1));
            this.segmentLengths[lastIdx] = closingLen;
            this.invSegmentLengths[lastIdx] = Fixed.div(65536, closingLen);
            this.totalLength += closingLen;
        }
        // A zero totalLength makes Fixed.div throw ArithmeticException.
        this.invTotalLength = Fixed.div(65536, this.totalLength);
        // Precomputes each start tangent for evaluate; on an open lane the last point gets zero
        // because its segment length is 0.
        for (int i = 0; i < this.pointCount; i++) {
            int base = i * 3;
            int segLen = this.segmentLengths[i];
            scr[base + 0] = Fixed.mul(tans[base + 0], segLen);
            scr[base + 1] = Fixed.mul(tans[base + 1], segLen);
            scr[base + 2] = Fixed.mul(tans[base + 2], segLen);
        }
    }

    // Total arc length
    public int getTotalLength() {
        return this.totalLength;
    }

    // Number of control points on the lane
    public int getPointCount() {
        return this.pointCount;
    }

    /**
     * Distance from the lane start to point idx, as recorded by addPoint.
     */
    public int getDistanceAt(int idx) {
        return this.cumulativeLengths[idx];
    }

    /**
     * Returns the first matching point's distance, or 0 when nothing matches, which equals the
     * first point's distance; samplePoint reads that 0 as the lane end.
     */
    public int getDistanceByTag(int tag) {
        for (int i = 0; i < this.pointCount; i++) {
            if (this.tags[i] == tag) {
                return this.cumulativeLengths[i];
            }
        }
        return 0;
    }

    public int getCurve(int idx) {
        return this.curves[idx];
    }

    public int getLaneFlags(int idx) {
        return this.laneFlags[idx];
    }

    public int getTag(int idx) {
        return this.tags[idx];
    }

    /**
     * One more than the last point's tag; samplePoint uses it as the tag count when wrapping back
     * to the first tag.
     */
    public int getNextTag() {
        return this.tags[this.pointCount - 1] + 1;
    }

    // Allocates a tracker slot, clears its state and marks it dirty
    public int allocSlot() {
        // Past 20 slots the array writes below throw ArrayIndexOutOfBoundsException.
        int idx = this.nextTrackId++;
        GameCanvas.logMessage(idx < this.trackedSegment.length, "run out of tracking ids!");
        this.trackedSegment[idx] = 0;
        this.trackedPosition[idx] = 0;
        this.trackedPoints[idx][0] = 0;
        this.trackedPoints[idx][1] = 0;
        this.trackedPoints[idx][2] = 0;
        this.trackedTangents[idx][0] = 0;
        this.trackedTangents[idx][1] = 0;
        this.trackedTangents[idx][2] = 0;
        this.trackedAux[idx][0] = 0;
        this.trackedAux[idx][1] = 0;
        this.trackedAux[idx][2] = 0;
        // Setting the dirty bit makes the first getSegment or getTrackedTangents evaluate the
        // cleared position 0.
        this.dirtyFlags[idx] = 1;
        return idx;
    }

    // Returns the segment index of the tracker, re-evaluating it if dirty
    public int getSegment(int trackId) {
        updateTrack(trackId);
        return this.trackedSegment[trackId];
    }

    // Wraps the position and flags the tracker for re-evaluation when it changes
    public void setLanePosition(int trackId, int dist) {
        int newPos = wrapDistance(dist);
        // Only a real change sets the dirty bit, so repeating the same distance keeps the cached
        // point.
        if (this.trackedPosition[trackId] != newPos) {
            this.trackedPosition[trackId] = newPos;
            this.dirtyFlags[trackId] = (byte)(this.dirtyFlags[trackId] | 1);
        }
    }

    // Wraps a position by one lane length at most
    public int wrapDistance(int pos) {
        // Example with totalLength 10.0: -3.0 becomes 7.0, 23.0 becomes only 13.0, and exactly
        // 10.0 is kept, so moves must stay under one lane length per call.
        if (pos > this.totalLength) {
            pos -= this.totalLength;
        }
        if (pos < 0) {
            pos += this.totalLength;
        }
        return pos;
    }

    // Returns the stored arc-length position
    public int getLanePosition(int trackId) {
        return this.trackedPosition[trackId];
    }

    // Returns the tracker's tangent, re-evaluating it if dirty
    public int[] getTrackedTangents(int trackId) {
        updateTrack(trackId);
        return this.trackedTangents[trackId];
    }

    // Signed distance from trackA to trackB, taking the shorter way round
    public int laneDistance(int trackA, int trackB) {
        // Reads stored positions directly, so no tracker is re-evaluated.
        int aPos = this.trackedPosition[trackA];
        int bPos = this.trackedPosition[trackB];
        int diff = bPos - aPos;
        // Example with totalLength 100: a at 90 and b at 10 give -80, below -50, so 100 is added
        // and the result is 20 forward.
        if (diff > this.totalLength >> 1) {
            diff -= this.totalLength;
        } else if (diff < (-this.totalLength) >> 1) {
            diff += this.totalLength;
        }
        return diff;
    }

    // Increments position by delta
    public void moveSlot(int trackId, int delta) {
        setLanePosition(trackId, this.trackedPosition[trackId] + delta);
    }

    // If dirty, recompute point and tangent
    private void updateTrack(int trackId) {
        if ((this.dirtyFlags[trackId] & 1) != 0) {
            this.trackedSegment[trackId] = evaluate(
                this.trackedPosition[trackId],
                this.trackedPoints[trackId],
                this.trackedTangents[trackId],
                null);
            // Masking with -2 clears only the lowest bit and keeps any other flag bits.
            this.dirtyFlags[trackId] = (byte)(this.dirtyFlags[trackId] & -2);
        }
    }

    // Projects an XZ point onto the lane between the points tagged tagA and the next tag;
    // out[0] = signed lateral offset, out[1] = arc position
    public void samplePoint(int[] out, int x, int z, int tagA) {
        // With tags 0 to 4, getNextTag gives 5, so tagA 4 wraps to tag 0.
        int nextTagA = tagA + 1 >= getNextTag() ? tagA + 1 - getNextTag() : tagA + 1;
        int lo = getDistanceByTag(tagA);
        int hi = getDistanceByTag(nextTagA);
        // A 0 end, from the first point or a missing tag, is taken as the lane end so the last
        // span reaches the full length.
        if (hi == 0) {
            hi = this.totalLength;
        }
        // 65 is just under 0.001 in Q16.16.
        int threshold = 65;
        // E and F are used because evaluate overwrites scratch vectors A to D.
        int[] p1 = tmpVecE;
        int[] p2 = tmpVecF;
        while (true) {
            evaluate(lo, p1, null, null);
            evaluate(hi, p2, null, null);
            // squared distance to target point in XZ plane
            int d1 = Fixed.normSquared2(p1[0] - x, p1[2] - z);
            int d2 = Fixed.normSquared2(p2[0] - x, p2[2] - z);
            int mid = (hi + lo) >> 1;
            // The end farther from the target moves to the midpoint, halving the interval each
            // pass; the midpoint itself is never measured while narrowing.
            if (d1 < d2) {
                hi = mid;
            } else {
                lo = mid;
            }
            if (Math.abs(lo - hi) <= threshold) {
                break;
            }
        }
        int mid = (hi + lo) >> 1;
        out[1] = mid;
        // p2 now receives the curve direction at mid instead of a position.
        evaluate(mid, p1, p2, null);
        int dx = p1[0] - x;
        int dz = p1[2] - z;
        int dist = Fixed.hypot2(dx, dz);
        // cross product sign determines lateral side
        if (Fixed.mul(dx, p2[2]) - Fixed.mul(dz, p2[0]) < 0) {
            dist = -dist;
        }
        out[0] = dist;
    }

    // Walks segments accumulating distances
    public int findSegment(int distance) {
        // Boundary distances stay in the earlier segment: with lengths 10 and 20, distance 10
        // gives segment 0 and 25 gives segment 1; past the last point the walk wraps to 0 and
        // keeps accumulating.
        int segIdx = 0;
        int[] segLens = this.segmentLengths;
        int accumulated = 0;
        while (accumulated + segLens[segIdx] < distance) {
            accumulated += segLens[segIdx];
            segIdx++;
            if (segIdx == this.pointCount) {
                segIdx = 0;
            }
        }
        return segIdx;
    }

    // Hermite cubic evaluation of position and direction on one segment; returns the segment index
    public int evaluate(int distance, int[] outPos, int[] outDir, int[] unused) {
        int seg = findSegment(distance);
        int nextSeg = seg + 1;
        if (nextSeg >= this.pointCount) {
            nextSeg = 0;
        }
        int segBase = seg * 3;
        int nextBase = nextSeg * 3;
        // localDist times the reciprocal length gives t from 0 at the start point to 65536 (1.0)
        // at the next; 5.0 into a 20.0 segment gives 16384 (0.25).
        int localDist = distance - this.cumulativeLengths[seg];
        int t = Fixed.mul(localDist, this.invSegmentLengths[seg]);
        int[] nextTangent = tmpVecA;
        int[] currentPosition = tmpVecB;
        int[] nextPosition = tmpVecC;
        int[] currentTangent = tmpVecD;
        int segLen = this.segmentLengths[seg];
        // Both Hermite tangents are scaled by this segment's length, the start one precomputed in
        // scratch and the end one here, so they match a parameter running 0 to 1 over the segment.
        nextTangent[0] = Fixed.mul(this.tangents[nextBase + 0], segLen);
        nextTangent[1] = Fixed.mul(this.tangents[nextBase + 1], segLen);
        nextTangent[2] = Fixed.mul(this.tangents[nextBase + 2], segLen);
        System.arraycopy(this.points, nextBase, nextPosition, 0, 3);
        System.arraycopy(this.points, segBase, currentPosition, 0, 3);
        System.arraycopy(this.scratch, segBase, currentTangent, 0, 3);
        // A null output skips that half of the work; samplePoint asks for positions only while
        // narrowing.
        if (outPos != null) {
            cubicPoint(currentPosition, currentTangent, nextPosition, nextTangent, t, outPos);
        }
        if (outDir != null) {
            cubicTangent(currentPosition, currentTangent, nextPosition, nextTangent, t, outDir);
        }
        return seg;
    }

    // Cubic Hermite position: (2p0-2p1+u+v)t³ + (-3p0+3p1-2u-v)t² + u·t + p0
    private void cubicPoint(int[] p0, int[] u, int[] p1, int[] v, int t, int[] outPos) {
        // At t = 0 the result is p0, and at t = 65536 the a, b and u terms sum to p1 - p0, so the
        // curve passes through both points.
        int a0 = 2 * p0[0] + -2 * p1[0] + u[0] + v[0];
        int a1 = 2 * p0[1] + -2 * p1[1] + u[1] + v[1];
        int a2 = 2 * p0[2] + -2 * p1[2] + u[2] + v[2];
        int b0 = -3 * p0[0] + 3 * p1[0] + -2 * u[0] - v[0];
        int b1 = -3 * p0[1] + 3 * p1[1] + -2 * u[1] - v[1];
        int b2 = -3 * p0[2] + 3 * p1[2] + -2 * u[2] - v[2];
        // Products are formed as long before the shift so a coefficient times t³ cannot overflow
        // int.
        long t2raw = Fixed.mul(t, t);
        long t3raw = Fixed.mul(t, (int)t2raw);
        long t1 = t;
        outPos[0] = (int)(t3raw * a0 + t2raw * b0 + t1 * u[0] >> 16) + p0[0];
        outPos[1] = (int)(t3raw * a1 + t2raw * b1 + t1 * u[1] >> 16) + p0[1];
        outPos[2] = (int)(t3raw * a2 + t2raw * b2 + t1 * u[2] >> 16) + p0[2];
    }

    // First derivative of the cubic Hermite segment
    private void cubicTangent(int[] p0, int[] u, int[] p1, int[] v, int t, int[] outDir) {
        // These are three times a and twice b from cubicPoint, giving 3a·t² + 2b·t + u; at t = 0
        // the result is u and at t = 1 it is v.
        int a0 = 6 * p0[0] + -6 * p1[0] + 3 * u[0] + 3 * v[0];
        int a1 = 6 * p0[1] + -6 * p1[1] + 3 * u[1] + 3 * v[1];
        int a2 = 6 * p0[2] + -6 * p1[2] + 3 * u[2] + 3 * v[2];
        int b0 = -6 * p0[0] + 6 * p1[0] + -4 * u[0] + -2 * v[0];
        int b1 = -6 * p0[1] + 6 * p1[1] + -4 * u[1] + -2 * v[1];
        int b2 = -6 * p0[2] + 6 * p1[2] + -4 * u[2] + -2 * v[2];
        long t2raw = Fixed.mul(t, t);
        long t1 = t;
        outDir[0] = (int)(t2raw * a0 + t1 * b0 >> 16) + u[0];
        outDir[1] = (int)(t2raw * a1 + t1 * b1 >> 16) + u[1];
        outDir[2] = (int)(t2raw * a2 + t1 * b2 >> 16) + u[2];
    }
};
