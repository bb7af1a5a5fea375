/*
 * Runs the program as a MIDlet and provides its text entry. Construction creates the Settings
 * canvas and stores this object in instance, which shutdown, getResourceStream and the text box
 * rely on; startApp shows and starts that canvas. openTextBox fills a TextBox from the value
 * GameController keeps under an id. commandAction stores the edited text back under that id unless
 * the command is Cancel, then returns to the canvas and sets the completion flags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener {
  public static Settings canvas;
  public static CGame instance;
  public static Display display;
  public static boolean active = true;
  public static boolean started = false;
  public static boolean ready = true;
  public static SoundManager engine;
  public static boolean enabled = true;
  private static byte inputMode = -1;
  public static String applyLabel = "Apply";
  public static String cancelLabel = "Cancel";
  public static String inputText = "";
  public static String inputTitle = "";
  public static String primaryConfig;
  public static String secondaryConfig;
  public static boolean inputActive = false;
  static TextField textField;
  static TextBox textBox;
  static int inputId; //current id
  private static int interval = 100;
  public static int resultCode = 0;
  public static int statusCode = 0;
  public static int errorCode = 0;

  public InputStream getResourceStream(String str) {
    return instance.getClass().getResourceAsStream(str);
  }

  public CGame() {
    init();
  }

  public void init() {
    instance = this;
    canvas = new Settings();
    started = true;
  }

  /**
   * Creates the sound manager on the first call only; later calls keep the existing one.
   */
  public static void ensureEngine() {
    if (engine == null) {
      engine = new SoundManager();
    }
  }

  public static void shutdown() {
    // Bit 0 of the engine flags decides whether closeAll runs; stopBgm is called even when no
    // engine was ever created.
    if (engine != null && (engine.getFlags() & 0x1) != 0) {
      engine.closeAll();
    }
    SoundManager.stopBgm(0);
    if (engine != null) {
      engine.stopAll();
    }
    instance.notifyDestroyed();
  }

  /**
   * Runs on first launch and again after each resume, so canvas.start is called every time the app
   * becomes active.
   */
  public void startApp() {
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
    canvas.start();
  }

  public void pauseApp() {
    Settings.pause();
  }

  protected void destroyApp(boolean force) {

  }

  //input system
  public static void openTextBox(final int id, final int maxLength, int mode) {
    // Stored so that commandAction saves the edited text under the same id.
    inputId = id;
    int allowedInput = 0;
    // Only the low byte picks the constraint, and bit 8 adds NON_PREDICTIVE. Mode 0x102 gives
    // NUMERIC | NON_PREDICTIVE; a low byte above 6 leaves 0, which equals ANY.
    switch (mode & 255) {
      case 0:
        // any text
        allowedInput = TextField.ANY;
        break;
      case 1:
        // e-mail address
        allowedInput = TextField.EMAILADDR;
        break;
      case 2:
        // numbers only
          allowedInput = TextField.NUMERIC;
          break;
      case 3:
        // phone number
        allowedInput = TextField.PHONENUMBER;
        break;
      case 4:
        // url
        allowedInput = TextField.URL;
        break;
      case 5:
        // decimal number
        allowedInput = TextField.DECIMAL;
        break;
      case 6:
        // any text, LC
          allowedInput = TextField.ANY;
          break;
    }
    if ((mode & 256) != 0) {
      allowedInput |= TextField.NON_PREDICTIVE;
    }
    int inputType = mode & 255;
    String text = GameController.toText(GameController.getInputValue(id));
    // The TextBox constructor rejects text longer than its maximum size, so the stored value is
    // cut first: with maxLength 4, "hello" becomes "hell".
    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }
    if (inputType == 6) {
      text = text.toLowerCase();
    }
    textBox = null;
    try {
      textBox = new TextBox(inputTitle, text, maxLength, allowedInput);
    } catch (Exception e) {
      textBox = null;
    }
    // default to any input type
    if (textBox == null) {
      try {
        textBox = new TextBox(inputTitle, text, maxLength, TextField.ANY);
      } catch (Exception e) {
        textBox = null;
      }
    }
    // No box could be made: nothing is awaited, so native 11 goes on at once.
    if (textBox == null) {
      inputActive = false;
      return;
    }
    // The lowercase input mode is only a hint; a failure here is ignored and the box is still
    // shown.
    try {
    if (inputType == 6) {
        textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      }
    } catch (Exception e) {
    }
    // HELP and OK both apply the text. CANCEL is the only type commandAction treats as discard.
    textBox.addCommand(new Command(applyLabel, Command.HELP, 0));
    textBox.addCommand(new Command(applyLabel, Command.OK, 1));
    textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 2));
    textBox.setCommandListener(instance);
    GameController.textBoxShown = true;
    GameController.inputDelayUntil = System.currentTimeMillis() + 3000;
    Display.getDisplay(instance).setCurrent(textBox);
  }
  /**
   * Acts only while a box or field exists, and reads from the box when both do.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (textBox != null || textField != null) {
      if (command.getCommandType() != Command.CANCEL) {
        String text;
        if (textBox != null) {
          text = textBox.getString();
        }
        else{
          text = textField.getString();
        }
        GameController.setInputValue(inputId, text);
      }
      // Both outcomes restart the 3000 ms delay and hand the display back to the canvas before
      // raising textInputDone.
      GameController.inputDelayUntil = System.currentTimeMillis() + 3000;
      GameController.textBoxShown = false;
      Display.getDisplay(this).setCurrent(canvas);
      Settings.textInputDone = true;
      GameController.textBoxRequested = false;
    }
  }
}
