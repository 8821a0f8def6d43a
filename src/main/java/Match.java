/**
 * 
 * 試合
 * 
 */
public class Match {

    /** フレーム/秒 */
	public static final int FRAME_RATE = 9;

	/** 1ラウンドのフレーム数 9/秒(180.0秒) */
	public static final int ROUND_FRAME = FRAME_RATE * 180;

	/** ラウンド最大数 */
	public static final byte[] ROUND_MAX = { 2, 4, 4, 4, 4, 6, 6, 8, 10 };
	
	/** ランカーラウンド最大数 */
	public static final byte ROUND_MAX_RANKER = 10;

	/** 試合結果/勝ち */
	public static final int RESULT_WIN = 1;
	
	/** 試合結果/負け */
	public static final int RESULT_LOSE = 2;

	/** 試合結果/引き分け */
	public static final int RESULT_DRAW = 3;

	/** 試合終了要因/KO */
	public static final int END_KO = 1;
	
	/** 試合終了要因/TKO */
	public static final int END_TKO = 2;
	
	/** 試合終了要因/判定 */
	public static final int END_JUDGE = 3;

    /** 試合ラウンド最大*/
	public byte roundMax;

    /** 試合ラウンド */
	public static byte round;

	/** 試合時間計測 */
	public int time;

	/** 試合ダウン時間 */
	public int downTime;

	/** ダウン時インターバル */
	public int waitTime;

	/** 試合結果 */
	public int result;

	/** 試合終了要因 */
	public int end;

	/** ラウンド開始 */
	public boolean roundStart;

	/** ラウンド終了 */
	public boolean roundEnd;

	/** 試合終了 */
	public boolean matchEnd;

	/** ボクサー１ */
	public Boxer boxer1;

	/** ボクサー２ */
	public Boxer boxer2;

	/*
	 * 試合開始
	 * 
	 */
	public Match( Boxer boxer1, Boxer boxer2 ){
		
		this.boxer1 = boxer1;
		this.boxer2 = boxer2;

		// The round count comes from the first boxer's wins. For example, 3 wins gives
		// ROUND_MAX[3] = 4 rounds, and 9 or more wins gives the ranker maximum of 10.
		roundMax = ( boxer1.win >= ROUND_MAX.length ) ? ROUND_MAX_RANKER : ROUND_MAX[boxer1.win];
		// round is static, so every Match instance shares it.
		round = 1;
		time = 0;
		
		downTime = 0;
		waitTime = 0;
		
		roundStart = false;
		roundEnd = false;
		matchEnd = false;
		
		result = 0;
		end = 0;

	}

	/**
	 * 
	 * 試合処理
	 * 
	 */
	public void process(){

		// Nothing runs until roundStart is set elsewhere. It is cleared below when a round ends.
		if( !roundStart ){
			return;
		}
		
		// ヒットチェック
		boxer1.hitCheck( boxer2 );
		boxer2.hitCheck( boxer1 );
		
		// ダウン開始
		if( ( boxer1.nextAction >= Boxer.ACTION_DOWN_R || boxer2.nextAction >= Boxer.ACTION_DOWN_R )&& downTime==0 ){
			// Records the frame the down starts and the frame its count ends: 5 + start + larger
			// downCount × FRAME_RATE. A down at time 100 with downCount 3 gives 5 + 100 + 27 =
			// 132.
			downTime = time;
			short f1 = boxer1.nextAction >= Boxer.ACTION_DOWN_R ? boxer1.downCount : 0;
			short f2 = boxer2.nextAction >= Boxer.ACTION_DOWN_R ? boxer2.downCount : 0;
			waitTime = 5 + downTime + ( f1 > f2 ? f1 : f2 ) * FRAME_RATE;
		}
		
		// ダウン後処理
		else if( ( boxer1.lastAction < Boxer.ACTION_DOWN_R && boxer2.lastAction < Boxer.ACTION_DOWN_R )&& downTime!=0 ){
			// Reset once neither boxer's last action is a down, so the next down gets timed again.
			downTime = 0;
		}

		// カウント終了
		if( boxer1.waitFight && time == waitTime ){
			// Ends the count on the exact frame where time equals waitTime.
			boxer1.waitFight = false;
			boxer2.waitFight = false;
			
			// A boxer at 0 HP comes back with hpMax / (downTotal + 2). For example, hpMax 100 and
			// downTotal 2 gives 25.
			if( boxer1.hp == 0 ){
				//復活時HPを設定
				boxer1.hp = (short)( boxer1.hpMax / ( boxer1.downTotal + 2 ) );
			}
			
			if( boxer2.hp == 0 ){
				boxer2.hp = (short)( boxer2.hpMax / ( boxer2.downTotal + 2 ) );
			}
		}

		// 試合結果判定
		if( boxer1.isTKO() ){
			if( boxer2.isTKO() ){
				setResult( RESULT_DRAW, END_TKO );
			}
			else{
				setResult( RESULT_LOSE, END_TKO );
			}
			return;
		}
		else if( boxer2.isTKO() ){
			setResult( RESULT_WIN, END_TKO );
			return;
		}
		else if( boxer1.isKO() ){
			if( boxer2.isKO() ){
				setResult( RESULT_DRAW, END_KO );
			}
			else{
				setResult( RESULT_LOSE, END_KO );
			}
			return;
		}
		else if( boxer2.isKO() ){
			setResult( RESULT_WIN, END_KO );
			return;
		}
		
		time++;

		// 判定
		if( time > ROUND_FRAME && !boxer1.waitFight && !boxer2.waitFight ){
			roundStart = false;
			roundEnd = true;
			round++;
			time = 0;
			boxer1.initBeforeRound();
			boxer2.initBeforeRound();
			
			// After the last round, round is set back to roundMax. The boxer with fewer total
			// downs wins, and equal totals draw.
			if( round > roundMax ){
				round = roundMax;
				// ダウンカウントが同数の場合は引き分け
				if( boxer1.downTotal == boxer2.downTotal ){
					setResult( RESULT_DRAW, END_JUDGE );
				}
				//ダウンカウントが低い方が勝ち
				else if( boxer1.downTotal < boxer2.downTotal ){
					setResult( RESULT_WIN, END_JUDGE );
				}
				else{
					setResult( RESULT_LOSE, END_JUDGE );
				}
			}
			return;
		}
		
		// The player learns and acts first; the NPC then picks and performs its action against the
		// updated player.
		boxer1.learn();
		boxer1.process( boxer2 );		//プレイヤーの処理
		
		boxer2.nextNPCAction( boxer1 );	//NPCの動きを決定
		boxer2.process( boxer1 );		//NPCの処理

	}
	
	/**
	 * 
	 * 結果設定
	 * 
	 */
	private void setResult( int result, int end ){
		this.result = result;
		this.end = end;
		this.matchEnd = true;
	}
	
	/**
	 * 
	 * 結果情報文字列
	 * 
	 */
	public String getResultStr( int index ){

		String str = "";
		
		if( index == 0 ){
			if( end == END_JUDGE ){
				str = "Decisión";
			}
			else{
				str = "KO";
			}
		}

		if( index == 1 ){
			if( result == RESULT_WIN ){
				str = "Victoria";
			}
			else if( result == RESULT_LOSE ){
				str = "Derrota";
			}
			else{
				str = "Nulo";
			}
		}

		return str;
	}

}
