/*
 * Checks GameCanvas text handling: reading texts back by id, formatting numbers, money and times
 * into a TextBuffer, and wrapping and paging the help text through the live menus. Each formatting
 * call leaves only its own result in the buffer, so one buffer is reused and then handed back with
 * releaseTextBuffer. The help test reads GameCanvas's static line table and its paging fields to
 * check what is shown on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class TextTest {
	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void aTextIdReadsBackAsItsString() throws Exception {
		Emulator.start(true);
		final GameCanvas game = Emulator.canvas;
		assertEquals("Tutorial", game.getText(2).toString());
		assertEquals("Page", game.getText(82).toString());
		assertEquals("/", game.getText(83).toString());
		// Text 31 is the help text, whose lines are split by '|'.
		assertTrue(game.getText(31).toString().startsWith("MENUS|"));
		// The title check reads one unit past the end of a text, also of the last one.
		assertFalse(game.hasSpace(308));
	}

	@Test
	public void numbersMoneyAndTimesAreFormatted() throws Exception {
		Emulator.start(true);
		final GameCanvas game = Emulator.canvas;
		final TextBuffer out = GameCanvas.newTextBuffer();
		// True adds comma separators every three digits; false leaves the digits plain.
		game.appendInt(1234567, true, out);
		assertEquals("1,234,567", out.toString());
		game.appendInt(-1000, true, out);
		assertEquals("-1,000", out.toString());
		game.appendInt(1000500, false, out);
		assertEquals("1000500", out.toString());
		game.appendInt(0, true, out);
		assertEquals("0", out.toString());
		game.formatMoney(25000, out);
		assertEquals("$ 25,000", out.toString());
		game.formatMoney(-750, out);
		assertEquals("-$ 750", out.toString());
		// 3723456 ms is 1 h 2 min 3.456 s, and two decimals truncate it to .45; the hours field
		// appears only when nonzero, as 61050 giving 01:01.05 shows.
		game.formatTime(3723456, 2, out);
		assertEquals("01:02:03.45", out.toString());
		game.formatTime(61050, 2, out);
		assertEquals("01:01.05", out.toString());
		game.formatTime(90000, 0, out);
		assertEquals("01:30", out.toString());
		game.formatTime(-1500, 1, out);
		assertEquals("-00:01.5", out.toString());
		GameCanvas.releaseTextBuffer(out);
	}

	@Test
	public void theHelpTextIsWrappedAndPaged() throws Exception {
		Emulator.startToMenus(true);
		final GameCanvas game = Emulator.canvas;
		final Screen menus = Emulator.screen();
		Emulator.waitFor("the tutorial offer", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.intField(menus, "screenState") == 5 && Emulator.intField(menus, "overlayState") == 1;
			}
		}, 15000);
		// Key code -8 leaves the offer for the main menu, menu 6.
		Emulator.press(-8);
		Emulator.waitMenu(6);
		final short[] commands = (short[]) Emulator.field(menus, RaceScreen.class, "mainCommands");
		// Steps down at most eight times until command 25 is selected, then opens it, which brings
		// up menu 10 with the help dialog.
		for (int i = 0; i < 8 && GameCanvas.getSelectedId(commands) != 25; i++) {
			Emulator.action(Canvas.DOWN);
		}
		Emulator.action(Canvas.FIRE);
		Emulator.waitMenu(10);

		// Element 0 holds the line count, and elements i and i + 1 are the start offsets of line i
		// in the text copy.
		final short[] lines = (short[]) Emulator.field(null, GameCanvas.class, "textLines");
		final String text = Emulator.field(null, GameCanvas.class, "textCopy").toString();
		final Font font = (Font) Emulator.field(null, GameCanvas.class, "font");
		final int width = Emulator.intField(game, "dialogTextWidth");
		assertEquals(game.getText(31).toString(), text);
		final StringBuffer joined = new StringBuffer();
		for (int i = 1; i <= lines[0]; i++) {
			final String line = text.substring(lines[i], lines[i + 1]);
			joined.append(line);
			// A trailing '|' belongs to its line; the rest must fit the dialog width and hold no
			// other bar.
			final String shown = line.endsWith("|") ? line.substring(0, line.length() - 1) : line;
			assertTrue(line, font.stringWidth(shown) <= width && shown.indexOf('|') < 0);
		}
		assertEquals(text, joined.toString());
		// More lines than bar-separated pieces means some lines were wrapped by width.
		assertTrue(lines[0] > text.split("\\|").length);

		final int perPage = Emulator.intField(game, "dialogLinesPerPage");
		final int pages = Emulator.intField(game, "dialogPageCount");
		// Pages are the line count divided by lines per page, rounded up: 23 lines at 10 per page
		// make 3 pages.
		assertEquals((lines[0] + perPage - 1) / perPage, pages);
		assertTrue(pages > 1);
		// LEFT on the first page and RIGHT on the last page both stay put.
		Emulator.action(Canvas.LEFT);
		assertPage(game, 0);
		for (int i = 1; i < pages; i++) {
			Emulator.action(Canvas.RIGHT);
			assertPage(game, i);
		}
		Emulator.action(Canvas.RIGHT);
		assertPage(game, pages - 1);
		assertEquals(Integer.toString(pages), Emulator.field(game, GameCanvas.class, "pageCountText").toString());
		// The '4' key steps back one page.
		Emulator.press('4');
		assertPage(game, pages - 2);
		Emulator.press(-8);
		Emulator.waitMenu(6);
	}

	private static void assertPage(final GameCanvas game, final int page) {
		assertEquals(page, Emulator.intField(game, "dialogPage"));
		// The shown page number counts from 1.
		assertEquals(Integer.toString(page + 1), Emulator.field(game, GameCanvas.class, "pageText").toString());
	}
}
