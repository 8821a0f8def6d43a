/*
 * Shows a form with Ok and Back commands that a caller can wait on. exec starts a thread that
 * checks the volatile active flag every 10 ms. The command handler stores the chosen command in
 * select and clears active, which ends that thread. A caller can poll isAlive until it returns
 * false and then read select: 0 for Ok, 1 for Back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*-------------------------------------
**	フォーム
**------------------------------------*/
public class BoxingForm extends Form implements CommandListener,Runnable
{
	/*-------------------------------------
	**	定数
	**------------------------------------*/
	/*************************
	**	フォームID
	**************************/
	public final static int FORM_CREME		= 1;

	/*************************
	**	スレッド
	**************************/
	public Thread	thread;

	/*************************
	**	コマンド
	**************************/
	private Command commands[]={
						new Command("Ok", Command.SCREEN, 1),
						new Command("Preced.", Command.BACK, 1)
						};

	/*-------------------------------------
	**	メンバ変数
	**------------------------------------*/
	/*************************
	**	選択ID
	**************************/
	public int	select = 0;

	/*************************
	**	実行中フラグ
	**************************/
	public volatile boolean	active = false;

	/*-------------------------------------
	**	コンストラクタ
	**------------------------------------*/
	public BoxingForm(String title)
	{
		super(title);
		/*************************
		**	コマンドリスナー
		**************************/
		setCommandListener(this);

		// Both commands are attached in array order, so commands[0] is Ok and commands[1] is Back.
		for( int i = 0; i < commands.length; i++ ){
			addCommand(commands[i]);
		}
	}

	/*-------------------------------------
	**	■フォーム実行
	**------------------------------------*/
	public void exec()
	{
		/*************************
		**	スレッド実行
		**************************/
		thread = new Thread( this );
		// select is reset to 0 for each run.
		select = 0;
		active = true;
		// active is set before start, so the loop in run does not exit at once.
		thread.start();
	}

	
	/*-------------------------------------
	**	■フォーム実行を取得
	**------------------------------------*/
	public boolean isAlive()
	{
		// thread is assigned only in exec, so calling this before exec throws
		// NullPointerException.
		return thread.isAlive();
	}


	/*-------------------------------------
	**	■フォーム　スレッドメイン
	**------------------------------------*/
	public void run() 
	{
		try{
			while(active){
				Thread.sleep(10);
			}
		}catch(InterruptedException e){;}

	}

	/*-------------------------------------
	**	■コマンド処理
	**-------------------------------------*/
	public void commandAction(Command c, Displayable s) 
	{
		// Either command ends the wait; only select records which one was used.
		if(c==commands[0])
		{
			select = 0;
			active = false;
		}

		if(c==commands[1])
		{
			select = 1;
			active = false;
		}
	}
}
