/*
 * Runs a boxing game on a MIDP Canvas. It loads images, sounds and seven 3D models, then moves
 * between numbered screens held in the screen field. Key presses go from keyPressed to
 * processEvent, which switches on the current screen, changes screens through changeScreen (which
 * also swaps the two soft-key commands) and repaints. An outside caller is expected to call
 * process repeatedly: during a match it turns the chosen key into the player's next action,
 * advances Match one frame, and blocks with sleeps while banners show. paint draws the current
 * screen, rendering both boxers into one shared short buffer that DirectGraphics copies to the
 * canvas, while Resource stores boxers in slots 0 and 1 and one hall-of-fame entry per weight.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import m.A3;
import m.V3;
import m.World16;

/**
 * Holds all game state in one object: the current screen, both boxers, the running Match, the
 * loaded assets and the soft-key commands. The input, game-logic and drawing paths all read and
 * write these same fields, so a change to one screen's state can affect all three paths.
 */
class BoxingCanvas extends Canvas {
    /**
     * Model scale is VIEW_SCALE plus (weight - 1) times SCALE_BY_WEIGHT, so weight indices 0, 1
     * and 2 give 924, 974 and 1024.
     */
    private static final int SCALE_BY_WEIGHT = 50;
    private static final int VIEW_SCALE = 974;

    /**
     * Screen point handed to setView when the opponent model is drawn in drawModel; the player's
     * model uses the same X but MODELPC_CENTRE_Y.
     */
    private static final int MODEL_CENTRE_X = 68;
    private static final int MODEL_CENTRE_Y = 25;

    private static final int MODELPC_CENTRE_Y = 15;

    /**
     * Top-left corner on the canvas where the rendered model buffer is copied in paint.
     */
    private static final int CLIP_X = 25;
    private static final int CLIP_Y = 35;
    /**
     * Size of the off-screen buffer shared by all models; vram holds VRAM_WIDTH * VRAM_HEIGHT =
     * 126 * 94 = 11844 shorts.
     */
    private static final int VRAM_WIDTH = 126;
    private static final int VRAM_HEIGHT = 94;
    
    /**
     * Counter that paint uses to skip calls: it draws only when frame is a multiple of 4 in a
     * match, or a multiple of 2 on any other screen.
     */
    int frame=0;

    /**
     * A hit or guard mark is set to this many frames in process and is counted down by one after
     * each repaint.
     */
    private static final int HIT_MARK_FRAME = 3;
    /**
     * Top-left positions of the hit or guard image, indexed by the boxer's hitPunch, so hitPunch
     * must stay within 0..5 for these six-entry tables.
     */
    private static final int[] MY_HIT_X = {90, 70, 90, 70, 90, 80};
    private static final int[] MY_HIT_Y = {40, 60, 60, 80, 80, 70};
    private static final int[] ENE_HIT_X = {70, 90, 90, 70, 90, 80};
    private static final int[] ENE_HIT_Y = {60, 60, 60, 80, 80, 70};
    
    /**
     * Per-device layout offsets for menu text; drawMenuItem reads entries [0][1] and [1][1].
     */
    private int[][] machineMargin = {{0,0,0,0,3},{0,0,0,0,-1},{0,0,0,1,5}};
    /**
     * Height of the menu font and width of one space in it, rewritten on every drawMenuItem call.
     */
    private static int FONTSIZEW = 0;
    private static int FONTSIZEH = 0;

 
    private static final int HOME_POS_X = 5;
    private static final int HOME_POS_Y = 5;
    
    /**
     * Selected row of each menu. The main menu uses rows 3 to 6, the retired menu rows 3 to 5 and
     * the hall-of-fame list rows 1 to 3, matching the position2 values passed to drawMenuItem.
     */
    private static int SEL_MENU = 3;
    private static int SEL_RETIRED_MENU = 3;
    private static int SEL_ARENA_MENU = 1;
    private static int SEL_PAUSE_MENU  = 0;

    // screen number
    public static final int SCREEN_TITLE				= 0;
    public static final int SCREEN_LOADING				= 1;
    public static final int SCREEN_CREME				= 2;
	public static final int SCREEN_MAIN 				= 3;
	public static final int SCREEN_DISPME 				= 4;
	public static final int SCREEN_SELENE 				= 5;
	public static final int SCREEN_DISPENE 				= 6;
    public static final int SCREEN_MATCH                = 7;
    public static final int SCREEN_PAUSE 				= 8;
    public static final int SCREEN_HELP1                = 9;
    /**
     * The help pages use 9 and then 15 to 20, so they are not one contiguous range; the code tests
     * each constant by name.
     */
    public static final int SCREEN_HELP2                = 15;
    public static final int SCREEN_HELP3                = 16;
    public static final int SCREEN_HELP4                = 17;
    public static final int SCREEN_HELP5                = 18;
    public static final int SCREEN_HELP6                = 19;
    public static final int SCREEN_HELP7                = 20;
    public static final int SCREEN_EXIT1 				= 10;
	public static final int SCREEN_EXIT2				= 11;
	public static final int SCREEN_RESULT				= 12;
	public static final int SCREEN_ERROR1				= 13;
	public static final int SCREEN_ERROR2				= 14;

	public static final int SCREEN_MAKING				= 21;
	public static final int SCREEN_ARENALIST			= 22;
	public static final int SCREEN_ARENAINFO			= 23;

    // message position
    private static final int ALIGN_LEFT					= 0;
    private static final int ALIGN_CENTER				= 1;
    private static final int ALIGN_RIGHT				= 2;

    // hit mark
    private static final int MARK_HIT					= 0;
    private static final int MARK_GUARD                 = 1;

    // key code
    public static final int KEY_SOFT1                   = 21;
    public static final int KEY_SOFT2                   = 22;

    // key event
    public static final int KEY_PRESSED_EVENT           = 0;
    public static final int KEY_RELEASED_EVENT          = 1;

    // command
    private Command startCmd = new Command("Empezar", Command.SCREEN, 2);
    private Command exitCmd = new Command("Salir", Command.CANCEL, 1);
    private Command backCmd = new Command("Preced.", Command.CANCEL, 1);
    private Command pauseCmd = new Command("Pausa", Command.SCREEN, 1);
    private Command restartCmd = new Command("Seguir", Command.SCREEN, 1);
    private Command nextCmd = new Command("Sig.", Command.SCREEN, 1);
    private Command okCmd = new Command("Ok", Command.SCREEN, 1);
    /**
     * Marks an empty soft-key slot: setSoftLabel records it as the current command but never adds
     * it to the canvas.
     */
    private Command nullCmd = new Command("", Command.SCREEN, 1);

    /**
     * Second soft command during a match; pressing soft key 2 in the match toggles play_sound.
     */
    private Command soundCmd = new Command("Sonido", Command.CANCEL, 1);
    private Command helpCmd = new Command("Ayuda", Command.SCREEN, 1);
	private Command quitCmd = new Command("Quitar", Command.CANCEL, 1);
     private Command leftbackCmd = new Command("Preced.", Command.SCREEN, 1);
       // font
    private Font font;

    // images
    Image image;

    Image title;

    Image ring;
    
    Image gym;

    Image myHit;
    Image eneHit;
    Image guard;

    Image selmenu;
	Image menu;

    // drawing position
    public int cw, ch;
    
    // drawing position
    private int titleX, titleY;
    private int gymX, gymY;
    private int ringX, ringY;

    /**
     * Last pressed key code, stored by keyPressed and read by process while presskey is set.
     */
    private int keyCode;

    // sound
    Sound eneSound;
    Sound gongSound;
    Sound guardSound;
    Sound mySound;

    // 3d models
    World16[] models = new World16[7];
    /**
     * view is the fixed camera transform computed once in init. viewX and viewY are rotations
     * rebuilt from rotX and rotY, and setV combines all three into viewTrans, which every model
     * draw passes to setView.
     */
    A3 view = new A3();
    A3 viewX = new A3();
    A3 viewY = new A3();
    A3 viewTrans = new A3();
    A3 viewTemp = new A3();
    // view
    int centreX;
    int centreY;
    int rotX;
    int rotY;
    // vram
    short[] vram;
    /**
     * Index into models for the opponent, copied from boxer2.face in makeMatch.
     */
    int eneNum;

    /**
     * Persistent storage for boxers and hall-of-fame entries; it is created during loading and
     * again on every savePCBoxer call.
     */
    Resource resource;

    // sound on/off
    private boolean play_sound = true;

    // key pressed flag
    private boolean presskey;

    // match 
    private Match match;
    private Boxer boxer1;
    private Boxer boxer2;
    private Boxer arena;
    
    /**
     * True for a training bout: the result does not go through growUp and no result screen is
     * shown.
     */
    private boolean practice;
    /**
     * Action the player has asked for. It is kept between frames so punch keys 5, 6 and 9 can
     * check which guard is currently held.
     */
    private short keyAction;
    /**
     * Centre lines shown during a match; null hides a line. They are set by setMessage from
     * process and printMessage.
     */
    private String message1;
    private String message2;

    // current screen
    public int screen;
    /**
     * Set to 1 when loading starts from the title screen; process then forces one repaint and
     * clears it.
     */
    public static int drawLoading;
    /**
     * Loading step shown on SCREEN_LOADING: -1 while saved data is checked, then 0 to 4 as each
     * loading stage finishes.
     */
    public static int loadPage;
    /**
     * Extra line drawn on the result screen, on row 6, or row 7 when the title text needs three
     * lines.
     */
    public static String upParam; 
    /**
     * Makes the result screen apply boxer1.growUp only once per match even though paint runs many
     * times; process clears it before switching to SCREEN_RESULT.
     */
    public static boolean growed;
    public static int lastKey;
    // alert 
    private Alert alert;

    // screen before alert
    private int lastScreen;

    // re-entrance guard flag
    private boolean processing;
    public int sleepTime ;
    public boolean drawRing = true;
    /**
     * Frames left to show the hit or guard mark over the player (1) and the opponent (2); hitKind
     * chooses the hit or the guard image.
     */
    public int hitMark1 = 0;
    public int hitMark2 = 0;
    public int hitKind1 = 0;
    public int hitKind2 = 0;
    /**
     * Model scale for the current match frame, recomputed in paint from boxer1.weight and also
     * read by drawModel.
     */
    public int scale;
    
    /**
     * Weight names indexed by a boxer's weight 0..2. The creation form offers them as choices, so
     * the chosen index is the weight.
     */
    public static String[] WEIGHT_STR = {"Peso ligero", "Peso medio", "Peso pesado"};
    public static BoxingApp appBoxing;
    public boolean isForm = false;
    /**
     * True once loading has run. hideNotify and terminate release the models and sounds only when
     * it is set.
     */
    public boolean dataLoaded = false;
    
    public boolean hidenotifyCalled = false;

    /**
     * Prepares only the title screen: it measures the canvas, centres the title image horizontally
     * and starts on SCREEN_TITLE. Heavy loading waits for a start key in processEvent. If the
     * image cannot be read, the error is printed and BoxingApp.app.resumeRequest() is called.
     */
    public BoxingCanvas(BoxingApp boxing) {
    		try{   
        appBoxing = boxing;
        
        //logo
        cw = getWidth();
        ch = getHeight();
        // initialize
        title = Image.createImage("/2d/image0.png");
        int width=title.getWidth();
        // Negative widths are made positive before centring; with cw 176 and a 100-pixel image,
        // titleX is (176 - 100) >> 1 = 38.
        if(width<0)width=-width;
        titleX = (cw-width)>>1;
        titleY = 20;
        
        font = Font.getDefaultFont();

        // set the first screen
        screen = SCREEN_TITLE;
        
        }
         catch(Exception e){
System.out.println("Error in BoxingCanvas()"+e);
BoxingApp.app.resumeRequest();
}
    }
    /**
     * Runs when the canvas is hidden. Unless a form is showing or the app is already being
     * destroyed, a running match is switched to pause, the models and sounds are released once
     * loaded, and the app then destroys itself.
     */
    public synchronized void hideNotify(){
    	if(!(this.isForm || appBoxing.isForm || appBoxing.destroyed)){
    	if(screen == SCREEN_MATCH){
    		screen = SCREEN_PAUSE;
    	}
    	if(dataLoaded){
        for (int i = 0; i < models.length; i++) {
                models[i].dispose();
            }
        gongSound.release();
        eneSound.release();
        mySound.release();
        guardSound.release();
    	}
        appBoxing.destroyApp(false);
        appBoxing.notifyDestroyed();
    }
    }
    
