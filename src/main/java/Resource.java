/*
 * Keeps two boxer records and three arena records in one record store, and loads images from the
 * application's resources. The constructor runs InitRecordStore, which opens or creates the store.
 * If the store holds fewer records than boxerIndex has entries, it appends five zero-filled
 * records: two of 512 bytes and three of 128. The get methods read a record by its ID from
 * boxerIndex or arenaIndex and let Boxer decode it. The set methods encode a Boxer in memory and
 * overwrite that record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Resource {

	// Recordファイル名
	private static final String rs_name = "boxing";

	// Record ID
	private static final int rsID_my = 1;

    // Record ID
	private static final int rsID_enemy = 2;

	// Boxerレコード番号 ( 0:プレイヤー 1:予備 ) */
	private static int boxerIndex[] = { 1, 2 };

	// Boxerレコードサイズ */
	private static int boxerSize = 512;
	
	// アリーナ用 ( 0:アーケード 1:予備 2:予備 ) */
	private static int arenaIndex[] = { 3, 4, 5 };
	
	// アリーナレコードサイズ */
	private static int arenaSize = 128;

	// サウンド
	private static int soundIndex[] = { 1, 2, 3, 4 };

	/** エラー用 */
	private Alert alert;
	public boolean noData;
	public short uidflag = 0;

	public Resource() throws Exception {
		InitRecordStore();
	}

	/**
	 * 
	 * リソース初期化
	 * 
	 * 
	 */
	public void InitRecordStore() throws Exception {

		RecordStore recordStore = null;
		boolean isCreate = false;

		try {

			// A failed open and a record count below two both lead to the create step below.
			recordStore = RecordStore.openRecordStore(rs_name, true);

			if (recordStore.getNumRecords() < boxerIndex.length) {
				isCreate = true;
			}

		} catch (Exception e) {
			isCreate = true;
		} finally {
			try {
				// Close errors are ignored.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		if (isCreate) {

			try {

				recordStore = RecordStore.openRecordStore(rs_name, true);

				byte[] rec;

				rec = new byte[boxerSize];
				// In a new store these five appends receive IDs 1 to 5, the IDs that boxerIndex
				// and arenaIndex use.
				recordStore.addRecord(rec, 0, rec.length);
				recordStore.addRecord(rec, 0, rec.length);

				rec = new byte[arenaSize];
				recordStore.addRecord(rec, 0, rec.length);
				recordStore.addRecord(rec, 0, rec.length);
				recordStore.addRecord(rec, 0, rec.length);

			} catch (Exception e) {
				System.out.println(e);
				// A failure here is rethrown after the close, so the constructor fails with it.
				throw e;
			} finally {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * 
	 * ボクサー取得
	 * 
	 */
	public Boxer getBoxer(int index) throws Exception {

		RecordStore recordStore = null;
		DataInputStream dis;
		ByteArrayInputStream bais;
		Boxer boxer;

		// index selects a record ID: 0 is the player in record 1, 1 is the spare in record 2. An
		// ID of 0 raises DataNotFoundException, and an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		if (boxerIndex[index] == 0) {
			throw new DataNotFoundException();
		}
		recordStore = RecordStore.openRecordStore(rs_name, false);
		byte[] record;
		try {
			record = recordStore.getRecord(boxerIndex[index]);
		} finally {
			// The store is closed before decoding, so a decode error cannot leave it open.
			recordStore.closeRecordStore();
		}
		bais = new ByteArrayInputStream(record);
		dis = new DataInputStream(bais);
		try {
			boxer = new Boxer();
			boxer.read(dis);
		} finally {
			dis.close();
			bais.close();
		}
		return boxer;

	}

	/**
	 * 
	 * ボクサー保存
	 * 
	 */
	public void setBoxer(Boxer boxer, int index) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		RecordStore Rs;

		try {
			boxer.write(writer);
		} finally {
			// 書き込みに失敗しても書けた分を保存する
			Rs = RecordStore.openRecordStore(rs_name, false);
			try {
				byte[] rec = out.toByteArray();
				// setRecord replaces the whole record, so its length becomes the length of what
				// was written.
				Rs.setRecord(boxerIndex[index], rec, 0, rec.length);
			} finally {
				try {
					Rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	

	/**
	 * 
	 * アリーナ取得
	 * 
	 */
	public Boxer getArena(int index) throws Exception {

		RecordStore recordStore = null;
		DataInputStream dis;
		ByteArrayInputStream bais;
		Boxer boxer;

		// Same flow as getBoxer, but arenaIndex maps index 0 to record 3 and decoding uses
		// readArena.
		if (arenaIndex[index] == 0) {
			throw new DataNotFoundException();
		}
		recordStore = RecordStore.openRecordStore(rs_name, false);
		byte[] record;
		try {
			record = recordStore.getRecord(arenaIndex[index]);
		} finally {
			recordStore.closeRecordStore();
		}
		bais = new ByteArrayInputStream(record);
		dis = new DataInputStream(bais);
		try {
			boxer = new Boxer();
			boxer.readArena(dis);
		} finally {
			dis.close();
			bais.close();
		}
		return boxer;

	}
	
	

	/**
	 * 
	 * アリーナ保存
	 * 
	 */
	public void setArena(Boxer boxer, int index) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		RecordStore Rs;

		try {
			boxer.writeArena(writer);
		} finally {
			// 書き込みに失敗しても書けた分を保存する
			Rs = RecordStore.openRecordStore(rs_name, false);
			try {
				byte[] rec = out.toByteArray();
				Rs.setRecord(arenaIndex[index], rec, 0, rec.length);
			} finally {
				try {
					Rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	

	/*===========================================
    **	イメージ取得
    **=========================================*/
	public Image getImage(int no) throws Exception
	{
		Image image = null;
		// For example, no = 5 gives 2d/g5.png. Any load failure returns null instead of throwing.
		String path="2d/g"+no+".png";
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			;
		}
		return image;
	}

	public String getURL(int no)throws Exception{
		return null;
	}

	public void setURL(String str,int no)throws Exception{
	
	}
	
	
}
