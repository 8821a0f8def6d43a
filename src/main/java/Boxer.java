/*
 * Holds one boxer's career record and stats, together with the state and frame-by-frame rules for
 * a fight between two Boxer objects. read and write save the whole career in format 12, and
 * readArena and writeArena save only the header fields and the last-match date. createRandomNPC
 * and createRandomRankNPC roll an opponent from the player's record, then hand off to createBoxer,
 * which works out hit points, stamina, guard, the two AI weight tables and the damage values. In a
 * fight, nextNPCAction and NPCGuard queue nextAction, hitCheck and doHit resolve a landing punch,
 * process commits the queued action once the current one ends, and learn tunes the weights. A
 * single static Random is shared by all instances, and growUp writes the level-up text to
 * BoxingCanvas.upParam.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

public class Boxer {
	/**
	 * Player-side base values, used by createBoxer when kind is not 0.
	 */
	public static final short PC_HP_BASE = 400;
	public static final short PC_HP_INC = 40;
	public static final short PC_STA_BASE = 100;
	public static final short PC_STA_INC = 15;
	
	/**
	 * The first word of a generated name, picked with random(length).
	 */
	public static String[] randomName = {
		"Hierro", "Roca", "Animal", "Águila", "Rey", "Estupendo", "Tiburón", "Sombra", "Sable", "Cebra",
		"Tortuga", "Tigre", "Onza", "Diablo", "Duque", "Dragón", "Sobreexcitado", "Grande",
		"Rápido",
	};

	public static String[] randomName2 = {
		"Smith", "Jones", "Gonzales", "Jackson", "Harris", "Graham", "Chang",
		"Tanaka", "McDuck", "Williams", "Taylor", "Walker", "White", "Martin", "Lewis", "Morris",
		"Baker", "Morgan", "Lee", "Miller", "Cook", "Price", "Hunt", "Fisher", "Ryan", "Owen", "Jack",
		"Foster", "Leone", "Lipi", "Moratti", "Carter" , "Rossi" , "James" , "Palmer" , "Mills" , 
		"Patel" , "Murphy" , "Brown" , "Ho" , "Greene" , "Clark" , "Scott" , 
	};

	/**
	 * Indexed by win count clamped to 8 in createBoxer, so nine entries cover wins 0 through 8.
	 */
	public static final short[] NPC_HP_BASE ={
		150, 200, 300, 360, 420, 450, 465, 480, 490
	};
	public static final short[] NPC_HP_INC = {
		40, 40, 40, 40, 40, 40, 40, 40, 40
	};			
	public static final short[] NPC_STA_BASE={
		100, 110, 120, 130, 140, 150, 160, 170, 180
	};
	public static final short[] NPC_STA_INC ={
		10, 10, 10, 10, 10, 10, 10, 10, 10
	};
	public static final short[] NPC_GUARD={
		75, 100, 105, 110, 115, 120, 125, 130, 135
	};

	/**
	 * Rows are the six punch actions and columns are punch levels 0 to 6; updateDmg copies one
	 * entry per row into dmg.
	 */
	public static final short[][] DMG_TBL = {
		{    5,    6,    7,    8,    9,   10,   11},
		{    7,   9,   10,   12,   13,   15,   16},
		{   13,   15,   18,   20,   22,   25,   27},
		{    4,    5,    5,    6,    6,    7,    7},
		{    5,    6,    7,    8,    9,   10,   11},
		{   10,   12,   14,   16,   18,   20,   22},
	};

	/**
	 * Same shape as DMG_TBL; doHit takes the value from both the defender's sta and its staLim.
	 */
	public static final short[][] STA_DMG_TBL ={
		{   0,   0,   0,   0,   0,   0,   0},
		{   0,   0,   0,   0,   0,   0,   0},
		{   1,   1,   1,   1,   1,   1,   1},
		{   1,   1,   1,   1,   1,   1,   1},
		{   1,   1,   1,   1,   1,   1,   1},
		{   1,   1,   1,   1,   1,   1,   1},
	};

	/**
	 * Indexed by action. process charges a positive cost when an action is committed, and a zero
	 * cost regains staMax/STA_GAIN instead, e.g. 1 point when staMax is 100.
	 */
	public static final short[] STA_COST = {
		10, 14, 18,
		 10, 14, 18, 
    	  0,  0, 
    	  5,  0,  0, 
 		  0,  0, 
    	  0,  0, 
    	  0,  0
	};

	/**
	 * Floor for sta, which may go negative down to this value.
	 */
	public static final short STA_MIN = -50;
	public static final short STA_GAIN = 80;

	/**
	 * Frame length of each action; an action ends when actionFrame reaches FRAME_MAX-1. The rest
	 * entries are never reached in practice, because process ends a rest from downCount instead.
	 */
	public static final short[] FRAME_MAX ={
		5, 6, 8,
		 5, 6, 8,
		 1, 1,
		 6, 3, 3,
		 8, 8, 10000, 10000,
		 8, 8,
	};
	/**
	 * Frame at which each punch lands; hitCheck reads it only after isPunch, so six entries are
	 * enough.
	 */
	public static final short[] HIT_FRAME ={
		4, 4, 5,
		4, 4, 5,
	};
	/**
	 * Counter multipliers in percent, one row per punch and one entry per frame of it (5, 6 and 8,
	 * matching FRAME_MAX), chosen by the defender's own actionFrame in doHit.
	 */
	public static final short[][] COUNTER_DMG ={
		{120, 130, 150, 150, 120},
		{120, 130, 150, 150, 130, 120},
		{120, 120, 130, 150, 150, 130, 130, 120},
		{120, 130, 150, 150, 120},
		{120, 130, 150, 150, 130, 120},
		{120, 120, 130, 150, 150, 130, 130, 120},
	};
	/**
	 * Indexed by sway frame; hitCheck only calls doHit on a swaying boxer at frame 5, so a hit
	 * then always uses 150.
	 */
	public static final short[] COUNTER_DMG_SWAY ={
	          0,   0,   0,   0,   0,   150,
	};

	public static final byte CONTROL_BASE = 22;
	/**
	 * One row per trained punch (0 to 4); createBoxer adds a punch's row to every row of control,
	 * e.g. a jab adds 34 to the jab column.
	 */
	public static final byte[][] CONTROL_INC = {
		{34,   0,   0,   0,   0,   0,   0},
		{14,  20,   0,   0,   0,   0,   0},
		{14,  20,   0,   0,   0,   0,   0},
		{14,  20,   0,   0,   0,   0,   0},
		 {0,   0,   0,  17,  17,   0,   0},
	};

	public static final byte COMBINATION_BASE1 = 15;
	public static final byte COMBINATION_BASE2 = 91;
	/**
	 * Added the same way to every combination row; column 6 is the guard column that learn also
	 * uses.
	 */
	public static final byte[][] COMBINATION_INC ={
		{30,  0,  0,  0,  0,  0,  0},
		{ 0, 30,  0,  0,  0,  0,  0},
		{ 0,  0, 30,  0,  0,  0,  0},
		{ 0,  0,  0,  0,  0, 30,  0},
		{ 0,  0,  0, 30, 30,  0,  0},
	};

	/**
	 * The only frame of the player's punch at which NPCGuard can choose a matching block.
	 */
	public static final short GUARD_CHECK_FRAME= 2;
	/**
	 * With GUARD_MAX, bounds the random threshold random(17)+4, giving 4 to 20, that nextNPCAction
	 * compares against lastActTime.
	 */
	public static final short GUARD_MIN = 4;
	public static final short GUARD_MAX= 20;
	/**
	 * Number of NPCGuard calls over which guard and sway climb back after a hit.
	 */
	public static final short GUARD_RECOVER= 10;
	/**
	 * Extra frames held by process when the same hand throws two punches in a row.
	 */
	public static final short DELAY_FRAME= 2;

	public static final short NUM_FACES= 6;
	public static final short NUM_TRAININGS= 3;
	public static final short NUM_PUNCHES= 6;

	/**
	 * Action codes are ordered: 0-5 punches, 6-8 defence, 9-10 hit reactions, 11-16 down, rest and
	 * stand. isPunch, canAction and the >= ACTION_DOWN_R tests depend on that order.
	 */
	public static final short ACTION_JAB = 0;
	public static final short ACTION_STRAIGHT = 1;
	public static final short ACTION_HOOK = 2;
	public static final short ACTION_BODY_L = 3;
	public static final short ACTION_BODY_R = 4;
	public static final short ACTION_UPPER = 5;

	public static final short ACTION_GUARD_U = 6;
	public static final short ACTION_GUARD_D = 7;
	public static final short ACTION_SWAY = 8;

	public static final short ACTION_HIT_R = 9;
	public static final short ACTION_HIT_L = 10;

	public static final short ACTION_DOWN_R = 11;
	public static final short ACTION_DOWN_L = 12;

	public static final short ACTION_REST_R = 13;
	public static final short ACTION_REST_L = 14;

	public static final short ACTION_STAND_R = 15;
	public static final short ACTION_STAND_L = 16;

	public static final short NAME_LEN= 12;
	/**
	 * Fixed byte width of lastMatch in both save formats, padded with zeros.
	 */
	public static final short DATE_LEN= 8;



	/**
	 * Persistent career fields, written in this order by write.
	 */
	public String name;
	public short face;
	public short weight;
	public short rank;
	public short hpMax;
	public short staMax;
	public short guard;
	public short sway;
	public short win;
	public short lose;
	public short draw;
	public short ko;
	public short koTime;
	/**
	 * Scratch counts used while rolling an NPC: index 0 raises hit points, 1 raises stamina and 2
	 * raises the starting punch level and KOs.
	 */
	public short[] training= new short[NUM_TRAININGS];
	/**
	 * Training steps per punch; growUp raises a punch only while its count is at most 2.
	 */
	public short[] pTraining= new short[NUM_PUNCHES-1];
	/**
	 * Per-punch level that updateDmg uses as the column into the damage tables.
	 */
	public short[] punch= new short[NUM_PUNCHES-1];
	public short[] dmg= new short[NUM_PUNCHES];
	public short[] staDmg= new short[NUM_PUNCHES];

	/**
	 * Weights for the next action chosen from a guard.
	 */
	public short[][] control= new short[7][7];
	/**
	 * Weights for the follow-up after each punch; the last column means no follow-up punch.
	 */
	public short[][] combination= new short[NUM_PUNCHES][7];

	public boolean retired;
	public String lastMatch;




	/**
	 * Fight state, reset by initBeforeMatch and initBeforeRound.
	 */
	public short hp;
	public short sta;
	/**
	 * Upper limit for stamina regain; stamina damage lowers it for the rest of the match, and each
	 * round refills sta only up to it.
	 */
	public short staLim;
	/**
	 * Counts each time sta drops from positive to zero or below; growUp needs at least 5.
	 */
	public short staLow;
	public boolean staOver;
	/**
	 * down is reset each round and read by isTKO; downTotal runs for the whole match and lengthens
	 * later knockdowns.
	 */
	public short down;
	public short downTotal;
	public short downCount;
	/**
	 * Set on both boxers at a knockdown; while it is set, process turns punches and sways into
	 * lastGuard.
	 */
	public boolean waitFight;

	public short dmgAdj;

	public short lastAction;
	public short nextAction;
	public short actionFrame;
	public short delayFrame;
	/**
	 * Counts consecutive committed guards, capped at 255; it is 1 right after a punch and 0 after
	 * other actions.
	 */
	public short lastActTime;
	public short lastGuard;
	/**
	 * Countdown after being hit that weakens NPCGuard; -1000 at round start keeps the > 0 test
	 * false.
	 */
	public short guardRecover;

	/**
	 * Results of hitCheck for the current frame, which learn reads.
	 */
	public boolean hitNow;
	public String hitMes;
	public short hitPunch;

	public boolean counterHit;
	public boolean guardNow;
	public boolean swayNow;

	public boolean staSlow;
	public boolean swaySlow;

	/**
	 * Frames to hold before actionFrame advances; the value comes from staSlow, swaySlow and
	 * counter hits.
	 */
	public short slowCount;

	


	/**
	 * True only after readArena loaded the short record.
	 */
	public boolean arena;

	/**
	 * Shared by all instances and seeded lazily in random.
	 */
	protected static Random rand;

	/**
	 * growUp raises a punch only when its entry here is at least 10.
	 */
	public int[] usepunch= new int[NUM_PUNCHES-1];

	/**
	 * Accepts format 11 or 12 and throws DataNotFoundException on any other version byte; fields
	 * must be read in exactly the order write uses. Always returns false.
	 */
	public boolean read(DataInputStream in)throws Exception{
		byte version= in.readByte();
		boolean upg = false;
		// format 11 is still accepted; its KO time is adjusted after reading
		switch(version){
		case 11:
			upg = true;
		// Format 11 sets upg and then falls through to this break.
		case 12:
			break;
		default:
			throw new DataNotFoundException();
		}
	    name= in.readUTF();
	    face= in.readShort();
	    weight= in.readShort();
	    rank= in.readShort();
	    hpMax= in.readShort();
	    staMax= in.readShort();
	    guard= in.readShort();
	    sway= in.readShort();
	    win= in.readShort();
	    lose= in.readShort();
	    draw= in.readShort();
	    ko= in.readShort();
	    koTime= in.readShort();
	    
	    // Format 11 records get 180 more KO time for each win beyond 2, e.g. 540 for 5 wins.
	    if(upg && win > 1){
	    	koTime += (win-2) * 180; 
	    }
	    int i, j;
	    for(i=0;i<NUM_PUNCHES-1;i++){
	    	pTraining[i]= in.readShort();
	    }
	    
	    for(i=0;i<NUM_PUNCHES-1;i++){
	    	punch[i]= in.readShort();
	    }
	    for(i=0;i<7;i++)
	    	for(j=0;j<7;j++)
	    		control[i][j]= in.readShort();
	    for(i=0;i<NUM_PUNCHES;i++)
	    	for(j=0;j<7;j++)
	    		combination[i][j]= in.readShort();
	    for(i=0;i<NUM_PUNCHES;i++)
	    	dmg[i]= in.readShort();
	    for(i=0;i<NUM_PUNCHES;i++)
	    	staDmg[i]= in.readShort();
	    retired= in.readByte()==1;
	    // The zero-padded date field is always DATE_LEN bytes; zero bytes are left as zero in chs.
	    byte[] chs= new byte[DATE_LEN];
	    for(i=0;i<DATE_LEN;i++){
	    	byte ch= in.readByte();
	    	if(ch != 	(byte)0){
	    		chs[i]= ch;
	    	}
	    }
	    lastMatch= new String(chs, 0, i);
	    arena= false;
	    return false;
	}
	/**
	 * Writes format 12 in the same field order that read expects.
	 */
	public void write(DataOutputStream out)throws Exception{
	    out.writeByte(12);
	    out.writeUTF(name);
	    out.writeShort(face);
	    out.writeShort(weight);
	    out.writeShort(rank);
	    out.writeShort(hpMax);
	    out.writeShort(staMax);
	    out.writeShort(guard);
	    out.writeShort(sway);
		out.writeShort(win);
		out.writeShort(lose);
		out.writeShort(draw);
		out.writeShort(ko);
		out.writeShort(koTime);
		int i, j;
		for(i=0;i<NUM_PUNCHES-1;i++)
			out.writeShort(pTraining[i]);
		for(i=0;i<NUM_PUNCHES-1;i++)
			out.writeShort(punch[i]);
		for(i=0;i<7;i++)
			for(j=0;j<7;j++)
				out.writeShort(control[i][j]);
		for(i=0;i<NUM_PUNCHES;i++)
			for(j=0;j<7;j++)
				out.writeShort(combination[i][j]);
		for(i=0;i<NUM_PUNCHES;i++)
			out.writeShort(dmg[i]);
		for(i=0;i<NUM_PUNCHES;i++)
			out.writeShort(staDmg[i]);
		out.writeByte(retired ? 1 : 0);
		// Uses the default charset, then truncates or zero-pads the bytes to DATE_LEN.
		byte[] chs= lastMatch.getBytes();
		for(i=0;i<DATE_LEN;i++)
			if(i < chs.length)
				out.writeByte(chs[i]);
			else
				out.writeByte(0);

	}
	public void upload(DataOutputStream out)throws Exception{
	}
	/**
	 * Reads the header fields and date only, with no tables; the version byte is not checked, and
	 * its only use is the format 11 KO-time adjustment.
	 */
	public boolean readArena(DataInputStream in)throws Exception{
		byte version= in.readByte();
	    name= in.readUTF();
	    face= in.readShort();
	    weight= in.readShort();
	    rank= in.readShort();
	    hpMax= in.readShort();
	    staMax= in.readShort();
	    guard= in.readShort();
	    sway= in.readShort();
	    win= in.readShort();
	    lose= in.readShort();
	    draw= in.readShort();
	    ko= in.readShort();
	    koTime= in.readShort();
	    if(version == 11 && win > 1){
	    	koTime += (win-2) * 180;
	    }
		byte[] chs= new byte[DATE_LEN];
	    int i;
	    for(i=0;i<DATE_LEN;i++){
	    	byte ch= in.readByte();
	    	if(ch != 	(byte)0){
	    		chs[i]= ch;
	    	}
	    }
	    lastMatch= new String(chs, 0, i);
	    arena= true;
	    return false;
	}
	/**
	 * Mirrors readArena and always writes format 12.
	 */
	public void writeArena(DataOutputStream out)throws Exception{
	    out.writeByte(12);
	    out.writeUTF(name);
	    out.writeShort(face);
	    out.writeShort(weight);
	    out.writeShort(rank);
	    out.writeShort(hpMax);
	    out.writeShort(staMax);
	    out.writeShort(guard);
	    out.writeShort(sway);
	    out.writeShort(win);
		out.writeShort(lose);
		out.writeShort(draw);
		out.writeShort(ko);
		out.writeShort(koTime);
		int i;
		byte[] chs= lastMatch.getBytes();
		for(i=0;i<DATE_LEN;i++)
			if(i < chs.length)
				out.writeByte(chs[i]);
			else
				out.writeByte(0);
	}
	/**
	 * Ranks this record against a stored one by more wins, then more KOs, then fewer losses, then
	 * lower koTime; a full tie or a null record counts as a high score. E.g. 10 wins, 6 KOs and 1
	 * loss on both sides, with koTime 2000 against 2100, returns true.
	 */
	public boolean isHiScore(Boxer data){
		if(data == null)
			return true;
		boolean hi= false;
		if(win > data.win)
			hi= true;
		if(win < data.win)
			hi= false;
		if(win  ==  data.win){
			if(ko > data.ko)
				hi= true;
			if(ko < data.ko)
				hi= false;
			if(ko == data.ko){
				if(lose < data.lose)
					hi= true;
				if(lose > data.lose)
					hi= false;
				if(lose == data.lose){
					if(koTime < data.koTime)
						hi= true;
					if(koTime > data.koTime)
						hi= false;
					if(koTime == data.koTime)
						hi= true;
				}
			}
		}
		return hi;
	}

	public Boxer(){
		arena= false;
	}
	/**
	 * Builds an NPC with the player's weight and win count. Three training points and three punch
	 * picks are spread at random, then createBoxer is called with kind 0 and rank 0.
	 */
	public void createRandomNPC(Boxer player){
		String name= randomName[random(randomName.length)] + " " + randomName2[random(randomName2.length)];
		int i;
		short weight= player.weight;
		// Face number from 1 to NUM_FACES.
		short face= (short)(random(NUM_FACES)+1);
		System.out.println("face:"+face);
		short win;
		short lose;
		boolean hasDraw;
		win= player.win;
		// Losses fall in 0 to win/2-1, e.g. 0 to 2 for 6 wins; win <= 1 skips random(0).
		lose= win <= 1 ? 0 : (short)random(win/2);
		hasDraw = random(8) == 0;
		short[] punch= new short[NUM_TRAININGS];
		// the training field is used as scratch space; createBoxer clears it
		for(i=0;i<NUM_TRAININGS;i++)
			training[random(NUM_TRAININGS)]++;
		for(i=0;i<NUM_TRAININGS;i++)
			punch[i]= (short)random(NUM_PUNCHES-1);
		// E.g. 6 wins with training[2] of 2 gives 6*7/10 = 4 KOs.
		short ko= (short)(win*(3+training[ACTION_HOOK]*2) /10);
		createBoxer(name, weight, face,
			training, punch,
			win, lose, (short)(hasDraw ? 1 : 0), ko, (short)0, (short)0);
	}

	/**
	 * Like createRandomNPC, but from 8 player wins up it bumps the NPC's wins and gives it a rank.
	 */
	public void createRandomRankNPC(Boxer player){
		int i;
		String name= randomName[random(randomName.length)] + " " + randomName2[random(randomName2.length)];
		short weight= player.weight;
		short face= (short)(random(NUM_FACES)+1);
		System.out.println("face:"+face);
		short win;
		short lose;
		boolean hasDraw;
		win= player.win;
		// Losses come from the player's win count, before the bump below.
		lose= win <= 1 ? 0 : (short)random(win/2);
		hasDraw = random(8) == 0;
		short rank= 0;
		short extraTraining= 0;
		
		// 8 becomes 9 wins with rank 1 to 10, 9 becomes 10 with rank 11, 10 becomes 11 with rank
		// 12, and above 10 becomes 9 with rank 1 to 10.
		if(win >= 8){
			if(win == 8){ 
				win= 9;
				rank = (short)(1+random(10));
			}
			else if(win == 9){
				win= 10;
				rank= 11;
			}
			else if(win == 10){
				win= 11;
				rank= 12;
			}
			else{
				win= 9;
				rank= (short)(1+random(10));
			}
			extraTraining= (short)(win-8);
		}
		short[] punch= new short[NUM_TRAININGS];
		// ranked opponents get one extra training point per win above 8
		for(i=0;i<NUM_TRAININGS+extraTraining;i++)
			training[random(NUM_TRAININGS)]++;
		for(i=0;i<NUM_TRAININGS;i++)
			punch[i]= (short)random(NUM_PUNCHES-1);
		short ko= (short)(win*(3+training[ACTION_HOOK]*2) /10);
		createBoxer(name, weight, face,
			training, punch,
			win, lose, (short)(hasDraw ? 1 : 0), ko, rank, (short)0);
	}

	/**
	 * Sets the record, derives the stats and rebuilds the AI tables from base values plus one
	 * increment row for each entry of punches. Each entry must be 0 to 4, since CONTROL_INC has
	 * five rows. The training array is cleared at the end, which also clears the field when it was
	 * passed in.
	 */
	public void createBoxer(String name, short weight, short face,
											   short[] training, short[] punches,
											   short win, short lose, short draw, short ko, short rank, short kind){
		this.name= name;
		this.weight= weight;
		this.face= face;
		this.win= win;
		this.lose= lose;
		this.draw= draw;
		this.ko= ko;
		// Each KO adds 180 to 239 to koTime.
		this.koTime= (short)((180 + random(60))*ko);
		this.rank= rank;

		int i, j;
		// Only the local copy is clamped, as a table index; this.win already keeps the real count.
		if(win > 8)
			win= 8;
		if(kind == 0){
			// Weight scales hit points by (15+weight)/16. E.g. win 3, training[0] of 2 and weight
			// 1 give (360+80)*16/16 = 440.
			this.hpMax= (short)((NPC_HP_BASE[win] + training[ACTION_JAB] *   NPC_HP_INC[win])*(15+weight)/16);
			this.staMax= (short)(NPC_STA_BASE[win] + training[ACTION_STRAIGHT] *  NPC_STA_INC[win]);
		}
		else{
			this.hpMax= (short)((PC_HP_BASE + training[ACTION_JAB] *   NPC_HP_INC[win])*(15+weight)/16);
			this.staMax= (short)(PC_STA_BASE + training[ACTION_STRAIGHT] *  NPC_STA_INC[win]);
		}
		this.guard= NPC_GUARD[win];
		this.sway= (short)(guard/2);
		for(i=0;i<pTraining.length;i++){
			pTraining[i]= 0;
			// levels stop at 6, the damage tables' last: 3 from hook training, 3 from the punches
			punch[i]= (short)Math.min(training[ACTION_HOOK], 3);
		}
		for(i=0;i<control.length;i++){
			for(j=0;j<control[i].length;j++){
				control[i][j]= 22;
			}
		}
		for(i=0;i<combination.length;i++){
			// j ends at length-1, so the last column gets 91 while the rest get 15.
			for(j=0;j<combination[i].length-1;j++){
				combination[i][j]= 15;
			}
			combination[i][j]= 91;
		}
		// Each punch pick adds one level and one training step, and adds its increment rows to
		// every row of both AI tables.
		for(i=0;i<punches.length;i++){
			pTraining[punches[i]]++;
			punch[punches[i]]++;
			for(j=0;j<control.length;j++)
				for(int k=0;k<control[j].length;k++)
					control[j][k]+= CONTROL_INC[punches[i]][k];
			for(j=0;j<combination.length;j++)
				for(int k=0;k<combination[j].length;k++)
					combination[j][k]+= COMBINATION_INC[punches[i]][k];
		}

		// Must follow the punch level changes, because dmg and staDmg are copied from them.
		updateDmg();
		lastMatch= "19700101";
		training[ACTION_HOOK]= 0;
		training[ACTION_STRAIGHT]= 0;
		training[ACTION_JAB]= 0;
	}
	/**
	 * Builds a level for each of the six punch actions from the five-entry punch array, with
	 * BODY_R taken from the BODY_L slot and UPPER from slot 4. It then copies the table entries at
	 * that level; levels must stay within 0 to 6.
	 */
	public void updateDmg(){
		short[] t= new short[NUM_PUNCHES];
		t[ACTION_JAB]= punch[ACTION_JAB];
		t[ACTION_STRAIGHT]= punch[ACTION_STRAIGHT];
		t[ACTION_HOOK]= punch[ACTION_HOOK];
		t[ACTION_BODY_L]= punch[ACTION_BODY_L];
		t[ACTION_BODY_R]= punch[ACTION_BODY_L];
		t[ACTION_UPPER]= punch[4];
		for(int i=0;i<dmg.length;i++){
			dmg[i]= DMG_TBL[i][t[i]];
			staDmg[i]= STA_DMG_TBL[i][t[i]];
		}
	}
	/**
	 * Refills hp, sta and staLim for a new match and clears knockdown state.
	 */
	public void initBeforeMatch(){
		hp= hpMax;
		sta= staMax;
		staLim= staMax;
		staLow= 0;
		staOver= false;
		down=0;
		downTotal=0;
		downCount=0;
		waitFight=false;

	}
	/**
	 * sta refills only to staLim, so stamina damage from earlier rounds carries over.
	 */
	public void initBeforeRound(){
		sta= staLim;
		staOver= false;
		lastAction= ACTION_GUARD_U;
		nextAction= ACTION_GUARD_U;
		lastGuard= ACTION_GUARD_U;
		actionFrame= 0;
		delayFrame= 0;
		down= 0;
		waitFight= false;
		guardRecover= -1000;

	}
	/**
	 * Picks the NPC's next action, but only at the last frame of the current action and never
	 * while down or reacting to a hit.
	 */
	public void nextNPCAction(Boxer player){
		if(lastAction >= ACTION_DOWN_R)
			return;
		if(nextAction >= ACTION_HIT_R)
			return;
		if(actionFrame < FRAME_MAX[lastAction]-1)
			return;
		// staOver is hysteretic: it clears at full stamina, sets at 0, may set at a third once the
		// player has more than 1 win, and above 60% has a 1-in-10 chance to clear each call.
		if(sta == staLim)
			staOver= false;
		else if(sta <=0)
			staOver= true;
		else if(sta <= staLim/3 && random(2) == 1 && player.win > 1)
			staOver= true;
		else if(sta > staLim*6/10){
			if(random(10) == 1)
				staOver = false;
		}
		// While worn out, the NPC guards, except for a 1-in-30 chance when stamina is above a
		// third and the player has more than 3 wins.
		if(staOver && !(random(30) == 1 && sta > staLim/3 && player.win > 3)){
			NPCGuard(player);
			return;
		}

		if(isPunch(lastAction)){
			short rTotal= 0;
			for(int i=0;i<combination[lastAction].length;i++)
				rTotal+= combination[lastAction][i];
			// Weighted pick: r walks the buckets. With six columns of 15 and a last column of 91
			// the total is 181, so r >= 90 picks no punch and keeps the queued guard.
			int r= random(rTotal);
			for(int i=0;i<combination[lastAction].length-1;i++){
				if( r < combination[lastAction][i]){
					nextAction= (short)i;
					break;
				}
				r-= combination[lastAction][i];
			}
		}
		else if(lastActTime <= random(GUARD_MAX-GUARD_MIN+1)+GUARD_MIN){
			NPCGuard(player);
		}
		else{
			// The punch case is handled above, so this branch always reads the ACTION_GUARD_U row.
			short last= isPunch(lastAction) ? lastAction : ACTION_GUARD_U;
			short rTotal= 0;
			for(int i=0;i<control[last].length;i++)
				rTotal+= control[last][i];
			int r= random(rTotal);
			for(int i=0;i<control[last].length-1;i++){
				if( r < control[last][i]){
					nextAction= (short)i;
					break;
				}
				r-= control[last][i];
			}
			// Changing height needs the matching guard first, so a low guard picking a high punch
			// switches to a high guard instead.
			if(isUpPunch(nextAction)){
				if(lastAction == ACTION_GUARD_D)
					nextAction= ACTION_GUARD_U;
			}
			else if(isDownPunch(nextAction)){
				if(lastAction == ACTION_GUARD_U)
					nextAction= ACTION_GUARD_D;
			}
			else if(isGuard(nextAction)){
				NPCGuard(player);
			}
		}
	}

	/**
	 * Right after a hit, guard and sway are scaled by the recovery left, e.g. guard 120 with
	 * guardRecover 4 gives 120*6/10 = 72.
	 */
	public void NPCGuard(Boxer player){
		short tempGuard= guard;
		short tempSway= sway;

		if(guardRecover >  0){
			tempGuard= (short)(guard*(GUARD_RECOVER-guardRecover)/GUARD_RECOVER);
			tempSway=  (short)(sway*(GUARD_RECOVER-guardRecover)/GUARD_RECOVER);
			guardRecover--;
		}
		// At frame 2 of the player's punch there is a tempGuard/2 in 256 chance to block at the
		// matching height, e.g. 60/256 for guard 120. Otherwise the sway chance is tempSway/4 in
		// 256.
		if(isPunch(player.lastAction)){
			if(player.actionFrame == GUARD_CHECK_FRAME
			&& random(256) < tempGuard/2){
				if(isUpPunch(player.lastAction))
					nextAction= ACTION_GUARD_U;
				else if(isDownPunch(player.lastAction))
					nextAction= ACTION_GUARD_D;
			}
			else if(random(256) < tempSway/4)
				nextAction= ACTION_SWAY;
		}
		else{
			if(random(256) < tempSway/16)
				nextAction= ACTION_SWAY;
		}
	}
	/**
	 * Advances one frame. An action is committed when the current one ends without slow frames,
	 * when a hit landed, or when a rest has lasted downCount*FRAME_RATE minus the down and stand
	 * lengths.
	 */
	public void process(Boxer player){
		// A guard queued while reeling is remembered, so the hit reaction returns to it.
		if((lastAction == ACTION_HIT_R || lastAction == ACTION_HIT_L)
		&& (nextAction == ACTION_GUARD_U ||nextAction == ACTION_GUARD_D))
			lastGuard= nextAction;

		if((actionFrame == FRAME_MAX[lastAction]-1 && slowCount == 0)
		|| (hitNow == true)

		|| (isRest(lastAction) && actionFrame >= downCount*Match.FRAME_RATE - FRAME_MAX[ACTION_DOWN_L] - FRAME_MAX[ACTION_STAND_L])
		){

			if(staSlow){
				staSlow= false;
			}
			if(swaySlow){
				swaySlow= false;
			}

			if(nextAction == ACTION_GUARD_U || nextAction == ACTION_GUARD_D){
				if(isPunch(lastAction)){
					lastActTime= 1;
				}
				else if(lastActTime < 255 && isGuard(lastAction)){
					lastActTime++;
				}
			}
			else if(lastActTime != 0){
				lastActTime = 0;
			}
			if(lastAction == ACTION_GUARD_U)
				lastGuard= ACTION_GUARD_U;
			else if(lastAction == ACTION_GUARD_D)
				lastGuard= ACTION_GUARD_D;
			if(waitFight){
				if(isPunch(nextAction) || nextAction == ACTION_SWAY){
					nextAction= lastGuard;
				}
			}
			// Two punches from the same hand in a row cost DELAY_FRAME extra frames.
			if( (isLeftPunch(lastAction) && isLeftPunch(nextAction))
			|| 	(isRightPunch(lastAction) && isRightPunch(nextAction)) ){
				delayFrame= DELAY_FRAME;
			}
			lastAction= nextAction;
			actionFrame= 0;
			// Queues the default follow-up: punches return to the guard at their height, hits and
			// sways to lastGuard, and down goes to rest, then stand, then high guard.
			switch(nextAction){
				case ACTION_JAB:
				case ACTION_STRAIGHT:
				case ACTION_HOOK:
					nextAction= ACTION_GUARD_U;
					break;
				case ACTION_BODY_L:
				case ACTION_BODY_R:
				case ACTION_UPPER:
					nextAction= ACTION_GUARD_D;
					break;
				case ACTION_HIT_R:
				case ACTION_HIT_L:
				case ACTION_SWAY:
					nextAction= lastGuard;
					break;
				case ACTION_DOWN_R:
					nextAction= ACTION_REST_R;
					break;
				case ACTION_DOWN_L:
					nextAction= ACTION_REST_L;
					break;
				case ACTION_REST_R:
					nextAction= ACTION_STAND_R;
					break;
				case ACTION_REST_L:
					nextAction= ACTION_STAND_L;
					break;
				case ACTION_STAND_R:
				case ACTION_STAND_L:
					nextAction= ACTION_GUARD_U;
					break;
				case ACTION_GUARD_U:
				case ACTION_GUARD_D:
					break;
			}
			if(STA_COST[lastAction] > 0){
				short lastSta= sta;
				sta-= STA_COST[lastAction];
				if(sta < STA_MIN)
					sta= STA_MIN;
				if(lastSta > 0 && sta <= 0)
					staLow++;
			}
			else{
				// Regain is staMax/80 per non-costing action, e.g. 2 for staMax 160.
				sta+= staMax/STA_GAIN;
				if(sta > staLim)
					sta= staLim;
			}
			
			if(sta <= 0)
				staSlow= true;
			
			// Punches and guards get 3 slow frames when both slow flags are set, 1 when either is
			// set and 0 otherwise.
			if(lastAction < ACTION_SWAY)
				slowCount = staSlow ? (swaySlow ? (short)3 : (short)1) : (swaySlow ? (short)1 : (short)0);

			if((lastAction == ACTION_HIT_R || lastAction == ACTION_HIT_L) && (counterHit == true))
				slowCount = 1;

		}
		else
		{
			// Slow frames are used up before delay frames, and only then does actionFrame advance.
			if(slowCount > 0)
				slowCount--;
			else{
			if(delayFrame > 0)
				delayFrame--;
			else
				actionFrame++;

			if(lastAction < ACTION_SWAY)
				slowCount = staSlow ? (swaySlow ? (short)3 : (short)1) : (swaySlow ? (short)1 : (short)0);

			if((lastAction == ACTION_HIT_R || lastAction == ACTION_HIT_L) && (counterHit == true))
				slowCount = 1;
			}

 		}
	}
	/**
	 * Called on the defender with the attacker. It resolves a punch only at the attacker's
	 * HIT_FRAME and when the attacker has no slow frame left, and down, rest and stand take
	 * nothing.
	 */
	public void hitCheck(Boxer att){
		hitNow= false;
		guardNow= false;
		swayNow= false;
		if(isPunch(att.lastAction)
		&& att.actionFrame == HIT_FRAME[att.lastAction]){	
			if(att.slowCount == 0){
				hitMes= "";
System.gc();
				if(isPunch(lastAction)
				|| lastAction == ACTION_HIT_L
				|| lastAction == ACTION_HIT_R)
				{
					doHit(att);
				}
				else if(lastAction == ACTION_GUARD_U){
					// A high guard blocks only high punches and a low guard only body punches; any
					// other punch lands.
					if(isUpPunch(att.lastAction))
						doGuard(att);
					else
						doHit(att);
				}
				else if(lastAction == ACTION_GUARD_D){
					if(isDownPunch(att.lastAction))
						doGuard(att);
					else
						doHit(att);
				}
				else if(lastAction == ACTION_SWAY){
					if(actionFrame == 5)
						doHit(att);
					else
						doSway(att);
				}
			}
		}
	}
	public void doGuard(Boxer att){
		guardNow= true;
		hitPunch= att.lastAction;
	}
	/**
	 * A successful sway gives the attacker swaySlow, which process turns into slow frames.
	 */
	public void doSway(Boxer att){
		swayNow= true;
		att.swaySlow= true;
	}

	/**
	 * Applies damage with a counter multiplier. E.g. dmg 10, counter 150 and attacker weight 1
	 * give 10*150*10/10/100 = 15 hit points.
	 */
	public void doHit(Boxer att){
		hitNow= true;
		hitPunch= att.lastAction;
		guardRecover= GUARD_RECOVER;

		short counter;
		if(isPunch(lastAction)){
			counter = COUNTER_DMG[lastAction][actionFrame];
			hitMes= "COUNTER!!";
		}
		else if(lastAction == ACTION_SWAY){
			counter= COUNTER_DMG_SWAY [actionFrame];
			hitMes= "COUNTER!!";
		}
		else{
			counter = 100;
		}
		// A hit while already reeling uses counter 100 and replaces the message.
		if(lastAction == ACTION_HIT_L || lastAction == ACTION_HIT_R){
			hitMes= " 2 HITS!!";
		}
		counterHit= counter > 100;
		

		
		hp -= att.dmg[att.lastAction] * counter * (9+att.weight) /10 /100;	
		if(hp < 0)
			hp = 0;
		sta -= att.staDmg[att.lastAction] * counter/100;
		if(sta < STA_MIN)
			sta = STA_MIN;


		// Stamina damage also lowers staLim for the rest of the match.
		staLim-= att.staDmg[att.lastAction];
		if(staLim < 0)
			staLim = 0;
		if(isLeftPunch(att.lastAction))
			nextAction= hp > 0 ? ACTION_HIT_L : ACTION_DOWN_L;
		else
			nextAction= hp > 0 ? ACTION_HIT_R : ACTION_DOWN_R;

		if(nextAction == ACTION_DOWN_L || nextAction == ACTION_DOWN_R){
			// E.g. dmg 16, weight 1 and downTotal 1 give 1+3+2 = 6; below 3 becomes 3, and 10 or
			// more becomes 20.
			downCount= (short)((att.dmg[att.lastAction]*(15+att.weight)/160)+ 3 + downTotal*2);
			if(downCount < 3)
				downCount = 3;
			if(downCount >= 10)
				downCount = 20;

			down++;
			downTotal++;
			waitFight = true;
			att.waitFight = true;
		}
	}

	/**
	 * At the end of its own punch, shifts the combination weights toward the queued follow-up,
	 * with column 6 used for guard. Each positive column loses 1 and the chosen one gains that
	 * many, so the row total stays the same. Guard and sway move by 1 on hits, blocks and evades,
	 * within 0 to 255.
	 */
	public void learn( ){
		if(isPunch(lastAction) && actionFrame == FRAME_MAX[lastAction]-1){
			short count = isPunch(nextAction) ? nextAction : ACTION_GUARD_U;
			if(nextAction <= ACTION_SWAY && combination[lastAction][count] < 200){
				for(int i=0;i<combination[lastAction].length;i++){
						if(combination[lastAction][i] > 0){
							combination[lastAction][i]--;
							combination[lastAction][count]++;
						}
				}
			}
		}
		if(hitNow && isGuard(lastAction) && guard > 0)
			guard--;
		if(guardNow && guard < 255)
			guard++;
		if(hitNow && isDefence(lastAction) && sway > 0)
			sway--;
		if(swayNow && sway < 255)
			sway++;

	}

	/**
	 * Updates the record. Retirement comes after 31 bouts or a loss at 11 or more wins.
	 */
	public void growUp(int match, int mode, int time){
		int i;
		if(match == Match.RESULT_WIN)
			win++;
		else if(match == Match.RESULT_LOSE)
			lose++;
		else
			draw++;
		if(match == Match.RESULT_WIN && (mode == Match.END_KO || mode == Match.END_TKO)){
			// Adds full earlier rounds at 180 each plus time converted with Match.FRAME_RATE.
			koTime+= (Match.round-1) * 180 + time/Match.FRAME_RATE;
			ko++;
		}
		if((win + lose + draw) == 16*2-1 || (win >= 11 && match == Match.RESULT_LOSE)){
			retired= true;
		}
		BoxingCanvas.upParam = "";
		// Stats grow only below 14 wins, by the parity of the updated win count: an even count
		// gives +10 hit points, and an odd one tries the options below.
		if(win < 2*7){ 

			int param = win%2;
			switch(param){
				case 1:
					int rand= random(2);
					// +20 hit points needs a knockdown this match and +20 stamina needs staLow of
					// at least 5. Otherwise up to 200 random tries look for a punch used at least
					// 10 times whose training is at most 2.
					if(rand == 0 && downTotal > 0){
						hpMax += 20;
						BoxingCanvas.upParam = "Salud+20";
					}
					else if(rand == 1 && staLow >= 5){
						staMax += 20;
						BoxingCanvas.upParam = "Energía+20";
					}
					else{
						for(i=0;i<200;i++){
							int r= random(NUM_PUNCHES-1);
							if(usepunch[r] >= 10){
								if(pTraining[r] <= 2){
									pTraining[r]++;
									punch[r]++;
									BoxingCanvas.upParam = PUNCH_NAME[r] + "+1 ";
									break;
								}
							}
						}
					}
				break;
				case 0:
					hpMax += 10;
					BoxingCanvas.upParam = "Salud+10";
				break;
				
			}
		}
	}
	/**
	 * Names indexed like punch and pTraining.
	 */
	public static String[] PUNCH_NAME = {
		"Directo",
		"Derecho",
		"Crochet",
		"Cuerpo",
		"Uppercut",
	};
	/**
	 * True when a punch, guard or sway is queued.
	 */
	public boolean canAction(){
		return nextAction <= ACTION_SWAY;
	}
	private boolean isPunch(short action){
		return (action <= ACTION_UPPER);
	}
	private boolean isGuard(short action){
		return (action == ACTION_GUARD_U || action == ACTION_GUARD_D);
	}
	private boolean isDefence(short action){
		return (action >= ACTION_GUARD_U && action <= ACTION_SWAY);
	}
	private boolean isRest(short action){
		return (action == ACTION_REST_L || action == ACTION_REST_R);
	}
	private boolean isLeftPunch(short action){
		return (action == ACTION_JAB || action == ACTION_BODY_L);
	}
	private boolean isRightPunch(short action){
		return (action == ACTION_STRAIGHT || action == ACTION_HOOK
   			||  action == ACTION_BODY_R || action == ACTION_UPPER);
	}
	private boolean isUpPunch(short action){
		return (action == ACTION_JAB || action == ACTION_STRAIGHT || action == ACTION_HOOK);
	}
	private boolean isDownPunch(short action){
		return ( action == ACTION_BODY_L || action == ACTION_BODY_R || action == ACTION_UPPER);
	}
	/**
	 * A TKO is the third knockdown of a round, seen during the down animation.
	 */
	public boolean isTKO(){
		return ((lastAction == ACTION_DOWN_L || lastAction == ACTION_DOWN_R) && down == 3);
	}
	/**
	 * A KO is a rest reaching frame 82, that is 90 minus the down length.
	 */
	public boolean isKO(){
		return ((lastAction == ACTION_REST_L || lastAction == ACTION_REST_R)
				&& (actionFrame == 90- FRAME_MAX[ACTION_DOWN_L]));
	}
	
	/**
	 * Seeds the shared Random from the clock on first use and redraws until positive, so the
	 * result is 0 to max-1. max must be positive.
	 */
	public int random(int max){
			
		if ( rand == null ){
			rand = new Random (Calendar.getInstance().getTime().getTime() );
		}
		int x=0;
		do{
			x= rand.nextInt() ;
		}while(x <= 0);

		return x % max;
		
	}
	/**
	 * Formats a non-negative short as two "%"-prefixed hex bytes, e.g. 300 becomes "%01%2C".
	 */
	public String s2b(short num){
		char[] table = {
			'0', '1', '2', '3', 
			'4', '5', '6', '7', 
			'8', '9', 'A', 'B', 
			'C', 'D', 'E', 'F' 
		};
		StringBuffer str= new StringBuffer("");
		str.append('%');
		str.append(table[(int)(num/Math.pow(16,3))]);
		str.append(table[(int)(num/Math.pow(16,2)%16)]);
		str.append('%');
		str.append(table[(int)(num/Math.pow(16,1)%16)]);
		str.append(table[(int)(num%16)]);
		return new String(str);
	}
}
