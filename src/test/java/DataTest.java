/*
 * Checks the game data that GameCanvas loads against its own rules: the car table and starting
 * money, every race of every row with its track spline, and the upgrade tables. Each test starts
 * the MIDlet fresh through Emulator, which deletes the record stores first, and stops it
 * afterwards, so no saved career changes the values read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataTest {
	private GameCanvas game;

	@Before
	public void start() throws Exception {
		Emulator.start(true);
		game = Emulator.canvas;
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void theCarsFitTheCareerAndTheTraffic() {
		assertEquals(13, game.getCarCount());
		assertEquals(8, game.getPlayableCarCount());
		int dearest = 0;
		// Only the first 8 cars are playable; each needs flag 1, more than one gear with the top
		// gear faster than the first, and a first gear with positive speed and acceleration.
		for (int c = 0; c < 8; c++) {
			assertTrue(game.hasCarFlag(c, 1));
			dearest = Math.max(dearest, game.getCarPrice(c));
			final int gears = game.getGearCount(c);
			assertTrue(gears > 1 && game.getGearSpeed(c, (byte) (gears - 1)) > game.getGearSpeed(c, (byte) 0));
			assertTrue(game.getGearSpeed(c, (byte) 0) > 0 && game.getAcceleration(c, (byte) 0) > 0);
		}
		// The starting money buys car 0 but not the dearest playable car.
		assertTrue(game.getMoney() >= game.getCarPrice(0));
		assertTrue(game.getMoney() < dearest);

		int civilians = 0;
		for (int c = 0; c < 13; c++) {
			civilians += game.hasCarFlag(c, 8) ? 1 : 0;
		}
		assertEquals(4, civilians);
		// Four draws after pickCivilianCars must give four different flag-8 cars: each draw sets
		// bit car in seen, and bitCount counts the distinct ones.
		game.pickCivilianCars();
		int seen = 0;
		for (int i = 0; i < 4; i++) {
			final int car = game.randomAppearance();
			assertTrue(game.hasCarFlag(car, 8));
			seen |= 1 << car;
		}
		assertEquals(4, Integer.bitCount(seen));
	}

	@Test
	public void everyRaceHasItsRulesAndASplineThatFitsIt() {
		assertEquals(5, game.getRowTotal());
		assertEquals(4, game.getRowCount());
		assertEquals(2, game.getRowNameId(4));
		int types = 0;
		// Row 4 lies outside getRowCount, so it needs no quick race, adds no bit to types and its
		// tracks are in district 0.
		for (int s = 0; s < game.getRowTotal(); s++) {
			assertTrue(game.getRaceCount(s) > 0);
			if (s < game.getRowCount()) {
				assertTrue("quick race of row " + s, game.getQuickRaceCol(s) >= 0);
			}
			for (int r = 0; r < game.getRaceCount(s); r++) {
				final String race = "sector " + s + " race " + r;
				game.setupRace(2, s, r);
				final int type = game.getCurrentRaceType();
				final int track = game.getCurrentTrack();
				// 0x7F at the end means race types 0 through 6 all occur in the first four rows.
				types |= s < game.getRowCount() ? 1 << type : 0;
				assertEquals(race, track, game.getTrackId(s, r));
				assertEquals(race, type, game.getTrackRaceType(track));
				game.setTrack(track);
				assertEquals(race, s < game.getRowCount() ? s : 0, game.getTrackDistrict());
				assertTrue(race, game.getReward(s, r) > 0);
				final boolean laps = game.getLapCount(s, r) > 0;
				// Only types 0, 2 and 6 have laps; below 3 and 6 need opponents, 5 a limit and
				// time, 3 and 4 a target, and 4 a time too.
				assertEquals(race, type == 0 || type == 2 || type == 6, laps);
				assertTrue(race, type < 3 || type == 6 ? game.getRaceOpponents() > 0 : type == 5
						? game.getRaceLimit() > 0 && game.getRaceTime() > 0 : game.getRaceTarget() > 0);
				assertTrue(race, type != 4 || game.getRaceTime() > 0);
				assertEquals(race, laps, game.getTrackInfo(track)[0] != 0);
				assertSpline(race, track, laps);
			}
		}
		assertEquals(0x7F, types);
	}

	/** Builds the track's lanes as World does and checks their length against tracks.bin. */
	private void assertSpline(final String race, final int track, final boolean closed) {
		final int[][] points = game.getTrackPoints(track);
		assertTrue(race, points.length >= 2);
		final LaneSystem lanes = new LaneSystem();
		for (int i = 0; i < points.length; i++) {
			// The shift keeps the sign, so 13 splits into 3 and 1, and -5 into -2 and 3.
			assertTrue(race, Math.abs(points[i][3] >> 2) <= 3);
			lanes.addPoint(points[i][0], points[i][1], points[i][2], points[i][3] >> 2, points[i][3] & 3, i);
		}
		lanes.computeTangents(closed);
		final int length = game.getTrackLength(track);
		// A stored length of 5000 allows 4950 to 5050.
		assertEquals(race, length, lanes.getTotalLength(), length / 100);
	}

	@Test
	public void fourUpgradeCategoriesHaveFourDearerLevels() {
		assertEquals(4, game.getUpgradeCategories().length);
		for (int c = 0; c < 4; c++) {
			assertEquals(4, game.getUpgradeNames()[c].length);
			final int[] prices = game.getUpgradePrices()[c];
			assertEquals(4, prices.length);
			int factor = game.getUpgradeFactor(c, 0, 0);
			// Prices rise strictly from above 0, and the factor with second argument 0 rises
			// strictly from level 0 to 4.
			for (int level = 1; level <= 4; level++) {
				assertTrue(prices[level - 1] > (level > 1 ? prices[level - 2] : 0));
				assertTrue(game.getUpgradeFactor(c, 0, level) > factor);
				factor = game.getUpgradeFactor(c, 0, level);
			}
		}
	}
}
