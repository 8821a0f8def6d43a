/*
 * Drives the boxing MIDlet end to end through Phone, which launches it in a headless
 * MicroEmulator, presses keys and soft-key commands, and reads the canvas's private fields by
 * reflection. Before each test the file record store is deleted, so saved boxers and class records
 * come only from the creation form or from Resource calls the test makes itself. The static
 * helpers build the shared paths: create goes through the creation form, start saves a boxer to
 * slot 0 and then presses Empezar, and intoTheRing and knockOut take a boxer into a match and
 * through it. Assertions check the canvas's screen field, the boxer read back from slot 0, and
 * whether this MIDlet is still the current one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.Test;

/* The jobs of the game, played on the phone through BoxingApp and BoxingCanvas */
public class GameTest {

	/**
	 * Removes the .microemulator directory under user.home, where the file record store lives, so
	 * no boxer or record carries over from an earlier test.
	 */
	@Before
	public void freshStore() {
		Phone.wipe();
	}

	/* title, Empezar, the creation form filled in and accepted */
	static Phone create(String name, int weight) {
		Phone p = new Phone();
		p.soft("Empezar");
		// The test relies on this form order: item 0 is the name text field and item 1 is the
		// weight choice group, so weight is a choice index.
		Form form = (Form) p.waitCurrent(Form.class);
		((TextField) form.get(0)).setString(name);
		((ChoiceGroup) form.get(1)).setSelectedIndex(weight, true);
		p.soft("Ok");
		// After Ok the game is on the making screen. The caller still has to press Ok once more to
		// reach the main menu, as createsABoxerAndSavesIt does.
		assertTrue(p.waitScreen(BoxingCanvas.SCREEN_MAKING));
		// The screen field can change before the display switches back from the form, so this also
		// waits for the Canvas to be the current displayable.
		p.waitCurrent(Canvas.class);
		return p;
	}

	/* the game started on a boxer already saved */
	static Phone start(Boxer saved) throws Exception {
		Phone p = new Phone();
		// The boxer is written after the MIDlet is already running but before Empezar is pressed,
		// so the test expects the game to read slot 0 when Empezar is pressed.
		new Resource().setBoxer(saved, 0);
		p.soft("Empezar");
		assertTrue(p.waitScreen(BoxingCanvas.SCREEN_MAIN));
		return p;
	}

	/**
	 * Only the win and lose counts vary between calls. Every other createBoxer argument is the
	 * same each time.
	 */
	static Boxer boxer(int win, int lose) {
		Boxer b = new Boxer();
		b.createBoxer("Rocky", (short)0, (short)0, new short[3], new short[] {0, 1, 2},
			(short)win, (short)lose, (short)0, (short)0, (short)0, (short)1);
		return b;
	}

	static Boxer saved() throws Exception {
		// A fresh Resource reads slot 0 back from the record store, so the result shows what the
		// game actually wrote, not its in-memory boxer.
		return new Resource().getBoxer(0);
	}

	/* 1.Combate from the main menu, then Empezar on the opponent's sheet */
	static void intoTheRing(Phone p) {
		p.key(Canvas.KEY_NUM1);
		p.soft("Empezar");
		// This is read at once rather than polled, because soft already pauses 300 ms after
		// sending the command.
		assertEquals(BoxingCanvas.SCREEN_MATCH, p.screen());
	}

	/* the match clock moves on */
	static boolean clockRuns(Phone p) {
		Object match = Phone.get(p.canvas, "match");
		int time = (Integer) Phone.get(match, "time");
		// This polls about every 100 ms for up to 100 tries, roughly 10 seconds, and returns as
		// soon as the match time differs from its first reading.
		for (int i = 0; i < 100 && (Integer) Phone.get(match, "time") == time; i++) Phone.pause(100);
		return (Integer) Phone.get(match, "time") != time;
	}

	/* into the ring against the opponent shown, which is then knocked out */
	static void knockOut(Phone p, int end) {
		assertTrue(p.waitScreen(BoxingCanvas.SCREEN_DISPENE));
		p.soft("Empezar");
		assertEquals(BoxingCanvas.SCREEN_MATCH, p.screen());
		Object opponent = Phone.get(p.canvas, "boxer2");
		// The opponent is left at 1 hp and a downTotal of 4 before any punch is keyed.
		Phone.set(opponent, "hp", (short)1);
		Phone.set(opponent, "downTotal", (short)4);
		int[] punches = {Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM5, Canvas.KEY_NUM4};
		Object match = Phone.get(p.canvas, "match");
		// Four number keys are cycled, one every 200 ms, for at most 200 presses (about 40
		// seconds), stopping when the match's matchEnd field turns true. The method then waits for
		// the screen the caller names.
		for (int i = 0; i < 200 && !(Boolean) Phone.get(match, "matchEnd"); i++) {
			p.key(punches[i % 4]);
			Phone.pause(200);
		}
		assertTrue(p.waitScreen(end));
	}