    /**
     * Records an abandoned ranked match as a judged loss and saves boxer1 to slot 0. For a retired
     * boxer it also writes the hall-of-fame entry for the boxer's weight when none can be read or
     * the boxer beats it. Save failures are ignored here.
     */
    public void doQuit(){
		if( !practice){
            boxer1.growUp(Match.RESULT_LOSE, Match.END_JUDGE, 0);
        }
        try{
        resource.setBoxer(boxer1 , 0);
        } catch(Exception e){};
        if( boxer1.retired){
            boolean updateArena = false;
            // A failed read of the entry is treated like a missing entry, so the retired boxer is
            // written in its place.
            try{
                arena = resource.getArena(boxer1.weight);
            } catch(Exception e){
                updateArena = true;
            }
            if( boxer1.isHiScore(arena)){
                updateArena = true;
            }
            if( updateArena == true){
            try{
                resource.setArena(boxer1 , boxer1.weight);
            } catch(Exception e){};
            
            }
        }
    }  
    
    /**
     * Rebuilds viewTrans from the current angles: the X rotation is multiplied by the Y rotation,
     * then the camera transform is applied on the left. It must run again after rotX or rotY
     * change; init calls it once with rotX -450 and rotY 0.
     */
    void setV(){
        World16.rotX(rotX, viewX);
        World16.rotY(rotY, viewY);
        viewTrans.mul(viewX,viewY);
        viewTrans.mul(view, viewTrans);
    }
    
    
    /**
     * Loads the match assets in a fixed order: 2D images, seven model instances, the camera
     * transform, then the 3D data. It advances loadPage once so the loading text moves on, and it
     * ends by pointing every model at the shared vram buffer and building viewTrans. Image and
     * model-data failures are only printed, so loading goes on with whatever was read.
     */
    void init() {
try{
        //background
        gym = Image.createImage("/2d/g1.png");
        int width=gym.getWidth();
        if(width<0)width=-width;
        // The gym background is centred the same way as the title.
        gymX = (cw-width)>>1;
        gymY = 20;
        
        myHit = Image.createImage("/2d/g3.png");
        eneHit = Image.createImage("/2d/g4.png");
        guard = Image.createImage("/2d/g5.png");
        menu = Image.createImage("/2d/g24.png");
        selmenu = Image.createImage("/2d/g23.png");
}
catch(Throwable t){
System.out.println("Error in init()"+t);
}
try{
        for (int i = 0; i < models.length; i++) {
            // Each instance is made with ARGB 4444 pixels, matching the TYPE_USHORT_4444_ARGB copy
            // that paint performs.
            models[i] = World16.makeInstance(World16.VRAM_ARGB4444);
        }
        }
       
        catch (Exception e){
System.out.println("Error in PD Init");
}

        // Camera transform computed once into view; setV applies the rotations on top of it.
        World16.getViewTrans(new V3(0, 2000, 3000), new V3(0, -1700, -3000), new V3(0, 4096, 0), view);  
        // The repaint and service pairs let the loading text show the new step before the slow
        // model loading starts. Outside a match paint draws only on every second call, so two
        // calls are needed for one visible frame.
        loadPage++;
        repaint();
        serviceRepaints();
        repaint();
        serviceRepaints();

        try {
            java.io.InputStream is;
            is = getClass().getResourceAsStream("/3d/c4texture.bmp");
            models[0].loadBMP(is);
            is.close();
            System.gc();
            is = getClass().getResourceAsStream("/3d/npc0.mbac");
            models[0].loadMBAC(is);
            is.close();
            System.gc();

            is = getClass().getResourceAsStream("/3d/motion.mtra");
            models[0].loadMTRA(is);
            is.close();
            System.gc();

            // Each instance i shares the data of models[0] and then reads the mesh named npc plus
            // i, so an instance index equals a face number 0..6 as used by makeMatch.
            for (int i = 0; i < models.length; i++) {
                models[i].shareData(models[0]);
                is = getClass().getResourceAsStream("/3d/npc" + i + ".mbac");
                models[i].loadMBAC(is);
                is.close();
                System.gc();
            }
        } catch (Exception ee) {
ee.printStackTrace();
}
        
        // Starting angles for setV; nothing else in this class changes them.
        rotX = -450;
        rotY = 0;
        // A single buffer for all seven models; each draw overwrites pixels from the one before,
        // which paint uses to layer the player over the opponent.
        vram= new short[VRAM_WIDTH*VRAM_HEIGHT];
        for (int i = 0; i < models.length; i++) {
            models[i].setVram(VRAM_WIDTH,VRAM_HEIGHT,VRAM_WIDTH,null,vram,0);
            // The clip covers the whole buffer, so a model is cut only at the buffer's own edges.
            models[i].setClip(0, VRAM_WIDTH, 0,VRAM_HEIGHT);
            
        }
        setV();
        System.gc();
    }
    /**
     * Reads four WAV resources into Sound objects, in the order gong, opponent hit, player hit,
     * guard, and advances loadPage after the first two. The first failure stops the rest and is
     * only printed, leaving the later sounds unset; every play call elsewhere sits inside a try.
     */
    public void getSound(){
                // sound
                try {
            InputStream is;
            byte[] myBins;
            is = getClass().getResourceAsStream("/sound/gong.wav");
            myBins = new byte[100000];
            // Fills the buffer until read returns 0 or -1. Once n reaches 100000 the requested
            // length is 0, so at most 100000 bytes are read and a longer file is cut off.
            for (int n = 0, r; (r = is.read(myBins, n, myBins.length - n)) > 0; n += r);
            gongSound = new Sound(myBins, Sound.FORMAT_WAV);
            gongSound.init(myBins, Sound.FORMAT_WAV);
            is.close();
            is = null;
            myBins = null;
            // Moves the loading text to the next step, then forces it onto the screen before the
            // next sound loads.
            loadPage++;
            repaint();
            serviceRepaints(); 
            repaint(); 
            serviceRepaints(); 

                is = getClass().getResourceAsStream("/sound/eneHit.wav");
            myBins = new byte[100000];
            for (int n = 0, r; (r = is.read(myBins, n, myBins.length - n)) > 0; n += r);
            eneSound = new Sound(myBins, Sound.FORMAT_WAV);
            eneSound.init(myBins, Sound.FORMAT_WAV);
            is.close();
            is = null;
            myBins = null;
            loadPage++;
            repaint();
            serviceRepaints(); 

                is = getClass().getResourceAsStream("/sound/myHit.wav");
            myBins = new byte[100000];
            for (int n = 0, r; (r = is.read(myBins, n, myBins.length - n)) > 0; n += r);
            mySound = new Sound(myBins, Sound.FORMAT_WAV);
            mySound.init(myBins, Sound.FORMAT_WAV);
            is.close();
            is = null;
            myBins = null;

                is = getClass().getResourceAsStream("/sound/guard.wav");
            myBins = new byte[100000];
            for (int n = 0, r; (r = is.read(myBins, n, myBins.length - n)) > 0; n += r);
            guardSound = new Sound(myBins, Sound.FORMAT_WAV);
            guardSound.init(myBins, Sound.FORMAT_WAV);
            is.close();
            is = null;
            myBins = null;
        } 
        catch (Exception e) {e.printStackTrace();
        }
    }
    
    /**
     * Clears the shared buffer to 0, which has zero alpha in ARGB 4444, then poses model i and
     * renders it with the opponent's screen centre. Because of the clear, anything drawn before
     * this call is lost, so paint draws the opponent before the player.
     */
    public void drawModel(Graphics g, int i, int posture) {
        for (int j = 0; j < vram.length; j++) {
            vram[j]=0;
        }
        // posture is a frame number shifted left 16 bits, as paint computes it.
        models[i].setPosture(0, posture);
        models[i].setView(viewTrans, scale, scale, MODEL_CENTRE_X, MODEL_CENTRE_Y);
        System.gc();
        try {
            models[i].draw();
            if(vram == null) System.out.println("vram is null");
        }catch(Exception e){
            System.out.println("cannot draw into vram"+e);
        }
    }

