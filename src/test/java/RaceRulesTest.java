/*
 * Checks three groups of rules with no race running: a LaneSystem built on a square of four points
 * that tracks slots along it, the 16.16 fixed-point functions in Fixed against known values, and
 * AnimManager reading the shipped index, palette and animation files. The emulator is started once
 * for the whole class and stopped after its last test. Each lane test builds its own LaneSystem
 * through square, so slots and positions never carry over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the race rests on: lane trackers, fixed-point functions and the animation loaders
 * reading the shipped files. The emulator runs only for GameCanvas, whose fonts LaneSystem's
 * assertion call needs. Car's clamp at an open track's ends needs a running World and is left to
 * the World tests.
 */
public class RaceRulesTest {
	/**
	 * One whole unit in 16.16 fixed point, as the multiplication 1.5 times 2 giving 3 * U shows.
	 */
	private static final int U = 65536;
	/**
	 * One degree in fixed-point radians: 65536 * pi / 180 is about 1143.8, rounded up to 1144.
	 */
	private static final int DEGREE = 1144;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stop();
	}

	/** A 10 x 10 square of road: 40 units round when closed, 30 from end to end when open. */
	private static LaneSystem square(final boolean closed) {
		final LaneSystem lanes = new LaneSystem();
		// The last three values of each point are read back as segment data: point 3 gives segment
		// 3 a curve of 3, and point 2 gives segment 2 a curve of -2 and flags of 2.
		lanes.addPoint(0, 0, 0, 0, 0, 0);
		lanes.addPoint(10 * U, 0, 0, 1, 0, 1);
		lanes.addPoint(10 * U, 0, 10 * U, -2, 2, 2);
		lanes.addPoint(0, 0, 10 * U, 3, 0, 3);
		// Closed adds the 10-unit edge from the last point back to the origin, so the length is 40
		// units rather than 30.
		lanes.computeTangents(closed);
		return lanes;
	}

	@Test
	public void aClosedLaneWrapsTheTrackedPositionAcrossTheStart() {
		final LaneSystem lanes = square(true);
		final int total = lanes.getTotalLength();
		// A hundredth of a unit is allowed because the length is worked out in fixed point.
		assertEquals(40 * U, total, U / 100);
		final int car = lanes.allocSlot();
		// At 39 units the slot lies on the fourth edge, which runs from 30 to 40, so it is in
		// segment 3.
		lanes.setLanePosition(car, total - U);
		assertEquals(total - U, lanes.getLanePosition(car));
		assertEquals(3, lanes.getSegment(car));
		assertEquals(3, lanes.getCurve(lanes.getSegment(car)));
		// 39 + 2 = 41 wraps past 40 to 1 unit, which is back in segment 0.
		lanes.moveSlot(car, 2 * U);
		assertEquals(U, lanes.getLanePosition(car));
		assertEquals(0, lanes.getSegment(car));
		// 1 - 3 = -2 wraps backwards to 38 units.
		lanes.moveSlot(car, -3 * U);
		assertEquals(total - 2 * U, lanes.getLanePosition(car));
		assertEquals(3, lanes.getSegment(car));
		lanes.setLanePosition(car, 25 * U);
		assertEquals(2, lanes.getSegment(car));
		assertEquals(-2, lanes.getCurve(2));
		assertEquals(2, lanes.getLaneFlags(2));
	}

	@Test
	public void anOpenLaneKeepsBothEndsForTheClamp() {
		final LaneSystem lanes = square(false);
		final int total = lanes.getTotalLength();
		assertEquals(30 * U, total, U / 100);
		final int car = lanes.allocSlot();
		// An open lane keeps a position equal to the full length instead of wrapping it to 0, and
		// it stays in the last segment, 2.
		lanes.setLanePosition(car, total);
		assertEquals(total, lanes.getLanePosition(car));
		assertEquals(2, lanes.getSegment(car));
		// Moving back by the full length lands exactly on 0 and does not wrap to the far end.
		lanes.moveSlot(car, -total);
		assertEquals(0, lanes.getLanePosition(car));
		assertEquals(0, lanes.getSegment(car));
	}

	@Test
	public void theGapBetweenTwoTrackersIsSignedAndTakesTheShorterWay() {
		final LaneSystem lanes = square(true);
		final int total = lanes.getTotalLength();
		final int a = lanes.allocSlot();
		final int b = lanes.allocSlot();
		lanes.setLanePosition(a, 5 * U);
		lanes.setLanePosition(b, 15 * U);
		assertEquals(10 * U, lanes.laneDistance(a, b));
		assertEquals(-10 * U, lanes.laneDistance(b, a));
		// At 39 and 1 unit, going forward across the start takes 2 units, against 38 the other
		// way, so the shorter gap is the one returned.
		lanes.setLanePosition(a, total - U);
		lanes.setLanePosition(b, U);
		assertEquals(2 * U, lanes.laneDistance(a, b));
		assertEquals(-2 * U, lanes.laneDistance(b, a));
	}

	@Test
	public void fixedPointFunctionsAtKnownValues() {
		assertEquals(3 * U, Fixed.mul(3 * U / 2, 2 * U));
		assertEquals(-3 * U, Fixed.mul(-3 * U / 2, 2 * U));
		assertEquals(U / 4, Fixed.mul(U / 2, U / 2));
		assertEquals(U / 2, Fixed.div(U, 2 * U));
		assertEquals(-3 * U / 2, Fixed.div(-3 * U, 2 * U));
		// One third is 21845.33 in raw units, and the result is truncated.
		assertEquals(21845, Fixed.div(U, 3 * U));
		// A raw 4 stands for 4/65536, whose root is 2/256, and that is 512 in raw units.
		assertEquals(512, Fixed.sqrt(4));
		assertEquals(U, Fixed.sqrt(U));
		// The tolerance widens as the root grows; 92682 is about sqrt(2) * 65536.
		assertEquals(92682, Fixed.sqrt(2 * U), 8);
		assertEquals(2 * U, Fixed.sqrt(4 * U), 32);
		assertEquals(10 * U, Fixed.sqrt(100 * U), 64);
		assertEquals(100 * U, Fixed.sqrt(10000 * U), 1024);
		assertEquals(0, Fixed.sqrt(-U));
		// Half of pi in 16.16: about 1.5708 * 65536.
		final int halfPi = 102944;
		assertEquals(0, Fixed.sin(0), 2);
		assertEquals(U, Fixed.sin(halfPi), 2);
		assertEquals(0, Fixed.sin(2 * halfPi), 2);
		assertEquals(-U, Fixed.sin(-halfPi), 2);
		assertEquals(U / 2, Fixed.sin(30 * DEGREE), 64);
		assertEquals(U, Fixed.cos(0));
		// 7 * pi/2 less two full turns is -pi/2; the result is folded into a single turn.
		assertEquals(-halfPi, Fixed.wrapAngle(7 * halfPi), 2);
		assertEquals(halfPi, Fixed.wrapAngle(-7 * halfPi), 2);
		final int tolerance = 3 * DEGREE / 2;
		// The first argument is the y part: (U, -U) gives 135 degrees and (0, -U) gives pi, not
		// -pi.
		assertEquals(45 * DEGREE, Fixed.atan2(U, U), tolerance);
		assertEquals(135 * DEGREE, Fixed.atan2(U, -U), tolerance);
		assertEquals(-135 * DEGREE, Fixed.atan2(-U, -U), tolerance);
		assertEquals(-45 * DEGREE, Fixed.atan2(-U, U), tolerance);
		// 113512 is about sqrt(3) * 65536, whose arctangent is 60 degrees.
		assertEquals(60 * DEGREE, Fixed.atan2(113512, U), tolerance);
		assertEquals(halfPi, Fixed.atan2(U, 0), tolerance);
		assertEquals(2 * halfPi, Fixed.atan2(0, -U), tolerance);
	}

	@Test
	public void theAnimationLoadersReadTheShippedFiles() {
		final ResourceLoader loader = new ResourceLoader();
		assertTrue(AnimManager.loadIndex(loader));
		assertTrue(AnimManager.loadPalette(loader));
		assertTrue(AnimManager.init(loader));
		final int[] point = new int[2];
		assertTrue(AnimManager.findAnchor(point, 308, 0, 1));
		assertArrayEquals(new int[] {-60, -4}, point);
		assertTrue(AnimManager.findAnchor(point, 308, 0, 2));
		assertArrayEquals(new int[] {60, 4}, point);
		// An anchor the frame lacks returns false and leaves the point at zero.
		assertFalse(AnimManager.findAnchor(point, 308, 0, 3));
		assertArrayEquals(new int[] {0, 0}, point);
		assertEquals(140, AnimManager.getFrameWidth(308, 0));
		assertEquals(8, AnimManager.getFrameWidth(309, 0));
		assertTrue(AnimManager.findAnchor(point, 314, 2, 5));
		assertArrayEquals(new int[] {104, 136}, point);
		assertEquals(8, AnimManager.getFrameCount(314));
		final int[] rgb = new int[3];
		// Only the three-component setColor is overridden, which captures the red, green and blue
		// that palette entry 2 sets.
		AnimManager.setColorFromPalette(new Graphics() {
			public void setColor(final int red, final int green, final int blue) {
				rgb[0] = red;
				rgb[1] = green;
				rgb[2] = blue;
			}
		}, 2);
		assertArrayEquals(new int[] {224, 32, 32}, rgb);
	}
}
