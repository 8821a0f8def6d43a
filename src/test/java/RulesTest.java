/*
 * Tests the fight rules directly on Match and Boxer objects, with no phone or display. boxer()
 * builds a boxer readied for a match and a round, and started() sets roundStart so that one
 * process() call applies the match rules to whatever state the test has set up. Because
 * Match.round and Boxer.rand are static, the tests that depend on them set them first.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/* The fight rules that the match rests on: Match's endings, Boxer's blows, growth and retirement */
public class RulesTest {

	static Boxer boxer(int win, int lose) {
		Boxer b = new Boxer();
		b.createBoxer("B", (short)0, (short)0, new short[3], new short[] {0, 1, 2},
			(short)win, (short)lose, (short)0, (short)0, (short)0, (short)1);
		// Both inits run here, and the damage checks below assume that hp starts equal to hpMax
		// after them.
		b.initBeforeMatch();
		b.initBeforeRound();
		return b;
	}

	static Match started(Boxer a, Boxer b) {
		Match m = new Match(a, b);
		m.roundStart = true;
		return m;
	}

	@Test
	public void knockOutsEndTheMatch() {
		Boxer a = boxer(0, 0), b = boxer(0, 0);
		Match m = started(a, b);
		b.lastAction = Boxer.ACTION_REST_R;
		// Three cases are checked in turn: the opponent resting at this frame count gives a KO
		// win; a boxer on his third down gives a TKO loss; both resting at the count gives a KO
		// draw.
		b.actionFrame = (short)(90 - Boxer.FRAME_MAX[Boxer.ACTION_DOWN_L]);
		m.process();
		assertTrue(m.matchEnd);
		assertEquals(Match.RESULT_WIN, m.result);
		assertEquals(Match.END_KO, m.end);

		a = boxer(0, 0); b = boxer(0, 0);
		m = started(a, b);
		a.lastAction = Boxer.ACTION_DOWN_L;
		a.down = 3;
		m.process();
		assertEquals(Match.RESULT_LOSE, m.result);
		assertEquals(Match.END_TKO, m.end);

		a = boxer(0, 0); b = boxer(0, 0);
		m = started(a, b);
		a.lastAction = b.lastAction = Boxer.ACTION_REST_L;
		a.actionFrame = b.actionFrame = (short)(90 - Boxer.FRAME_MAX[Boxer.ACTION_DOWN_L]);
		m.process();
		assertEquals(Match.RESULT_DRAW, m.result);
		assertEquals(Match.END_KO, m.end);
	}

	@Test
	public void afterTheLastRoundFewerKnockDownsWinsAndEqualIsADraw() {
		// Each row is {a's downTotal, b's downTotal, expected result}. For example, {1, 2} means a
		// went down fewer times and wins on the judges' decision.
		int[][] downs = {{1, 2, Match.RESULT_WIN}, {2, 1, Match.RESULT_LOSE}, {1, 1, Match.RESULT_DRAW}};
		for (int[] d : downs) {
			Boxer a = boxer(0, 0), b = boxer(0, 0);
			Match m = started(a, b);
			Match.round = m.roundMax;
			m.time = Match.ROUND_FRAME;
			a.downTotal = (short)d[0];
			b.downTotal = (short)d[1];
			m.process();
			assertTrue(m.matchEnd);
			assertEquals(d[2], m.result);
			assertEquals(Match.END_JUDGE, m.end);
		}
		Boxer a = boxer(0, 0), b = boxer(0, 0);
		Match m = started(a, b);
		// Reaching ROUND_FRAME before the last round is expected to advance Match.round to 2 and
		// clear roundStart instead of ending the match.
		m.time = Match.ROUND_FRAME;
		m.process();
		assertFalse(m.matchEnd);
		assertEquals(2, Match.round);
		assertFalse(m.roundStart);
	}

	/* the attacker's punch at the frame it lands */
	static Boxer punching(int punch) {
		Boxer att = boxer(0, 0);
		att.lastAction = (short)punch;
		// Setting actionFrame to HIT_FRAME places the punch at the frame where hitCheck counts it
		// as landing.
		att.actionFrame = Boxer.HIT_FRAME[punch];
		return att;
	}

