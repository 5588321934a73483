/**
 * A 4x4 affine matrix in fixed point with 16 fraction bits (65536 is 1.0, as IDENTITY shows),
 * stored row by row in elements with the translation in elements 3, 7 and 11. translate, scale and
 * rotate each compose onto the right of the current matrix, so the last call applies first to
 * transformed vectors. rotate builds a quaternion that rotateQuat turns into a rotation matrix in
 * the shared scratch instance and multiplies in. transform maps a vector in place, choosing by its
 * w component. The static scratch arrays and matrix are shared by every instance and refilled by
 * each call.
 */
public final class Matrix4
{
	private static final int[] IDENTITY = {
		65536, 0, 0, 0, 
		0, 65536, 0, 0, 
		0, 0, 65536, 0, 
		0, 0, 0, 65536 };
	
	/**
	 * Temporaries reused by translate and rotateQuat. Each call refills them before reading.
	 */
	private static final int[] scratchVec = new int[4];
	private static final int[] scratchTmp = new int[4];
	private final static Matrix4 scratch = new Matrix4();
	
	private final int[] elements = new int[16];

	public Matrix4() {
		reset();
	}
	
	public void reset() {
		System.arraycopy(IDENTITY, 0, elements, 0, 16);
	}
	
	/**
	 * Adds to each row's last entry the row's first three entries dotted with (x, y, z), which
	 * equals multiplying by a translation matrix on the right.
	 */
	public void translate(int x, int y, int z) {
		scratchVec[0] = x;
		scratchVec[1] = y;
		scratchVec[2] = z;
		System.arraycopy(elements, 0,  scratchTmp, 0, 3);
		elements[3]  += Fixed.dot(scratchTmp, scratchVec);	
		System.arraycopy(elements, 4,  scratchTmp, 0, 3);
		elements[7]  += Fixed.dot(scratchTmp, scratchVec);	
		System.arraycopy(elements, 8,  scratchTmp, 0, 3);
		elements[11] += Fixed.dot(scratchTmp, scratchVec);	
		System.arraycopy(elements, 12, scratchTmp, 0, 3);
		elements[15] += Fixed.dot(scratchTmp, scratchVec);	
	}

	/**
	 * Scales the first three columns by x, y and z. The translation column is untouched, which
	 * matches multiplying by a scale matrix on the right.
	 */
	public void scale(int x, int y, int z) {
		elements[ 0] = Fixed.mul(elements[ 0], x);
		elements[ 1] = Fixed.mul(elements[ 1], y);
		elements[ 2] = Fixed.mul(elements[ 2], z);
		elements[ 4] = Fixed.mul(elements[ 4], x);
		elements[ 5] = Fixed.mul(elements[ 5], y);
		elements[ 6] = Fixed.mul(elements[ 6], z);
		elements[ 8] = Fixed.mul(elements[ 8], x);
		elements[ 9] = Fixed.mul(elements[ 9], y);
		elements[10] = Fixed.mul(elements[10], z);
		elements[12] = Fixed.mul(elements[12], x);
		elements[13] = Fixed.mul(elements[13], y);
		elements[14] = Fixed.mul(elements[14], z);
	}
	
	/**
	 * Builds a quaternion from half the angle, sin(a/2) times the axis with w = cos(a/2). A zero
	 * angle returns early and leaves the matrix unchanged.
	 */
	public void rotate(int degrees, int axisX, int axisY, int axisZ) {
		if (degrees == 0)
			return;
		int angle = Fixed.toRadians(degrees);
		int sin = Fixed.sin(angle >> 1);
		int cos = Fixed.cos(angle >> 1);
		int qx = Fixed.mul(sin, axisX);
		int qy = Fixed.mul(sin, axisY);
		int qz = Fixed.mul(sin, axisZ);
		int qw = cos;
		rotateQuat(qx, qy, qz, qw);
	}
	
	public void rotateQuat(int qx, int qy, int qz, int qw) {
		scratchVec[0] = qx;
		scratchVec[1] = qy;
		scratchVec[2] = qz;
		scratchVec[3] = qw;
		scratch.reset();
		// The quaternion is scaled to unit length before the rotation entries are formed.
		int invLength = Fixed.div(65536, Fixed.sqrt(Fixed.lengthSquared(scratchVec)));
		scratchVec[0] = Fixed.mul(qx, invLength);
		scratchVec[1] = Fixed.mul(qy, invLength);
		scratchVec[2] = Fixed.mul(qz, invLength);
		scratchVec[3] = Fixed.mul(qw, invLength);
		int xx = Fixed.twiceProduct(scratchVec[0], scratchVec[0]);
		int xy = Fixed.twiceProduct(scratchVec[0], scratchVec[1]);
		int xz = Fixed.twiceProduct(scratchVec[0], scratchVec[2]);
		int xw = Fixed.twiceProduct(scratchVec[0], scratchVec[3]);
		int yy = Fixed.twiceProduct(scratchVec[1], scratchVec[1]);
		int yz = Fixed.twiceProduct(scratchVec[1], scratchVec[2]);
		int yw = Fixed.twiceProduct(scratchVec[1], scratchVec[3]);
		int zz = Fixed.twiceProduct(scratchVec[2], scratchVec[2]);
		int zw = Fixed.twiceProduct(scratchVec[2], scratchVec[3]);
		// Because reset cleared scratch beforehand, only its upper 3x3 block is written, which
		// leaves its translation zero and its bottom row (0, 0, 0, 1).
		scratch.elements[0] = 65536 - (yy + zz);
		scratch.elements[1] = xy - zw;
		scratch.elements[2] = xz + yw;
		scratch.elements[4] = xy + zw;
		scratch.elements[5] = 65536 - (xx + zz);
		scratch.elements[6] = yz - xw;
		scratch.elements[8] = xz - yw;
		scratch.elements[9] = yz + xw;
		scratch.elements[10] = 65536 - (xx + yy);
		multiply(scratch);	
	}

