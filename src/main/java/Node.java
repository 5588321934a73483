/**
 * A 16.16 point or direction {x, y, z, w} for the race view: w is 65536 for a point and 0 for a
 * direction, as Matrix4.transform reads it.
 */
final class Node
{
    final int[] v = new int[4];

    void set(int x, int y, int z, int w) {
        this.v[0] = x;
        this.v[1] = y;
        this.v[2] = z;
        this.v[3] = w;
    }

    /**
     * A point: w is 65536, which is 1.0 in 16.16.
     */
    void set(int x, int y, int z) {
        set(x, y, z, 65536);
    }

    void add(int dx, int dy, int dz) {
        this.v[0] += dx;
        this.v[1] += dy;
        this.v[2] += dz;
    }

    /**
     * Copies at most four values, and a shorter src leaves the rest of v unchanged.
     */
    void set(int[] src) {
        System.arraycopy(src, 0, this.v, 0, Math.min(src.length, 4));
    }
}