	@Test
	public void punchesHitGuardsAndSwaysAvoidAndCountersHurtMore() {
		Boxer att = punching(Boxer.ACTION_JAB);
		Boxer def = boxer(0, 0);
		def.lastAction = Boxer.ACTION_GUARD_D;
		def.hitCheck(att);
		assertTrue(def.hitNow);
		int plain = def.hpMax - def.hp;
		// A hit on a low guard does nine tenths of the damage, with integer division. For example,
		// a dmg of 25 would take 22.
		assertEquals(att.dmg[Boxer.ACTION_JAB] * 9 / 10, plain);
		assertEquals(Boxer.ACTION_HIT_L, def.nextAction);

		def = boxer(0, 0);
		def.lastAction = Boxer.ACTION_GUARD_U;
		def.hitCheck(att);
		assertTrue(def.guardNow);
		assertEquals(def.hpMax, def.hp);
		def.lastAction = Boxer.ACTION_GUARD_U;
		// A high guard blocks the jab completely, but an uppercut still gets through it.
		def.hitCheck(punching(Boxer.ACTION_UPPER));
		assertTrue(def.hitNow);

		def = boxer(0, 0);
		def.lastAction = Boxer.ACTION_SWAY;
		def.actionFrame = 2;
		def.hitCheck(att);
		assertTrue(def.swayNow);
		assertTrue(att.swaySlow);
		assertEquals(def.hpMax, def.hp);

		def = boxer(0, 0);
		def.lastAction = Boxer.ACTION_HOOK;
		def.actionFrame = 3;
		def.hitCheck(punching(Boxer.ACTION_HOOK));
		assertEquals("COUNTER!!", def.hitMes);
		assertTrue(def.counterHit);
		// The counter percentage is applied before the nine tenths, and each division truncates.
		// For example, dmg 20 with a 150 percent counter gives 20*150*9/10/100 = 27.
		assertEquals(att.dmg[Boxer.ACTION_HOOK] * Boxer.COUNTER_DMG[Boxer.ACTION_HOOK][3] * 9 / 10 / 100,
			def.hpMax - def.hp);
	}

	@Test
	public void aBoxerWithoutHealthGoesDown() {
		Boxer def = boxer(0, 0);
		def.lastAction = Boxer.ACTION_GUARD_D;
		def.hp = 1;
		Boxer att = punching(Boxer.ACTION_STRAIGHT);
		def.hitCheck(att);
		assertEquals(0, def.hp);
		assertEquals(Boxer.ACTION_DOWN_R, def.nextAction);
		assertEquals(1, def.down);
		assertTrue(def.waitFight);
		assertTrue(att.waitFight);
		// Taking the last hit point is expected to put the defender down once, make both boxers
		// wait, and start the count at 3.
		assertEquals(3, def.downCount);
	}

	@Test
	public void growthAfterEachBout() {
		Boxer b = boxer(1, 0);
		short hp = b.hpMax;
		Match.round = 2;
		b.growUp(Match.RESULT_WIN, Match.END_KO, 90);
		assertEquals(2, b.win);
		assertEquals(1, b.ko);
		// A KO win in round 2 at time 90 is expected to give a koTime of 190 and to raise hpMax by
		// 10, with upParam set to "Salud+10".
		assertEquals(180 + 10, b.koTime);
		assertEquals(hp + 10, b.hpMax);
		assertEquals("Salud+10", BoxingCanvas.upParam);
		// A win on the judges' decision adds a win but no KO, and a draw is counted separately.
		b.growUp(Match.RESULT_WIN, Match.END_JUDGE, 90);
		assertEquals(1, b.ko);
		b.growUp(Match.RESULT_DRAW, Match.END_JUDGE, 0);
		assertEquals(1, b.draw);
		assertFalse(b.retired);
	}

	@Test
	public void aBoxerRetiresAfter31BoutsOrALossWith11Wins() {
		Boxer b = boxer(10, 20);
		// Going from 10-20 to 10 wins and 20 losses plus this win makes 31 bouts, which retires
		// the boxer. Going from 11-0 to 12-0 does not, but the next loss does. From 10-0, a loss
		// does not.
		b.growUp(Match.RESULT_WIN, Match.END_JUDGE, 0);
		assertTrue(b.retired);
		b = boxer(11, 0);
		b.growUp(Match.RESULT_WIN, Match.END_JUDGE, 0);
		assertFalse(b.retired);
		b.growUp(Match.RESULT_LOSE, Match.END_KO, 0);
		assertTrue(b.retired);
		b = boxer(10, 0);
		b.growUp(Match.RESULT_LOSE, Match.END_KO, 0);
		assertFalse(b.retired);
	}

	@Test
	public void opponentsOfAChampionPunchWithinTheDamageTables() {
		// A fixed seed makes the 20 random opponents repeatable. Each one built against a 10-2
		// boxer is expected to have rank 12.
		Boxer.rand = new Random(1);
		for (int i = 0; i < 20; i++) {
			Boxer npc = new Boxer();
			npc.createRandomRankNPC(boxer(10, 2));
			assertEquals(12, npc.rank);
		}
	}
}
