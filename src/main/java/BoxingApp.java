/*
 * Runs the game as a MIDlet. The constructor builds the canvas and one game thread. The first
 * startApp shows the canvas, starts that thread and opens the title screen. run then calls the
 * canvas's frame processing and form hook about every 20 ms while it is not paused. The volatile
 * paused flag links that loop to the help screens: showing the help list or a help page sets it,
 * and Back from the list clears it and returns to the canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class BoxingApp extends MIDlet implements Runnable, CommandListener {

	/* ゲーム画面 */
	public static BoxingCanvas canvas;

	/* フォーム */
	public static BoxingForm form;

	/* スレッド */
	public static Thread thread;

	/* ディスプレイ */
	public static Display display;

	/* デバッグ */
	public static final boolean DEBUG_MATCH = false;

	/* アプリケーション動作中 */
	boolean isAct;

	/* 本アプリケーション */
	public static MIDlet app;

	/* 初期化済み */
	public boolean construct = false;

	public boolean isForm = false;

	/* 終了済み */
	boolean destroyed = false;

	/**
	 * The static app and display are set before the canvas is built. The thread is only created
	 * here; startApp starts it.
	 */
	public BoxingApp() {

		/* 本アプリケーション */
		app = this;

		/* ディスプレイ取得 */
		display = Display.getDisplay(app);

		/* 画面 */
		canvas = new BoxingCanvas(this);

		/* スレッド並列処理 */
		thread = new Thread(this);

	}

	/* アプリケーション起動 */
	public synchronized void startApp() {

		// A later startApp, such as a resume after pauseApp, takes the else branch, so the thread
		// is not started twice. It keeps the loop paused only while a help screen is current.
		if (!construct) {

			/* 初期化は１回のみ動作 */
			display.setCurrent(canvas);

			if (!thread.isAlive()) {
				thread.start();
			}

			/* コマンドリスナー */
			canvas.setCommandListener(this);

			/*アプリ起動*/
			canvas.changeScreen(BoxingCanvas.SCREEN_TITLE);
			isAct = true;
			construct = true;
		} else {
			/* 再開：ヘルプ表示中でなければゲームループを戻す */
			paused = display.getCurrent() == fHelpList || display.getCurrent() == fHelpPanel;
		}
	}

	/* 一時停止 */
	public synchronized void pauseApp() {
		// Stops frame processing in run without ending the thread. Clearing isAct alone has no
		// effect in the loop.
		paused = true;
		isAct = false;
		notifyPaused();
	}

	/* アプリケーション終了 */
	public void destroyApp(boolean unconditional) {
		// Guards against a second call releasing the models and sounds twice.
		if (destroyed) return;
		destroyed = true;

		// A match that is running or paused is quit before its resources are released.
		if(canvas.screen==BoxingCanvas.SCREEN_MATCH||canvas.screen==BoxingCanvas.SCREEN_PAUSE){
			canvas.doQuit();
		}


		// Models and sounds are released only when the canvas reports its data as loaded.
		if(canvas.dataLoaded){
			for (int i = 0; i < canvas.models.length; i++) {
				canvas.models[i].dispose();
			}
			canvas.gongSound.release();
			canvas.eneSound.release();
			canvas.mySound.release();
			canvas.guardSound.release();
		}
	}

	/* ゲームループ */
	public void run() {

		// The outer loop re-enters the inner one after any Throwable, so a failing frame is
		// printed and the thread keeps running.
		while (true) {
			try {
				while(true){
					if(!paused){
						/* フレーム処理 */
						canvas.process();
						/* 再描画 */
						isForm = true;
						canvas.callForm(display);
						// About 20 ms between frames, on top of the time process and callForm
						// take.
						Thread.sleep(20);
					}
					if(!isAct){

					}
				}
			} catch (Throwable e) {
				System.out.println("errorrun" + e);
			}
		}
	}

	/* コマンド処理 */
	public void commandAction(Command c, Displayable d) {
		// Soft-key commands are passed to the canvas as key presses before the Back and select
		// handling below.
		if(c==canvas.oldcmd1){
			canvas.keyPressed(BoxingCanvas.KEY_SOFT1);
		}else if(c==canvas.oldcmd2){
			canvas.keyPressed(BoxingCanvas.KEY_SOFT2);
		}
		// Back on the help list returns to the game and unpauses. Back on any other screen, which
		// here is a help page, returns to the list and stays paused.
		if (c.getCommandType() == Command.BACK) {
			if (d == fHelpList) {
				// ゲーム画面へ戻る
				display.setCurrent(canvas);
				paused = false;
				canvas.isForm = false;
			} else {
				// ヘルプ一覧へ戻る
				canvas.isForm = true;
				display.setCurrent(fHelpList);
				paused = true;
			}
		} else {
			// Choosing an entry in the implicit help list opens that entry's page.
			if (c == List.SELECT_COMMAND) {
				canvas.isForm = true;
				setHelp(((List)d).getSelectedIndex());
			}
		}
	}

	/* ヘルプ */
	public volatile boolean paused = false;
	String fHelpText;
	Form fHelpPanel;
	StringItem fHelpItem;
	ChoiceGroup fHelpChoice;
	List fHelpList;
	Command fHelpBackCmd;
	public static boolean started = false;
	public String fps = "";
	int frame = 0;
	// ヘルプ表示
	public void displayHelp() {

		// The list and its Back command are built once and reused on later calls.
		if (null == fHelpList) {
			// リスト化する項目名を定義
			fHelpBackCmd = new Command("Preced.", Command.BACK, 1);
			fHelpList = new List("Ayuda boxeo 3D", Choice.IMPLICIT, helpTitles, null);
			fHelpList.addCommand(fHelpBackCmd);
			fHelpList.setCommandListener(this);
		}
		canvas.isForm = true;
		display.setCurrent(fHelpList);
		paused = true;
	}

	/**
	 * Shows the page with a waiting message first, then loads the text. Entry i maps to resource
	 * help(i+1).txt, so i = 0 loads /help/help1.txt.
	 */
	public void setHelp(int i) {
		System.gc();
		// コマンド初期化
		fHelpBackCmd = new Command("Preced.", Command.BACK, 1);
		// 項目ごとのフォームを作成
		fHelpPanel = new Form(helpTitles[i]);
		fHelpItem = new StringItem("", "espera por favor...");

		// フォームにテキスト情報を出力
		fHelpPanel.append(fHelpItem);
		fHelpPanel.addCommand(fHelpBackCmd);
		fHelpPanel.setCommandListener(this);
		canvas.isForm = true;
		display.setCurrent(fHelpPanel);
		// テキスト内容を取得して出力
		fHelpText = getHelpText("/help/help" + (i + 1) + ".txt");
		fHelpItem.setText(fHelpText);
		canvas.isForm = false;
}
	/* テキスト取得*/
	private String getHelpText(String path) {

		// A missing resource or a read error yields a fixed message instead of an exception.
		InputStream   istream = getClass().getResourceAsStream(path);
		if(null == istream) return "Ayuda no disponible: no se ha encontrado el texto.";

		StringBuffer str = new StringBuffer(200);

		try {
			int size;
			byte[] buffer = new byte[200];
			// バッファストリームにテキスト内容を読み込む
			for(size = istream.read(buffer); size > 0; size = istream.read(buffer)) {
				str.append((new String(buffer, 0, size)).replace('\r', ' '));
			}
			istream.close();
		} catch(IOException ie) {
			return "Ayuda no disponible: error lectura texto.";
		}

		return str.toString();
	}

	/**
	 * This order sets both the list entries and the help file numbers: entry k loads
	 * help(k+1).txt.
	 */
	String[] helpTitles={"<Categoría de Peso>","<Categoría>","<Panteón>","<Salud>","<Sonido>"};

}