	/**
	 * Products are formed in long because two 16.16 values near 1.0 multiply to about 2^32, which
	 * is beyond int. The sum is shifted back by 16.
	 */
	private final static void transformVec(final int[] m, final int[] v) {
		final long t0 = v[0];
		final long t1 = v[1];
		final long t2 = v[2];
		final long t3 = v[3];
		v[0] = (int)((m[ 0] * t0 + m[ 1] * t1 + m[ 2] * t2 + m[ 3] * t3) >> 16);
		v[1] = (int)((m[ 4] * t0 + m[ 5] * t1 + m[ 6] * t2 + m[ 7] * t3) >> 16);
		v[2] = (int)((m[ 8] * t0 + m[ 9] * t1 + m[10] * t2 + m[11] * t3) >> 16);
		v[3] = (int)((m[12] * t0 + m[13] * t1 + m[14] * t2 + m[15] * t3) >> 16);
	}

	private final static void transformDir(final int[] m, final int[] v) {
		final long t0 = v[0];
		final long t1 = v[1];
		final long t2 = v[2];
		// A w of 0 drops the translation column, so directions are only rotated and scaled.
		final long t3 = 0;
		v[0] = (int)((m[ 0] * t0 + m[ 1] * t1 + m[ 2] * t2 + m[ 3] * t3) >> 16);
		v[1] = (int)((m[ 4] * t0 + m[ 5] * t1 + m[ 6] * t2 + m[ 7] * t3) >> 16);
		v[2] = (int)((m[ 8] * t0 + m[ 9] * t1 + m[10] * t2 + m[11] * t3) >> 16);
		v[3] = (int)((m[12] * t0 + m[13] * t1 + m[14] * t2 + m[15] * t3) >> 16);
	}

	private final static void transformPoint(final int[] m, final int[] v) {
		final long t0 = v[0];
		final long t1 = v[1];
		final long t2 = v[2];
		final long t3 = 65536;
		v[0] = (int)((m[ 0] * t0 + m[ 1] * t1 + m[ 2] * t2 + m[ 3] * t3) >> 16);
		v[1] = (int)((m[ 4] * t0 + m[ 5] * t1 + m[ 6] * t2 + m[ 7] * t3) >> 16);
		v[2] = (int)((m[ 8] * t0 + m[ 9] * t1 + m[10] * t2 + m[11] * t3) >> 16);
		v[3] = (int)((m[12] * t0 + m[13] * t1 + m[14] * t2 + m[15] * t3) >> 16);
	}
	
	public void transform(final int[] vec) {
		final int[] m = elements;
		// Chooses by w: 0 means a direction, 65536 (1.0) means a point, and any other value takes
		// the general product.
		final long w = vec[3];
		if (w == 0) // direction
			transformDir(m, vec);
		else if (w == 65536) // point
			transformPoint(m, vec);
		else transformVec(m, vec);
	}
	
	/**
	 * Computes this = this * mat in place. It reads only mat's first three rows and leaves this
	 * matrix's bottom row (elements 12..15) unchanged.
	 */
	public void multiply(final Matrix4 mat) {
		final int[] m = mat.elements;
		final long rm0 = m[ 0], rm1 = m[ 1], rm2 = m[ 2], rm3 = m[ 3];
		final long rm4 = m[ 4], rm5 = m[ 5], rm6 = m[ 6], rm7 = m[ 7];
		final long rm8 = m[ 8], rm9 = m[ 9], rm10= m[10], rm11= m[11];
		int[] v = elements;
		final long oneInt = 65536;
		// Each row's old values are copied into locals before the row is overwritten, so the row
		// can be rewritten in place.
		final long v0 = v[0], v1 = v[1], v2 = v[2], v3 = v[3];
		v[0] = (int)((v0 * rm0 + v1 * rm4 + v2 * rm8) >> 16);
		v[1] = (int)((v0 * rm1 + v1 * rm5 + v2 * rm9) >> 16);
		v[2] = (int)((v0 * rm2 + v1 * rm6 + v2 * rm10) >> 16);
		// The v3 * oneInt term shifts back to v3, which keeps this row's translation and adds
		// mat's translation as transformed by the row.
		v[3] = (int)((v0 * rm3 + v1 * rm7 + v2 * rm11 + v3 * oneInt) >> 16);
		final long v4 = v[4], v5 = v[5], v6 = v[6], v7 = v[7];
		v[4] = (int)((v4 * rm0 + v5 * rm4 + v6 * rm8) >> 16);
		v[5] = (int)((v4 * rm1 + v5 * rm5 + v6 * rm9) >> 16);
		v[6] = (int)((v4 * rm2 + v5 * rm6 + v6 * rm10) >> 16);
		v[7] = (int)((v4 * rm3 + v5 * rm7 + v6 * rm11 + v7 * oneInt) >> 16);
		final long v8 = v[8], v9 = v[9], v10 = v[10], v11 = v[11];
		v[8] = (int)((v8 * rm0 + v9 * rm4 + v10 * rm8) >> 16);
		v[9] = (int)((v8 * rm1 + v9 * rm5 + v10 * rm9) >> 16);
		v[10] = (int)((v8 * rm2 + v9 * rm6 + v10 * rm10) >> 16);
		v[11] = (int)((v8 * rm3 + v9 * rm7 + v10 * rm11 + v11 * oneInt) >> 16);
	}
	
}