    // process each screen
    public void process() {

        // Loading only needs one forced repaint per request; every other screen except the match
        // has no per-frame logic.
        if (screen == SCREEN_LOADING && drawLoading == 1) {
            repaint();
            serviceRepaints();
            drawLoading = 0;
            return;
        }
        
        // check a game screen
        if (screen != SCREEN_MATCH) return;

        // if press a key, set key action of this frame
        if (presskey) {
            // processEvent has already applied the same mapping when the key went down, so a punch
            // key usually finds keyAction already set to a punch and leaves it unchanged here,
            // while the guard and sway keys are simply set again.
            switch (keyCode) {
                // 4
                case Canvas.KEY_NUM4:
                    keyAction = Boxer.ACTION_GUARD_U;
                    break;
                // 5
                case Canvas.KEY_NUM5:
                    // guard, punch
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_JAB;
                        boxer1.usepunch[0]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_BODY_L;
                        boxer1.usepunch[3]++;
                    }
                    break;
                // 6
                case Canvas.KEY_NUM6:
                    // guard, punch
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_STRAIGHT;
                        boxer1.usepunch[1]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_BODY_R;
                        boxer1.usepunch[3]++;
                    }
                    break;
                // 7
                case Canvas.KEY_NUM7:
                    keyAction = Boxer.ACTION_GUARD_D;
                    break;
                // 8
                case Canvas.KEY_NUM8:
                    keyAction = Boxer.ACTION_SWAY;
                    break;
                // 9
                case Canvas.KEY_NUM9:
                    // guard, punch
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_HOOK;
                        boxer1.usepunch[2]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_UPPER;
                        boxer1.usepunch[4]++;
                    }
                    break;
            }
            // Clearing the flag means the same press is mapped only once here.
            presskey = false;
        }

       // end of match
        if (match.matchEnd) {
            // After a third knockdown the down animation plays first: each downed boxer advances
            // FRAME_MAX[ACTION_DOWN_R] frames, repainted about 100 ms apart, before any result
            // banner.
            if (boxer1.down == 3 || boxer2.down == 3){
                for (int i = 0; i < Boxer.FRAME_MAX[Boxer.ACTION_DOWN_R]; i++) {
                     if (boxer1.down ==3)
                        boxer1.process(boxer2);
                    if (boxer2.down ==3)
                        boxer2.process(boxer1);
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e){System.out.println("Error in thread sleeping"+e);}
                }
            }
            // One gong, then for a win or a loss the banner is shown three times with two more
            // gongs between; the sleeps total 320 + 340 + 1300 = 1960 ms, and this thread is
            // blocked for all of it.
            if (play_sound) {
                try {
                    gongSound.play(1);
                } catch (Exception e) {
                }
            }
           switch (match.result) {
                case Match.RESULT_WIN:
                    printMessage("HAS GANADO", null, 320);
                    if (play_sound) {
                        try {
                            gongSound.play(1);
                        } catch (Exception e) {
                        }
                    }
                    printMessage("HAS GANADO", null, 340);
                    if (play_sound) {
                        try {
                            gongSound.play(1);
                        } catch (Exception e) {
                        }
                    }
                    printMessage("HAS GANADO", null, 1300);
                    break;
                case Match.RESULT_LOSE:
                    printMessage("HAS PERDIDO", null, 320);
                    if (play_sound) {
                        try {
                            gongSound.play(1);
                        } catch (Exception e) {
                        }
                    }
                    printMessage("HAS PERDIDO", null, 340);
                    if (play_sound) {
                        try {
                            gongSound.play(1);
                        } catch (Exception e) {
                        }
                    }
                    printMessage("HAS PERDIDO", null, 1300);
                    break;
                case Match.RESULT_DRAW:
                    // A judged draw shows a single line; any other ending that is a draw is shown
                    // as a double knockout.
                    if (match.end == Match.END_JUDGE)
                        printMessage("COMBATE NULO", null, 3000);
                    else
                        printMessage("DOUBLE KO", "COMBATE NULO", 3000);
                    break;
            }
            // Training returns to the menu without changing the record. A boxer with fewer than 9
            // wins gets lastMatch set to a fixed string that does not match a current getToday()
            // value.
            if (practice){
                changeScreen(SCREEN_MAIN);
                if (boxer1.win < 9) {
                    boxer1.lastMatch = "19700101";
                }
            }
            else{
                // growed is cleared so the result screen applies growUp once for this match.
                growed = false;
                changeScreen(SCREEN_RESULT);
            }
            
            repaint();
            serviceRepaints();
            return;
        }
         
      else if (!match.roundStart) {
          // The round opening clears old hit marks and puts the player back in the upper guard.
          hitMark1 = 0;
          hitMark2 = 0;
            keyAction = Boxer.ACTION_GUARD_U;
            // Round banner for 2 s, then the fight call for 0.5 s, both blocking. roundStart is
            // set only after them, so this branch is not entered again until Match clears it.
            printMessage(Match.round + " ASALTO", null, 2000);
            printMessage("¡¡COMBATID!!", null, 500);
            match.roundStart = true;
            if (play_sound)  {
                try {
                    gongSound.play(1);
                } catch (Exception e) {
                }
            }
            return;
        }

        // check knock-down
        else {
            // While a knockdown count runs, it shows whole seconds since the knockdown; if
            // FRAME_RATE were 10, time 125 and downTime 100 would give (125 - 100) / 10 = 2. In
            // the first second the result is 0 and no number is shown.
            if (match.downTime != 0 && match.time < match.waitTime - 5) {
                int i = ((match.time - match.downTime) / Match.FRAME_RATE);
                setMessage("AL SUELO", (i > 0) ? (i + "") : null);
                checkSound();
            }
            // if loose time
            else if (match.time >= match.waitTime - 5 && match.time < match.waitTime) {
                setMessage("¡¡COMBATID!!", null);
            }
            // normally
            else {
                setMessage(null, null);
                checkSound();
            }
            // if cannot do, do previous action 
            if (boxer1.lastAction < Boxer.ACTION_DOWN_R) {
                    boxer1.nextAction = keyAction;
            }
          
            // a match frame
            match.process();
            
            // Copies back what Match left as the player's next action, so keyAction follows forced
            // actions too and the next punch key checks the guard that is really held.
            keyAction = boxer1.nextAction;

            // A hit takes precedence over a guard for each boxer; either starts a mark of
            // HIT_MARK_FRAME frames.
            if (boxer2.hitNow) {
                hitMark2 = HIT_MARK_FRAME;
                hitKind2 = MARK_HIT;
            }
            else if (boxer2.guardNow) {
                 hitMark2 = HIT_MARK_FRAME;
                hitKind2 = MARK_GUARD;
            }

            if (boxer1.hitNow) {
                hitMark1 = HIT_MARK_FRAME;
                hitKind1 = MARK_HIT;
                }
            else if (boxer1.guardNow) {
                hitMark1 = HIT_MARK_FRAME;
                hitKind1 = MARK_GUARD;
            }
            
    
            // Marks are decremented after the repaint, so a new mark starts its countdown from 3
            // on the frames that follow.
            repaint();
            serviceRepaints();
            if (hitMark1 > 0) {
                hitMark1--;
                
            }
            
            if (hitMark2 > 0) {
                hitMark2--;
                
            }
       
        }

            
    }

    // print message during sleeping
    private void printMessage(String str, String str2, int time) {
        // set message str
        setMessage(str, str2);
        repaint();
        serviceRepaints();
        // sleep
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
        // delete message
        setMessage(null, null);
    }

    // set message string
    private void setMessage(String str, String str2) {
        message1 = str;
        message2 = str2;
    }

    /**
     * Throttles real drawing with the shared frame counter: skipped calls advance the counter and
     * ask for another repaint. A call that draws clears the background and then draws the current
     * screen.
     */
    public void paint(Graphics g) {
        
        if(screen == SCREEN_MATCH){
            // On skipped calls frame goes 1, 2, 3, 4; at 4 the test passes, the screen is drawn
            // and frame becomes 1 again. Outside a match frame 1 is skipped and 2 draws. The
            // counter is shared, so the first paint after a screen change may draw or skip
            // depending on its value.
            if(!(frame%4 == 0)){
                frame++;
                super.repaint();
                return;
            }
            frame = 0;
            frame++;
        }
        else{
        if(!(frame%2 == 0)){
                frame++;
                super.repaint();
                return;
            }
            frame = 0;
            frame++;
        }
       
        // fill black
        g.setColor(0, 0, 0);
        // Match and pause leave the top 15 rows unfilled; the opponent's health and stamina bars
        // drawn later cover rows 0 to 14.
        if(screen == SCREEN_MATCH || screen == SCREEN_PAUSE){
        g.fillRect(0, 15, cw, ch);
        }
        else
        g.fillRect(0, 0, cw, ch);
        switch (screen) {
            // prologue
            case SCREEN_TITLE:
                g.setColor(255, 255, 255);
                g.drawImage(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
                drawMessage(g, "PULSA 'START'",7, ALIGN_CENTER);	
                drawMessage(g, "(C)EXAMPLE SOFT", 8, ALIGN_CENTER);
                drawMessage(g, "2003", 9, ALIGN_CENTER);
                break;
           
        // loading & creditting
            case SCREEN_LOADING:
                g.setColor(255, 255, 255);
                g.drawImage(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
                // loadPage values follow processEvent's loading order: -1 while data is checked,
                // then 0 to 4 for the five steps.
                if(loadPage == -1)
                drawMessage(g, "VERIFICACIÓN DATO...", 7, ALIGN_CENTER);	
                if(loadPage == 0)
                drawMessage(g, "CARGANDO... 1/5", 7, ALIGN_CENTER);	
                if(loadPage == 1)
                drawMessage(g, "CARGANDO... 2/5", 7, ALIGN_CENTER);	
                if(loadPage == 2)
                drawMessage(g, "CARGANDO... 3/5", 7, ALIGN_CENTER);	
                if(loadPage == 3)
                drawMessage(g, "CARGANDO... 4/5", 7, ALIGN_CENTER);
                if(loadPage == 4)
                drawMessage(g, "CARGANDO... 5/5", 7, ALIGN_CENTER);	
                drawMessage(g, "(C)EXAMPLE SOFT", 8, ALIGN_CENTER);
                drawMessage(g, "2003", 9, ALIGN_CENTER);
                break;
            
            // main menu
            case SCREEN_MAIN:
                    g.drawImage(gym, gymX, gymY, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                    drawMessage(g, "[MENÚ BOXEO 3D]", 1, ALIGN_CENTER);
                // A retired boxer gets a shorter menu starting at row 3 with creation first; the
                // first argument 3 or 4 shifts the whole list vertically.
                if(boxer1.retired == true){
                    drawMenuItem(g, "1.Creación Boxeador",3,3,SEL_RETIRED_MENU);
                    drawMenuItem(g, "3.Información",3,4,SEL_RETIRED_MENU);
                    drawMenuItem(g, "4.Panteón",3,5,SEL_RETIRED_MENU);
                }
                else{
                    drawMenuItem(g, "1.Combate",4,3,SEL_MENU);
                    drawMenuItem(g, "2.Entrenamiento",4,4,SEL_MENU);
                    drawMenuItem(g, "3.Información",4,5,SEL_MENU);
                    drawMenuItem(g, "4.Panteón",4,6,SEL_MENU);
                    // With an empty record and lastMatch not today, processEvent refuses training;
                    // the item is drawn again, and drawMenuItem colours it pink in this state.
                    if(boxer1.win + boxer1.lose + boxer1.draw == 0 && !boxer1.lastMatch.equals(getToday())){
                        g.setColor(255, 128, 128);
                        drawMenuItem(g, "2.Entrenamiento",4,4,SEL_MENU);
                        }
                }
                 break;
            // information about our boxer
            case SCREEN_DISPME:
                    drawBoxer(g,boxer1);
                break;
            // information about enemy boxer
            case SCREEN_DISPENE:
                    drawBoxer(g,boxer2);
                break;
            
            // match
            case SCREEN_PAUSE:    
            case SCREEN_MATCH:
            // Three coloured ring lines at y 80, 100 and 120, drawn before the model buffer so its
            // zero-alpha pixels let them show through.
            g.setColor(200, 0, 0);
            g.fillRect(20, 80, cw-40, 2);
            g.setColor(200, 200, 200);
            g.fillRect(20, 100, cw-40, 2);
            g.setColor(0, 0, 200);
            g.fillRect(20, 120, cw-40, 2);
                // Example: a weight index of 2 gives 974 + (2 - 1) * 50 = 1024.
                scale = VIEW_SCALE + (boxer1.weight - 1) * SCALE_BY_WEIGHT;
                // Offset of each action's first frame, indexed by lastAction; the posture drawn is
                // that offset plus actionFrame, shifted left 16 bits.
                int[] frames = {1, 7, 14, 24, 30, 37, 47, 57, 67, 74, 78, 82, 91, 89, 98, 99, 108};
                // A resting opponent is not drawn; the buffer is cleared directly so the previous
                // frame does not remain.
                if (boxer2.lastAction == Boxer.ACTION_REST_L || boxer2.lastAction == Boxer.ACTION_REST_R) {//null
                    
                    System.gc();
                    for (int j = 0; j < vram.length; j++) {
                        vram[j]=0;
                    }
                } else {
                   // Drawing opponent boxer
                    int actionFrame = boxer2.actionFrame;
                    // Both guard actions animate as a walk cycle driven by match.time: time % 4
                    // values 0, 1, 2, 3 choose frames 0, 1, 2, 1 for the opponent, and the player
                    // uses the reverse order 2, 1, 0, 1.
                    if (boxer2.lastAction == Boxer.ACTION_GUARD_U || boxer2.lastAction == Boxer.ACTION_GUARD_D){//WalkOnRing
                        int[] walkFrame = {0,1,2,1};
                        actionFrame = walkFrame[(match.time%4)];
                    }
                    // drawModel clears the buffer first, so the opponent is always drawn onto an
                    // empty buffer.
                    drawModel(g, eneNum, (frames[boxer2.lastAction] + actionFrame) * 65536);
                }
                // Drawing my boxer
                
                int actionFrame1 = boxer1.actionFrame;
                if (boxer1.lastAction == Boxer.ACTION_REST_L || boxer1.lastAction == Boxer.ACTION_REST_R) {
                    
                    System.gc();
                } else {
                    if (boxer1.lastAction == Boxer.ACTION_GUARD_U || boxer1.lastAction == Boxer.ACTION_GUARD_D){//WalkOnRing
                        int[] walkFrame = {2,1,0,1};
                        actionFrame1 = walkFrame[(match.time%4)];
                    }
                    // The player model is drawn into the same buffer without clearing it, so it
                    // lands over the opponent already there. The player is drawn with models[0]
                    // and its own centre Y.
                    models[0].setPosture(0, (frames[boxer1.lastAction] + actionFrame1) * 65536);
                    models[0].setView(viewTrans, scale, scale, MODEL_CENTRE_X, MODELPC_CENTRE_Y);
                    System.gc();
                    models[0].draw();
                }
                
                try {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    
                    // Copies the whole 126 by 94 buffer to (25, 35) with alpha used, so cleared
                    // pixels leave the background visible.
                    dg.drawPixels(vram,true,0,VRAM_WIDTH,CLIP_X,CLIP_Y,VRAM_WIDTH,VRAM_HEIGHT,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
                } catch (Exception e) {
                    System.out.println("Error in drawPixels"+e);
                }
               
                if (hitMark2 > 0) {
                    // After the match ends process no longer counts marks down, so paint
                    // decrements them itself.
                    if (match.matchEnd) hitMark2--;
                    if (hitKind2 == MARK_HIT) g.drawImage(eneHit, ENE_HIT_X[boxer2.hitPunch], ENE_HIT_Y[boxer2.hitPunch], Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(guard, ENE_HIT_X[boxer2.hitPunch], ENE_HIT_Y[boxer2.hitPunch], Graphics.TOP | Graphics.LEFT);
                    // Each label is drawn in black at four one-pixel offsets and then in colour on
                    // top, which outlines it. The opponent's label is right-aligned at x 100, y 50
                    // and the player's at y 114.
                    if(boxer2.hitMes!="")
                    {
                    g.setColor(0, 0, 0);
                    g.drawString(boxer2.hitMes, 100+1, 50, Graphics.RIGHT);
                    g.drawString(boxer2.hitMes, 100-1, 50, Graphics.RIGHT);
                    g.drawString(boxer2.hitMes, 100, 50-1, Graphics.RIGHT);
                    g.drawString(boxer2.hitMes, 100, 50+1, Graphics.RIGHT);
                    g.setColor(128, 255, 255);
                    g.drawString(boxer2.hitMes, 100, 50, Graphics.RIGHT);
                    }
                }
               
                if (hitMark1 > 0) {
                    if (match.matchEnd) hitMark1--;
                    if (hitKind1 == MARK_HIT) g.drawImage(myHit, MY_HIT_X[boxer1.hitPunch], MY_HIT_Y[boxer1.hitPunch], Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(guard, MY_HIT_X[boxer1.hitPunch], MY_HIT_Y[boxer1.hitPunch], Graphics.TOP | Graphics.LEFT);
                    if(boxer1.hitMes!="")
                    {
                    g.setColor(0, 0, 0);
                    g.drawString(boxer1.hitMes, 100+1, 114, Graphics.RIGHT);
                    g.drawString(boxer1.hitMes, 100-1, 114, Graphics.RIGHT);
                    g.drawString(boxer1.hitMes, 100, 114-1, Graphics.RIGHT);
                    g.drawString(boxer1.hitMes, 100, 114+1, Graphics.RIGHT);
                    g.setColor(255, 128, 128);
                    g.drawString(boxer1.hitMes, 100, 114, Graphics.RIGHT);
                    }
                }
                 
                // Clock from match frames: x 75 prints as 1:15 because 75 / 60 = 1, 75 % 60 / 10 =
                // 1 and 75 % 10 = 5. Values of 1620 seconds or more are shown as 0:00.
                int x = match.time / Match.FRAME_RATE;
                if( x >= 1620) x = 0;
                g.setColor(255, 255, 255);
                g.drawString( ""+Match.round+"R " + x/60 + ":" + x %60/10 +x%10, 20 ,30 ,Graphics.BASELINE);
                 
                int rectColorHP1R =  0xff;
                int rectColorHP1L =  0xff0000;
                int rectColorHP2R =  0xff;
                int rectColorHP2L =  0xff0000;
                int rectColorStaR =  0xffff00;
                int rectColorStaL =  0xff0000;
                
                
System.out.println("testing arithmatic!!!");

                // Opponent bars at the top, player bars at the bottom. For health both limits are
                // hpMax, so the first colour runs up to hp and red fills the lost health; for
                // stamina the first colour runs to sta, red from sta to staLim, and black beyond.
                drawBar(g,0,10,rectColorHP2R,rectColorHP2L,boxer2.hp,boxer2.hpMax,boxer2.hpMax);
                drawBar(g,10,5,rectColorStaR,rectColorStaL,boxer2.sta,boxer2.staLim,boxer2.staMax);
                drawBar(g,getHeight()-15,10,rectColorHP1R,rectColorHP1L,boxer1.hp,boxer1.hpMax,boxer1.hpMax);
                drawBar(g,getHeight()-5,5,rectColorStaR,rectColorStaL,boxer1.sta,boxer1.staLim,boxer1.staMax);

                if (screen == SCREEN_MATCH) {
                    // Centre messages use the same black outline trick, at ch / 2 - 20 for the
                    // first line and ch / 2 - 4 for the second.
                    if (message1 != null) {
                        g.setColor(0, 0, 0);
                        g.drawString(message1, (cw-font.stringWidth(message1))/2+1 ,ch/2-20 , Graphics.BASELINE);
                        g.drawString(message1, (cw-font.stringWidth(message1))/2-1 ,ch/2-20 , Graphics.BASELINE);
                        g.drawString(message1, (cw-font.stringWidth(message1))/2 ,ch/2-20+1 , Graphics.BASELINE);
                        g.drawString(message1, (cw-font.stringWidth(message1))/2 ,ch/2-20-1 , Graphics.BASELINE);
                        g.setColor(255, 255, 255);
                        g.drawString(message1, (cw-font.stringWidth(message1))/2 ,ch/2-20 , Graphics.BASELINE);
                        }
                    if (message2 != null){
                        g.setColor(0, 0, 0);
                        g.drawString(message2, (cw-font.stringWidth(message2))/2+1 ,ch/2-4 , Graphics.BASELINE);
                        g.drawString(message2, (cw-font.stringWidth(message2))/2-1 ,ch/2-4 , Graphics.BASELINE);
                        g.drawString(message2, (cw-font.stringWidth(message2))/2 ,ch/2-4+1 , Graphics.BASELINE);
                        g.drawString(message2, (cw-font.stringWidth(message2))/2 ,ch/2-4-1 , Graphics.BASELINE);
                        g.setColor(255, 255, 255);
                        g.drawString(message2, (cw-font.stringWidth(message2))/2 ,ch/2-4 , Graphics.BASELINE);
                        }

                    // change sound soft label		
                    if( screen == SCREEN_MATCH)
                    if (play_sound)
                         ;
                    else  setSoftLabel(pauseCmd, soundCmd);
                    
                }
                else {
                    // The pause page lists help topics 1 to 7; processEvent maps number keys 1 to
                    // 7 on this screen to SCREEN_HELP1 through SCREEN_HELP7.
                    g.setColor(255, 255, 255);
                    drawMessage(g, "- Instrucciones -", 1, ALIGN_CENTER);
                    drawMessage(g, "1.Teclas", 2, ALIGN_CENTER);
                    drawMessage(g, "2.Guardia", 3, ALIGN_CENTER);
                    drawMessage(g, "3.Puñetazo", 4, ALIGN_CENTER);
                    drawMessage(g, "4.Salud", 5, ALIGN_CENTER);
                    drawMessage(g, "5.Energía", 6, ALIGN_CENTER);
                    drawMessage(g, "6.Tambalearse", 7, ALIGN_CENTER);
                    drawMessage(g, "7.Contra", 8, ALIGN_CENTER);
                }
            break;
            case SCREEN_HELP1:
                g.setColor(255, 255, 255);
                drawMessage(g, "[Teclas]", 1, ALIGN_CENTER);
                drawMessage(g, "    4.Alzar la Guardia", 2, ALIGN_LEFT);
                drawMessage(g, "         5.Puñetazo Izquierdo", 3, ALIGN_LEFT);
                drawMessage(g, "             6.Puñetazo Derecho", 4, ALIGN_LEFT);
                drawMessage(g, "    7.Bajar la Guardia", 5, ALIGN_LEFT);
                drawMessage(g, "         8.Tambalearse", 6, ALIGN_LEFT);
                drawMessage(g, "             9.Fuerte Puñetazo", 7, ALIGN_LEFT);
                break;
            case SCREEN_HELP2:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Guardia]", 1, ALIGN_CENTER);
                    drawMessage(g, "Tecla 4", 2, ALIGN_CENTER);
                    drawMessage(g, "Alzar la Guardia", 3, ALIGN_CENTER);
                    drawMessage(g, "Tecla 7", 4, ALIGN_CENTER);
                    drawMessage(g, "Bajar la Guardia", 5, ALIGN_CENTER);
                    drawMessage(g, "Elige tu guardia según", 7, ALIGN_CENTER);
                    drawMessage(g, "el puñetazo de tu adversario", 8, ALIGN_CENTER);
                    drawMessage(g, "para bloquearlo.", 9, ALIGN_CENTER);
                break;
            case SCREEN_HELP3:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Puñetazo]", 1, ALIGN_CENTER);
                    drawMessage(g, "Tecla 4 Guardia alta", 2, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 5 Directo", 3, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 6 Derecho", 4, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 9 Crochet", 5, ALIGN_LEFT);
                    drawMessage(g, "Tecla 7 Guardia baja", 6, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 5  Cuerpo izquierdo", 7, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 6  Cuerpo derecho", 8, ALIGN_LEFT);
                    drawMessage(g, "        Tecla 9  Uppercut", 9, ALIGN_LEFT);
                break;
            case SCREEN_HELP4:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Salud]", 1, ALIGN_CENTER);
                    drawMessage(g, "La barra azul representa tu ", 2, ALIGN_LEFT);
                    drawMessage(g, "salud.", 3, ALIGN_LEFT);
                    drawMessage(g, "La barra amarilla representa tu ", 4, ALIGN_LEFT);
                    drawMessage(g, "energía.", 5, ALIGN_LEFT);
                    drawMessage(g, "Te caerás si tu salud está débil.", 6, ALIGN_LEFT);
                    drawMessage(g, "Perderás si te caes 3 veces ", 7, ALIGN_LEFT);
                    drawMessage(g, "en un mismo asalto.", 8, ALIGN_LEFT);
                break;
            case SCREEN_HELP5:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Energía]", 1, ALIGN_CENTER);
                    drawMessage(g, "Cuando se reduzca tu energía", 2, ALIGN_CENTER);
                    drawMessage(g, "tus puñetazos aminorarán.", 3, ALIGN_CENTER);
                    drawMessage(g, "¡Deja de dar golpes para ", 5, ALIGN_CENTER);
                    drawMessage(g, "recuperarte! ", 6, ALIGN_CENTER);
                    drawMessage(g, "Utiliza tu guardia de manera ", 7, ALIGN_CENTER);
                    drawMessage(g, "inteligente y agota la energía ", 8, ALIGN_CENTER);
                    drawMessage(g, "de tu adversario.", 9, ALIGN_CENTER);
                break;
            case SCREEN_HELP6:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Tambalearse]", 1, ALIGN_CENTER);
                    drawMessage(g, "Tecla 8 ", 2, ALIGN_LEFT);
                    drawMessage(g, "Evita los puñetazos de tu ", 3, ALIGN_LEFT);
                    drawMessage(g, "Uadversario.", 4, ALIGN_LEFT);
                    drawMessage(g, "Utilizan tu energía, pero ", 5, ALIGN_LEFT);
                    drawMessage(g, "puedes evitar los puñetazos.", 6, ALIGN_LEFT);
                    drawMessage(g, "Después de tambalearte estarás", 8, ALIGN_LEFT);
                    drawMessage(g, "vulnerable por un momentito.", 9, ALIGN_LEFT);
                break;
            case SCREEN_HELP7:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Contra]", 1, ALIGN_CENTER);
                    drawMessage(g, "Golpea a tu adversario", 2, ALIGN_CENTER);
                    drawMessage(g, "mientras da puñetazos ¡Y", 3, ALIGN_CENTER);
                    drawMessage(g, "le harás más daño!", 4, ALIGN_CENTER);
                    drawMessage(g, "Puedes también seguir", 6, ALIGN_CENTER);
                    drawMessage(g, "tus contras con puñetazos", 7, ALIGN_CENTER);
                    drawMessage(g, "consecutivos", 8, ALIGN_CENTER);
                break;

            // exit1
            case SCREEN_EXIT1:
                g.setColor(255, 255, 255);
                drawMessage(g, "[Quitar]", 1, ALIGN_CENTER);
                drawMessage(g, "¿Estás seguro", 3, ALIGN_CENTER);
                drawMessage(g, "de desear quitar?", 4, ALIGN_CENTER);
                break;
                
            case SCREEN_EXIT2:
                    g.setColor(255, 255, 255);
                    drawMessage(g, "[Quitar]", 1, ALIGN_CENTER);
                    drawMessage(g, "Si quitas ahora,", 3, ALIGN_CENTER);
                    drawMessage(g, "se considerará este combate como", 4, ALIGN_CENTER);
                    drawMessage(g, "una derrota.", 5, ALIGN_CENTER);
                    drawMessage(g, "¿Quitar sin embargo?", 6, ALIGN_CENTER);
                    break;

            // growUp is applied once per match thanks to growed. The rank then follows the win
            // total: 9 wins copy the opponent's rank, 10 set rank 11 and 11 set rank 12.
            case SCREEN_RESULT:
                    int result = match.result;
                    if( growed == false){
                        boxer1.growUp(result, match.end, match.time);
                        growed = true;
                    }

                    switch( boxer1.win){
                        case 9:
                            boxer1.rank = boxer2.rank;
                            break;
                        case 10:
                            boxer1.rank = 11;
                            break;
                        case 11:
                            boxer1.rank = 12;
                            break;
                    }
                    // The boxer is saved on every paint of this screen; a failure switches to the
                    // error screen and stops drawing here.
                    try{
                        resource.setBoxer(boxer1 , 0);
                    }catch( Exception e){
                        changeScreen( SCREEN_ERROR1);
                        repaint();
                        serviceRepaints();
                        return;
                    }
                    // A retired boxer replaces the hall-of-fame entry for its weight when none can
                    // be read or when isHiScore says it beats the stored one.
                    if( boxer1.retired){
                        {

                            boolean updateArena = false;
                            try{
                                arena = resource.getArena(boxer1.weight);
                            } catch(Exception e){
                                updateArena = true;
                            }
                            if( boxer1.isHiScore(arena)){
                                updateArena = true;
                            }

                            if( updateArena == true){
                                try{
                                    resource.setArena(boxer1 , boxer1.weight);
                                } catch(Exception e){
                                    changeScreen( SCREEN_ERROR1);
                                    repaint();
                                    serviceRepaints();
                                }

                            }
                        }
                    }

                    short win = boxer1.win;
                    boolean retired = boxer1.retired;
                    String str1 = match.getResultStr(0);
                    String str2 = match.getResultStr(1);
                    String str3, str4, str5;
                    boolean message = false;

                    // champion
                    if (result == Match.RESULT_WIN) {
                        if (win == 1) {
                            str3 = "Amateur";
                            str4 = "(4 combates)";
                            str5 = "";
                        }
                        else if (win == 5) {
                            str3 = "Clasificar";
                            str4 = "(Categoría 6)";
                            str5 = "";
                        }
                        else if (win == 7) {
                            str3 = "Clasificar";
                            str4 = "(Categoría 8)";
                            str5 = "";
                        }
                        else if (win == 8) {
                            str3 = "Clasificar";
                            str4 = "(Categoría 10)";
                            str5 = "";
                        }
                        else if (win == 9) {
                            str3 = "Clasificación Japonés";
                            str4 = "Categoría " + boxer1.rank;
                            str5 = "";
                        }
                        else if (win == 10) {
                            str3 = "Campeón del Japón";
                            str4 = "Título";
                            str5 = "";
                        }
                        else if (win == 11) {
                            str3 = "Campeón del Mundo";
                            str4 = "Título";
                            str5 = "";
                        }
                        else if (win == 12) {
                            str3 = "Campeón del Mundo";
                            str4 = "Defender el título por primera vez";
                            str5 = "";
                        }
                        else if (win >= 13) {
                            str3 = "Campeón del Mundo";
                            str4 = (win - 11) + " defensas";
                            str5 = "consecutivas";
                            // a third line is used, so the parameter line moves down
                            message = true;
                        }
                        else {
                            str3 = "";
                            str4 = "";
                            str5 = "";
                        }
                    }
                    else {
                        str3 = "";
                        str4 = "";
                        str5 = "";
                    }

                    //result field
                    g.setColor(255, 255, 255);
                    drawMessage(g, "" + Match.round + "R " + str1, 2, ALIGN_CENTER);
                    drawMessage(g, str2, 3, ALIGN_CENTER);
                    drawMessage(g, str3, 4, ALIGN_CENTER);
                    drawMessage(g, str4, 5, ALIGN_CENTER);
                    drawMessage(g, str5, 6, ALIGN_CENTER);

                    // When the title needs a third line on row 6, upParam moves down to row 7.
                    if (message == true) {
                        drawMessage(g, upParam, 7, ALIGN_CENTER);
                    } else {
                        drawMessage(g, upParam, 6, ALIGN_CENTER);
                    }

                    drawMessage(g, "1.SIGUIENTE", 8, ALIGN_CENTER);
                break;


           // The error text is drawn only when uidflag is 0; otherwise paint only sets it to 1,
           // and processEvent then makes key 1 and soft key 1 quit.
           case SCREEN_ERROR1:
           if (resource.uidflag == 0) {
            g.setColor(255, 255, 255);
            drawMessage(g, "¡¡ERROR!!", 1, ALIGN_CENTER);
            drawMessage(g, "", 2, ALIGN_CENTER);
            drawMessage(g, "1. Volver al Menú", 7, ALIGN_CENTER);
            resource.uidflag = 0;

           }else {
            resource.uidflag = 1;


           }
         
            break;

            // boxer just created
            case SCREEN_MAKING:
                drawBoxer(g, boxer1);
                break;

            // hall of fame list
            case SCREEN_ARENALIST:
                // The three rows are positions 1 to 3, matching SEL_ARENA_MENU's range.
                drawMessage(g, "[Panteón]", 1, ALIGN_CENTER);
                drawMenuItem(g, "1." + WEIGHT_STR[0], 3, 1, SEL_ARENA_MENU);
                drawMenuItem(g, "2." + WEIGHT_STR[1], 3, 2, SEL_ARENA_MENU);
                drawMenuItem(g, "3." + WEIGHT_STR[2], 3, 3, SEL_ARENA_MENU);
                break;

            // hall of fame entry
            case SCREEN_ARENAINFO:
                // arena was loaded, or built empty for the weight, by processEvent before
                // switching here.
                drawArena(g, arena);
                break;
            default:
                break;

        }
        
    }

    // process key event
    public void keyPressed(int keyCode) {

        // Stores the key for process and also handles it at once through processEvent.
        this.keyCode = keyCode;
        presskey = true;
        processEvent(KEY_PRESSED_EVENT, keyCode);

    }
    
    public void keyReleased(int keyCode) {
        // Clearing the flag means that a key released before process runs is not mapped there.
        presskey = false;
    }

    /**
     * Handles one key for the current screen and, unless a branch returns, repaints at the end.
     * Several branches return early and so skip that repaint, including the whole match branch.
     */
    public void processEvent(int eventType, int keyCode) {

        
        switch (screen) {
                
            // title
            case SCREEN_TITLE:
                // FIRE counts only when it did not come from key 5, because number keys are
                // handled on their own; soft key 1 also starts. Loading runs on this thread:
                // loadPage is -1 while Resource is built, 0 before init, 1 after init's own step,
                // 2 after init, then 3 and 4 inside getSound.
                if ((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) || (keyCode == KEY_SOFT1)) {
                    changeScreen(SCREEN_LOADING);
                    drawLoading = 1;
                    loadPage = -1;
                    repaint();
                    serviceRepaints();
                    repaint(); 
                    serviceRepaints();
                try{
                resource = new Resource();
                    try{
                         loadPage++;
                         repaint();
                         serviceRepaints();
                         repaint(); 
                         serviceRepaints();
                            init();

                            loadPage++;
                         repaint();
                         serviceRepaints();
                         repaint(); 
                         serviceRepaints();
                    }catch (Exception e){
                        changeScreen(SCREEN_ERROR1);
                        return;	}
                        getSound();
                    }catch (Exception e) {
                        changeScreen(SCREEN_ERROR1);
                        return;
                    }
                    // get saved data
                    try {
                        // noData is treated like a failed read: both lead to boxer creation
                        // instead of the menu.
                        if( resource.noData == true){
                            throw new DataNotFoundException();
                        }
                        boxer1 = resource.getBoxer(0);
                    } catch (Exception e) {
                        lastScreen = screen;
                        changeScreen(SCREEN_CREME);
                        // dataLoaded is set on both paths, since init and getSound have already
                        // run.
                        dataLoaded = true;
                        break;
                    }
                    changeScreen(SCREEN_MAIN);
                    dataLoaded = true;
                }
                // menu$exit
                else if ( keyCode == KEY_SOFT2) {
                    lastScreen = screen;
                    changeScreen(SCREEN_EXIT1);
                }
                break;

            // Boxeador Creation
            case SCREEN_CREME:
                if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) || (keyCode == KEY_SOFT1))) {
                    changeScreen(SCREEN_MAKING);
                }
                // menu$exit
                else if ( keyCode == KEY_SOFT2) {
                    lastScreen = screen;
                    changeScreen(SCREEN_EXIT1);
                }

                break;

            // main menu
            case SCREEN_MAIN:
                // The selection stays within rows 3 to 5. Up and down coming from keys 2 and 8 are
                // excluded so those keys keep their number meaning in the direct-key switch below.
                if (boxer1.retired == true) {
                    // up
                    if ((getGameAction(keyCode) == UP) && (keyCode != KEY_NUM2)) {
                        if (SEL_RETIRED_MENU > 3)
                            SEL_RETIRED_MENU--;
                    }
                    // down
                    else if ((getGameAction(keyCode) ==   DOWN )&& (keyCode != KEY_NUM8)) {
                        if (SEL_RETIRED_MENU < 5)
                            SEL_RETIRED_MENU++;
                    }
                    // Enter
                    else if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) )){
                        switch( SEL_RETIRED_MENU){
                            case 3:  
                                lastScreen = screen;
                                changeScreen(SCREEN_CREME);
                                break;
                            case 4:
                                changeScreen(SCREEN_DISPME);
                                break;
                            case 5:
                                changeScreen(SCREEN_ARENALIST);
                                break;
                        }
                    }
                }
                else {
                    // up
                    if ((getGameAction(keyCode) ==  UP) && (keyCode != KEY_NUM2)) {
                        if (SEL_MENU > 3)
                            SEL_MENU--;
                        }
                    // down
                    else if ((getGameAction(keyCode) == DOWN) && (keyCode != KEY_NUM8)) {
                        if (SEL_MENU < 6)
                        SEL_MENU++;
                    }
                    else if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) )){
                        // Rows 3 to 6 mean match, training, own boxer and hall of fame, the same
                        // as keys 1 to 4 below.
                        switch(SEL_MENU){
                            case 3:
                                if( boxer1.retired){
                                    lastScreen = screen;
                                    changeScreen( SCREEN_CREME);
                                    break;
                                }
                                // From 8 wins opponents come from createRandomRankNPC, before that
                                // from createRandomNPC. Both boxers are saved before the match,
                                // boxer1 in slot 0 and the opponent in slot 1, with lastMatch set
                                // to today.
                                if( boxer1.win >= 8){
                                    boxer2 = new Boxer();
                                    boxer2.createRandomRankNPC( boxer1);
                                } else {
                                    boxer2 = new Boxer();
                                    boxer2.createRandomNPC(boxer1);
                                }
                                lastScreen = screen;
                                makeMatch(false);
                                boxer1.lastMatch = getToday();
                                try{
                                    resource.setBoxer(boxer1, 0);
                                    resource.setBoxer(boxer2, 1);
                                }catch( Exception e){
                                    changeScreen( SCREEN_ERROR1);
                                    break;
                                }
                                changeScreen(SCREEN_DISPENE);
                                break;
                            case 4:
                                if( boxer1.retired) return;

                                // Training is refused while the record is empty and the last match
                                // was not today; returning here skips the final repaint.
                                if( boxer1.win + boxer1.lose + boxer1.draw == 0 && boxer1.lastMatch.equals(getToday()) == false){
                                    return;
                                }

                                boxer2 = new Boxer();
                                boxer2.createRandomNPC(boxer1);
                                lastScreen = screen;
                                makeMatch(true);
                                changeScreen(SCREEN_DISPENE);
                                break;
                            case 5:
                                changeScreen(SCREEN_DISPME);
                                break;
                            case 6:
                                changeScreen(SCREEN_ARENALIST);
                                break;                                
                                }
                            // Leaves the screen switch so the direct-key switch below does not
                            // also act on this fire press; the retired branch has no such break
                            // and falls through to it.
                            break; 
                    }
                }
                // Number keys act as shortcuts for the menu rows and soft keys open help or the
                // exit prompt, whatever row is selected.
                switch (keyCode) {
                    // help
                    case KEY_SOFT1:
                        appBoxing.displayHelp();
                        break;
                    // menu$exit
                    case KEY_SOFT2:
                        lastScreen = screen;
                        changeScreen(SCREEN_EXIT1);
                        break;
                    // 1 match
                    case KEY_NUM1:
                        if (boxer1.retired) {
                                lastScreen = screen;
                                changeScreen(SCREEN_CREME);
                                break;
                            }
                        if( boxer1.win >= 8){
                            boxer2 = new Boxer();
                            boxer2.createRandomRankNPC( boxer1);
                        } else {
                            boxer2 = new Boxer();
                            boxer2.createRandomNPC(boxer1);
                        }
                        lastScreen = screen;
                        makeMatch(false);
                        boxer1.lastMatch = getToday();
                        try{
                            resource.setBoxer(boxer1, 0);
                            resource.setBoxer(boxer2, 1);
                        }catch( Exception e){
                            changeScreen( SCREEN_ERROR1);
                            break;
                        }
                        changeScreen(SCREEN_DISPENE);
                        break;
                    // 2 training
                    case KEY_NUM2:
                        if (boxer1.retired) return;
                        if( boxer1.win + boxer1.lose + boxer1.draw == 0 && boxer1.lastMatch.equals(getToday()) == false){
                            return;
                        }
                        boxer2 = new Boxer();
                        boxer2.createRandomNPC(boxer1);
                        lastScreen = screen;
                        makeMatch(true);
                        changeScreen(SCREEN_DISPENE);
                        break;
                    // 3 my boxer
                    case KEY_NUM3:
                        changeScreen(SCREEN_DISPME);
                        break;
                    case KEY_NUM4:
                        changeScreen(SCREEN_ARENALIST);
                        break;
                    // Keys 5 and 6 return without a repaint.
                    case KEY_NUM5:
                    case KEY_NUM6:
                        return;
                }
                break;

            // view my boxer
           case SCREEN_DISPME:
                switch (keyCode) {
                    // continue
                    case KEY_SOFT1:
                        changeScreen(SCREEN_MAIN);
                        break;
                    // menu
                    case KEY_SOFT2:
                        lastScreen = screen;
                        changeScreen(SCREEN_EXIT1);
                        break;
                }
                break;

           // select opponent
           case SCREEN_SELENE:
                // Key 1 rematches the opponent saved in slot 1 and does nothing if it cannot be
                // read; key 2 reuses the current boxer2. Both start a training match.
                switch (keyCode) {
                    // menu
                    case KEY_SOFT1:
                        changeScreen(SCREEN_MAIN);
                        break;
                    // menu$exit
                    case KEY_SOFT2:
                        lastScreen = screen;
                        changeScreen(SCREEN_EXIT1);
                        break;
                    case KEY_NUM1:
                        try {
                            boxer2 = resource.getBoxer(1);
                        } catch (Exception e) {
                            return;
                        }
                        makeMatch(true);
                        changeScreen(SCREEN_DISPENE);
                        break;
                    case KEY_NUM2:
                        makeMatch(true);
                        changeScreen(SCREEN_DISPENE);
                        break;
                }
                break;

           // opponent info
           case SCREEN_DISPENE:
                // Starting goes straight to the match screen; the round-start banner comes from
                // process. Back returns to the screen stored when this one opened.
                if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5)) || (keyCode == KEY_SOFT1)) {
                    changeScreen(SCREEN_MATCH);
                }
                // back
                else if (keyCode == KEY_SOFT2) {
                    changeScreen(lastScreen);
                }
                break;

            // match
            case SCREEN_MATCH:

                // pause
                if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) )|| (keyCode == KEY_SOFT1)) {
                    savePCBoxer();
                    changeScreen(SCREEN_PAUSE);
                    repaint();
                    serviceRepaints();
                }
                // sound on/off
                if (keyCode == KEY_SOFT2) {
                    // Calling changeScreen with the same screen refreshes the soft-key commands
                    // after the sound toggle.
                    play_sound = !play_sound;
                    changeScreen(SCREEN_MATCH);
                        
                }
                else if (keyCode == KEY_NUM4) keyAction = Boxer.ACTION_GUARD_U;
                else if (keyCode == KEY_NUM5){
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_JAB;
                        boxer1.usepunch[0]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_BODY_L;
                        boxer1.usepunch[3]++;
                    }
                }
                else if (keyCode == KEY_NUM6){
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_STRAIGHT;
                        boxer1.usepunch[1]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_BODY_R;
                        boxer1.usepunch[3]++;
                    }
                }
                else if (keyCode == KEY_NUM7) keyAction = Boxer.ACTION_GUARD_D;
                else if (keyCode == KEY_NUM8) keyAction = Boxer.ACTION_SWAY;
                
                else if (keyCode == KEY_NUM9){
                    if (keyAction == Boxer.ACTION_GUARD_U){
                        keyAction = Boxer.ACTION_HOOK;
                        boxer1.usepunch[2]++;
                    }
                    else if (keyAction == Boxer.ACTION_GUARD_D){
                        keyAction = Boxer.ACTION_UPPER;
                        boxer1.usepunch[4]++;
                    }
                }
                // The match branch returns, so the repaint at the end of processEvent never runs
                // here; process drives match repaints.
                return;

            case SCREEN_PAUSE: 
                // Resume comes before the number switch, and key 5 is excluded from FIRE so that
                // it opens help page 5 instead.
                if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) )|| (keyCode == KEY_SOFT1)) {
                    changeScreen(SCREEN_MATCH);
                }
                   
                switch (keyCode) {
                    // help pages
				    case KEY_NUM1 :
                        changeScreen(SCREEN_HELP1);
                        break;
                    case KEY_NUM2 :
                        changeScreen(SCREEN_HELP2);
                        break;
                    case KEY_NUM3 :
                        changeScreen(SCREEN_HELP3);
                        break;
                    case KEY_NUM4 :
                        changeScreen(SCREEN_HELP4);
                        break;
                    case KEY_NUM5 :
                        changeScreen(SCREEN_HELP5);
                        break;
                    case KEY_NUM6 :
                        changeScreen(SCREEN_HELP6);
                        break;
                    case KEY_NUM7 :
                        changeScreen(SCREEN_HELP7);
                        break;
                    // Quitting a training match uses the plain prompt; a ranked match uses the
                    // prompt warning that it will count as a loss.
                    case KEY_SOFT2:
                        lastScreen = screen;
                        if (practice) changeScreen(SCREEN_EXIT1);
                        else changeScreen(SCREEN_EXIT2);
                    break;
                }
                
                break;
            case SCREEN_HELP1:
            case SCREEN_HELP2:
            case SCREEN_HELP3:
            case SCREEN_HELP4:
            case SCREEN_HELP5:
            case SCREEN_HELP6:
            case SCREEN_HELP7:
                // Soft key 1 returns to the pause page that lists the help topics.
                switch (keyCode) {
                // back to help
                case KEY_SOFT1 :
                    changeScreen(SCREEN_PAUSE);
                    break;
                // menu$exit
                case KEY_SOFT2:
                    lastScreen = screen;
                    if (practice) changeScreen(SCREEN_EXIT1);
                    else changeScreen(SCREEN_EXIT2);
                    break;
                }
                break;

                
            // exit
            case SCREEN_EXIT1:
                // Soft key 1 cancels back to the stored screen; soft key 2 ends the app without
                // saving.
                switch (keyCode) {
                    // no
                    case KEY_SOFT1:
                        changeScreen(lastScreen);
                        break;
                    // yes
                    case KEY_SOFT2:
                        terminate();
                    return;
                }
                break;

            // exit confirm 
            case SCREEN_EXIT2:
                // Confirming applies the same loss, save and hall-of-fame update as doQuit, then
                // ends the app.
                switch (keyCode) {
                    // no
                    case KEY_SOFT1:
                        changeScreen(lastScreen);
                    break;
                    // yes
                    case KEY_SOFT2:
                        if( practice == false){
                            boxer1.growUp(Match.RESULT_LOSE, Match.END_JUDGE, 0);
                        }
                        try{
                            resource.setBoxer(boxer1 , 0);
                        } catch(Exception e){}
                        if( boxer1.retired){

                            boolean updateArena = false;
                            try{
                            arena = resource.getArena(boxer1.weight);
                            } catch(Exception e){
                                updateArena = true;
                            }

                        if( boxer1.isHiScore(arena)){
                            updateArena = true;
                        }
                        if( updateArena == true){
                            try{
                                resource.setArena(boxer1 , boxer1.weight);
                            } catch(Exception e){};
                        }
                        }
                        terminate();
                        return;
                    }
                break;

            // match result
            case SCREEN_RESULT:
                // Only soft key 1, key 1 or FIRE leave the result screen; any other key returns
                // without a repaint.
                if (keyCode != KEY_SOFT1 && keyCode != KEY_NUM1 && getGameAction(keyCode) != FIRE) {
                    return;
                }

                    if( boxer1.retired && boxer1.win >= 12 ||
                        boxer1.retired == false && match.result == Match.RESULT_WIN && boxer1.win >= 9 )
                    {
                        if( processing == true) return;
                        processing = true;
                        try{
                            if( boxer1.retired){

                            }
                        } finally{
                            processing = false;
                        }
                    }
                    
                    changeScreen(SCREEN_MAIN);
                break;
            
            // error
            case SCREEN_ERROR1:
            // With uidflag 0 key 1 returns to the menu; otherwise key 1 or soft key 1 end the app.
            if (resource.uidflag == 0) {
                switch (keyCode) {
                    // ok
                    case KEY_NUM1:
                        changeScreen(SCREEN_MAIN);
                        break;
                    }
            }
            else{
                switch (keyCode) {
                    // ok
                    case KEY_SOFT1:
                    case KEY_NUM1:
                        terminate();
                        break;
                    }
            }
                break;
            case SCREEN_ERROR2:
            
                // Both keys return to the menu; key 1 first passes through the processing guard.
                switch (keyCode) {
                    // ok
                    case KEY_NUM1:
                        if( processing == true) return;
                        processing = true;
                        try{
                            if( boxer1.retired){

                            }
                        } finally{
                            processing = false;
                        }
                        changeScreen(SCREEN_MAIN);
                        break;
                             // ok
                    case KEY_NUM2:
                        changeScreen(SCREEN_MAIN);
                        break;
                    }
                break;
            // Confirming saves the new boxer to slot 0 and opens the menu; soft key 2 goes back to
            // SCREEN_CREME.
            case SCREEN_MAKING:
                if (((getGameAction(keyCode) == FIRE) && (keyCode != KEY_NUM5) )|| (keyCode == KEY_SOFT1)) {
                    savePCBoxer();
                    changeScreen(SCREEN_MAIN);
                }
                else if ((keyCode == KEY_SOFT2)) {
                    lastScreen = screen;
                    changeScreen(SCREEN_CREME);

                }
                break;
            // The selection stays within rows 1 to 3, with keys 2 and 8 excluded from up and down
            // for the same reason as in the main menu.
            case SCREEN_ARENALIST:
				// up
                if ((getGameAction(keyCode) == UP) && (keyCode != KEY_NUM2)) {
                    if (SEL_ARENA_MENU > 1)
                        SEL_ARENA_MENU--;
                    }
                // down
                 else if ((getGameAction(keyCode) == DOWN)&& (keyCode != KEY_NUM8)) {
                    if (SEL_ARENA_MENU < 3)
                        SEL_ARENA_MENU++;
                 }
				 else if (((getGameAction(keyCode) == FIRE)&& (keyCode != KEY_NUM5))) {
					// If a weight's entry cannot be read, an empty Boxer carrying only that weight
					// is used, which drawArena shows as zero records under the weight name.
					switch (SEL_ARENA_MENU){
						case 1:
						try {
							arena = resource.getArena(0);
						}
						catch (Exception e) {
							arena = new Boxer();
							arena.weight = 0;
						}
						changeScreen(SCREEN_ARENAINFO);
						break;
						case 2:
						try {
							arena = resource.getArena(1);
						}
						catch (Exception e) {
							arena = new Boxer();
							arena.weight = 1;
						}
						changeScreen(SCREEN_ARENAINFO);
						break;
						case 3:
						try {
							arena = resource.getArena(2);
						}
						catch (Exception e) {
							arena=new Boxer();
							arena.weight = 2;
						}
						changeScreen(SCREEN_ARENAINFO);
						break;
					}
				}
               
                // After the fire handling, number keys 1 to 3 also open a weight directly and soft
                // key 1 returns to the menu.
                switch (keyCode) {
                    // menu
                    case KEY_SOFT1 :
                        changeScreen(SCREEN_MAIN);
                        break;
                    case KEY_NUM1:
                            try {
                                arena = resource.getArena(0);
                            }
                            catch (Exception e) {
                                arena = new Boxer();
                                arena.weight = 0;
                            }
                            changeScreen(SCREEN_ARENAINFO);
                            break;
                    case KEY_NUM2:
                            try {
                                arena = resource.getArena(1);
                            }
                            catch (Exception e) {
                                arena = new Boxer();
                                arena.weight = 1;
                            }
                            changeScreen(SCREEN_ARENAINFO);
                            break;
                    case KEY_NUM3:
                            try {
                                arena = resource.getArena(2);
                            }
                            catch (Exception e) {
                                arena = new Boxer();
                                arena.weight = 2;
                            }
                            changeScreen(SCREEN_ARENAINFO);
                            break;
                }
                break;
            case SCREEN_ARENAINFO:
				switch (keyCode) {
                // back
                case KEY_SOFT1 :
                    changeScreen(SCREEN_ARENALIST);
                    break;
                // menu$exit
                case KEY_SOFT2:
                    lastScreen = screen;
                    changeScreen( SCREEN_EXIT1);
                    break;
                }
                break;
        }

        repaint();
        serviceRepaints();
    }

    // terminate app
    public void terminate() {
       // Releases models and sounds only if loading ran, then destroys the app; any exception,
       // including one during release, ends the method silently.
       try{
            if(dataLoaded){
            for (int i = 0; i < models.length; i++) {
               models[i].dispose();
            }
            gongSound.release();
            eneSound.release();
            mySound.release();
            guardSound.release();
            }
            appBoxing.destroyApp(false);
            appBoxing.notifyDestroyed();
        }catch(Exception e){}
        
    }
    
    /**
     * For SCREEN_CREME, shows the boxer-creation form and blocks by spinning until bf.isAlive()
     * returns false, then creates the boxer or returns to the title. The previously shown
     * Displayable is put back afterwards, and appBoxing.isForm is cleared on every screen.
     */
    public void callForm(Display display){
        BoxingForm bf;
        Displayable displayable ;
        TextField name;
        ChoiceGroup weight;
        
        
        
        displayable = display.getCurrent();
        
        switch( screen){
            case SCREEN_CREME:

                bf = new BoxingForm("");
                display.setCurrent(bf);

                // Names are limited to 12 characters; the weight choice lists WEIGHT_STR, so its
                // selected index is the weight 0..2.
                name = new TextField("Nombre" , "" , 12 , TextField.ANY );
                weight = new ChoiceGroup("Categoría", Choice.EXCLUSIVE, WEIGHT_STR, null);
                bf.setTitle("Creación Boxeador");
                bf.append(name);
                bf.append(weight);
                bf.exec();
                while( bf.isAlive());

                // A select value of 0 accepts: the boxer is created and shown on SCREEN_MAKING.
                // Any other value returns to the title.
                if( bf.select == 0){
                    createPCBoxer( name.getString() , weight.getSelectedIndex());
                    changeScreen(SCREEN_MAKING);
                } else{
                    changeScreen( SCREEN_TITLE);
                }
                bf = null;
                name = null;
                
                display.setCurrent(displayable);
                break;

            default:
                break;
        
        }
        appBoxing.isForm = false;
    }

    /**
     * Prepares a match between boxer1 and boxer2, both of which must already be set. The
     * opponent's face picks the model index, so it must be 0..6; both boxers are reset for the
     * match and its first round before Match is built.
     */
    public void makeMatch(boolean p) {
        System.gc();
        eneNum = boxer2.face;
        boxer2.initBeforeMatch();
        boxer2.initBeforeRound();
        
        boxer1.initBeforeMatch();
        boxer1.initBeforeRound();
        match = new Match(boxer1, boxer2);
        practice = p;
    }

    /**
     * Formats the current date as eight digits: four for the year, two for the month and two for
     * the day. Calendar months start at 0, so one is added, and month index 0 becomes 01. Equal
     * strings mean two events fell on the same day.
     */
    public String getToday(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return "" + year/1000 + year/100 %10 + year/10 % 10 + year%10 +
                (month+1)/10 + (month+1)%10 + day/10 + day%10;
    }

    /**
     * Builds a new player boxer with random training focus, three distinct favourite punches and a
     * random face, an empty record and slot 1, and stores it in boxer1 without saving it.
     */
    public void createPCBoxer( String name, int weight){
        short weightIndex			= ( short)weight;
        short[] style				= new short[ 3];
        short[] mpunch				= new short[ 3];
        short slot					= 0;
        short face					= 0;
        short ability				= 0;
        short[] potential			= new short[ Boxer.NUM_TRAININGS];

        boxer1 = new Boxer();

        // The three styles are drawn independently, so repeats are allowed; potential then counts
        // them, so styles 1, 1, 3 give potential[1] = 2 and potential[3] = 1.
        style[ 0]   =  ( short)boxer1.random( Boxer.NUM_TRAININGS);
        style[ 1]   =  ( short)boxer1.random( Boxer.NUM_TRAININGS);
        style[ 2]   =  ( short)boxer1.random( Boxer.NUM_TRAININGS);

        // Three distinct punch kinds from 0 to NUM_PUNCHES - 2; the retry loops need at least
        // three values in that range to finish.
        mpunch[ 0]  = ( short)boxer1.random( Boxer.NUM_PUNCHES-1);
        do{
        mpunch[ 1]  = ( short)boxer1.random( Boxer.NUM_PUNCHES-1);
        } while( mpunch[ 0] == mpunch[ 1]);
        do{
            mpunch[2] = ( short)boxer1.random(Boxer.NUM_PUNCHES-1);
        }while( mpunch[ 1] == mpunch[ 2] || mpunch[ 0] == mpunch[ 2]);

        face		= ( short)boxer1.random( Boxer.NUM_FACES);
        slot		= 1;
        potential[ style[ 0]] ++;
        potential[ style[ 1]] ++;
        potential[ style[ 2]] ++;
        boxer1.createBoxer( name, weightIndex, face, potential, mpunch , ability , (short)0, (short)0, (short)0, (short)0 , slot);
    }

    /**
     * Saves boxer1 to slot 0 through a newly created Resource, which replaces the previous one; a
     * failure shows the error screen.
     */
    public void savePCBoxer(){
        try{
            resource  = new Resource();
            resource.setBoxer(boxer1 , 0);
        } catch ( Exception e){
            System.out.println("errorsavepc");
            changeScreen(SCREEN_ERROR1);
            return;
        }
    }
	
	/**
	 * Draws a horizontal bar across the full width with three segments. For bar values rb and rc
	 * out of rd, colour a runs from x 1 to ard, colour ra to arc, and black to the right edge; rd
	 * must not be zero. Example with width 128, rb 50, rc 80 and rd 100: ard = 126 * 50 / 100 + 1
	 * = 64, arc = 126 * 80 / 100 + 1 = 101, so the segments are 63, 37 and 26 pixels wide.
	 */
	private void drawBar(Graphics g, int baseY, int height1, int a, int ra, int rb, int rc, int rd)
    {
        // Negative values are clamped to 0, so an empty bar still leaves a zero-width first
        // segment.
        if( rb < 0) rb = 0;
		if( rc < 0) rc = 0;
        
        int width = getWidth();
		// draw 1px inside of barFrame
		int st = 1; int br = width-1;
		int ard = (width-2) * rb / rd + 1;
		int arc = (width-2) * rc / rd + 1;
	    g.setColor(0, 0, 0); 
			g.drawRect(0, baseY, width-1, height1-1);
			g.setColor(a);
			g.fillRect(st, baseY+1, ard-st, height1-2);
			// this element stands for space between b to c if b < c
			g.setColor(ra);
			g.fillRect(ard, baseY+1, arc-ard, height1-2);
			// this element stands for space between c to d if c < d 
			g.setColor(0, 0, 0); g.fillRect(arc, baseY+1, br-arc, height1-2);

	}
    
    /**
     * Shows a boxer's card: name, weight, a rank title from the win total, the record, strength
     * and stamina, and the non-zero training bonuses.
     */
    private void drawBoxer( Graphics g, Boxer b){
        int x;
        g.setColor(255, 255, 255);
                    drawMessage(g, b.name, 1, ALIGN_CENTER);
                    String status0 = WEIGHT_STR[b.weight];
                    String status1;
                    if (b.win == 0) status1 = "Amateur";
                    else if (b.win <= 4) status1 = "Categoría 4";
                    else if (b.win <= 6) status1 = "Categoría 6";
                    else if (b.win <= 7) status1 = "Categoría 8";
                    else if (b.win <= 8) status1 = "Categoría 10";
                    else if (b.win <= 9) status1 = "Categoría " + b.rank + " Japón";
                    else if (b.win <= 10) status1 = "Campeón Japonés";
                    else if (b.win <= 11) status1 = "Campeón del Mundo";
                    else status1 = "Campeón Titular " + (b.win-11);
                    // Example: 5 wins, 2 losses, 1 draw and 3 knockouts give "8C 5V 2D 1N 3KO".
                    String status2 = "" + (b.win+b.lose+b.draw) + "C " +  b.win + "V " + b.lose + "D " + b.draw + "N " + b.ko + "KO";
                    String status3 = "Str " + b.hpMax + "  Sta " + (b.staMax);
                    String[] training = new String[5];
                    x = 0;

                    // Non-zero bonuses are packed to the front of training in order and the rest
                    // are set to empty strings, so rows 7 to 9 show them two, two and one per row.
                    if (b.pTraining[0] > 0)
                    {
                        training[x++] = "Directo+" + b.pTraining[0];
                    }
                    if (b.pTraining[1] > 0)
                    {
                        training[x++] = "Derecha+" + b.pTraining[1];
                    }
                    if (b.pTraining[2] > 0)
                    {
                        training[x++] = "Crochet+" + b.pTraining[2];
                    }
                    if (b.pTraining[3] > 0)
                    {
                        training[x++] = "Cuerpo+" + b.pTraining[3];
                    }
                    if (b.pTraining[4] > 0)
                    {
                        training[x++] = "Uppercut+" + b.pTraining[4];
                    }
                    for (int i = x; i < 5; i++) {
                        training[i] = "";
                    }
                    drawMessage(g, status0, 3, ALIGN_CENTER);
                    drawMessage(g, status1, 4, ALIGN_CENTER);
                    drawMessage(g, status2, 5, ALIGN_CENTER);
                    drawMessage(g, status3, 6, ALIGN_CENTER);
                    drawMessage(g, training[0] + " " + training[1] , 7, ALIGN_CENTER);
                    drawMessage(g, training[2] + " " + training[3], 8, ALIGN_CENTER);
                    drawMessage(g, training[4] + " " , 9, ALIGN_CENTER); 
	}
	
    /**
     * Shows one hall-of-fame entry. An entry not marked arena, or one with no wins, shows zero
     * records under its weight name; otherwise it shows the name, the rank title, the record and
     * the average knockout time.
     */
    private void drawArena( Graphics g, Boxer b){
        String status0;
        String status1 = "";
        String status2;
        String status3;
        String status4;
        String status5;
        String status6;
        String weightName;

        if( b.arena == false || b.win <= 0){
            status0 = "";
            weightName = WEIGHT_STR[b.weight];
            status1 = "";
            status2 = "0 Combates";
            status3 = "0 Victorias" + "  " + "0 Pierde";
            status4 = "0 Nulos";
            status5 = " 0 KO";
            status6 = "";
        } else {
            status0 = b.name;
            weightName = WEIGHT_STR[b.weight];
            if (b.win == 0) status1 = "Amateur";
            else if (b.win <= 4) status1 = "Categoría 4";
            else if (b.win <= 6) status1 = "Categoría 6";
            else if (b.win <= 7) status1 = "Categoría 8";
            else if (b.win <= 8) status1 = "Categoría 10";
            else if (b.win <= 9) status1 = "Categoría " + b.rank + " Japón";
            else if (b.win <= 10) status1 = "Campeón Japonés";
            else if (b.win <= 11) status1 = "Campeón del Mundo";
            else status1 = "Campeón Titular " + (b.win-11);
            status2 = "" + (b.win+b.lose+b.draw) + " Combates";
            status3 = "" +  b.win + " Victorias" + "  " + b.lose + " Pierde";
            status4 = "" + b.draw + " Nulos";
            // The average is koTime / ko in whole seconds, computed only when ko is positive; 3
            // knockouts totalling 200 seconds show 66.
            if (b.ko > 0) {
                status5 =  "" + b.ko + " KO";
                status6 = "(Promedio de " + (b.koTime / b.ko) + " segundos)";
            }
            else {
                status5 = " 0 KO ";
                status6 = "";
            }
        }	
        g.setColor(255, 255, 255);
		drawMessage(g, status0, 1, ALIGN_CENTER);
		drawMessage(g, status1, 2, ALIGN_CENTER);
		drawMessage(g, status2, 4, ALIGN_CENTER);
		drawMessage(g, status3, 5, ALIGN_CENTER);
		drawMessage(g, status4, 6, ALIGN_CENTER);
		drawMessage(g, status5, 7, ALIGN_CENTER);
		drawMessage(g, status6, 8, ALIGN_CENTER);
	}

	// play hit and guard sounds
    public void checkSound(){
        if (play_sound) {
            if (boxer1.hitNow) {
                try {
                    mySound.play(1);
                } catch (Exception e) {
                }
            }
            else if (boxer2.hitNow) {
                try {
                    eneSound.play(1);
                } catch (Exception e) {
                }
            }
            else if (boxer1.guardNow || boxer2.guardNow) {
                try {
                    guardSound.play(1);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sets the screen and shows its soft-key pair; nullCmd leaves a slot empty. SCREEN_ERROR2 sets
     * no pair, so both arguments stay null.
     */
    public void changeScreen(int i) {
        Command cmd1 = null;
        Command cmd2 = null;

        screen = i;
        switch (screen) {
            // title
            case SCREEN_TITLE:
                cmd1 = startCmd;
                cmd2 = quitCmd;
                break;
                
            // loading
            case SCREEN_LOADING:
                cmd1 = nullCmd;
                cmd2 = nullCmd;
                break;
                
            // Boxeador Creation
            case SCREEN_CREME:
                cmd1 = helpCmd;
                cmd2 = quitCmd;
                break;
            // main menu
            case SCREEN_MAIN:
                cmd1 = helpCmd;
                cmd2 = quitCmd;
                break;

            case SCREEN_DISPME:
            case SCREEN_SELENE:
                cmd1 = leftbackCmd;
                cmd2 = quitCmd;
                break;
                
            // opponent info
            case SCREEN_DISPENE:
                cmd1 = startCmd;
                cmd2 = backCmd;
                break;

            // match
            case SCREEN_MATCH:
                cmd1 = pauseCmd;
                cmd2 = soundCmd;
                break;

            //pause
            case SCREEN_PAUSE:
                cmd1 = restartCmd;
                cmd2 = quitCmd;
                break;

            //help
            case SCREEN_HELP1:
            case SCREEN_HELP2:
            case SCREEN_HELP3:
            case SCREEN_HELP4:
            case SCREEN_HELP5:
            case SCREEN_HELP6:
            case SCREEN_HELP7:
                cmd1 = leftbackCmd;
                cmd2 = quitCmd;
                break;

			// exit confirm 
            case SCREEN_EXIT1:
                cmd1 = leftbackCmd;
                cmd2 = quitCmd;
                break;
                
			// exit confirm 
            case SCREEN_EXIT2:
                cmd1 = leftbackCmd;
                cmd2 = quitCmd;
                break;

			// result
            case SCREEN_RESULT:
                cmd1 = nextCmd;
                cmd2 = nullCmd;
                break;

            // error confirm 
            case SCREEN_ERROR1:
                cmd1 = nullCmd;
                cmd2 = quitCmd;
                break;
                // error choose continue
            case SCREEN_ERROR2:
                break;
                
            case SCREEN_MAKING:
                cmd1 = okCmd;
                cmd2 = nullCmd;
                break;

            case SCREEN_ARENALIST:
                cmd1 = leftbackCmd;
                cmd2 = nullCmd;
                break;

            case SCREEN_ARENAINFO:
				cmd1 = leftbackCmd;
                cmd2 = quitCmd;
                break;
        }

        // change soft label
        setSoftLabel(cmd1, cmd2);
    }
    /**
     * Commands currently added to the canvas, kept so that the next change can remove them.
     */
    public static Command oldcmd1 = null;
	public static Command oldcmd2 = null;
	


    // clear soft label command               
    public void clearSoftLabel( ) {
		    	// Removes the commands recorded by the last setSoftLabel; the fields themselves
		    	// keep their old values.
		    	if (oldcmd1 != null) removeCommand (oldcmd1);	
                if (oldcmd2 != null) removeCommand (oldcmd2);
	}

    // set soft label command
    public void setSoftLabel(Command cmd1, Command cmd2) {
          // The commands are rebuilt when nothing was recorded yet or a label differs from the one
          // stored; a null argument skips the label check for its slot. On a rebuild both old
          // commands are removed, then each new one that is not nullCmd is added and recorded.
          boolean flg = false;
		  if( oldcmd1 == null) flg = true; 
			   else if( cmd1 != null && oldcmd1.getLabel() != cmd1.getLabel()) flg = true; 
		  
		  if( oldcmd2 == null)flg = true; 
			   else if( cmd2 != null && oldcmd2.getLabel() != cmd2.getLabel()) flg = true; 
          
		  if(flg){
			clearSoftLabel();  
			// first  
			if (cmd1 != nullCmd) {
				addCommand(cmd1);	
			}
			oldcmd1 = cmd1; // for deletion
			// second
			if (cmd2 != nullCmd) {
				addCommand(cmd2);
			}
			oldcmd2 = cmd2; // for deletion
		  }
    }

    
    // draw a message on the given row
    public void drawMessage(Graphics g, String str, int position, int align) {
        // Draws str on a text row 1 to 9 with left, centre or right alignment. The row step comes
        // from the canvas height: with ch 176, (176 - 10 - 12 * 9) / 7 + 12 = 20, so row 1 has its
        // baseline at 5 + 12 = 17 and row 9 at 17 + 160 = 177.
        int margin = 5;
        int rowForShow = 9;
        int fontSize = 12;
        int valForDraw = 0;

        // Resets font to the default each call, since drawMenuItem leaves the shared font field
        // set to a small monospace font.
        font  = Font.getDefaultFont();
        // count valForDraw between top and bottom
        valForDraw = (ch - 10 - (fontSize * rowForShow)) / 7 + fontSize;
        //point from top of canvas
        int top = 5;
        // until here
        int y = top + fontSize + (valForDraw * (position - 1));
        //  get width of str
        int strWidth = (font.stringWidth(str));
        // preparation for draw on center
        switch (align) {
            // left
            case ALIGN_LEFT:
                g.drawString(str, margin, y, Graphics.BASELINE);
                break;
            // center
            case ALIGN_CENTER:
				// On the pause screen centred text gets a black outline first, then white.
				if(screen==SCREEN_PAUSE){
                g.setColor(0, 0, 0);
                g.drawString(str, (cw-strWidth)/2 + 1, y, Graphics.BASELINE);
                g.drawString(str, (cw-strWidth)/2 - 1, y, Graphics.BASELINE);
                g.drawString(str, (cw-strWidth)/2 , y + 1, Graphics.BASELINE);
                g.drawString(str, (cw-strWidth)/2 , y - 1, Graphics.BASELINE);
                g.setColor(255, 255, 255);
				}
				// Row 1 is a heading and is drawn in cyan, except on the creation screen; the
				// colour is reset to white afterwards.
				if(screen!=SCREEN_CREME&&position==1)
				{
					g.setColor(0,255,255);
					g.drawString(str, (cw-strWidth)/2 , y, Graphics.BASELINE);
					g.setColor(255,255,255);
				}
				else
                g.drawString(str, (cw-strWidth)/2 , y, Graphics.BASELINE);
                break;
            // right
            case ALIGN_RIGHT:
                g.drawString(str, cw - strWidth - margin, y, Graphics.BASELINE);
                break;
        }
    }

	/**
	 * Draws one menu button: the selected or normal button image centred on row position2, with
	 * the label centred on it. With ch 176 (ch / 20 = 8), position 4 and row 3 give y = 4 * 8 + 3
	 * * (8 + 10) = 86, and textY = 75.
	 */
	private void drawMenuItem(Graphics g, String str, int position, int position2, int sel) {
        
		int i = 0;
		int y = (position) * (ch / 20) + (position2) * ((ch / 20)+10);
        // text sits slightly above the menu image
        int textY = y - 11;

            // Also sets this font on the Graphics and leaves it in the font field, which later
            // drawMessage calls reset.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            //  get width of str
            int strWidth = (font.stringWidth(str));

            FONTSIZEH = font.getHeight();
            FONTSIZEW = font.stringWidth(" ");
            g.setFont(font);
			// get margine
            int textShiftV = (ch-128)/12+machineMargin[1][1];
			int RULEH = ch / 20 + FONTSIZEH-4+textShiftV;

            int ty;
            // get Y position this way
			ty = FONTSIZEH + RULEH * i + machineMargin[0][1]+ textY;

		// The selected row draws its label in white on the selected image, and other rows in dark
		// blue. Row 4 turns pink when training is locked, that is with an empty record and
		// lastMatch not today; for the selected row this also requires that the boxer is not
		// retired.
		if (sel == position2){
			g.drawImage(selmenu,(cw-selmenu.getWidth())/2,y, Graphics.TOP | Graphics.LEFT); 

			if(boxer1.win + boxer1.lose + boxer1.draw == 0 && boxer1.lastMatch.equals(getToday()) == false && position2 == 4 && !boxer1.retired){
                g.setColor(255, 128, 128);
			}else{
			g.setColor(255,255,255);
			}
			
			g.drawString(str,(cw -strWidth)/2,ty, Graphics.TOP | Graphics.LEFT);
		}else{
			g.drawImage(menu,(cw-menu.getWidth())/2,y, Graphics.TOP | Graphics.LEFT); 
			
			if(boxer1.win + boxer1.lose + boxer1.draw == 0 && boxer1.lastMatch.equals(getToday()) == false && position2 == 4){
				g.setColor(255, 128, 128);
			}
			else
			g.setColor(0,0,112);

			g.drawString(str,(cw -strWidth)/2,ty, Graphics.TOP | Graphics.LEFT);
		}
		
	}
}