	@Test
	public void createsABoxerAndSavesIt() throws Exception {
		Phone p = create("Rocky", 1);
		p.paint();
		p.soft("Ok");
		// The second Ok leaves the making screen. By then the form's name, weight index 1 and zero
		// bouts are expected to be saved in slot 0.
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
		Boxer b = saved();
		assertEquals("Rocky", b.name);
		assertEquals(1, b.weight);
		assertEquals(0, b.win + b.lose + b.draw);
	}

	@Test
	public void backFromTheFormGoesToTheTitle() {
		Phone p = new Phone();
		p.soft("Empezar");
		p.waitCurrent(Form.class);
		p.soft("Preced.");
		assertTrue(p.waitScreen(BoxingCanvas.SCREEN_TITLE));
	}

	@Test
	public void savedBoxerIsThereAtTheNextStart() throws Exception {
		// The first launch is not closed. The second Phone starts another MIDlet on the same file
		// store and shows the saved name in its boxer1 field.
		create("Rocky", 2).soft("Ok");
		Phone p = new Phone();
		p.soft("Empezar");
		assertTrue(p.waitScreen(BoxingCanvas.SCREEN_MAIN));
		assertEquals("Rocky", Phone.get(Phone.get(p.canvas, "boxer1"), "name"));
	}

	@Test
	public void mainMenuByArrowsAndKeys() throws Exception {
		Phone p = start(boxer(3, 1));
		p.paint();
		// getKeyCode maps the DOWN and FIRE game actions to device key codes. Two steps down and
		// FIRE select the third menu entry, which the test expects to be the sheet screen.
		p.key(p.canvas.getKeyCode(Canvas.DOWN));
		p.key(p.canvas.getKeyCode(Canvas.DOWN));
		p.key(p.canvas.getKeyCode(Canvas.FIRE));
		assertEquals(BoxingCanvas.SCREEN_DISPME, p.screen());
		p.soft("Preced.");
		// Number key 4 opens the arena list directly, without moving the menu cursor.
		p.key(Canvas.KEY_NUM4);
		assertEquals(BoxingCanvas.SCREEN_ARENALIST, p.screen());
	}

	@Test
	public void retiredBoxerMenuOffersANewBoxerTheSheetAndTheHallOfFame() throws Exception {
		Boxer retired = boxer(12, 4);
		retired.retired = true;
		Phone p = start(retired);
		p.paint();
		p.key(Canvas.KEY_NUM3);
		assertEquals(BoxingCanvas.SCREEN_DISPME, p.screen());
		p.soft("Preced.");
		p.key(Canvas.KEY_NUM4);
		assertEquals(BoxingCanvas.SCREEN_ARENALIST, p.screen());
		p.soft("Preced.");
		// For a retired boxer, key 2 is expected to leave the main screen unchanged, and key 1 is
		// expected to open the creation form.
		p.key(Canvas.KEY_NUM2);
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
		p.key(Canvas.KEY_NUM1);
		p.waitCurrent(Form.class);
	}

	@Test
	public void aWonMatchGrowsTheBoxerAndIsSaved() throws Exception {
		Phone p = start(boxer(0, 0));
		p.key(Canvas.KEY_NUM1);
		// The eneNum field is expected to match the face of the opponent loaded by key 1.
		assertEquals(((Short) Phone.get(Phone.get(p.canvas, "boxer2"), "face")).intValue(), Phone.get(p.canvas, "eneNum"));
		knockOut(p, BoxingCanvas.SCREEN_RESULT);
		p.soft("Sig.");
		Boxer b = saved();
		assertEquals(1, b.win);
		assertEquals(1, b.ko);
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
	}

	@Test
	public void practiceIsLockedForANewBoxerAndChangesNoRecord() throws Exception {
		Phone p = create("Rocky", 0);
		p.soft("Ok");
		// A boxer with no bouts stays on the main screen after key 2. The first MIDlet is then
		// closed before the second launch.
		p.key(Canvas.KEY_NUM2);
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
		p.close();
		p = start(boxer(2, 1));
		p.key(Canvas.KEY_NUM2);
		// With a 2-1 boxer, key 2 leads to an opponent. After the knockout the game goes straight
		// back to the main screen, and the saved 2-1 record is expected to stay the same.
		knockOut(p, BoxingCanvas.SCREEN_MAIN);
		Boxer b = saved();
		assertEquals(2, b.win);
		assertEquals(1, b.lose);
	}

	@Test
	public void sheetAndHallOfFame() throws Exception {
		Phone p = new Phone();
		Boxer champion = boxer(14, 2);
		champion.name = "Campeon";
		new Resource().setArena(champion, 1);
		new Resource().setBoxer(boxer(1, 0), 0);
		p.soft("Empezar");
		p.waitScreen(BoxingCanvas.SCREEN_MAIN);
		p.key(Canvas.KEY_NUM3);
		assertEquals(BoxingCanvas.SCREEN_DISPME, p.screen());
		p.paint();
		p.soft("Preced.");
		p.key(Canvas.KEY_NUM4);
		p.paint();
		// A class record is saved only in slot 1, so keys 1 to 3 show an empty name for classes 0
		// and 2 and "Campeon" for class 1.
		String[] names = {"", "Campeon", ""};
		for (int weight = 0; weight < 3; weight++) {
			p.key(Canvas.KEY_NUM1 + weight);
			assertEquals(BoxingCanvas.SCREEN_ARENAINFO, p.screen());
			assertEquals(names[weight], Phone.get(Phone.get(p.canvas, "arena"), "name"));
			p.paint();
			p.soft("Preced.");
		}
		assertEquals(BoxingCanvas.SCREEN_ARENALIST, p.screen());
	}

	@Test
	public void pauseHelpSoundAndQuittingAMatchCountsALoss() throws Exception {
		Phone p = start(boxer(2, 0));
		intoTheRing(p);
		p.soft("Pausa");
		assertEquals(BoxingCanvas.SCREEN_PAUSE, p.screen());
		int[] pages = {BoxingCanvas.SCREEN_HELP1, BoxingCanvas.SCREEN_HELP2, BoxingCanvas.SCREEN_HELP3,
			BoxingCanvas.SCREEN_HELP4, BoxingCanvas.SCREEN_HELP5, BoxingCanvas.SCREEN_HELP6, BoxingCanvas.SCREEN_HELP7};
		for (int i = 0; i < pages.length; i++) {
			// In pause, keys 1 to 7 open help pages 1 to 7 in that order. Preced. returns to pause
			// before the next key.
			p.key(Canvas.KEY_NUM1 + i);
			assertEquals(pages[i], p.screen());
			p.paint();
			p.soft("Preced.");
		}
		p.soft("Seguir");
		assertEquals(BoxingCanvas.SCREEN_MATCH, p.screen());
		p.soft("Sonido");
		// Sonido on the match screen is expected to leave the play_sound field false.
		assertEquals(false, Phone.get(p.canvas, "play_sound"));
		p.soft("Pausa");
		p.soft("Quitar");
		assertEquals(BoxingCanvas.SCREEN_EXIT2, p.screen());
		p.soft("Quitar");
		assertFalse(p.running());
		// Quitar in pause and again on the confirmation screen ends the MIDlet, and the bout left
		// unfinished is saved as one loss.
		assertEquals(1, saved().lose);
	}

	@Test
	public void quittingFromTheMenusEndsTheGame() throws Exception {
		Phone p = start(boxer(0, 0));
		p.soft("Quitar");
		assertEquals(BoxingCanvas.SCREEN_EXIT1, p.screen());
		p.soft("Preced.");
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
		p.soft("Quitar");
		p.soft("Quitar");
		assertFalse(p.running());
		// Quitting from the main menu ends the game without adding a loss, unlike quitting during
		// a match.
		assertEquals(0, saved().lose);
	}

	@Test
	public void resourceSavesAndLoadsBoxersAndRecords() throws Exception {
		new Phone();
		Boxer b = boxer(12, 3);
		b.ko = 7;
		b.koTime = 1500;
		b.retired = true;
		b.lastMatch = "20261210";
		b.control[2][3] = 99;
		new Resource().setBoxer(b, 0);
		new Resource().setArena(b, 2);
		Boxer c = new Resource().getBoxer(0);
		// deleteRecordStore throws if the store is still open, so this line also checks that
		// getBoxer closed it. The next setArena then writes into a new, empty store.
		RecordStore.deleteRecordStore("boxing");     // the load closed the store
		new Resource().setArena(b, 2);
		assertEquals(b.name, c.name);
		assertEquals(b.hpMax, c.hpMax);
		assertEquals(12, c.win);
		assertEquals(1500, c.koTime);
		assertTrue(c.retired);
		assertEquals("20261210", c.lastMatch);
		assertEquals(99, c.control[2][3]);
		assertArrayEquals(b.combination[5], c.combination[5]);
		// This reads the class record from the store recreated above, so it also shows that
		// setArena works when the store holds nothing else.
		Boxer r = new Resource().getArena(2);
		assertTrue(r.arena);
		assertEquals(7, r.ko);
		assertEquals(1500, r.koTime);
		assertEquals("20261210", r.lastMatch);
		RecordStore.deleteRecordStore("boxing");

		// Constructing a Resource alone is expected to create the store with records 1 and 5
		// already present, since they are deleted next.
		new Resource();
		RecordStore store = RecordStore.openRecordStore("boxing", false);
		store.deleteRecord(1);
		store.deleteRecord(5);
		store.closeRecordStore();
		// With those records removed, both saves are expected to throw InvalidRecordIDException
		// rather than return as if they had been written.
		try {
			new Resource().setBoxer(b, 0);
			fail("a failed save of the boxer passed for done");
		} catch (InvalidRecordIDException e) {
		}
		try {
			new Resource().setArena(b, 2);
			fail("a failed save of the record passed for done");
		} catch (InvalidRecordIDException e) {
		}
	}

	@Test
	public void helpFromTheMainMenu() throws Exception {
		Phone p = start(boxer(1, 0));
		p.soft("Ayuda");
		List list = (List) p.waitCurrent(List.class);
		assertEquals(5, list.size());
		String[] facts = {"Peso pesado", "Campeon del Mundo", "31", "salud", "Sonido"};
		for (int i = 0; i < 5; i++) {
			list.setSelectedIndex(i, true);
			// Selecting a list entry is simulated by sending List.SELECT_COMMAND to the display.
			// Each entry opens a Form titled with the entry's text, and its first item must
			// contain the matching fact.
			p.display().commandAction(List.SELECT_COMMAND, list);
			Form page = (Form) p.waitCurrent(Form.class);
			assertEquals(list.getString(i), page.getTitle());
			String text = ((StringItem) page.get(0)).getText();
			assertTrue(text, text.contains(facts[i]));
			p.soft("Preced.");
			p.waitCurrent(List.class);
		}
		p.soft("Preced.");
		p.waitCurrent(Canvas.class);
		assertTrue(p.running());
		assertEquals(BoxingCanvas.SCREEN_MAIN, p.screen());
		intoTheRing(p);
		// After leaving help, the test checks that a match started afterwards still has a running
		// clock.
		assertTrue(clockRuns(p));
	}

	@Test
	public void theMatchGoesOnWhenThePhoneResumesTheGame() throws Exception {
		Phone p = start(boxer(1, 0));
		intoTheRing(p);
		MIDletAccess phone = MIDletBridge.getMIDletAccess(p.midlet);
		// pauseApp then startApp is the platform's own pause-and-resume path, after which the
		// match clock must still advance.
		phone.pauseApp();
		phone.startApp();
		assertTrue(clockRuns(p));
	}

	@Test
	public void closingTheGameDuringAMatchRecordsOneLoss() throws Exception {
		Phone p = start(boxer(2, 1));
		intoTheRing(p);
		// Closing from the host during a match is expected to add exactly one loss, 1 to 2, and
		// leave the wins unchanged.
		p.close();
		assertFalse(p.running());
		Boxer b = saved();
		assertEquals(2, b.lose);
		assertEquals(2, b.win);
	}

	@Test
	public void aRetireeReplacesItsClassRecordOnlyWhenItBeatsIt() throws Exception {
		String[] kept = {"Campeon", "Rocky"};
		int[] wins = {3, 9};
		for (int i = 0; i < 2; i++) {
			// The store is wiped on each pass so the class record and boxer come only from this
			// pass.
			Phone.wipe();
			Phone p = new Phone();
			Boxer champion = boxer(5, 2);
			champion.name = "Campeon";
			new Resource().setArena(champion, 0);
			// Wins plus losses is always 30, so the loss from quitting makes 31 bouts and retires
			// the boxer. With 3 wins the 5-win class record is kept; with 9 wins "Rocky" replaces
			// it.
			new Resource().setBoxer(boxer(wins[i], 30 - wins[i]), 0);
			p.soft("Empezar");
			assertTrue(p.waitScreen(BoxingCanvas.SCREEN_MAIN));
			intoTheRing(p);
			p.soft("Pausa");
			p.soft("Quitar");
			p.soft("Quitar");
			assertTrue(saved().retired);
			assertEquals(kept[i], new Resource().getArena(0).name);
		}
	}
}
